/*
 * Wraps a PortableBitmap as an Android Drawable that can also draw onto an LCanvas. onBoundsChange
 * records the target rectangle and flags when its size differs from the bitmap. The next draw then
 * swaps in a bitmap rebuilt at that size, from the launcher icon cache or by scaling, unless the
 * bitmap scales linearly. invalidateSelf marks the content stale and notifies an UpdateCallback,
 * and validate repaints the bitmap through the Validator, either at draw time or through
 * updateSelf.
 */
package com.obtatec.navil.ui.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.obtatec.navil.G;
import com.obtatec.navil.debug.Debug;

public class CDrawable extends Drawable {
    private static final String TAG = "CDrawable";
    /**
     * Scratch source rectangle shared by every instance and reused by the region draw on each
     * call.
     */
    private static Rect sTmpRect = new Rect();
    
    public interface UpdateCallback {
        void invalidateDrawable(Drawable d);
    }

    public interface Validator {
        void draw(PortableBitmap pb);
    }

    protected PortableBitmap mBitmap;
    private boolean mInvalidate;
    private int mLeft, mTop;
    private UpdateCallback mCb = null;
    private Paint mPaint = null;
    private Validator mValidator;
    public int debugid;

    protected CDrawable() {
    }

    public CDrawable(BitmapDrawable b) {
        Bitmap bmp = b.getBitmap();
        Debug.asserts(bmp != null);
        mBitmap = new PortableBitmap(bmp);
    }

    /**
     * The copy shares the same PortableBitmap and Validator. The paint, callback, target rectangle
     * and bounds-change flag are not copied.
     */
    public CDrawable(CDrawable c) {
        mBitmap = c.mBitmap;
        mInvalidate = c.mInvalidate;
        mLeft = c.mLeft;
        mTop = c.mTop;
        mValidator = c.mValidator;
        Debug.asserts(mBitmap != null);
    }

    public CDrawable(Bitmap icon) {
        this(new PortableBitmap(icon));
    }

    public CDrawable(PortableBitmap icon) {
        mBitmap = icon;
        Debug.asserts(mBitmap != null);
    }

    /**
     * A bitmap drawable is wrapped directly, and a nine-patch is rendered into a PortableBitmap
     * with -1 sizes passed through. An existing CDrawable is returned as is, and any other type
     * trips the assertion and yields null.
     */
    public static CDrawable create(Drawable drawable) {
        CDrawable result = null;
        if (drawable instanceof BitmapDrawable) {
            result = new CDrawable((BitmapDrawable) drawable);
        } else if (drawable instanceof NinePatchDrawable) {
            PortableBitmap bitmap = new PortableBitmap((NinePatchDrawable) drawable, -1, -1);
            result = new CDrawable(bitmap);
        } else if (drawable instanceof CDrawable) {
            return (CDrawable) drawable;
        } else {
            Debug.asserts(false, "drawable = " + drawable);
        }

        return result;
    }

    private boolean mBoundsChange;
    private Rect mDstRect;

    public void draw(LCanvas c) {
        if (mInvalidate)
            validate();

        // While the bounds differ from the bitmap, the bitmap is drawn stretched into mDstRect.
        // Once a bitmap of matching size is in place the flag clears, and later draws take the
        // unscaled path at mLeft, mTop.
        if (mBoundsChange) {
            if (!mBitmap.isLinearScaleable()) {
                int resId = mBitmap.getResId();
                PortableBitmap newBitmap;
                // A positive resource id lets the icon cache supply a bitmap at the exact size;
                // otherwise the current bitmap is scaled with filtering. A null result keeps the
                // old bitmap and the flag, so the next draw tries again.
                if (resId > 0) {
                    newBitmap = G.getLauncherIconCache().getBitmap(resId, mDstRect.width(),
                            mDstRect.height());
                } else {
                    newBitmap = PortableBitmap.createScaledBitmap(mBitmap, mDstRect.width(), mDstRect.height(), true);
                }
                if (newBitmap != null) {
                    mBitmap = newBitmap;
                    Debug.asserts(mBitmap.getWidth() == mDstRect.width() && mBitmap.getHeight() == mDstRect.height());
                    mBoundsChange = false;
                }
            }
            c.drawBitmap(mBitmap, null, mDstRect, mPaint);

        } else {
            c.drawBitmap(mBitmap, mLeft, mTop, mPaint);
        }

    }

    /**
     * Draws the part of the bitmap at left, top with the given width and height into the last
     * bounds rectangle, after the same revalidate and resize steps as the plain draw.
     */
    public void draw(LCanvas c, int left, int top, int width, int height) {
        if (mInvalidate)
            validate();

        if (mBoundsChange && !mBitmap.isLinearScaleable()) {
            int resId = mBitmap.getResId();
            PortableBitmap newBitmap;
            if (resId > 0) {
                newBitmap = G.getLauncherIconCache().getBitmap(resId, mDstRect.width(), mDstRect.height());
            } else {
                newBitmap = PortableBitmap.createScaledBitmap(mBitmap, mDstRect.width(), mDstRect.height(), true);
            }
            if (newBitmap != null) {
                mBitmap = newBitmap;
                Debug.asserts(mBitmap.getWidth() == mDstRect.width() && mBitmap.getHeight() == mDstRect.height());
                mBoundsChange = false;
            }
        }

        sTmpRect.set(left, top, left + width, top + height);
        c.drawBitmap(mBitmap, sTmpRect, mDstRect, mPaint);
    }

    private void checkColorable() {
    }

    @Override
    public void draw(Canvas canvas) {
        LCanvasS c = LCanvasS.create(canvas);
        draw(c);
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return getIntrinsicHeight();
    }

    @Override
    public int getMinimumWidth() {
        return getIntrinsicWidth();
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Empty bounds are ignored, which keeps the previous rectangle, offsets and flag.
        if (!bounds.isEmpty()) {
            int left = bounds.left;
            int right = bounds.right;
            int top = bounds.top;
            int bottom = bounds.bottom;
            int width = right - left;
            int height = bottom - top;

            PortableBitmap bitmap = mBitmap;
            if (bitmap != null) {
                if (mDstRect == null) {
                    mDstRect = new Rect();
                }

                mDstRect.set(bounds);

                int bWidth = bitmap.getWidth();
                int bHeight = bitmap.getHeight();

                // For example, bounds 10,20 to 74,84 over a 48x48 bitmap give 64x64, so the flag
                // is set, while bounds of exactly 48x48 clear it.
                mBoundsChange = width != bWidth || height != bHeight;
            }

            mLeft = left;
            mTop = top;
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * Frees the bitmap's CPU memory and drops the reference.
     */
    public void recycle() {
        mBitmap.recycleCpuMem();
        mBitmap = null;
    }

    public void updateSelf() {
        validate();
    }
    
    public void setPaint(Paint p) {
        mPaint = p;
    }

    public void setUpdateCallback(UpdateCallback cb) {
        mCb = cb;
    }

    public void setValidator(Validator v) {
        mValidator = v;
    }
    
    public Validator getValidator() {
        return mValidator;
    }
    
    /**
     * Only marks the content stale and tells the callback; the repaint waits for validate.
     */
    @Override
    public void invalidateSelf() {
        mInvalidate = true;
        if (mCb != null) {
            mCb.invalidateDrawable(this);
        }
    }
    
    /**
     * Without a Validator the drawable stays marked stale, so every draw calls validate again to
     * no effect.
     */
    public void validate() {
        if (!mInvalidate)
            return;
        
        if (mValidator != null) {
            mValidator.draw(mBitmap);
            mInvalidate = false;
        }
    }
    
    public PortableBitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Exchanges only the bitmaps and draw offsets; target rectangles, flags, paints and validators
     * stay with their owners.
     */
    public void swap(CDrawable d2) {
        PortableBitmap t = mBitmap;
        mBitmap = d2.mBitmap;
        d2.mBitmap = t;
        
        int tl = mLeft;
        mLeft = d2.mLeft;
        d2.mLeft = tl;
        
        tl = mTop;
        mTop = d2.mTop;
        d2.mTop = tl;
        
    }
}
