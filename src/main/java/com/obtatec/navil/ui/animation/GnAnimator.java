/*
 * Drives per-property animations of a view or other target. Each property (translation, scale,
 * rotation, pivot, alpha) is an optional Component holding a start value, end value, evaluator,
 * interpolator and listener, stored in an array indexed by the property constants. An
 * SValueAnimator supplies a fraction on start, on each frame, on cancel and on end. ValueListener
 * forwards that fraction to the notify methods, which evaluate every present component into
 * mFrameValues, push the values to the Animatable target and call the component listeners. The
 * fluent setters configure components before start(), and a finished or cancelled run clears all
 * components, so each run must be configured again. Animators made by another() and danother()
 * form a doubly linked chain that shares the component and frame-value arrays but gives each
 * animator its own value animator.
 */
package com.obtatec.navil.ui.animation;

import android.view.animation.Interpolator;

import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.RunnablePoster;
import com.obtatec.navil.ui.framework.SView;

public class GnAnimator {

    /**
     * Indices into mComponents and mFrameValues; each constant selects one property, and
     * applyToAnimatable maps it to the matching Animatable setter.
     */
    public final static int X = 0;
    public final static int Y = 1;
    public final static int Z = 2;
    public final static int SCALEX = 3;
    public final static int SCALEY = 4;
    public final static int SCALEZ = 5;
    public final static int ROTATEX = 6;
    public final static int ROTATEY = 7;
    public final static int ROTATEZ = 8;
    public final static int PIVOTX = 9;
    public final static int PIVOTY = 10;
    public final static int PIVOTZ = 11;
    public final static int ALPHA = 12;
    public final static int O = 13;
    /**
     * Size of the component and frame-value arrays. Only indices 0 through 12 have a case in
     * applyToAnimatable, so a component at a higher index is evaluated into the frame array but
     * drives no property.
     */
    public final static int NUM_OF_ANIM_COMPS = 16;

    /**
     * Used by startDelayed when the value animator reports a duration of 0 or less.
     */
    public final static int DEFAULT_DURATION = 180; //ms
    
    /**
     * Configuration of one animated property. The evaluator and interpolator are optional; with
     * neither set, eval falls back to a straight line between start and end.
     */
    static class Component {
        private float mStartVal;
        private float mEndVal;
        private Eval mEval;
        AnimatorListener mListener;
        Interpolator mInterpolator;
        
        /**
         * Creates a component with start and end 0 and no evaluator, listener or interpolator.
         * ensureComponents uses this, so a property touched through only one field setter animates
         * from 0 to 0 unless the other values are set too.
         */
        public Component() {
            
        }
        
        /**
         * The type argument is not stored; the array slot that holds the component is what ties it
         * to a property.
         */
        public Component(int type, float start, float end, Eval eval, AnimatorListener listener, Interpolator intp) {
            set(start, end, eval, listener, intp);
        }

        /**
         * Overwrites all five fields at once, so passing null clears a previously set evaluator,
         * listener or interpolator.
         */
        public void set(float start, float end, 
                Eval eval, AnimatorListener listener, Interpolator intp) {
            mStartVal= start;
            mEndVal = end;
            mEval = eval;
            mListener = listener;
            mInterpolator = intp;
        }
        
        public void setStart(float start) {
            mStartVal = start;
        }
        
        public void setEnd(float end) {
            mEndVal = end; 
        }
        
        /**
         * Linear fallback used when mEval is null. Example: start 10, end 30, fraction 0.5 gives
         * 10 + 20 * 0.5 = 20. Each Component instance creates its own copy of this evaluator.
         */
        private Eval sDefaultEval = new Eval() {
            @Override
            public float eval(float start, float end, float fraction) {
                return start+(end-start)*fraction;
            }};        
        /**
         * Maps the raw animator fraction to a property value. The interpolator reshapes the
         * fraction first, and the evaluator then receives the reshaped fraction, not the raw one.
         * Example: with start 0, end 100 and an interpolator that returns 0.8 for 0.5, the default
         * evaluator yields 80.
         */
        public float eval(float fraction)  {
            float valuedFraction = fraction;
            if (mInterpolator != null) {
                valuedFraction = mInterpolator.getInterpolation(fraction);
            }
            if (mEval != null) {
                return mEval.eval(mStartVal, mEndVal, valuedFraction);
            }
           return sDefaultEval.eval(mStartVal, mEndVal, valuedFraction);
        }
        
    }
    
    /**
     * Custom mapping from start, end and an already interpolated fraction to a value; it replaces
     * the linear default for one component.
     */
    public interface Eval {
        float eval(float start, float end, float fraction);
    }
    
    /**
     * Per-component callbacks, each receiving the component's current value. onStart, onFrame and
     * onCancel are called directly from the notify methods, while onEnd is posted through the
     * RunnablePoster.
     */
    public interface AnimatorListener {
        void onStart(GnAnimator animator, float value);
        void onCancel(GnAnimator animator, float value);
        void onFrame(GnAnimator animator, float value);
        boolean onEnd(GnAnimator animator, float value);
    }
    
    /**
     * Run-level callbacks, independent of components. The posted onEnd and onCancel runnables
     * reset mStatusListener to null after calling it, so one listener serves one run.
     */
    public interface AnimatorStatusListener {
        void onStart(GnAnimator animator);
        void onCancel(GnAnimator animator);
        void onEnd(GnAnimator animator);
    }
    
    /**
     * No-op implementation so callers override only the callbacks they need.
     */
    public static class AnimatorStatusListenerAdapter implements AnimatorStatusListener {

        @Override
        public void onStart(GnAnimator animator) {}

        @Override
        public void onCancel(GnAnimator animator) {}

        @Override
        public void onEnd(GnAnimator animator) {}
        
    }

    public static class AnimatorListenerAdapter implements AnimatorListener {

        @Override
        public void onStart(GnAnimator animator, float value) {}

        @Override
        public void onCancel(GnAnimator animator, float value) {}

        @Override
        public void onFrame(GnAnimator animator, float value) {}

        /**
         * Returns true by default; GnAnimator does not read the result of onEnd.
         */
        @Override
        public boolean onEnd(GnAnimator animator, float value) { return true; }
        
    }

    /**
     * Apply frame values to the animatable object.
     */
    public interface Animatable {
        /**
         * Setters receive each frame's value. Getters supply the current value when a start or end
         * getter finds no component configured.
         */
        void setTranslateX(float x);
        void setTranslateY(float y);
        void setTranslateZ(float z);
        void setRotationX(float x);
        void setRotationY(float y);
        void setRotationZ(float z);
        void setScaleX(float sx);
        void setScaleY(float sy);
        void setScaleZ(float sz);
        void setPivotX(float px);
        void setPivotY(float py);
        void setPivotZ(float pz);
        void setAlpha(float alpha);
        float getTranslateX();
        float getTranslateY();
        float getTranslateZ();
        float getRotationX();
        float getRotationY();
        float getRotationZ();
        float getScaleX();
        float getScaleY();
        float getScaleZ();
        float getPivotX();
        float getPivotY();
        float getPivotZ();
        float getAlpha();
    }
    
    /**
     * Adapts SView to Animatable. The Z translation, Z scale and Z pivot setters do nothing. Their
     * getters return 0, so the start and end getters for these properties report 0 when no
     * component exists.
     */
    static class SViewAnimatable implements Animatable {
        /**
         * The wrapped view that receives every forwarded property change.
         */
        SView mChild;
        public SViewAnimatable(SView sv) {
            mChild = sv;
        }
        public SView getChild() {
            return mChild;
        }
        @Override
        public void setTranslateX(float x) {
            mChild.setTranslationX(x);
        }

        @Override
        public void setTranslateY(float y) {
          mChild.setTranslationY(y);
        }

        @Override
        public void setTranslateZ(float z) {

        }

        @Override
        public void setRotationX(float x) {
            mChild.setRotationX(x);
        }

        @Override
        public void setRotationY(float y) {
            mChild.setRotationY(y);
        }

        /**
         * The ROTATEZ component maps to the view's plain in-plane rotation, so Z rotation is the
         * only Z property this adapter passes through.
         */
        @Override
        public void setRotationZ(float r) {
            mChild.setRotation(r);
        }

        @Override
        public void setScaleX(float sx) {
            mChild.setScaleX(sx);
        }

        @Override
        public void setScaleY(float sy) {
            mChild.setScaleY(sy);
        }

        @Override
        public void setScaleZ(float sy) {
      
        }
        @Override
        public void setPivotX(float px) {
          mChild.setPivotX(px);
        }
        @Override
        public void setPivotY(float py) {
           mChild.setPivotY(py);
        }
        @Override
        public void setPivotZ(float py) {

        }
        @Override
        public void setAlpha(float alpha) {
            mChild.setAlpha(alpha);
        }
        @Override
        public float getTranslateX() {
            return mChild.getTranslationX();
        }
        @Override
        public float getTranslateY() {
            return mChild.getTranslationY();
        }

        @Override
        public float getTranslateZ() {
            return 0;
        }

        @Override
        public float getRotationX() {
            return mChild.getRotationX();
        }

        @Override
        public float getRotationY() {
            return mChild.getRotationY();
        }

        @Override
        public float getRotationZ() {
            return mChild.getRotation();
        }

        @Override
        public float getScaleX() {
            return mChild.getScaleX();
        }

        @Override
        public float getScaleY() {
            return mChild.getScaleY();
        }

        @Override
        public float getScaleZ() {
            return 0;
        }

        @Override
        public float getPivotX() {
            return mChild.getPivotX();
        }

        @Override
        public float getPivotY() {
            return mChild.getPivotY();
        }
        @Override
        public float getPivotZ() {
            return 0;
        }

        @Override
        public float getAlpha() {
            return mChild.getAlpha();
        }
        
    }
    
    /**
     * Target that receives frame values. It may be null, in which case the notify methods still
     * compute values and call listeners but change no target.
     */
    Animatable mAnimatable;
    
    /**
     * Bridges the value animator's fraction callbacks to the notify methods. As an inner class,
     * each instance reports to the GnAnimator that created it.
     */
    class ValueListener implements SValueAnimator.Listener {
        @Override
        public void onStart(float fraction) {
            notifyStart(fraction);
        }

        @Override
        public void onFrame(float fraction) {
            notifyFrame(fraction);
        }

        @Override
        public void onCancel(float fraction) {
            notifyCancel(fraction);            
        }

        @Override
        public void onEnd(float fraction) {
            notifyEnd(fraction);
        }
    }
    
    // Components
    private Component[] mComponents;
    
    /**
     * Produces the fraction sequence and timing for this animator. Each GnAnimator owns one,
     * linked ones included, so durations are per animator.
     */
    SValueAnimator mValueAnimator;
    /**
     * Last value computed for each property index. Slots whose component is null keep whatever
     * they last held, and linked animators read and write the same array.
     */
    private float[] mFrameValues;   
    /**
     * Neighbours in the chain built by another() and danother(); this class sets these links but
     * never clears them.
     */
    private GnAnimator mNext = null;
    private GnAnimator mPrev = null;
    
    /**
     * Run-level listener for the current run. It is assigned inside a runnable posted by
     * startDelayed and reset to null by the posted onEnd and onCancel runnables.
     */
    private AnimatorStatusListener mStatusListener = null;
    
    /**
     * Posts deferred callbacks. Every post passes this animator as the token, so cancel can remove
     * them together.
     */
    private RunnablePoster mHandler = null;
    
    /**
     * Shared-array constructor. Non-null arrays make the new animator work on another animator's
     * components and frame values; null gives fresh arrays of NUM_OF_ANIM_COMPS slots.
     */
    private GnAnimator(RunnablePoster handler, float[] frameValues, Component[] components) {
        mHandler = handler;
        SValueAnimator valueAnimator = new SValueAnimator(handler);
        ValueListener l = new ValueListener();
        valueAnimator.listener(l);
        mValueAnimator = valueAnimator;
        mFrameValues = frameValues != null ? frameValues : new float[NUM_OF_ANIM_COMPS];
        mComponents = components != null ? components : new Component[NUM_OF_ANIM_COMPS];
    }
    
    /**
     * Uses a HandlerRunnablePoster for posted callbacks and for the value animator's scheduling.
     */
    public GnAnimator() {
        this(new HandlerRunnablePoster());
    }
    
    public GnAnimator(RunnablePoster handler) {
        this(handler, null, null);
    }

    /**
     * Returns the next animator in the chain and creates it on the first call. It shares this
     * animator's poster, target, component array and frame-value array, so a by() call on either
     * changes what both animate. It gets its own value animator and status listener. Repeated
     * calls return the same instance.
     */
    public GnAnimator another() {
        if (mNext == null) {
            mNext = new GnAnimator(mValueAnimator.getPoster(), mFrameValues, mComponents);
            mNext.animate(mAnimatable);
            mNext.mPrev = this;
        }
        return mNext;
    }
    
    /**
     * Delegates to this animator's value animator, so it reflects only this run, not the runs of
     * linked animators.
     */
    public boolean animating() {
        return mValueAnimator.animating();
    }

    /**
     * Mirror of another() in the backward direction: creates or returns the previous animator
     * under the same sharing rules.
     */
    public GnAnimator danother() {
        if (mPrev == null) {
            mPrev = new GnAnimator(mValueAnimator.getPoster(), mFrameValues, mComponents);
            mPrev.animate(mAnimatable);
            mPrev.mNext = this;
        }
        return mPrev;
    }

    /**
     * Stops the whole chain. It walks backward along mPrev, then forward along mNext, cancelling
     * each node with callOnEnd false, detaching its target and clearing components, and finally
     * does the same to this animator. The neighbour is saved before each node is reset so the walk
     * continues. The chain links themselves stay in place.
     */
    public void resetLinkedAnimators() {
        GnAnimator a = mPrev;
        while(a != null) {
            GnAnimator t = a.mPrev;
            a.cancel(false);
            a.animateNull();
            a.clear();
            a = t;
        }
        a = mNext;
        while(a != null) {
            GnAnimator t = a.mNext;
            a.cancel(false);
            a.animateNull();
            a.clear();
            a = t;
        }      
        cancel(false);
        animateNull();
        clear();
    }


    /**
     * Drops the listed property components so the next run leaves those properties untouched. Each
     * value must be a valid index below NUM_OF_ANIM_COMPS or the array access throws. Because the
     * array is shared, linked animators lose these components too.
     */
    public GnAnimator clearComponent(int... type) {
        Component[] cmps = mComponents;
        for (int t : type) {
            cmps[t] = null;
        }
        return this;
    }
    
    /**
     * Nulls every slot whose index is not listed. The inner loop scans the whole argument list for
     * each slot, so duplicates in the list are harmless. Example: clearComponentExcept(ALPHA)
     * keeps only slot 12; with no arguments nothing is kept.
     */
    public GnAnimator clearComponentExcept(int... type) {
        Component[] cmps = mComponents;
        int comps = cmps.length;
        int cnt = type.length;
        for (int i=0; i<comps; ++i) {
            boolean keep = false;
            for (int j=0; j<cnt; ++j) {
                if (type[j] == i) {
                    keep = true;
                    break;
                }
            }
            if (!keep) {
                cmps[i] = null;
            }
        }
        return this;
    }
    
    /**
     * An empty keep list clears every slot.
     */
    public GnAnimator clearAllComponent() {
        return clearComponentExcept();
    }
    
    /**
     * Also called at the end of notifyEnd and notifyCancel.
     */
    public GnAnimator clear() {     
        return clearAllComponent();
    }
    
    /**
     * Meant for a target set through animate(SView). If Debug.asserts does not stop execution, a
     * target of another type makes the cast throw ClassCastException.
     */
    public SView getSView() {
        Debug.asserts(mAnimatable instanceof SViewAnimatable, "This animatee isn't an SView!");
        return ((SViewAnimatable)mAnimatable).getChild();
    }
    
    /**
     * Replaces the target without touching components, so a configured animation can be retargeted
     * before start.
     */
    public GnAnimator animate(Animatable animatable) {
        mAnimatable = animatable;
        return this;
    }
    
    /**
     * Wraps the view in a new SViewAnimatable on every call.
     */
    public GnAnimator animate(SView sv) {
        animate(new SViewAnimatable(sv));
        return this;
    }

    /**
     * Detaches the target. Later frames still update mFrameValues and call listeners.
     */
    public GnAnimator animateNull() {
        mAnimatable = null;
        return this;
    }
    
    /**
     * Lazily creates the component for a property, so the single-field setters and getters never
     * dereference a null slot.
     */
    private void ensureComponents(int type) {
        if (mComponents[type] == null) {
            mComponents[type] = new Component();
        }
    }
    
    /**
     * Central setter behind every property shortcut. An existing component is updated in place
     * with all five fields replaced, so a shorter overload resets the evaluator, listener and
     * interpolator to null. Example: x(0, 100, listener) followed by x(0, 50) leaves X with no
     * listener.
     */
    public GnAnimator by(int type, float start, float end, Eval eval, AnimatorListener listener, Interpolator intp) {
        if (mComponents[type] == null) {
            mComponents[type] = new Component(type, start, end, eval, listener, intp);
        } else {
            mComponents[type].set(start, end, eval, listener, intp);
        }
        return this;
    }

    /**
     * Each shorter overload passes null for the fields it omits, and those nulls still overwrite
     * the fields of an existing component.
     */
    public GnAnimator by(int type, float start, float end, Eval eval) {
        return by(type, start, end, eval, null, null);
    }
    
    public GnAnimator by(int x, float start, float end, AnimatorListener listener) {
        return by(x, start, end, null, listener, null);
    }
    
    public GnAnimator by(int x, float start, float end, Interpolator interpolator) {
        return by(x, start, end, null, null, interpolator);
    }
    
    public GnAnimator by(int x, float start, float end) {
        return by(x, start, end, null, null, null);
    }
    
    /**
     * X shortcuts map to index X, the translation along X.
     */
    public GnAnimator x(float start, float end, Eval eval, AnimatorListener listener, Interpolator interpolator) {
        return by(X, start, end, eval, listener, interpolator);
    }
    
    public GnAnimator x(float start, float end, Eval eval) {
        return by(X, start, end, eval);
    }
    
    public GnAnimator x(float start, float end, AnimatorListener listener) {
        return by(X, start, end, listener);
    }
    
    public GnAnimator x(float start, float end, Interpolator interpolator) {
        return by(X, start, end, interpolator);
    }
    
    public GnAnimator x(float start, float end) {
        return by(X, start, end);
    }    
    
    /**
     * Sets only the start value. Because the component is created here, X animates even if no end
     * is set, and it ends at 0.
     */
    public GnAnimator xStart(float start) {
        ensureComponents(X);
        mComponents[X].mStartVal = start;
        return this;
    }
    
    /**
     * Without an X component, reports the target's current translation. This reads mAnimatable
     * directly, so a target must be attached.
     */
    public float xStart() {
        return mComponents[X] == null ? mAnimatable.getTranslateX() : mComponents[X].mStartVal;
    }
    
    public GnAnimator xEnd(float end) {
        ensureComponents(X);
        mComponents[X].mEndVal = end;
        return this;
    }
    
    /**
     * Same fallback as xStart(): with no component, start and end both equal the current
     * translation.
     */
    public float xEnd() {
        return mComponents[X] == null ? mAnimatable.getTranslateX() : mComponents[X].mEndVal;
    } 
    
    public GnAnimator xEval(Eval eval) {
        ensureComponents(X);
        mComponents[X].mEval = eval;
        return this;
    }
    
    /**
     * The evaluator, listener and interpolator getters create the component as a side effect.
     * Reading xEval() on an unconfigured property therefore adds an X component that animates from
     * 0 to 0 on the next run.
     */
    public Eval xEval() {
        ensureComponents(X);
        return mComponents[X].mEval;
    }    
    
    public GnAnimator xListener(AnimatorListener listener) {
        ensureComponents(X);
        mComponents[X].mListener = listener;
        return this;
    }
    
    public AnimatorListener xListener() {
        ensureComponents(X);
        return mComponents[X].mListener;
    }
    
    public GnAnimator xInterpolator(Interpolator intp) {
        ensureComponents(X);
        mComponents[X].mInterpolator = intp;
        return this;
    }
    
    public Interpolator xInterpolator() {
        ensureComponents(X);
        return mComponents[X].mInterpolator;
    }    

    /**
     * Y shortcuts mirror the X ones on index Y.
     */
    public GnAnimator y(float start, float end, Eval eval, AnimatorListener listener, Interpolator interpolator) {
        return by(Y, start, end, eval, listener, interpolator);
    }
    
    public GnAnimator y(float start, float end, Eval eval) {
        return by(Y, start, end, eval);
    }
    
    public GnAnimator y(float start, float end, AnimatorListener listener) {
        return by(Y, start, end, listener);
    }    
    
    public GnAnimator y(float start, float end, Interpolator interpolator) {
        return by(Y, start, end, interpolator);
    }
    
    public GnAnimator y(float start, float end) {
        return by(Y, start, end);
    }    
    
    public GnAnimator yStart(float start) {
        ensureComponents(Y);
        mComponents[Y].mStartVal = start;
        return this;
    }
    
    /**
     * Falls back to the target's current Y translation when Y has no component.
     */
    public float yStart() {
        return mComponents[Y] == null ? mAnimatable.getTranslateY() : mComponents[Y].mStartVal;
    }
    
    public GnAnimator yEnd(float end) {
        ensureComponents(Y);
        mComponents[Y].mEndVal = end;
        return this;
    }
    
    public float yEnd() {
        return mComponents[Y] == null ? mAnimatable.getTranslateY() : mComponents[Y].mEndVal;
    } 
    
    public GnAnimator yEval(Eval eval) {
        ensureComponents(Y);
        mComponents[Y].mEval = eval;
        return this;
    }
    
    /**
     * Like xEval(), creates a Y component when none exists.
     */
    public Eval yEval() {
        ensureComponents(Y);
        return mComponents[Y].mEval;
    }    
    
    public GnAnimator yListener(AnimatorListener listener) {
        ensureComponents(Y);
        mComponents[Y].mListener = listener;
        return this;
    }
    
    public AnimatorListener yListener() {
        ensureComponents(Y);
        return mComponents[Y].mListener;
    }

    public GnAnimator yInterpolator(Interpolator intp) {
        ensureComponents(Y);
        mComponents[Y].mInterpolator = intp;
        return this;
    }
    
    public Interpolator yInterpolator() {
        ensureComponents(Y);
        return mComponents[Y].mInterpolator;
    } 
    
    /**
     * Alpha shortcuts on index ALPHA. No clamping is applied, so evaluated values reach setAlpha
     * unchanged.
     */
    public GnAnimator a(float start, float end, Eval eval, AnimatorListener listener, Interpolator interpolator) {
        return by(ALPHA, start, end, eval, listener, interpolator);
    }
    
    public GnAnimator a(float start, float end, Eval eval) {
        return by(ALPHA, start, end, eval);
    }

    public GnAnimator a(float start, float end, AnimatorListener listener) {
        return by(ALPHA, start, end, listener);
    }

    public GnAnimator a(float start, float end, Interpolator interpolator) {
        return by(ALPHA, start, end, interpolator);
    }

    /**
     * Long-name alias for the interpolator form of a().
     */
    public GnAnimator alpha(float start, float end, Interpolator interpolator) { return a(start, end, interpolator); }

    public GnAnimator a(float start, float end) {
        return by(ALPHA, start, end);
    }    
    
    public GnAnimator aStart(float start) {
        ensureComponents(ALPHA);
        mComponents[ALPHA].mStartVal = start;
        return this;
    }

    /**
     * With no alpha component, reports the target's current alpha.
     */
    public float aStart() {
        return mComponents[ALPHA] == null ? mAnimatable.getAlpha() : mComponents[ALPHA].mStartVal;
    }
    
    public GnAnimator aEnd(float end) {
        ensureComponents(ALPHA);
        mComponents[ALPHA].mEndVal = end;
        return this;
    }
    
    public float aEnd() {
        return mComponents[ALPHA] == null ? mAnimatable.getAlpha() : mComponents[ALPHA].mEndVal;
    }  
    
    public GnAnimator aEval(Eval eval) {
        ensureComponents(ALPHA);
        mComponents[ALPHA].mEval = eval;
        return this;
    }
    
    /**
     * A component created here starts with start and end both 0, so unless they are set, the next
     * run drives alpha to 0.
     */
    public Eval aEval() {
        ensureComponents(ALPHA);
        return mComponents[ALPHA].mEval;
    }

    public GnAnimator aListener(AnimatorListener listener) {
        ensureComponents(ALPHA);
        mComponents[ALPHA].mListener = listener;
        return this;
    }
    
    public AnimatorListener aListener() {
        ensureComponents(ALPHA);
        return mComponents[ALPHA].mListener;
    }  
    
    public GnAnimator aInterpolator(Interpolator intp) {
        ensureComponents(ALPHA);
        mComponents[ALPHA].mInterpolator = intp;
        return this;
    }
    
    public Interpolator aInterpolator() {
        ensureComponents(ALPHA);
        return mComponents[ALPHA].mInterpolator;
    }
    
    /**
     * Uniform scale. It writes the same start, end, evaluator and interpolator to SCALEX and
     * SCALEY, but attaches the listener only to SCALEX, so listener callbacks fire once per event
     * instead of twice. SCALEY's listener is set to null.
     */
    public GnAnimator s(float start, float end, Eval eval, AnimatorListener listener, Interpolator interpolator) {
        return by(SCALEX, start, end, eval, listener, interpolator).by(SCALEY, start, end, eval, null, interpolator);
    }
    
    public GnAnimator s(float start, float end, Eval eval) {
        return by(SCALEX, start, end, eval).by(SCALEY, start, end, eval);
    }

    /**
     * SCALEY is set through the plain overload, so its evaluator, listener and interpolator become
     * null.
     */
    public GnAnimator s(float start, float end, AnimatorListener listener) {
        return by(SCALEX, start, end, listener).by(SCALEY, start, end);
    }

    public GnAnimator s(float start, float end, Interpolator interpolator) {
        return by(SCALEX, start, end, interpolator).by(SCALEY, start, end, interpolator);
    }

    public GnAnimator s(float start, float end) {
        return by(SCALEX, start, end).by(SCALEY, start, end);
    }  
    
    /**
     * Writes both axes. The getter sStart() reads SCALEX only, so it can differ from SCALEY after
     * sy-specific changes.
     */
    public GnAnimator sStart(float start) {
        ensureComponents(SCALEX);
        mComponents[SCALEX].mStartVal = start;
        ensureComponents(SCALEY);
        mComponents[SCALEY].mStartVal = start;
        return this;
    }

    /**
     * Falls back to the target's X scale when SCALEX has no component, even if SCALEY has one.
     */
    public float sStart() {
        return mComponents[SCALEX] == null ? mAnimatable.getScaleX() : mComponents[SCALEX].mStartVal;
    }
    
    public GnAnimator sEnd(float end) {
        ensureComponents(SCALEX);
        mComponents[SCALEX].mEndVal = end;
        ensureComponents(SCALEY);
        mComponents[SCALEY].mEndVal = end;
        return this;
    }
    
    public float sEnd() {
        return mComponents[SCALEX] == null ? mAnimatable.getScaleX() : mComponents[SCALEX].mEndVal;
    }     

    public GnAnimator sEval(Eval eval) {
        ensureComponents(SCALEX);
        mComponents[SCALEX].mEval = eval;
        ensureComponents(SCALEY);
        mComponents[SCALEY].mEval = eval;
        return this;
    }
    
    public Eval sEval() {
        ensureComponents(SCALEX);
        return mComponents[SCALEX].mEval;
    }    
    
    /**
     * Unlike the other uniform setters, this attaches the listener to SCALEX only.
     */
    public GnAnimator sListener(AnimatorListener listener) {
        ensureComponents(SCALEX);
        mComponents[SCALEX].mListener = listener;
        return this;
    }
    
    public AnimatorListener sListener() {
        ensureComponents(SCALEX);
        return mComponents[SCALEX].mListener;
    }
    
    /**
     * Sets both axes, matching s().
     */
    public GnAnimator sInterpolator(Interpolator intp) {
        ensureComponents(SCALEX);
        mComponents[SCALEX].mInterpolator = intp;
        ensureComponents(SCALEY);
        mComponents[SCALEY].mInterpolator = intp;
        return this;
    }
    
    public Interpolator sInterpolator() {
        ensureComponents(SCALEX);
        return mComponents[SCALEX].mInterpolator;
    }      
    
    /**
     * Single-axis scale shortcuts; these leave SCALEY untouched.
     */
    public GnAnimator sx(float start, float end, Eval eval, AnimatorListener listener, Interpolator interpolator) {
        return by(SCALEX, start, end, eval, listener, interpolator);
    }
    
    public GnAnimator sx(float start, float end, Eval eval) {
        return by(SCALEX, start, end, eval);
    }
    
    public GnAnimator sx(float start, float end, AnimatorListener listener) {
        return by(SCALEX, start, end, listener);
    }
    
    public GnAnimator sx(float start, float end, Interpolator interpolator) {
        return by(SCALEX, start, end, interpolator);
    }
    
    public GnAnimator sx(float start, float end) {
        return by(SCALEX, start, end);
    }  
    
    public GnAnimator sxStart(float start) {
        ensureComponents(SCALEX);
        mComponents[SCALEX].mStartVal = start;
        return this;
    }
    
    /**
     * Reads the same slot as sStart().
     */
    public float sxStart() {
        return mComponents[SCALEX] == null ? mAnimatable.getScaleX() : mComponents[SCALEX].mStartVal;
    }
    
    public GnAnimator sxEnd(float end) {
        ensureComponents(SCALEX);
        mComponents[SCALEX].mEndVal = end;
        return this;
    }
    
    public float sxEnd() {
        return mComponents[SCALEX] == null ? mAnimatable.getScaleX() : mComponents[SCALEX].mEndVal;
    }   
    
    public GnAnimator sxEval(Eval eval) {
        ensureComponents(SCALEX);
        mComponents[SCALEX].mEval = eval;
        return this;
    }
    
    public Eval sxEval() {
        ensureComponents(SCALEX);
        return mComponents[SCALEX].mEval;
    }     
    
    public GnAnimator sxListener(AnimatorListener listener) {
        ensureComponents(SCALEX);
        mComponents[SCALEX].mListener = listener;
        return this;
    }
    
    public AnimatorListener sxListener() {
        ensureComponents(SCALEX);
        return mComponents[SCALEX].mListener;
    }
    
    public GnAnimator sxInterpolator(Interpolator intp) {
        ensureComponents(SCALEX);
        mComponents[SCALEX].mInterpolator = intp;
        return this;
    }
    
    public Interpolator sxInterpolator() {
        ensureComponents(SCALEX);
        return mComponents[SCALEX].mInterpolator;
    }     
    
    /**
     * Y-axis scale shortcuts on SCALEY only.
     */
    public GnAnimator sy(float start, float end, Eval eval, AnimatorListener listener, Interpolator interpolator) {
        return by(SCALEY, start, end, eval, listener, interpolator);
    }
    
    public GnAnimator sy(float start, float end, Eval eval) {
        return by(SCALEY, start, end, eval);
    }
    
    public GnAnimator sy(float start, float end, AnimatorListener listener) {
        return by(SCALEY, start, end, listener);
    }
    
    public GnAnimator sy(float start, float end, Interpolator interpolator) {
        return by(SCALEY, start, end, interpolator);
    }
    
    public GnAnimator sy(float start, float end) {
        return by(SCALEY, start, end);
    }  
    
    public GnAnimator syStart(float start) {
        ensureComponents(SCALEY);
        mComponents[SCALEY].mStartVal = start;
        return this;
    }
    
    /**
     * Falls back to the target's Y scale.
     */
    public float syStart() {
        return mComponents[SCALEY] == null ? mAnimatable.getScaleY() : mComponents[SCALEY].mStartVal;
    }
    
    public GnAnimator syEnd(float end) {
        ensureComponents(SCALEY);
        mComponents[SCALEY].mEndVal = end;
        return this;
    }
    
    public float syEnd() {
        return mComponents[SCALEY] == null ? mAnimatable.getScaleY() : mComponents[SCALEY].mEndVal;
    }   
    
    public GnAnimator syEval(Eval eval) {
        ensureComponents(SCALEY);
        mComponents[SCALEY].mEval = eval;
        return this;
    }
    
    public Eval syEval() {
        ensureComponents(SCALEY);
        return mComponents[SCALEY].mEval;
    }     
  
    public GnAnimator syListener(AnimatorListener listener) {
        ensureComponents(SCALEY);
        mComponents[SCALEY].mListener = listener;
        return this;
    }
    
    public AnimatorListener syListener() {
        ensureComponents(SCALEY);
        return mComponents[SCALEY].mListener;
    }
    
    public GnAnimator syInterpolator(Interpolator intp) {
        ensureComponents(SCALEY);
        mComponents[SCALEY].mInterpolator = intp;
        return this;
    }
    
    public Interpolator syInterpolator() {
        ensureComponents(SCALEY);
        return mComponents[SCALEY].mInterpolator;
    }    
    
    /**
     * Pivot X shortcuts on index PIVOTX. The value is passed to the target's pivot setter on every
     * frame like any other property.
     */
    public GnAnimator px(float start, float end, Eval eval, AnimatorListener listener, Interpolator interpolator) {
        return by(PIVOTX, start, end, eval, listener, interpolator);
    }
    
    public GnAnimator px(float start, float end, Eval eval) {
        return by(PIVOTX, start, end, eval);
    }

    public GnAnimator px(float start, float end, AnimatorListener listener) {
        return by(PIVOTX, start, end, listener);
    }
    
    public GnAnimator px(float start, float end, Interpolator interpolator) {
        return by(PIVOTX, start, end, interpolator);
    }
    
    public GnAnimator px(float start, float end) {
        return by(PIVOTX, start, end);
    }
    
    /**
     * Holds the pivot fixed for the run by giving each axis the same start and end, and the pivot
     * is reapplied every frame. Example: pivot(50, 20) sets PIVOTX from 50 to 50 and PIVOTY from
     * 20 to 20.
     */
    public GnAnimator pivot(float center_x, float center_y) {
        return px(center_x, center_x).py(center_y, center_y);
    }
    
    public GnAnimator pxStart(float start) {
        ensureComponents(PIVOTX);
        mComponents[PIVOTX].mStartVal = start;
        return this;
    }
    
    /**
     * Falls back to the target's current pivot X.
     */
    public float pxStart() {
        return mComponents[PIVOTX] == null ? mAnimatable.getPivotX() : mComponents[PIVOTX].mStartVal;
    }
    
    public GnAnimator pxEnd(float end) {
        ensureComponents(PIVOTX);
        mComponents[PIVOTX].mEndVal = end;
        return this;
    }
    
    public float pxEnd() {
        return mComponents[PIVOTX] == null ? mAnimatable.getPivotX() : mComponents[PIVOTX].mEndVal;
    } 
    
    public GnAnimator pxEval(Eval eval) {
        ensureComponents(PIVOTX);
        mComponents[PIVOTX].mEval = eval;
        return this;
    }
    
    public Eval pxEval() {
        ensureComponents(PIVOTX);
        return mComponents[PIVOTX].mEval;
    }   

    public GnAnimator pxListener(AnimatorListener listener) {
        ensureComponents(PIVOTX);
        mComponents[PIVOTX].mListener = listener;
        return this;
    }
    
    public AnimatorListener pxListener() {
        ensureComponents(PIVOTX);
        return mComponents[PIVOTX].mListener;
    }

    public GnAnimator pxInterpolator(Interpolator intp) {
        ensureComponents(PIVOTX);
        mComponents[PIVOTX].mInterpolator = intp;
        return this;
    }
    
    public Interpolator pxInterpolator() {
        ensureComponents(PIVOTX);
        return mComponents[PIVOTX].mInterpolator;
    }     
    
    /**
     * Pivot Y shortcuts on index PIVOTY.
     */
    public GnAnimator py(float start, float end, Eval eval, AnimatorListener listener, Interpolator interpolator) {
        return by(PIVOTY, start, end, eval, listener, interpolator);
    }
    
    public GnAnimator py(float start, float end, Eval eval) {
        return by(PIVOTY, start, end, eval);
    }
    
    public GnAnimator py(float start, float end, AnimatorListener listener) {
        return by(PIVOTY, start, end, listener);
    }
    
    public GnAnimator py(float start, float end, Interpolator interpolator) {
        return by(PIVOTY, start, end, interpolator);
    }
    
    public GnAnimator py(float start, float end) {
        return by(PIVOTY, start, end);
    }  
    
    public GnAnimator pyStart(float start) {
        ensureComponents(PIVOTY);
        mComponents[PIVOTY].mStartVal = start;
        return this;
    }
    
    /**
     * Falls back to the target's current pivot Y.
     */
    public float pyStart() {
        return mComponents[PIVOTY] == null ? mAnimatable.getPivotY() : mComponents[PIVOTY].mStartVal;
    }
    
    public GnAnimator pyEnd(float end) {
        ensureComponents(PIVOTY);
        mComponents[PIVOTY].mEndVal = end;
        return this;
    }
    
    public float pyEnd() {
        return mComponents[PIVOTY] == null ? mAnimatable.getPivotY() : mComponents[PIVOTY].mEndVal;
    } 
    
    public GnAnimator pyEval(Eval eval) {
        ensureComponents(PIVOTY);
        mComponents[PIVOTY].mEval = eval;
        return this;
    }
    
    public Eval pyEval() {
        ensureComponents(PIVOTY);
        return mComponents[PIVOTY].mEval;
    }   

    public GnAnimator pyListener(AnimatorListener listener) {
        ensureComponents(PIVOTY);
        mComponents[PIVOTY].mListener = listener;
        return this;
    }
    
    public AnimatorListener pyListener() {
        ensureComponents(PIVOTY);
        return mComponents[PIVOTY].mListener;
    }    
    public GnAnimator pyInterpolator(Interpolator intp) {
        ensureComponents(PIVOTY);
        mComponents[PIVOTY].mInterpolator = intp;
        return this;
    }
    
    public Interpolator pyInterpolator() {
        ensureComponents(PIVOTY);
        return mComponents[PIVOTY].mInterpolator;
    }          
    
    /**
     * Rotation about X on ROTATEX, forwarded to the view's X rotation.
     */
    public GnAnimator rx(float start, float end, Eval eval, AnimatorListener listener, Interpolator interpolator) {
        return by(ROTATEX, start, end, eval, listener, interpolator);
    }
    
    public GnAnimator rx(float start, float end, Eval eval) {
        return by(ROTATEX, start, end, eval);
    }
    
    public GnAnimator rx(float start, float end, AnimatorListener listener) {
        return by(ROTATEX, start, end, listener);
    }
    
    public GnAnimator rx(float start, float end, Interpolator interpolator) {
        return by(ROTATEX, start, end, interpolator);
    }
    
    public GnAnimator rx(float start, float end) {
        return by(ROTATEX, start, end);
    } 
    
    public GnAnimator rxStart(float start) {
        ensureComponents(ROTATEX);
        mComponents[ROTATEX].mStartVal = start;
        return this;
    }
    
    /**
     * Falls back to the current X rotation.
     */
    public float rxStart() {
        return mComponents[ROTATEX] == null ? mAnimatable.getRotationX() : mComponents[ROTATEX].mStartVal;
    }
    
    public GnAnimator rxEnd(float end) {
        ensureComponents(ROTATEX);
        mComponents[ROTATEX].mEndVal = end;
        return this;
    }
    
    public float rxEnd() {
        return mComponents[ROTATEX] == null ? mAnimatable.getRotationX() : mComponents[ROTATEX].mEndVal;
    } 
    
    public GnAnimator rxEval(Eval eval) {
        ensureComponents(ROTATEX);
        mComponents[ROTATEX].mEval = eval;
        return this;
    }
    
    public Eval rxEval() {
        ensureComponents(ROTATEX);
        return mComponents[ROTATEX].mEval;
    }   

    public GnAnimator rxListener(AnimatorListener listener) {
        ensureComponents(ROTATEX);
        mComponents[ROTATEX].mListener = listener;
        return this;
    }
    
    public AnimatorListener rxListener() {
        ensureComponents(ROTATEX);
        return mComponents[ROTATEX].mListener;
    }   
    public GnAnimator rxInterpolator(Interpolator intp) {
        ensureComponents(ROTATEX);
        mComponents[ROTATEX].mInterpolator = intp;
        return this;
    }
    
    public Interpolator rxInterpolator() {
        ensureComponents(ROTATEX);
        return mComponents[ROTATEX].mInterpolator;
    }       
    
    /**
     * Rotation about Y on ROTATEY.
     */
    public GnAnimator ry(float start, float end, Eval eval, AnimatorListener listener, Interpolator interpolator) {
        return by(ROTATEY, start, end, eval, listener, interpolator);
    }
    
    public GnAnimator ry(float start, float end, Eval eval) {
        return by(ROTATEY, start, end, eval);
    }
    
    public GnAnimator ry(float start, float end, AnimatorListener listener) {
        return by(ROTATEY, start, end, listener);
    }
    
    public GnAnimator ry(float start, float end, Interpolator interpolator) {
        return by(ROTATEY, start, end, interpolator);
    }
    
    public GnAnimator ry(float start, float end) {
        return by(ROTATEY, start, end);
    }
    
    public GnAnimator ryStart(float start) {
        ensureComponents(ROTATEY);
        mComponents[ROTATEY].mStartVal = start;
        return this;
    }
    
    /**
     * Falls back to the current Y rotation.
     */
    public float ryStart() {
        return mComponents[ROTATEY] == null ? mAnimatable.getRotationY() : mComponents[ROTATEY].mStartVal;
    }
    
    public GnAnimator ryEnd(float end) {
        ensureComponents(ROTATEY);
        mComponents[ROTATEY].mEndVal = end;
        return this;
    }
    
    public float ryEnd() {
        return mComponents[ROTATEY] == null ? mAnimatable.getRotationY() : mComponents[ROTATEY].mEndVal;
    }  
    
    public GnAnimator ryEval(Eval eval) {
        ensureComponents(ROTATEY);
        mComponents[ROTATEY].mEval = eval;
        return this;
    }
    
    public Eval ryEval() {
        ensureComponents(ROTATEY);
        return mComponents[ROTATEY].mEval;
    }
    
    public GnAnimator ryListener(AnimatorListener listener) {
        ensureComponents(ROTATEY);
        mComponents[ROTATEY].mListener = listener;
        return this;
    }
    
    public AnimatorListener ryListener() {
        ensureComponents(ROTATEY);
        return mComponents[ROTATEY].mListener;
    }    
    public GnAnimator ryInterpolator(Interpolator intp) {
        ensureComponents(ROTATEY);
        mComponents[ROTATEY].mInterpolator = intp;
        return this;
    }
    
    public Interpolator ryInterpolator() {
        ensureComponents(ROTATEY);
        return mComponents[ROTATEY].mInterpolator;
    }       
    
    /**
     * Rotation on ROTATEZ, which SViewAnimatable passes to the view's in-plane rotation.
     */
    public GnAnimator rz(float start, float end, Eval eval, AnimatorListener listener, Interpolator interpolator) {
        return by(ROTATEZ, start, end, eval, listener, interpolator);
    }
    
    public GnAnimator rz(float start, float end, Eval eval) {
        return by(ROTATEZ, start, end, eval);
    }
    
    public GnAnimator rz(float start, float end, AnimatorListener listener) {
        return by(ROTATEZ, start, end, listener);
    }
    
    public GnAnimator rz(float start, float end, Interpolator interpolator) {
        return by(ROTATEZ, start, end, interpolator);
    }
    
    public GnAnimator rz(float start, float end) {
        return by(ROTATEZ, start, end);
    }  
    
    public GnAnimator rzStart(float start) {
        ensureComponents(ROTATEZ);
        mComponents[ROTATEZ].mStartVal = start;
        return this;
    }
    
    /**
     * Falls back to getRotationZ(), which is the view's in-plane rotation for an SView target.
     */
    public float rzStart() {
        return mComponents[ROTATEZ] == null ? mAnimatable.getRotationZ() : mComponents[ROTATEZ].mStartVal;
    }
    
    public GnAnimator rzEnd(float end) {
        ensureComponents(ROTATEZ);
        mComponents[ROTATEZ].mEndVal = end;
        return this;
    }
    
    public float rzEnd() {
        return mComponents[ROTATEZ] == null ? mAnimatable.getRotationZ() : mComponents[ROTATEZ].mEndVal;
    }     
    
    public GnAnimator rzEval(Eval eval) {
        ensureComponents(ROTATEZ);
        mComponents[ROTATEZ].mEval = eval;
        return this;
    }
    
    public Eval rzEval() {
        ensureComponents(ROTATEZ);
        return mComponents[ROTATEZ].mEval;
    }

    public GnAnimator rzListener(AnimatorListener listener) {
        ensureComponents(ROTATEZ);
        mComponents[ROTATEZ].mListener = listener;
        return this;
    }
    
    public AnimatorListener rzListener() {
        ensureComponents(ROTATEZ);
        return mComponents[ROTATEZ].mListener;
    }    

    public GnAnimator rzInterpolator(Interpolator intp) {
        ensureComponents(ROTATEZ);
        mComponents[ROTATEZ].mInterpolator = intp;
        return this;
    }
    
    public Interpolator rzInterpolator() {
        ensureComponents(ROTATEZ);
        return mComponents[ROTATEZ].mInterpolator;
    }        
    
    /**
     * Sets this animator's own duration only; linked animators keep theirs. A value of 0 or less
     * is replaced by DEFAULT_DURATION at start.
     */
    public GnAnimator duration(int millis) {
        mValueAnimator.duration(millis);
        return this;
    }

    /**
     * Starts immediately with no run-level listener.
     */
    public void start() {   
        startDelayed(0, false, null);
    }
    
    public void start(AnimatorStatusListener listener) {
        startDelayed(0, false, listener);
    }    
    
    /**
     * Starts a run after a delay of millis. The steps run in a fixed order: the duration default
     * is applied first, then any run in progress on this value animator is cancelled with the
     * given callOnEnd flag, then the status listener assignment is posted, and finally the value
     * animator is started.
     */
    public void startDelayed(int millis, boolean callOnEnd, final AnimatorStatusListener listener) {
        SValueAnimator animator = mValueAnimator;
        // Example: a duration never set, or set to 0, gives a 180 ms run.
        if (animator.getDuration() <= 0) {
          animator.duration(DEFAULT_DURATION);
        }
        animator.cancel(callOnEnd);
    	// The listener is assigned on the poster rather than directly, so callbacks that run
    	// before this runnable executes still see the previous mStatusListener. It is posted with
    	// this as token, so cancel() can discard it before it runs.
    	mHandler.post(new Runnable() {

            @Override
            public void run() {
                mStatusListener = listener;
            }}, this);
        // Components are read at each callback, not copied here, so changes made after start
        // affect the running animation.
        animator.start(millis);
    }
    
    /**
     * Cancels the value animator, then asks the poster to remove runnables posted with this
     * animator as token. Those are the pending component onEnd calls, status callbacks and
     * status-listener assignment.
     */
    public void cancel(boolean callOnEnd) {
        SValueAnimator animator = mValueAnimator;
        animator.cancel(callOnEnd);
        mHandler.removeCallbacks(this);
    }
    
    /**
     * Frame getters return the last value computed into the shared array. A property without a
     * component keeps its previous value, and linked animators overwrite the same slots.
     */
    public float getFrameX() {
        return mFrameValues[X];
    }
    
    public float getFrameY() {
        return mFrameValues[Y];
    }
    
    public float getFrameZ() {
        return mFrameValues[Z];
    }
    
    public float getFrameScaleX() {
        return mFrameValues[SCALEX];
    }
    
    public float getFrameScaleY() {
        return mFrameValues[SCALEY];
    }
    
    public float getFrameScaleZ() {
        return mFrameValues[SCALEZ];
    }
    
    public float getFrameRotateX() {
        return mFrameValues[ROTATEX];
    }
    
    public float getFrameRotateY() {
        return mFrameValues[ROTATEY];
    }
    
    public float getFrameRotateZ() {
        return mFrameValues[ROTATEZ];
    }
    
    public float getFramePivotX() {
        return mFrameValues[PIVOTX];
    }
    
    public float getFramePivotY() {
        return mFrameValues[PIVOTY];
    }
    
    public float getFramePivotZ() {
        return mFrameValues[PIVOTZ];
    }
    
    public float getFrameAlpha() {
        return mFrameValues[ALPHA];
    }
    
    /**
     * Evaluates each present component at the given fraction into mFrameValues; null slots are
     * skipped and keep stale values. Example: X from 0 to 200 at fraction 0.25 with no
     * interpolator writes 50 into slot X.
     */
    private void calcValues(float fraction) {
        Component[] cmps = mComponents;
        float[] values = mFrameValues;
        
        for (int i=0; i<NUM_OF_ANIM_COMPS; ++i) {
            Component c = cmps[i];
            if (c != null) {
                float f = c.eval(fraction);
                values[i] = f;
            }
        }
    }
    
    /**
     * Final callback of a completed run. It computes and applies the last values, posts each
     * component listener's onEnd and the status onEnd, then clears all components. Because the
     * posts are deferred, those listeners run after clear(), and each value is captured in a final
     * local.
     */
    void notifyEnd(float fraction) {
        calcValues(fraction);
        Component[] cmps = mComponents;
        float[] values = mFrameValues;
        for (int i=0; i<NUM_OF_ANIM_COMPS; ++i) {
            Component c = cmps[i];
            if (c != null) {
                final float val = values[i];
                applyToAnimatable(i, val);
                final AnimatorListener l = c.mListener;
                if (l != null) {
                    // Posting with this as token lets cancel() remove these callbacks before they
                    // run.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                           l.onEnd(GnAnimator.this, val);                            
                        }}, this);
                }
            }
        }
        // The posted runnable reads mStatusListener when it runs, then sets it to null so the
        // listener does not carry into the next run.
        if (mStatusListener != null) {
            mHandler.post(new Runnable() {
    
                @Override
                public void run() {
                    mStatusListener.onEnd(GnAnimator.this);
                    mStatusListener = null;
                }}, this);
        }
        // Clearing here means every run must be configured again. Because the array is shared,
        // linked animators lose their components as well.
        clear();
    } 
    
    /**
     * Same flow as notifyEnd, except that component onCancel callbacks run immediately while the
     * status onCancel is still posted.
     */
    void notifyCancel(float fraction) {
        calcValues(fraction);
        Component[] cmps = mComponents;
        float[] values = mFrameValues;
        for (int i=0; i<NUM_OF_ANIM_COMPS; ++i) {
            Component c = cmps[i];
            if (c != null) {
                float val = values[i];
                applyToAnimatable(i, val);
                AnimatorListener l = c.mListener;
                if (l != null) {
                    // Called synchronously, before clear() empties the component array.
                    l.onCancel(GnAnimator.this, val);
                }
            }
        }
        if (mStatusListener != null) {
            mHandler.post(new Runnable() {
    
                @Override
                public void run() {
                    mStatusListener.onCancel(GnAnimator.this);
                    mStatusListener = null;
                }}, this);
        }
        clear();
    }
    
    /**
     * Called for each frame: computes values, applies them to the target, then calls each
     * component's onFrame synchronously in index order.
     */
    void notifyFrame(float fraction) {
        calcValues(fraction);
        Component[] cmps = mComponents;
        float[] values = mFrameValues;
        for (int i=0; i<NUM_OF_ANIM_COMPS; ++i) {
            Component c = cmps[i];
            if (c != null) {
                float val = values[i];
                applyToAnimatable(i, val);
                AnimatorListener l = c.mListener;
                if (l != null) {
                    l.onFrame(GnAnimator.this, val);
                }
            }
        }
    }
    
    /**
     * Calls the run-level onStart before computing values, then applies the start-fraction values
     * and calls component onStart in index order.
     */
    void notifyStart(float fraction) {
        // Sees the new listener only if the runnable posted by startDelayed has already run.
        if (mStatusListener != null) {
            mStatusListener.onStart(this);
        }
        calcValues(fraction);
        Component[] cmps = mComponents;
        float[] values = mFrameValues;
        for (int i=0; i<NUM_OF_ANIM_COMPS; ++i) {
            Component c = cmps[i];
            if (c != null) {
                float val = values[i];
                applyToAnimatable(i, val);
                AnimatorListener l = c.mListener;
                if (l != null) {
                    l.onStart(GnAnimator.this, val);
                }
            }
        }
    }
    
    /**
     * Routes a value to the target setter for its property index. With no target the call does
     * nothing, and indices without a case, 13 and above, also do nothing.
     */
    private void applyToAnimatable(int type, float val) {
        final Animatable a = mAnimatable;
        if (a == null) return;
        switch (type) {
        case X:
            a.setTranslateX(val);
            break;
        case Y:
            a.setTranslateY(val);
            break;
        case Z:
            a.setTranslateZ(val);
            break;
        case SCALEX:
            a.setScaleX(val);
            break;
        case SCALEY:
            a.setScaleY(val);
            break;
        case SCALEZ:
            a.setScaleZ(val);
            break;
        case ROTATEX:
            a.setRotationX(val);
            break;
        case ROTATEY:
            a.setRotationY(val);
            break;
        case ROTATEZ:
            a.setRotationZ(val);
            break;
        case PIVOTX:
            a.setPivotX(val);
            break;
        case PIVOTY:
            a.setPivotY(val);
            break;
        case PIVOTZ:
            a.setPivotZ(val);
            break;
        case ALPHA:
            a.setAlpha(val);
            break;
        }
    }
}
