/*
 * Draws a filled rectangle of a set size, centred inside the view's own bounds, in a chosen
 * colour.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.Paint;

import com.obtatec.navil.ui.framework.LCanvas;
import com.obtatec.navil.ui.framework.SView;

public class RectSView extends SView {

    private static final String TAG = "RectSView";
    /**
     * -1 means unset; the first setSize fills both with the view size, so by default the rectangle
     * fills the view.
     */
    private int mDrawWidth = -1;
    private int mDrawHeight = -1;
    private Paint mPaint = new Paint();

    public void setDrawSize(int width, int height) {
        mDrawWidth = width;
        mDrawHeight = height;
        layout();
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    @Override
    public void onDraw(LCanvas c) {
        int[] pos = mPos;
        int left = pos[4];
        int top = pos[5];
        int right = left + mDrawWidth;
        int bottom = top + mDrawHeight;

        c.drawRect(left, top, right, bottom, mPaint);
    }

    @Override
    public void setSize(int w, int h) {
        if (mDrawWidth < 0) mDrawWidth = w;
        if (mDrawHeight < 0) mDrawHeight = h;

        super.setSize(w, h);
    }

    /**
     * Centres the rectangle: a 100 wide view with a 60 wide rectangle gives a left offset of
     * (100-60)/2 = 20, which onDraw reads back from pos[4] and pos[5].
     */
    @Override
    public void layout() {
        int[] pos = mPos;
        pos[4] = (pos[2] - mDrawWidth) / 2;
        pos[5] = (pos[3] - mDrawHeight) / 2;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public SView copy() {
        return null;
    }
}
