/*
 * Declares the transform state that an SView carries. A nested value class holds ten float
 * parameters: rotation about three axes, translation, scale, pivot and alpha, each with an
 * identity default. The abstract methods read and write these parameters and expose the derived
 * matrix. create always builds an LTransformS, which does the matrix math. Callers change
 * parameters through setters, then call updateSelfMatrix before reading getMatrix or isIdentity.
 * The protected mData instance is shared by subclasses, and TransformationInfoData's equalsContent
 * and copyFrom read another LTransform's mData directly.
 */
package com.obtatec.navil.ui.framework;

public abstract class LTransform {
    
    /**
     * Plain mutable holder. Its initializers, clear() and sEmptyData all describe the same
     * identity state: zero rotation, translation and pivot, unit scale and full alpha.
     */
    public static class TransformationInfoData {
        /**
         * Shared default instance that equals and equalsContent compare against when given null.
         * Nothing may write to it, or those comparisons shift for every caller.
         */
        static TransformationInfoData sEmptyData = new TransformationInfoData();
        public float mRotationY = 0f;
        public float mRotationX = 0f;
        public float mRotation = 0f;
        public float mTranslationX = 0f;
        public float mTranslationY = 0f;
        public float mScaleX = 1f;
        public float mScaleY = 1f;
        public float mPivotX = 0f;
        public float mPivotY = 0f;
        public float mAlpha = 1f;

        @Override
        public int hashCode() {
            // Folds all ten fields in through their raw bit patterns, the same test equals uses,
            // so instances that are equal always hash alike.
            final int prime = 31;
            int result = 1;
            result = prime * result + Float.floatToIntBits(mAlpha);
            result = prime * result + Float.floatToIntBits(mPivotX);
            result = prime * result + Float.floatToIntBits(mPivotY);
            result = prime * result + Float.floatToIntBits(mRotation);
            result = prime * result + Float.floatToIntBits(mRotationX);
            result = prime * result + Float.floatToIntBits(mRotationY);
            result = prime * result + Float.floatToIntBits(mScaleX);
            result = prime * result + Float.floatToIntBits(mScaleY);
            result = prime * result + Float.floatToIntBits(mTranslationX);
            result = prime * result + Float.floatToIntBits(mTranslationY);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // A null argument is not rejected. It is compared as if it were a default instance, so
            // equals(null) is true while every field still holds its default.
            if (obj == null) {
                obj = sEmptyData;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            TransformationInfoData other = (TransformationInfoData) obj;
            // This is a bit-pattern comparison rather than ==. NaN matches NaN, while 0f and -0f
            // count as different, so a rotation set to -0f no longer equals a fresh instance.
            if (Float.floatToIntBits(mAlpha) != Float.floatToIntBits(other.mAlpha)) {
                return false;
            }
            if (Float.floatToIntBits(mPivotX) != Float.floatToIntBits(other.mPivotX)) {
                return false;
            }
            if (Float.floatToIntBits(mPivotY) != Float.floatToIntBits(other.mPivotY)) {
                return false;
            }
            if (Float.floatToIntBits(mRotation) != Float.floatToIntBits(other.mRotation)) {
                return false;
            }
            if (Float.floatToIntBits(mRotationX) != Float.floatToIntBits(other.mRotationX)) {
                return false;
            }
            if (Float.floatToIntBits(mRotationY) != Float.floatToIntBits(other.mRotationY)) {
                return false;
            }
            if (Float.floatToIntBits(mScaleX) != Float.floatToIntBits(other.mScaleX)) {
                return false;
            }
            if (Float.floatToIntBits(mScaleY) != Float.floatToIntBits(other.mScaleY)) {
                return false;
            }
            if (Float.floatToIntBits(mTranslationX) != Float.floatToIntBits(other.mTranslationX)) {
                return false;
            }
            if (Float.floatToIntBits(mTranslationY) != Float.floatToIntBits(other.mTranslationY)) {
                return false;
            }
            return true;
        }
        
        public boolean equalsContent(LTransform other) {
            // Compares against another transform's mData. A null transform stands for the identity
            // defaults, the same way equals treats null.
            TransformationInfoData o = (other == null) ? sEmptyData : other.mData;
            if (Float.floatToIntBits(mAlpha) != Float.floatToIntBits(o.mAlpha)) {
                return false;
            }
            if (Float.floatToIntBits(mPivotX) != Float.floatToIntBits(o.mPivotX)) {
                return false;
            }
            if (Float.floatToIntBits(mPivotY) != Float.floatToIntBits(o.mPivotY)) {
                return false;
            }
            if (Float.floatToIntBits(mRotation) != Float.floatToIntBits(o.mRotation)) {
                return false;
            }
            if (Float.floatToIntBits(mRotationX) != Float.floatToIntBits(o.mRotationX)) {
                return false;
            }
            if (Float.floatToIntBits(mRotationY) != Float.floatToIntBits(o.mRotationY)) {
                return false;
            }
            if (Float.floatToIntBits(mScaleX) != Float.floatToIntBits(o.mScaleX)) {
                return false;
            }
            if (Float.floatToIntBits(mScaleY) != Float.floatToIntBits(o.mScaleY)) {
                return false;
            }
            if (Float.floatToIntBits(mTranslationX) != Float.floatToIntBits(o.mTranslationX)) {
                return false;
            }
            if (Float.floatToIntBits(mTranslationY) != Float.floatToIntBits(o.mTranslationY)) {
                return false;
            }
            return true;
        }
        
        /**
         * Overwrites every field from data. A null source leaves this instance untouched rather
         * than clearing it.
         */
        public void copyFrom(TransformationInfoData data) {
            if (data == null) return;
            mRotationY = data.mRotationY;
            mRotationX = data.mRotationX;
            mRotation = data.mRotation;
            mTranslationX = data.mTranslationX;
            mTranslationY = data.mTranslationY;
            mScaleX = data.mScaleX;
            mScaleY = data.mScaleY;
            mPivotX = data.mPivotX;
            mPivotY = data.mPivotY;
            mAlpha = data.mAlpha;
        }
        
        /**
         * Same field-by-field copy, but read from the other transform's mData. A null transform is
         * ignored in the same way.
         */
        public void copyFrom(LTransform other) {
            if (other == null) return;
            TransformationInfoData data = other.mData;
            mRotationY = data.mRotationY;
            mRotationX = data.mRotationX;
            mRotation = data.mRotation;
            mTranslationX = data.mTranslationX;
            mTranslationY = data.mTranslationY;
            mScaleX = data.mScaleX;
            mScaleY = data.mScaleY;
            mPivotX = data.mPivotX;
            mPivotY = data.mPivotY;
            mAlpha = data.mAlpha;
        }
        
        /**
         * Restores exactly the values the field initializers set, so a cleared instance equals a
         * newly built one.
         */
        public void clear() {
            mRotationY = 0f;
            mRotationX = 0f;
            mRotation = 0f;
            mTranslationX = 0f;
            mTranslationY = 0f;
            mScaleX = 1f;
            mScaleY = 1f;
            mPivotX = 0f;
            mPivotY = 0f;
            mAlpha = 1f;
        }

        @Override
        public String toString() {
            return "TransformationInfoData [mRotationY=" + mRotationY + ", mRotationX=" + mRotationX + ", mRotation="
                    + mRotation + ", mTranslationX=" + mTranslationX + ", mTranslationY=" + mTranslationY + ", mScaleX="
                    + mScaleX + ", mScaleY=" + mScaleY + ", mPivotX=" + mPivotX + ", mPivotY=" + mPivotY + ", mAlpha="
                    + mAlpha + "]";
        }
        
    }
    
    /**
     * Each transform owns one instance, and subclass setters change it in place. copyFrom and
     * equalsContent called on other data objects read it directly.
     */
    protected TransformationInfoData mData = new TransformationInfoData();

    protected LTransform() {
    }

    /**
     * Binds the transform to the SView whose width and height LTransformS uses for its automatic
     * pivot.
     */
    public static LTransform create(SView sv) {
        return new LTransformS(sv);
    }
    
    /**
     * In LTransformS this also creates the camera on first use and always returns true.
     */
    public abstract boolean setCameraDistance(float distance);

    /**
     * Must run after parameter changes, before getMatrix or isIdentity reflect them. In
     * LTransformS it does nothing unless a setter has marked the matrix dirty.
     */
    public abstract void updateSelfMatrix();

    public abstract void setAlpha(float alpha);

    public abstract float getAlpha();

    public abstract boolean setPivotY(float pivotY);

    public abstract boolean setPivotX(float pivotX);

    /**
     * The boolean setters in LTransformS return true only when the stored value actually changed,
     * and only then do they mark the matrix for a rebuild.
     */
    public abstract boolean setScaleY(float scaleY);

    public abstract boolean setScaleX(float scaleX);

    public abstract float getScaleY();

    public abstract float getScaleX();

    public abstract boolean setRotationX(float rotationX);

    public abstract float getRotationX();

    public abstract boolean setRotationY(float rotationY);

    public abstract float getRotationY();

    public abstract float getRotation();

    public abstract boolean setRotation(float rotation);

    public abstract float getTranslationY();

    public abstract float getTranslationX();

    public abstract boolean setTranslationY(float translationY);

    public abstract boolean setTranslationX(float translationX);

    public abstract float getPivotY();

    public abstract float getPivotX();

    public abstract LMatrix getMatrix();

    /**
     * Reports the state cached by the last updateSelfMatrix rather than checking the matrix
     * afresh.
     */
    public abstract boolean isIdentity();

}
