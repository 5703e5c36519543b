/*
 * Declares the 2D transform API with two implementations: LMatrixH, backed by a libGDX Matrix4,
 * and LMatrixS, backed by an android Matrix. The factory methods here always return LMatrixH. The
 * set methods replace the transform, the pre methods apply the new step to points before the
 * existing transform, and the post methods apply it after.
 */
package com.obtatec.navil.ui.framework;

import android.graphics.Matrix;
import android.graphics.RectF;

public abstract class LMatrix {
	public static LMatrix getIdentity() {
		// Returns one shared instance, so changing it changes the identity that every caller
		// receives.
		return LMatrixH.IDENTITY();
	}
	
	public static LMatrix create() {
		return new LMatrixH();
	}
	
	protected LMatrix() {
		
	}
	
	public abstract void setTranslate(float dx, float dy);
	public abstract void setScale(float sx, float sy, float px, float py);
	public abstract void setScale(float sx, float sy);
	public abstract void setRotate(float degrees, float px, float py);
	public abstract void setRotate(float degrees);
	public abstract void preTranslate(float dx, float dy);
	public abstract void preScale(float sx, float sy, float px, float py);
	public abstract void preScale(float sx, float sy);
	public abstract void preRotate(float degrees, float px, float py);
	public abstract void preRotate(float degrees);
	public abstract void set(LMatrix m);
	public abstract void postTranslate(float dx, float dy);
	public abstract boolean invert(LMatrix m);
	public abstract void preConcat(LMatrix m);
	public abstract void postConcat(LMatrix m);
	public abstract void mapRect(RectF dirtyInOut);
	public abstract void mapPoints(float[] position);
	public abstract void setRectToRect(RectF src, RectF dst, Matrix.ScaleToFit stf);
	public abstract boolean isIdentity();
	public abstract void reset();
}
