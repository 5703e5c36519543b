/*
 * Contract for animators that move one SView. An AnimationInfo carries the target view, and the
 * animator takes it through setAnimationInfo and is then started. Start, end and cancel are
 * reported through an optional Listener whose methods do nothing unless overridden.
 */
package com.obtatec.navil.ui.animation;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.obtatec.navil.ui.framework.SView;

public interface SViewAnimator 
{
    public static final int DEFAULT_DURATION = 180;
    public static Interpolator sConstDefInterpolator = new LinearInterpolator();

    public void setAnimationInfo(AnimationInfo info);

    public void start();

    public void setListener(Listener l);

    public void cancel();

    public boolean isAnimating();

    public static class AnimationInfo {
        protected SView mSView;

        public void clear() {
            mSView = null;
        }

        /**
         * Clear before any view is set or after clear(); subclasses add their own fields to this
         * test.
         */
        public boolean isClear() {
            return mSView == null;
        }

        public void setSView(SView sv) {
            mSView = sv;
        }
    }

    public static abstract class Listener {
        public void onStart() {
        }

        public void onEnd() {
        }

        public void onCancel() {
        }
    }
}
