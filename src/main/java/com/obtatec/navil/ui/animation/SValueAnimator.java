/*
 * Drives a time-based fraction from 0 to 1 over mDuration milliseconds by posting runnables
 * through a RunnablePoster and reporting each step to one Listener. start posts the start action,
 * which stamps the start time and calls onStart(0) before posting the frame action. The frame
 * action reposts itself while the elapsed time is below the duration, passing elapsed/duration to
 * onFrame, and once the duration is reached it calls onEnd(1). mbAnimating and mStartCount are
 * shared between the public calls and the runnables, so a cancel or a restart made from inside a
 * callback is honoured. listener() must be called before start(), because the runnables call the
 * listener directly.
 */
package com.obtatec.navil.ui.animation;

import android.view.animation.AnimationUtils;

import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.RunnablePoster;

public class SValueAnimator
{
    private final RunnablePoster mPoster;
    private Listener mListener;

    private final Runnable mAnimStartAction;
    private final Runnable mAnimFrameAction;

    private int mDuration;
    private long mStartTime;

    private boolean mbAnimating;
    private float mCurFraction;
    /**
     * Increased by every start(); the frame action compares it before and after onEnd to tell
     * whether onEnd restarted this animator.
     */
    private int mStartCount;

    private static final long DEFAULT_FRAME_DELAY = 0;


    public SValueAnimator(RunnablePoster handler) {
        mPoster = handler;

        mAnimStartAction = new Runnable() {
            @Override
            public void run() {
                // Time is taken when the start action runs, not when start() was called, so a
                // delayed start does not use up part of the duration.
                long curtime = AnimationUtils.currentAnimationTimeMillis();
                mStartTime  = curtime;
                mCurFraction = 0;

                mListener.onStart(0);

                mPoster.postDelayed(mAnimFrameAction, DEFAULT_FRAME_DELAY, mAnimFrameAction);
            }
        };

        mAnimFrameAction = new Runnable() {
            @Override
            public void run() {
                long curtime = AnimationUtils.currentAnimationTimeMillis();

                long elapsed = curtime - mStartTime;
                if (elapsed < mDuration) {
                    // Adding 0f forces float division. Example: with mDuration 180 and 90 ms
                    // elapsed, the factor is 0.5.
                    float factor = (elapsed + 0f) / mDuration;
                    mCurFraction = factor;

                    mListener.onFrame(factor);

                    // Checked after onFrame, so a cancel() made inside the listener stops the
                    // reposting.
                    if (mbAnimating) {
                        mPoster.postDelayed(mAnimFrameAction, DEFAULT_FRAME_DELAY - (AnimationUtils.currentAnimationTimeMillis() - curtime), mAnimFrameAction);
                    }
                } else {
                    // The last step reports exactly 1 through onEnd rather than the ratio
                    // elapsed/duration, which may exceed 1, and onFrame is not called for that
                    // step.
                    mCurFraction = 1f;

                    int startCount = mStartCount;
                    mListener.onEnd(1f);
                    // This is cleared only after onEnd returns, so animating() still returns true
                    // inside onEnd. It stays set if onEnd started a new animation.
                    if (startCount == mStartCount) {
                        mbAnimating = false;
                    }
                }
            }
        };
    }

    private void doCancel() {
        mPoster.removeCallbacks(mAnimStartAction);
        mPoster.removeCallbacks(mAnimFrameAction);

        mbAnimating = false;
    }

    public SValueAnimator listener(Listener listener) {
        mListener = listener;
        return this;
    }

    public SValueAnimator duration(int animDuration) {
        mDuration = animDuration;
        return this;
    }

    public void start() {
        start(0);
    }

    public void start(int delayedMillis) {
        // With a zero duration the first frame would go straight to onEnd without any onFrame
        // call.
        Debug.asserts(mDuration > 0);

        if (animating()) { // a previous is ongoing, cancel this to make this work usably.
            doCancel();
        }
        
        // Set before posting, so animating() is already true while a delayed start is pending.
        mbAnimating = true;
        mStartCount++;
        mPoster.postDelayed(mAnimStartAction, delayedMillis, mAnimStartAction);
    }

    public void cancel(boolean bNotify) {
        if (mbAnimating) {
            doCancel();
            if (bNotify) {
                // onCancel receives mCurFraction, the value most recently set by the start action,
                // a frame or the end step.
                mListener.onCancel(mCurFraction);
            }
        }
    }

    public void cancel() {
        cancel(false);
    }

    /**
     * Also true while a delayed start is still pending.
     *
     * @return true from start() until the animation ends or is cancelled, otherwise false.
     */
    public boolean animating() {
        return mbAnimating;
    }

    public int getDuration() {
        return mDuration;
    }

    public RunnablePoster getPoster() {
        return mPoster;
    }

    public interface Listener {
        void onStart(float fraction);
        void onFrame(float fraction); //from 0 to 1.
        void onCancel(float fraction);
        void onEnd(float fraction);
    }
}
