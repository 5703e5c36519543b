/*
 * A view that draws one CDrawable centred in its box. The drawn size is the preferred size, or the
 * drawable's intrinsic size when no preferred size is set, and it is clamped to the view's width
 * and height. The drawable is either set directly or delivered by an ImageAsyncLoader, whose
 * result is applied on the event handler only if that loader is still current. layout stores the
 * drawing area in mPos and gives the drawable bounds at the origin.
 */
package com.obtatec.navil.ui.framework;

import android.graphics.Rect;

import com.obtatec.navil.G;
import com.obtatec.navil.ui.ImageAsyncLoader;

public class ImageSView extends SView {
    public static boolean DEBUG = true;
    public final static String LOG_TAG = "ImageSView";
    private CDrawable mDrawable;
    private Rect mDrawRect = new Rect();
    /**
     * A preferred width or height of zero or less means the drawable's intrinsic size is used.
     */
    private int mHintWidth;
    private int mHintHeight;

    /**
     * Loader whose result is still awaited; it is cleared when the result is applied or on reset.
     */
    private ImageAsyncLoader mLoader;

    public ImageSView() {
    }

    public ImageSView(ImageSView s) {
        super(s);
        // The copy shares the same drawable and starts with no loader.
        mDrawable = s.mDrawable;
        mDrawRect.set(s.mDrawRect);
        mHintWidth = s.mHintWidth;
        mHintHeight = s.mHintHeight;
    }

    public void setDrawable(CDrawable dr) {
        mDrawable = dr;
        // Layout runs first so the drawable has its bounds before the redraw.
        layout();
        invalidate();
    }

    public void setImageAsyncLoader(final ImageAsyncLoader loader) {
        // A different earlier loader is cancelled; passing the same loader again does not cancel
        // it.
        if (mLoader != null && mLoader != loader) {
            mLoader.cancel(true);
        }
        mLoader = loader;
        loader.executeForResult(new ImageAsyncLoader.AsyncLoaderResult() {
            @Override
            public void onLoad(final CDrawable drawable) {
                G.sEventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ignores a stale result when a newer loader replaced this one or reset
                        // cleared it.
                        if (mLoader != loader) {
                            return;
                        }
                        if (drawable != null) {
                            setDrawable(drawable);
                            invalidate();
                        }
                        // A null drawable leaves the current image in place but still ends the
                        // load.
                        mLoader = null;
                    }
                }, ImageSView.this);
            }
        });
    }

    public CDrawable getDrawable() {
        return mDrawable;
    }

    @Override
    public void onDraw(LCanvas c) {
        if (mDrawable != null) {
            c.draw(mDrawable);
        }
    }

    @Override
    public void draw(LCanvas c) {
        super.draw(c);
    }

    @Override
    public void layout() {
        // pos: [2]=宽, [3]=高, [4]~[7]=绘制区域的x、y、宽、高
        int[] pos = mPos;
        final int width = pos[2];
        final int height = pos[3];
        // Does nothing when the box has no area or there is no drawable, leaving the earlier
        // layout values in place.
        if (width > 0 && height > 0 && mDrawable != null) {
            super.layout();
            int hintWidth = mHintWidth;
            int hintHeight = mHintHeight;

            if (hintWidth <= 0 || hintHeight <= 0) {
                hintWidth = mDrawable.getIntrinsicWidth();
                hintHeight = mDrawable.getIntrinsicHeight();
            }

            // Clamping to the box: in a 100x80 view, a 120x40 drawable gets size 100x40 and offset
            // (0, 20).
            if (hintWidth > pos[2]) {
                hintWidth = pos[2];
            }

            if (hintHeight > pos[3]) {
                hintHeight = pos[3];
            }

            pos[4] = (width - hintWidth) / 2;
            pos[5] = (height - hintHeight) / 2;
            pos[6] = hintWidth;
            pos[7] = hintHeight;

            // Bounds start at the origin; the centring offset is kept in pos[4] and pos[5].
            mDrawRect.set(0, 0, hintWidth, hintHeight);
            mDrawable.setBounds(mDrawRect);
        }
    }

    @Override
    public String getTag() {
        return LOG_TAG;
    }

    public void setPreferredSize(int width, int height) {
        mHintWidth = width;
        mHintHeight = height;
    }

    public int getPreferredWidth() {
        return mHintWidth;
    }

    public int getPreferredHeight() {
        return mHintHeight;
    }

    @Deprecated
    public void setHintSize(int width, int height) {
        setPreferredSize(width, height);
    }

    @Override
    public ImageSView copy() {
        return new ImageSView(this);
    }

    @Override
    public void reset() {
        try {
        	// The pending load is cancelled before the base reset, so a late result is dropped by
        	// the mLoader check.
        	if (mLoader != null) {
                mLoader.cancel(true);
                mLoader = null;
            }
            super.reset();
        } catch (Throwable t) {
            throw t;
        }
    }
}
