/*
 * Implements LMatrix by delegating to android.graphics.Matrix. set accepts either implementation
 * and converts an LMatrixH by reading the x, y and w rows and columns out of its column-major 4x4
 * array, the reverse of LMatrixH.set. preConcat, postConcat and invert cast their argument to
 * LMatrixS. The conversion uses static buffers shared by every instance.
 */
package com.obtatec.navil.ui.framework;

import android.graphics.Matrix;
import android.graphics.RectF;

public class LMatrixS extends LMatrix {
	private static LMatrixS identity = new LMatrixS();

	public static LMatrixS IDENTITY() {
		return identity;
	}

	public static LMatrixS create() {
		return new LMatrixS();
	}
	
	private final static float[] sVal3 = new float[9];

	private Matrix matrix;
	private static Matrix tempMatrix = new Matrix();
	
	public LMatrixS() {
		matrix = new Matrix();
	}
	
	public void setMatrix(Matrix m) {
		matrix.set(m);
	}
	
	@Override
	public void setTranslate(float dx, float dy) {
		matrix.setTranslate(dx, dy);
	}

	@Override
	public void setScale(float sx, float sy, float px, float py) {
		matrix.setScale(sx, sy, px, py);
	}

	@Override
	public void setScale(float sx, float sy) {
		matrix.setScale(sx, sy);
	}

	@Override
	public void setRotate(float degrees, float px, float py) {
		matrix.setRotate(degrees, px, py);
	}

	@Override
	public void setRotate(float degrees) {
		matrix.setRotate(degrees);
	}

	@Override
	public void preTranslate(float dx, float dy) {
		matrix.preTranslate(dx, dy);
	}

	@Override
	public void preScale(float sx, float sy, float px, float py) {
		matrix.preScale(sx, sy, px, py);
	}

	@Override
	public void preScale(float sx, float sy) {
		matrix.preScale(sx, sy);
	}

	@Override
	public void preRotate(float degrees, float px, float py) {
		matrix.preRotate(degrees, px, py);
	}

	@Override
	public void preRotate(float degrees) {
		matrix.preRotate(degrees);
	}

	@Override
	public void set(LMatrix other) {
		Matrix matrixValue;
		if (other instanceof LMatrixS) {
			LMatrixS lms = (LMatrixS) other;
			matrixValue = lms.getMatrix();
		} else {
			LMatrixH lmh = (LMatrixH) other;
			
			// Picks rows and columns 0, 1 and 3 from index col*4+row and drops the z row and
			// column.
			float[] val4 = lmh.getMatrix().getValues();
			sVal3[0] = val4[0];
			sVal3[3] = val4[1];
			sVal3[6] = val4[3];
			sVal3[1] = val4[4];
			sVal3[4] = val4[5];
			sVal3[7] = val4[7];
			sVal3[2] = val4[12];
			sVal3[5] = val4[13];
			sVal3[8] = val4[15];
			
			// The converted value is staged in the static tempMatrix and then copied into this
			// matrix.
			tempMatrix.setValues(sVal3);
			matrixValue = tempMatrix;
		}
		matrix.set(matrixValue);
	}

	@Override
	public void preConcat(LMatrix other) {
		// The argument must be an LMatrixS. An LMatrixH here throws ClassCastException.
		LMatrixS lms = (LMatrixS) other;
		matrix.preConcat(lms.getMatrix());
	}

	@Override
	public void postConcat(LMatrix other) {
		LMatrixS lms = (LMatrixS) other;
		matrix.postConcat(lms.getMatrix());
	}

	@Override
	public void mapRect(RectF dirtyInOut) {
		matrix.mapRect(dirtyInOut);
	}

	@Override
	public void mapPoints(float[] position) {
		matrix.mapPoints(position);
	}

	@Override
	public void setRectToRect(RectF src, RectF dst, Matrix.ScaleToFit stf) {
		matrix.setRectToRect(src, dst, stf);
	}

	@Override
	public boolean isIdentity() {
		return matrix.isIdentity();
	}

	@Override
	public void reset() {
		matrix.reset();
	}

	public Matrix getMatrix() {
		return matrix;
	}

	@Override
	public void postTranslate(float tx, float ty) {
		matrix.postTranslate(tx, ty);
	}

	@Override
	public boolean invert(LMatrix other) {
		LMatrixS lms = (LMatrixS) other;
		// Returns false for a singular matrix, in which case android leaves other unchanged.
		return matrix.invert(lms.getMatrix());
	}

}
