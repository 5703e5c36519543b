package com.obtatec.navil.ui.animation;

import android.graphics.Point;

/**
 * Moves a drawing along a straight road from one pixel position to another. The translation is
 * kept relative to the original position: with from (0,0), to (160,0) and orig (0,0), factor 0.5
 * gives a translation of (80,0).
 */
public class DrawingTransformTranslateXY extends DrawingTransformation {
    private Point mFrom;
    private Point mTo;
    private Point mOrig;

    private float mTranslateX;
    private float mTranslateY;

    /**
     * The points are kept by reference, so later changes to them move the road as well.
     */
    public void setTranslateRoad(Point from, Point to, Point orig) {
        mFrom = from;
        mTo = to;
        mOrig = orig;
    }

    public void setTransformFactor(float factor) {
        mTranslateX = mFrom.x + (mTo.x - mFrom.x) * factor - mOrig.x;
        mTranslateY = mFrom.y + (mTo.y - mFrom.y) * factor - mOrig.y;
    }
}
