package com.obtatec.navil.ui.animation;

import android.view.animation.Interpolator;

import com.obtatec.navil.ui.RunnablePoster;

import java.util.ArrayList;

/**
 * Runs an SValueAnimator on the given poster, reshapes its linear fraction with the interpolator
 * and hands every listener that fraction mapped into the listener's own range. For example a
 * listener with range 10 to 20 gets 15 when the interpolated fraction is 0.5.
 */
public class EasyValueAnimator {
    private final SValueAnimator mValueAnimator;
    private final ArrayList<Listener> mListeners = new ArrayList<Listener>();
    private Interpolator mInterpolator;

    public EasyValueAnimator(RunnablePoster poster) {
        mValueAnimator = new SValueAnimator(poster);
        mValueAnimator.listener(new SValueAnimator.Listener() {
            @Override
            public void onStart(float fraction) {
                float f = interpolate(fraction);
                for (Listener l : mListeners) {
                    l.onStart(valueOf(l, f));
                }
            }

            @Override
            public void onFrame(float fraction) {
                float f = interpolate(fraction);
                for (Listener l : mListeners) {
                    l.onFrame(valueOf(l, f));
                }
            }

            @Override
            public void onCancel(float fraction) {
                float f = interpolate(fraction);
                for (Listener l : mListeners) {
                    l.onCancel(valueOf(l, f));
                }
            }

            @Override
            public void onEnd(float fraction) {
                float f = interpolate(fraction);
                for (Listener l : mListeners) {
                    l.onEnd(valueOf(l, f));
                }
            }
        });
    }

    private float interpolate(float fraction) {
        return mInterpolator != null ? mInterpolator.getInterpolation(fraction) : fraction;
    }

    private static float valueOf(Listener l, float fraction) {
        return l.mFrom + (l.mTo - l.mFrom) * fraction;
    }

    public void addListener(Listener l) {
        mListeners.add(l);
    }

    public void setDuration(int millis) {
        mValueAnimator.duration(millis);
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    /**
     * A run still in progress is dropped without onCancel.
     */
    public void start(int delayedMillis) {
        mValueAnimator.start(delayedMillis);
    }

    /**
     * Stops a run in progress and gives every listener onCancel with the value last reached.
     * Does nothing when no run is in progress.
     */
    public void cancel() {
        mValueAnimator.cancel(true);
    }

    public boolean isAnimating() {
        return mValueAnimator.animating();
    }

    /**
     * Receives values from its own range, 0 to 1 unless setRange changes it. With the usual
     * interpolators onStart gets the start of the range and onEnd its end.
     */
    public static abstract class Listener {
        private float mFrom = 0f;
        private float mTo = 1f;

        public void setRange(float from, float to) {
            mFrom = from;
            mTo = to;
        }

        public abstract void onStart(float value);
        public abstract void onFrame(float value);
        public abstract void onCancel(float value);
        public abstract void onEnd(float value);
    }
}
