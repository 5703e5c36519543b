/*
 * Builds an android.graphics.Matrix from the parameters in mData and rebuilds it only when needed.
 * Setters store a value and raise mMatrixDirty only when the value changes. updateSelfMatrix then
 * rebuilds once: it centres the pivot on the SView's size unless a pivot was set explicitly, then
 * takes a 2D scale-rotate-translate path, or a Camera-based 3D path when the X or Y rotation is
 * non-zero. getMatrix and isIdentity return what that last rebuild cached, so they lag behind the
 * setters until updateSelfMatrix runs.
 */
package com.obtatec.navil.ui.framework;

import android.graphics.Matrix;

import com.obtatec.navil.G;

public class LTransformS extends LTransform {

    /**
     * Public, so outside code can force a rebuild. Every matrix-affecting setter raises it and
     * updateSelfMatrix clears it.
     */
    public boolean mMatrixDirty;
    private final Matrix mMatrix = new Matrix();
    /**
     * getMatrix hands this out. It is pointed at mMatrix after every rebuild and again on clear.
     */
    private final LMatrixS mMatrixWrapper = new LMatrixS();
    private boolean mMatrixIsIdentity = true;
    /**
     * The camera and matrix3D are created together on first need, by a 3D rebuild or by
     * setCameraDistance, and kept afterwards.
     */
    private android.graphics.Camera mCamera = null;
    private Matrix matrix3D = null;
    /**
     * Size used for the last automatic pivot. The value -1 differs from any non-negative size, so
     * the first rebuild always recomputes the pivot.
     */
    private int mPrevWidth = -1;
    private int mPrevHeight = -1;
    private int mPrivateFlags = 0;
    /**
     * Either pivot setter ORs this into mPrivateFlags, and no code here clears it, not even
     * clear(). Once set, automatic centring stops for good.
     */
    private static final int PIVOT_EXPLICITLY_SET = 0x20000000;
    /**
     * Selects the composition order for the 3D path. With 1, translation is applied after the
     * camera rotation; with 0, it is applied before scaling. Any other value leaves the 3D result
     * as identity.
     */
    int mMatrixCalcSequence = 1;
    private SView mSView;
    LTransformS(SView sv) {
        mSView = sv;
    }

    /**
     * Returns to the identity state: mMatrix.set(null) resets the matrix, the dropped camera
     * objects are recreated on demand, and the -1 sizes force re-centring. The pivot flag and
     * mMatrixCalcSequence survive, so a transform with an explicit pivot keeps pivot 0,0 after
     * clear. Any camera location set by setCameraDistance is lost.
     */
    public void clear() {
        mMatrix.set(null);
        mMatrixWrapper.setMatrix(mMatrix);
        mMatrixIsIdentity = true;
        mCamera = null;
        matrix3D = null;

        mPrevWidth = -1;
        mPrevHeight = -1;
        mData.clear();
        mMatrixDirty = false;
    }
    
    @Override
    public String toString() {
        return "TransformationInfo:" + mMatrixIsIdentity
                + ", mPrevWidth=" + mPrevWidth
                + ", mPrevHeight=" + mPrevHeight
                + ", mData=" + mData;
    }
    
    public void setMatrixCalcSequence(int seq) {
        mMatrixCalcSequence = seq;
    }
    
    @Override
    public void updateSelfMatrix() {
        if (mMatrixDirty) {
            TransformationInfoData info = mData;
            // Centring happens only inside a dirty rebuild, so a size change alone does not move
            // the pivot. For example, a 200x100 view gets pivot 100,50 at the next rebuild that
            // follows a setter call.
            if ((mPrivateFlags & PIVOT_EXPLICITLY_SET) == 0) {
                int w = mSView.getW();
                int h = mSView.getH();
                if (w != mPrevWidth || h != mPrevHeight) {
                    mPrevWidth = w;
                    mPrevHeight = h;
                    info.mPivotX = w / 2f;
                    info.mPivotY = h / 2f;
                }
            }
            mMatrix.reset();
            // Rotations within ±0.001 degrees count as none, so tiny leftovers stay on the 2D path
            // and never create a Camera.
            if (iszero(info.mRotationX) && iszero(info.mRotationY)) {
                // set translate, pre rotate, pre scale
                mMatrix.setTranslate(info.mTranslationX, info.mTranslationY);
                // Each pre-call acts before what the matrix already holds, so a point is scaled
                // about the pivot, then rotated about it, then translated.
                mMatrix.preRotate(info.mRotation, info.mPivotX, info.mPivotY);
                mMatrix.preScale(info.mScaleX, info.mScaleY, info.mPivotX, info.mPivotY);
            } else {
                if (mCamera == null) {
                    mCamera = new android.graphics.Camera();
                    matrix3D = new Matrix();
                }

                // save and restore bracket the rotation so that angles from one rebuild do not
                // pile onto the next.
                mCamera.save();
                if (mMatrixCalcSequence == 1) {
                    mMatrix.preScale(info.mScaleX, info.mScaleY, info.mPivotX, info.mPivotY);//S
                    // The Z rotation is negated so it turns the same way as preRotate on the 2D
                    // path.
                    mCamera.rotate(info.mRotationX, info.mRotationY, -info.mRotation); // CZ*CY*CX
                    mCamera.getMatrix(matrix3D);
                    // Shifting by -pivot before the rotation and +pivot after it makes the camera
                    // rotate around the pivot rather than the origin. The translation is folded
                    // into the post-shift, so it is applied last and is not affected by scale or
                    // rotation.
                    matrix3D.preTranslate(-info.mPivotX, -info.mPivotY);
                    matrix3D.postTranslate(info.mPivotX + info.mTranslationX,
                            info.mPivotY + info.mTranslationY);
                    mMatrix.postConcat(matrix3D);
                } else if (mMatrixCalcSequence == 0) {
                    mMatrix.preScale(info.mScaleX, info.mScaleY, info.mPivotX, info.mPivotY);//S
                    mCamera.rotate(info.mRotationX, info.mRotationY, -info.mRotation); // CZ*CY*CX
                    mCamera.getMatrix(matrix3D);
                    matrix3D.preTranslate(-info.mPivotX, -info.mPivotY);
                    matrix3D.postTranslate(info.mPivotX, info.mPivotY);
                    mMatrix.postConcat(matrix3D);
                    // Here the translation is pre-applied, so it acts first and is then scaled and
                    // rotated along with the content. For example, translationX 10 under scaleX 2
                    // ends up twice as long.
                    mMatrix.preTranslate(info.mTranslationX, info.mTranslationY);
                }
                mCamera.restore();
            }
            mMatrixDirty = false;
            // Cached here so isIdentity need not inspect the matrix on every call.
            mMatrixIsIdentity = mMatrix.isIdentity();
            mMatrixWrapper.setMatrix(mMatrix);
        }
    }
    
    private static final float NONZERO_EPSILON = 0.001f;

    private static boolean iszero(float value) {
        // The bounds are strict, so exactly ±0.001 counts as non-zero.
        return value < NONZERO_EPSILON && value > -NONZERO_EPSILON;
    }

    @Override
    public void setAlpha(float alpha) {
        // Alpha is not part of the matrix, so setting it neither marks the matrix dirty nor
        // reports a change.
        mData.mAlpha = alpha;
    }

    @Override
    public float getAlpha() {
        return mData.mAlpha;
    }

    @Override
    public boolean setCameraDistance(float distance) {
        float dpi = G.sDensity;
        if (mCamera == null) {
            mCamera = new android.graphics.Camera();
            matrix3D = new Matrix();
        }
        // The distance is divided by G.sDensity and its sign is ignored. For example, 1280 with
        // G.sDensity 2 puts the camera at z -640.
        mCamera.setLocation(0.0f, 0.0f, -Math.abs(distance) / dpi);
        mMatrixDirty = true;
        return true;
    }

    @Override
    public LMatrix getMatrix() {
        return mMatrixWrapper;
    }

    @Override
    public boolean isIdentity() {
        return mMatrixIsIdentity;
    }

    @Override
    public float getRotation() {
        return mData.mRotation;
    }

    @Override
    public boolean setRotation(float rotation) {
        TransformationInfoData info = mData;
        // Exact float comparison: writing the same value again returns false and keeps the cached
        // matrix.
        if (info.mRotation != rotation) {
            info.mRotation = rotation;
            mMatrixDirty = true;
            return true;
        }
        return false;
    }

    @Override
    public float getRotationY() {
        return mData.mRotationY;
    }

    @Override
    public boolean setRotationY(float rotationY) {
        TransformationInfoData info = mData;
        if (info.mRotationY != rotationY) {
            info.mRotationY = rotationY;
            mMatrixDirty = true;
            return true;
        }
        return false;
    }

    @Override
    public float getRotationX() {
        return mData.mRotationX;
    }

    @Override
    public boolean setRotationX(float rotationX) {
        TransformationInfoData info = mData;
        if (info.mRotationX != rotationX) {
            info.mRotationX = rotationX;
            mMatrixDirty = true;
            return true;
        }
        return false;
    }

    @Override
    public float getScaleX() {
        return mData.mScaleX;
    }

    @Override
    public boolean setScaleX(float scaleX) {
        TransformationInfoData info = mData;
        if (info.mScaleX != scaleX) {
            info.mScaleX = scaleX;
            mMatrixDirty = true;
            return true;
        }
        return false;
    }

    @Override
    public float getScaleY() {
        return mData.mScaleY;
    }

    @Override
    public boolean setScaleY(float scaleY) {
        TransformationInfoData info = mData;
        if (info.mScaleY != scaleY) {
            info.mScaleY = scaleY;
            mMatrixDirty = true;
            return true;
        }
        return false;
    }

    @Override
    public float getPivotX() {
        return mData.mPivotX;
    }

    @Override
    public boolean setPivotX(float pivotX) {
        // The flag is raised even when the value does not change, so calling setPivotX with the
        // current pivot still turns off automatic centring.
        mPrivateFlags |= PIVOT_EXPLICITLY_SET;
        TransformationInfoData info = mData;
        if (info.mPivotX != pivotX) {
            info.mPivotX = pivotX;
            mMatrixDirty = true;
            return true;
        }
        return false;
    }

    @Override
    public float getPivotY() {
        return mData.mPivotY;
    }

    @Override
    public boolean setPivotY(float pivotY) {
        mPrivateFlags |= PIVOT_EXPLICITLY_SET;
        TransformationInfoData info = mData;
        if (info.mPivotY != pivotY) {
            info.mPivotY = pivotY;
            mMatrixDirty = true;
            return true;
        }
        return false;
    }

    @Override
    public float getTranslationX() {
        return mData.mTranslationX;
    }

    @Override
    public boolean setTranslationX(float translationX) {
        TransformationInfoData info = mData;
        if (info.mTranslationX != translationX) {
            info.mTranslationX = translationX;
            mMatrixDirty = true;
            return true;
        }
        return false;
    }

    @Override
    public float getTranslationY() {
        return mData.mTranslationY;
    }

    @Override
    public boolean setTranslationY(float translationY) {
        if (mData.mTranslationY != translationY) {
            mData.mTranslationY = translationY;
            mMatrixDirty = true;
            return true;
        }
        return false;
    }

}
