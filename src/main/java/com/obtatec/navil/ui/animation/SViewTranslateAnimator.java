/*
 * Animates an SView along a translation by feeding an EasyValueAnimator's values into a
 * DrawingTransformTranslateXY. The caller builds a SViewTranslateAnimateInfo, gives it a view and
 * translate info (which configures the transform's road), passes it to setAnimationInfo and then
 * calls start. Each frame value becomes the transform factor, and the end value is written once
 * more after the listener is told. This object is also the value animator's listener and forwards
 * start, cancel and end to the optional SViewAnimator.Listener.
 */
package com.obtatec.navil.ui.animation;

import com.obtatec.navil.G;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.algorithm.CellPushAgainstAlgo;
import com.obtatec.navil.ui.framework.SView;

public class SViewTranslateAnimator extends EasyValueAnimator.Listener  implements SViewAnimator
{
    private EasyValueAnimator mValueAnimator;
    private DrawingTransformTranslateXY mDT; 
    private SView mSView;

    private SViewAnimator.Listener mListener;

    CellPushAgainstAlgo.SViewTranslateInfo mTi;

    public SViewTranslateAnimator() {
        // G.sEventHandler must exist before construction, since the value animator is bound to it.
        Debug.asserts(G.sEventHandler != null);

        mValueAnimator = new EasyValueAnimator(G.sEventHandler);
        mValueAnimator.addListener(this);
        // Values run from 0 to 1, the range that onFrame writes into the transform factor.
        setRange(0f, 1f);
    }

    @Override
    public void setAnimationInfo(AnimationInfo info)
    {
        // The info must be a SViewTranslateAnimateInfo whose translate info is set; any other
        // AnimationInfo type fails with ClassCastException here.
        SViewTranslateAnimateInfo ainfo = (SViewTranslateAnimateInfo)info;

        Debug.asserts(ainfo.mTi != null);
        CellPushAgainstAlgo.SViewTranslateInfo ti = ainfo.mTi;
        mDT = ainfo.mNewDT;
        mTi = ti;
        mSView = ainfo.mSView;
    }

    @Override
    public void start() {
        Debug.asserts(mValueAnimator != null && mSView != null);

        mValueAnimator.setDuration(DEFAULT_DURATION);
        mValueAnimator.setInterpolator(sConstDefInterpolator);
        mValueAnimator.start(0);
    }

    @Override
    public void setListener(Listener l) {
        mListener = l;
    }

    @Override
    public void cancel() {
        mValueAnimator.cancel();
    }

    @Override
    public void onStart(float startValue)
    {
        if (mListener != null) {
            mListener.onStart();
        }
    }

    @Override
    public void onFrame(float value)
    {
        // mDT comes only from setAnimationInfo, so that call must precede start().
        mDT.setTransformFactor(value);
    }

    @Override
    public void onCancel(float value)
    {
        if (mListener != null) {
            mListener.onCancel();
        }
    }

    @Override
    public void onEnd(float factor) {
        if (mListener != null) {
            mListener.onEnd();
        }
        // The listener is told before the final factor is written, so inside onEnd the transform
        // still holds the last frame's factor.
        mDT.setTransformFactor(factor);
    }

    @Override
    public boolean isAnimating() {
        return mValueAnimator.isAnimating();
    }

    public static class SViewTranslateAnimateInfo extends SViewAnimator.AnimationInfo
    {
        private DrawingTransformation mOrigDT;
        final DrawingTransformTranslateXY mNewDT;
        protected CellPushAgainstAlgo.SViewTranslateInfo mTi;

        public SViewTranslateAnimateInfo() {
            mOrigDT = null;
            mNewDT = new DrawingTransformTranslateXY();
        }

        @Override
        public void clear() {
            super.clear();
            mTi = null;
        }

        @Override
        public boolean isClear() {
            return super.isClear() && mTi == null;
        }

        @Override
        public void setSView(SView sv) {
            super.setSView(sv);
        }

        public void setTranslateInfo(CellPushAgainstAlgo.SViewTranslateInfo info) {
            mTi = info;
            // The road is set immediately from the info's from, to and orig values, so the info
            // must be complete when it is passed in.
            mNewDT.setTranslateRoad(info.mFrom, info.mTo, info.mOrig);
        }
    }
}
