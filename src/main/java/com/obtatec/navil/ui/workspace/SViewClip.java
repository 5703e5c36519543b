/*
 * Draws another view's content in its own place, either whole or cut down to a rectangle of it.
 * The source view is held by reference and painted through on each onDraw.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.Rect;
import android.graphics.RectF;

import com.obtatec.navil.ui.framework.LCanvas;
import com.obtatec.navil.ui.framework.SView;

public class SViewClip extends SView {

    private final String TAG = "SViewClip";
    private SView mOrig;
    private Rect mReusableRect = new Rect();
    /**
     * Scratch rectangle shared by every instance and overwritten on each clipped draw.
     */
    private static RectF sRealTimeRect = new RectF();
    private Rect mClip = null;
    //Whether to draw only the original SView's content
    private boolean mbOnlyDrawContent;

    public SViewClip() {
    }

    /**
     * The copy shares the source's view and the source's clip Rect object rather than its own
     * scratch rectangle.
     */
    public SViewClip(SViewClip sc) {
        super(sc);

        mOrig = sc.mOrig;
        mClip = sc.mClip;
        mbOnlyDrawContent = sc.mbOnlyDrawContent;
    }

    public void setClip(SView whoClipFrom, Rect clip) {
        setClip(whoClipFrom, clip, true);
    }

    public void setSView(SView whoClipFrom) {
        mOrig = whoClipFrom;
    }

    /**
     * Copies the rectangle into the reused field, so the caller may change its own Rect
     * afterwards.
     */
    public void setClip(Rect clip) {
        if (clip == null)
            mClip = null;
        else {
            mClip = mReusableRect;
            mClip.set(clip);
        }

        invalidate(8);
        mbOnlyDrawContent = true;
    }

    public void setClip(SView whoClipFrom, Rect clip, boolean onlyDrawContent) {
        if (clip == null)
            mClip = null;
        else {
            mClip = mReusableRect;
            mClip.set(clip);
        }
        mOrig = whoClipFrom;

        invalidate(8);
        mbOnlyDrawContent = onlyDrawContent;
    }

    @Override
    public void onDraw(LCanvas c) {
        if (mOrig != null) {
            SView orig = mOrig;
            int restore = c.save();

            orig.getX();
            orig.getY();

            // Example: clip (10,20)-(60,70) moves the canvas by (-10,-20), so that part of the
            // view appears at (0,0)-(50,50) and the rest is cut off; restoreToCount then undoes
            // both.
            if (mbOnlyDrawContent) {
                if (mClip != null) {
                    RectF rtClip = sRealTimeRect;
                    rtClip.set(mClip);
                    c.translate(-rtClip.left, -rtClip.top);
                    c.clipRect(rtClip);
                }

                orig.onDraw(c);
            } else {
                orig.draw(c);
            }

            c.restoreToCount(restore);
        }
    }

    @Override
    public SView copy() {
        return new SViewClip(this);
    }
}
