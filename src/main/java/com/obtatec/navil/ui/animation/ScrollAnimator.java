/*
 * Turns horizontal drag distances into a page-scroll factor between -1 and 1 for an Effectee and
 * its Effecter, and finishes each gesture with an inertia animation driven by an SValueAnimator.
 * During a drag, scrollFromCurPoint accumulates mScrollSpanX, divides it by the page width and
 * switches pages when the factor reaches ±1. endScroll then chooses a target of -1, 0 or 1 from
 * the factor and the release velocity and animates there through the viscous interpolator.
 * mScrollState moves through STOPPED, TOUCH_SCROLLING, INERTIA_SCROLLING and PAUSED, and
 * mCurFrameValue carries the current factor between the touch path and the animation listener.
 * setScrollee must run first, since it attaches the listener.
 */
package com.obtatec.navil.ui.animation;

import android.view.animation.Interpolator;

import com.obtatec.navil.G;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.workspace.DesktopLayer;
import com.obtatec.navil.ui.workspace.Effectee;
import com.obtatec.navil.ui.workspace.Effecter;

public class ScrollAnimator {
    /**
     * Static scratch object filled by getPageDimens in scroll(); it is shared by every instance.
     */
    private static Effectee.PageDimens sDimen = new Effectee.PageDimens();
    /**
     * Release speed threshold, scaled by screen density, that endScroll compares against vx-based
     * values.
     */
    private static final float VELOCITY_LIMIT = G.sDensity * 160;
    public static final int STOPPED = 1;
    public static final int TOUCH_SCROLLING = 2;
    public static final int INERTIA_SCROLLING = 3;
    public static final int PAUSED = 4;
    private int mScrollState = STOPPED;
    private final SValueAnimator mAnimator = new SValueAnimator(new HandlerRunnablePoster());
    private Effectee mScrollEffectee;

    /**
     * Pixels dragged since the touch scroll began. It is rebased by one page width whenever a page
     * switch happens, so it stays within one width of the current page.
     */
    private float mScrollSpanX = 0;

    private static float NONZERO_EPSILON = 0.02f;

    // -----------------------------------------------
    private float mCurFrameValue = 0;
    /**
     * Start and end factors of the inertia animation, set by scheduleAnimation and read by every
     * listener callback.
     */
    private float mStartValue = 0;
    private float mEndValue = 0;

    private Interpolator mInterpolator = new ViscousInterpolator();

    private int mMinDuration = 200; // In millisecond.
    private int mMaxDuration = 600; // In millisecond.
    /**
     * One-shot flag consumed by the next endScroll, which then animates back to 0 whatever the
     * velocity.
     */
    private boolean mbStay = false;
    private boolean mbLoop = false;

    private FactorListener mFactorListener;

    private SValueAnimator.Listener mSelfListener = new SValueAnimator.Listener() {

        // Example: start 0.4, end 1 and an interpolated value of 0.5 give 0.4 + 0.5 * 0.6 = 0.7.
        private float calcFrameValue(float factor, float start, float end) {
            float interpolat = getInterpolation(factor);
            return start + interpolat * (end - start);
        }

        private float getInterpolation(float f) {
            return mInterpolator.getInterpolation(f);
        }

        @Override
        public void onStart(float timeFactor) {
            float curFrameValue = calcFrameValue(timeFactor, mStartValue, mEndValue);
            curFrameValue = setFactor(mScrollEffectee, curFrameValue);
            mCurFrameValue = curFrameValue;
            if (mFactorListener != null)
            {
                mFactorListener.onFactorChange(curFrameValue);
            }
        }

        @Override
        public void onFrame(float timeFactor) {
            float curFrameValue = calcFrameValue(timeFactor, mStartValue, mEndValue);
            curFrameValue = setFactor(mScrollEffectee, curFrameValue);
            mCurFrameValue = curFrameValue;
            if (mFactorListener != null) {
                mFactorListener.onFactorChange(curFrameValue);
            }
        }

        @Override
        public void onCancel(float value) {
        }

        @Override
        public void onEnd(float timeFactor) {
            // The end step passes 1, and the viscous curve is normalised to return 1 at 1, so this
            // equals mEndValue.
            float curFrameValue = calcFrameValue(timeFactor, mStartValue, mEndValue);
            mCurFrameValue = curFrameValue;
            final Effecter er = mScrollEffectee.getEffecter();
            er.end();
            mScrollState = STOPPED;
            // An animation that ended past half a page moves the page index over.
            if (curFrameValue > 0.5)
                skipToPrevPage(1.0f);
            else if (curFrameValue < -0.5)
                skipToNextPage(-1.0f);
            if (mScrollEffectee instanceof DesktopLayer) {
            }
            // After any page switch the factor returns to 0, so the new current page sits centred.
            mCurFrameValue = 0;

            if (mFactorListener != null) {
                mFactorListener.onFactorChange(0f);
            }
        }
    };

    public void init(int minDuration, int maxDuration) {
        mMinDuration = minDuration;
        mMaxDuration = maxDuration;
    }

    public int getState() {
        return mScrollState;
    }

    public void setScrollee(Effectee sv) {
        mScrollEffectee = sv;
        mAnimator.listener(mSelfListener);
    }

    public boolean start() {
        Debug.asserts(mScrollState == STOPPED);
        if (mScrollState == PAUSED) {
            clearPauseState();
        }
        mScrollState = TOUCH_SCROLLING;
        return true;
    }

    private void clearPauseState() {
        mCurFrameValue = 0;
    }

    public void scrollFromCurPoint(float dx, float dy) {
        Effecter er;
        long t1 = System.nanoTime();
        er = mScrollEffectee.getEffecter();
        if (mScrollState == TOUCH_SCROLLING) {
            scroll(dx, dy);
        } else if (mScrollState == INERTIA_SCROLLING) {
            // A drag during inertia freezes the animation in PAUSED; the branch below then
            // continues from the paused factor.
            pause();
        }
        if (mScrollState == STOPPED) {
            Debug.asserts(mCurFrameValue == 0 ||
                          mCurFrameValue == 1 ||
                          mCurFrameValue == -1, "mCurFrameValue=" + mCurFrameValue);
            if (mScrollEffectee instanceof DesktopLayer) {
            }
            // The effecter is started only when leaving STOPPED, with the loop flag so it can
            // render wrap-around.
            er.start(mbLoop);
            mScrollState = TOUCH_SCROLLING;
            scroll(dx, dy);
        } else if (mScrollState == PAUSED) {
            float curFrameValue = mCurFrameValue;
            // Brings the factor back between -1 and 1 by switching pages.

            if (curFrameValue >= 1.0f) {
                // Example: paused at 1.3 on page 2, the page becomes 1 and the factor 0.3.
                mCurFrameValue = skipToPrevPage(mCurFrameValue);
            } else if (curFrameValue <= -1.0f) {
                mCurFrameValue = skipToNextPage(mCurFrameValue);
            }
            // Rebuilds the pixel span from the factor so the next scroll() continues from the
            // paused position.
            mScrollSpanX = mCurFrameValue * G.sDisplayWidth;
            final int pausedPageIndex = mScrollEffectee.getCurPageIndex();
            if (!mbLoop && ((pausedPageIndex <= 0 && mCurFrameValue > 0.0f) ||
                            (pausedPageIndex >= mScrollEffectee.getPageCount() - 1 && mCurFrameValue < 0.0f))) {
                // The factor here already carries the scroll resistance, which scroll() applies again.
                mScrollSpanX *= 2;
            }
            mScrollState = TOUCH_SCROLLING;
            scroll(dx, dy);
        }
    }

    /**
     * Expects a factor of at least 1. It returns factor minus 1 after moving to the previous page,
     * or the factor unchanged at the first page without loop mode, so callers can tell from the
     * result whether a switch happened.
     */
    private float skipToPrevPage(float factor)
    {
        // switch to previous page if possible.
        float pageWrappedFactor = factor - 1.0f;
        Debug.asserts(pageWrappedFactor >= 0, "factor =" + factor);

        final Effectee sv = mScrollEffectee;
        final int curIndex = sv.getCurPageIndex();
        if (curIndex <= 0) // first page: wrap only in loop mode
        {
            if (mbLoop)
            {
                sv.setPageIndexImm(sv.getPageCount() - 1);
                final Effecter er = sv.getEffecter();
                er.onPageIndexChange();
            } else {
                pageWrappedFactor += 1.0f; // Keeps the factor unchanged, and drag over.
            }
        } else {
            sv.setPageIndexImm(curIndex - 1);
            final Effecter er = sv.getEffecter();
            er.onPageIndexChange();
        }

        return pageWrappedFactor;
    }

    /**
     * Mirror of skipToPrevPage for factors at or below -1: it returns factor plus 1 after moving
     * to the next page, or the unchanged factor at the last page without loop mode.
     */
    private float skipToNextPage(float factor)
    {
        // switch to next page if possible.
        float pageWrappedFactor = factor + 1.0f;
        Debug.asserts(pageWrappedFactor <= 0, "factor =" + factor);

        final Effectee sv = mScrollEffectee;
        final int curIndex = sv.getCurPageIndex();
        final int pageCount = sv.getPageCount();
        if (curIndex >= pageCount - 1) // last page: wrap only in loop mode
        {
            if (mbLoop) {
                sv.setPageIndexImm(0);
                final Effecter er = sv.getEffecter();
                er.onPageIndexChange();
            } else {
                pageWrappedFactor -= 1.0f; // Keeps the factor unchanged, and drag over.
            }
        } else {
            sv.setPageIndexImm(curIndex + 1);
            final Effecter er = sv.getEffecter();
            er.onPageIndexChange();
        }

        return pageWrappedFactor;
    }

    /**
     * Adds dx to the span, divides by the page width, switches pages at ±1 and rebases the span,
     * halves the factor at an edge page without loop mode, then pushes the factor to the effecter
     * and listener. Example: width 1000 and span 1200 on page 3 give 1.2; the page becomes 2, the
     * span 200 and the factor 0.2.
     */
    public float scroll(float dx, float dy) {
        Debug.asserts(mScrollState == TOUCH_SCROLLING, "mScrollState=" + mScrollState);
        float factor;
        final Effectee sv = mScrollEffectee;

        mScrollSpanX += dx;

        sv.getPageDimens(sDimen);
        final int displayWidth = sDimen.mWidth;
        factor = mScrollSpanX / displayWidth;

        int newPageIndex = 0;
        final int pageCount = sv.getPageCount();

        Debug.asserts(factor > -2 && factor < 2);
        if (factor >= 1.0f) { // cont to scroll cross the curpage to prev page.
            factor = skipToPrevPage(factor);
            // A result still at or above 1 means no switch was possible, so the span keeps its
            // full value.
            if (factor < 1.0f) {
                mScrollSpanX -= displayWidth;
                Debug.asserts(mScrollSpanX > -displayWidth && mScrollSpanX < displayWidth);
            }
        } else if (factor <= -1.0f) {
            // switch to next page if possible.
            factor = skipToNextPage(factor);
            if (factor > -1.0f) {
                mScrollSpanX += displayWidth;
                Debug.asserts(mScrollSpanX > -displayWidth && mScrollSpanX < displayWidth);
            }
        }

        newPageIndex = sv.getCurPageIndex();
        // Example: at the first page without loop mode, a span of 400 on width 1000 shows as 0.2
        // rather than 0.4.
        if (((newPageIndex <= 0 && factor > 0.0f) || (newPageIndex >= pageCount - 1 && factor < 0.0f)) && !mbLoop) {
            // Scroll resistance.
            factor = factor / 2;
        }
        Debug.asserts(factor > -1.0f && factor < 1.0f);

        factor = setFactor(sv, factor);
        mCurFrameValue = factor;

        if (mFactorListener != null) {
            mFactorListener.onFactorChange(factor);
        }

        return factor;
    }

    /**
     * -0.0f compares equal to 0.0f, so a negative zero is replaced by positive zero before it
     * reaches the effecter.
     */
    private float setFactor(Effectee sv, float factor) {
        if (iszero(factor)) {
            factor = 0.0f;
        }

        final Effecter er = sv.getEffecter();
        er.setFactor(factor);

        return factor;
    }

    public void endScroll(float dx, float dy, int vx, int vy) {
        Debug.asserts(mScrollState == TOUCH_SCROLLING, "mScrollState=" + mScrollState);
        final Effectee sv = mScrollEffectee;
        float factor = mCurFrameValue;
        int curPageIndex = sv.getCurPageIndex();
        int pageCount = sv.getPageCount();

        float endFactor;

        if (!mbStay) {
            float fv;
            // fv is negative when the release goes against the current offset. Example: factor 0.2
            // and vx -500 give fv -100, and because 0.2 lies inside ±0.33 the target is 0.
            fv = factor * vx;
            boolean findEndFactor = false;
            endFactor = 0;
            if (fv < 0 && ((factor < 0.33 && factor > -0.33) || (-fv > VELOCITY_LIMIT))) // Fling against a small offset, or fast against any: back to the middle point
            {
                endFactor = 0.0f;
                findEndFactor = true;
            }

            // vx > 0 : moving right.
            if (!findEndFactor) {
                // vx - fv equals vx * (1 - factor), so a small positive offset still turns to the
                // previous page when the rightward release is fast enough.
                if ((factor > 0.33) ||
                    (factor > 0 && vx - fv > VELOCITY_LIMIT)) {
                    // Without loop mode the first page has no previous page, so the target stays
                    // 0.
                    if (mbLoop || curPageIndex > 0)
                    {
                        endFactor = 1.0f;
                    } // else keep initial 0.0f like nothing
                } else if ((factor < -0.33) ||
                           (factor < 0 && -vx - fv > VELOCITY_LIMIT)) {
                    // Likewise, the last page without loop mode has no next page.
                    if (mbLoop || curPageIndex < pageCount - 1)
                    {
                        endFactor = -1.0f;
                    } // else keep initial 0.0f like nothing
                }
            }
        } else {
            endFactor = 0.0f;
            mbStay = false;
        }

        // The animation duration is derived from the release velocity, clamped to [mMinDuration, mMaxDuration].
        float du = ViscousInterpolator.getDurationInterpolator(factor, endFactor, vx / (1000f * G.sDisplayWidth));
        // Example: factor 0.5, target 1 and vx 0 give a velocity of 0.0001 and a raw duration of
        // 2500, clamped to mMaxDuration 600. A release against the target gives a negative value,
        // which is clamped to mMinDuration.
        if (du < mMinDuration) {
            du = mMinDuration;
        } else if (du > mMaxDuration) {
            du = mMaxDuration;
        }
        final int duration = (int) du;
        scheduleAnimation(duration, factor, endFactor);
        mScrollState = INERTIA_SCROLLING;

        // The inertia path works on factors only; a later drag while paused rebuilds the span from
        // mCurFrameValue.
        mScrollSpanX = 0; // End scrolling
    }

    public void stayForCurrentScroll() {
        mbStay = true;
    }

    private void scheduleAnimation(int duration, float startFactor, float endFactor) {
        mStartValue = startFactor;
        mEndValue = endFactor;

        mAnimator.duration(duration);
        mAnimator.start(0);
    }

    public boolean isAnimating() {
        return mAnimator.animating();
    }

    /**
     * The animation is cancelled without a callback, so mCurFrameValue keeps the factor of the
     * last frame for the next drag.
     */
    public void pause()
    {
        Debug.asserts(mScrollState == INERTIA_SCROLLING, "mScrollState=" + mScrollState);
        mScrollState = PAUSED;
        mAnimator.cancel(false);
    }

    /**
     * Treated as a release with zero velocity from the paused factor, so the target follows only
     * the ±0.33 thresholds, and the duration is usually clamped to mMaxDuration.
     */
    public boolean resumeForInertia() {
        Debug.asserts(mScrollState == PAUSED, "mScrollState=" + mScrollState);
        mScrollState = TOUCH_SCROLLING;
        endScroll(0, 0, 0, 0);
        return true;
    }

    public boolean isScrolling() {
        return mScrollState == TOUCH_SCROLLING || mScrollState == INERTIA_SCROLLING;
    }

    public boolean paused()
    {
        return mScrollState == PAUSED;
    }

    /**
     * Cancelling without notification means onEnd does not run, so no page switch happens and the
     * effecter is ended directly.
     */
    public void stop() {
        if (mScrollState != STOPPED) {
            mScrollState = STOPPED;
            mCurFrameValue = 0;

            mScrollSpanX = 0;

            mAnimator.cancel(false);

            final Effectee sv = mScrollEffectee;
            Effecter er = sv.getEffecter();
            er.end();

            if (mScrollEffectee instanceof DesktopLayer) {
            }
        }
    }

    public static interface FactorListener {
        public void onFactorChange(float factor);
    }

    public void setonFactorChange(FactorListener listen) {
        mFactorListener = listen;
    }

    public void setLoopMode(boolean bLoop) {
        mbLoop = bLoop;
    }

    private static boolean iszero(float value)
    {
        return value == 0.0f;
    }

    /**
     * While a scroll is under way, the old effecter is ended and the new one is started at the
     * current factor so the display does not jump.
     */
    public void setEffecter(Effecter ef) {
        Effecter oldEF = mScrollEffectee.getEffecter();
        mScrollEffectee.setEffecter(ef);

        if (mScrollState != STOPPED) {
            oldEF.end();
            ef.start(mbLoop);
            ef.setFactor(mCurFrameValue);
        }
    }

    /**
     * Cancels only the animation; mScrollState and the effecter are left as they are.
     */
    public void reset() {
        mAnimator.cancel(false);
    }
}
