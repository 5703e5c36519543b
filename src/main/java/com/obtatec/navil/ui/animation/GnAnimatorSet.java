package com.obtatec.navil.ui.animation;

import com.obtatec.navil.ui.RunnablePoster;

import java.util.ArrayList;

/**
 * Plays several GnAnimators as one. A single SValueAnimator on the set's poster feeds the same
 * fraction to every added animator, so they start, run and end together on that poster's thread.
 * The animators' own durations and posters are not used while the set drives them.
 */
public class GnAnimatorSet {

    /**
     * Whole-set callbacks, called on the set's poster. A listener given to start is cleared just
     * before it receives onEnd or onCancel.
     */
    public interface AnimatorSetStatusListener {
        void onStart(GnAnimatorSet animSet);
        void onCancel(GnAnimatorSet animSet);
        void onEnd(GnAnimatorSet animSet);
    }

    private final SValueAnimator mValueAnimator;
    private final ArrayList<GnAnimator> mAnimators = new ArrayList<GnAnimator>();
    private AnimatorSetStatusListener mStatusListener = null;

    public GnAnimatorSet(RunnablePoster poster) {
        mValueAnimator = new SValueAnimator(poster);
        mValueAnimator.listener(new SValueAnimator.Listener() {
            @Override
            public void onStart(float fraction) {
                // As in GnAnimator, status onStart comes before any value is applied.
                if (mStatusListener != null) {
                    mStatusListener.onStart(GnAnimatorSet.this);
                }
                for (GnAnimator a : mAnimators) {
                    a.notifyStart(fraction);
                }
            }

            @Override
            public void onFrame(float fraction) {
                for (GnAnimator a : mAnimators) {
                    a.notifyFrame(fraction);
                }
            }

            @Override
            public void onCancel(float fraction) {
                for (GnAnimator a : mAnimators) {
                    a.notifyCancel(fraction);
                }
                AnimatorSetStatusListener l = mStatusListener;
                mStatusListener = null;
                if (l != null) {
                    l.onCancel(GnAnimatorSet.this);
                }
            }

            @Override
            public void onEnd(float fraction) {
                // Each animator applies its end values and clears its components, so it can be
                // given new ones and added again for the next run.
                for (GnAnimator a : mAnimators) {
                    a.notifyEnd(fraction);
                }
                AnimatorSetStatusListener l = mStatusListener;
                mStatusListener = null;
                if (l != null) {
                    l.onEnd(GnAnimatorSet.this);
                }
            }
        });
    }

    public GnAnimatorSet duration(int millis) {
        mValueAnimator.duration(millis);
        return this;
    }

    /**
     * An animator already in the set is not added twice.
     */
    public GnAnimatorSet add(GnAnimator animator) {
        if (!mAnimators.contains(animator)) {
            mAnimators.add(animator);
        }
        return this;
    }

    /**
     * A run still in progress is dropped without onCancel, as SValueAnimator.start does, and its
     * listener is replaced. The new run starts from fraction 0 for every animator in the set.
     */
    public void start(AnimatorSetStatusListener listener) {
        mStatusListener = listener;
        mValueAnimator.start(0);
    }

    /**
     * Only empties the set; a run in progress goes on to its end without animators.
     */
    public GnAnimatorSet clear() {
        mAnimators.clear();
        return this;
    }
}
