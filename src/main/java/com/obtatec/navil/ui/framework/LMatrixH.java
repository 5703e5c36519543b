/*
 * Implements LMatrix on a libGDX Matrix4, treating 2D transforms as acting on the z=0 plane with
 * the z row and column left as identity. Post operations build the new step in the static
 * tempMatrix, left-multiply it as temp = temp * matrix, and copy the result back. Pre operations
 * right-multiply in place through Matrix4.translate, scale and rotate. Conversion from android's
 * row-major 3x3 places x, y and w into rows and columns 0, 1 and 3 of the column-major 4x4 array.
 * All scratch objects are static and shared by every instance, so their contents only last until
 * the next call.
 */
package com.obtatec.navil.ui.framework;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.FloatMath;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.obtatec.navil.debug.Debug;

public class LMatrixH extends LMatrix {

	/**
	 * Shared workspace for the post operations, set, postConcat, isIdentity and invert.
	 */
	private static Matrix4 tempMatrix = new Matrix4();
	private static LMatrixH identity = new LMatrixH();
	/**
	 * Holds the converted 4x4 values in set, and the transformed corners in mapRect(float[]).
	 */
	private final static float[] sVal16 = new float[16];
	private final static float[] sVal9 = new float[9];
	private final static float[] sVal4 = new float[4];
	/**
	 * Receives the argument of preConcat and postConcat, so an LMatrixS can be multiplied in
	 * Matrix4 form.
	 */
	private final static LMatrixH scratchMatrix = new LMatrixH();
	private static final Vector3 sVec3 = new Vector3();
	private static final RectF stRectF = new RectF();

	public static LMatrixH IDENTITY() {
		return identity;
	}

	public static LMatrixH create() {
		return new LMatrixH();
	}

	Matrix4 matrix;

	public LMatrixH() {
		matrix = new Matrix4();
	}

	@Override
	public void setTranslate(float dx, float dy) {
		matrix.setToTranslation(dx, dy, 0);
	}

	@Override
	public void setScale(float sx, float sy, float px, float py) {
		setScaleToMatrix(matrix, sx, sy, px, py);
	}

	private void setScaleToMatrix(Matrix4 m, float sx, float sy, float px,
			float py) {
		// Builds T(p) * S * T(-p), so the pivot maps to itself. For example, with sx=2 and px=10,
		// x=15 becomes 5, then 10, then 20, while x=10 stays at 10.
		m.setToTranslation(px, py, 0);
		m.scale(sx, sy, 1);
		m.translate(-px, -py, 0);
	}

	@Override
	public void setScale(float sx, float sy) {
		matrix.setToScaling(sx, sy, 1);
	}

	@Override
	public void setRotate(float degrees, float px, float py) {
		setRotateToMatrix(matrix, degrees, px, py);
	}

	private void setRotateToMatrix(Matrix4 m, float degrees, float px, float py) {
		m.setToTranslation(px, py, 0);
		m.rotate(0, 0, 1, degrees);
		m.translate(-px, -py, 0);
	}

	@Override
	public void setRotate(float degrees) {
		matrix.setToRotation(0, 0, 1, degrees);
	}

	public void postTranslate(float dx, float dy, float dz) {
		tempMatrix.setToTranslation(dx, dy, dz);
		// mul sets temp = translation * matrix, so the translation is applied after the existing
		// transform.
		tempMatrix.mul(matrix);
		matrix.set(tempMatrix);
	}

	private void postRotate(float axisX, float axisY, float axisZ, float degrees) {
		tempMatrix.setToRotation(axisX, axisY, axisZ, degrees);
		tempMatrix.mul(matrix);
		matrix.set(tempMatrix);
	}

	@Override
	public void postTranslate(float dx, float dy) {
		postTranslate(dx, dy, 0);
	}

	/**
	 * Always returns true.
	 */
	public boolean postScale(float sx, float sy, float px, float py) {
		setScaleToMatrix(tempMatrix, sx, sy, px, py);
		tempMatrix.mul(matrix);
		matrix.set(tempMatrix);
		return true;
	}

	public void postScale(float sx, float sy) {
		postScale(sx, sy, 0, 0);
	}

	private void postScale(float sx, float sy, float sz) {
		tempMatrix.setToScaling(sx, sy, sz);
		tempMatrix.mul(matrix);
		matrix.set(tempMatrix);
	}

	public boolean postRotate(float degrees, float px, float py) {
		setRotateToMatrix(tempMatrix, degrees, px, py);
		tempMatrix.mul(matrix);
		matrix.set(tempMatrix);
		return true;
	}

	public boolean postRotate(float degrees) {
		tempMatrix.setToRotation(0, 0, 1, degrees);
		tempMatrix.mul(matrix);
		matrix.set(tempMatrix);
		return true;
	}
	
	@Override
	public void set(LMatrix m) {
		Matrix4 source;
		// Any subclass other than LMatrixH or LMatrixS fails the cast below.
		if (m instanceof LMatrixH) {
			LMatrixH lmh = (LMatrixH) m;
			source = lmh.getMatrix();
		} else {
			LMatrixS lms = (LMatrixS) m;
			lms.getMatrix().getValues(sVal9);
			// android values are row-major [scaleX, skewX, transX, skewY, scaleY, transY, persp0,
			// persp1, persp2], and Matrix4 stores column-major at index col*4+row. A translation
			// of (5, 7) therefore lands at indices 12 and 13.
			sVal16[0] = sVal9[0];
			sVal16[1] = sVal9[3];
			sVal16[2] = 0;
			sVal16[3] = sVal9[6];
			sVal16[4] = sVal9[1];
			sVal16[5] = sVal9[4];
			sVal16[6] = 0;
			sVal16[7] = sVal9[7];
			sVal16[8] = 0;
			sVal16[9] = 0;
			sVal16[10] = 1;
			sVal16[11] = 0;
			sVal16[12] = sVal9[2];
			sVal16[13] = sVal9[5];
			sVal16[14] = 0;
			sVal16[15] = sVal9[8];
			
			tempMatrix.set(sVal16);
			source = tempMatrix;
		}
		
		matrix.set(source);
	}

	public void set(Matrix m) {
		m.getValues(sVal9);
		sVal16[0] = sVal9[0];
		sVal16[1] = sVal9[3];
		sVal16[2] = 0;
		sVal16[3] = sVal9[6];
		sVal16[4] = sVal9[1];
		sVal16[5] = sVal9[4];
		sVal16[6] = 0;
		sVal16[7] = sVal9[7];
		sVal16[8] = 0;
		sVal16[9] = 0;
		sVal16[10] = 1;
		sVal16[11] = 0;
		sVal16[12] = sVal9[2];
		sVal16[13] = sVal9[5];
		sVal16[14] = 0;
		sVal16[15] = sVal9[8];
		tempMatrix.set(sVal16);
		matrix.set(tempMatrix);
	}

	@Override
	public void postConcat(LMatrix m) {
		// Computes this = m * this, so m is applied after the current transform.
		scratchMatrix.set(m);
		tempMatrix.set(scratchMatrix.getMatrix());
		tempMatrix.mul(matrix);
		matrix.set(tempMatrix);
	}

	@Override
	public void preConcat(LMatrix m) {
		scratchMatrix.set(m);
		// Computes this = this * m, so m is applied first.
		matrix.mul(scratchMatrix.getMatrix());
	}
	
	public void preConcat(Matrix m) {
		// Allocates a new LMatrixS on each call to reuse the LMatrix conversion path.
		LMatrixS ms = LMatrixS.create();
		ms.setMatrix(m);
		preConcat(ms);
	}
	
	public void postConcat(Matrix m) {
		LMatrixS ms = LMatrixS.create();
		ms.setMatrix(m);
		postConcat(ms);
	}
	
	public void mapRect(Rect dirtyInOut) {
		float[] val4 = sVal4;
		val4[0] = dirtyInOut.left;
		val4[1] = dirtyInOut.top;
		val4[2] = dirtyInOut.right;
		val4[3] = dirtyInOut.bottom;
		
		mapRect(val4);
		
		// Floor and ceil round outward so the integer rect covers the float bounds. For example,
		// 1.2..3.4 becomes 1..4.
		dirtyInOut.left = (int) FloatMath.floor(val4[0]);
		dirtyInOut.top = (int) FloatMath.floor(val4[1]);
		dirtyInOut.right = (int) FloatMath.ceil(val4[2]);
		dirtyInOut.bottom = (int) FloatMath.ceil(val4[3]);
	}

	@Override
	public void mapRect(RectF dirtyInOut) {
		float[] val4 = sVal4;
		val4[0] = dirtyInOut.left;
		val4[1] = dirtyInOut.top;
		val4[2] = dirtyInOut.right;
		val4[3] = dirtyInOut.bottom;
		
		mapRect(val4);
		
		dirtyInOut.left = val4[0];
		dirtyInOut.top = val4[1];
		dirtyInOut.right = val4[2];
		dirtyInOut.bottom = val4[3];
	}
	
	// Maps [left, top, right, bottom] in place to the bounds of the transformed rect
	public void mapRect(float[] rect) {
		// Three corners, (left,top), (right,top) and (right,bottom), are packed as xyz triplets at
		// stride 3 and transformed together by mulVec.
		float[] floats = sVal16;
		floats[0] = rect[0];
		floats[1] = rect[1];
		floats[2] = 0;
		
		floats[3] = rect[2];
		floats[4] = rect[1];
		floats[5] = 0;
		
		floats[6] = rect[2];
		floats[7] = rect[3];
		floats[8] = 0;
		
		Matrix4.mulVec(matrix.getValues(), floats, 0, 3, 3);
		// fourth corner of the transformed parallelogram
		floats[9] = floats[6] + floats[0] - floats[3];
		floats[10] = floats[7] + floats[1] - floats[4];
		floats[11] = floats[8] + floats[2] - floats[5];
		
		MathUtils.getMinMaxOf4(floats[0], floats[3], floats[6], floats[9], rect, 0, rect, 2);
		MathUtils.getMinMaxOf4(floats[1], floats[4], floats[7], floats[10], rect, 1, rect, 3);
	}

	@Override
	public void mapPoints(float[] position) {
		Vector3 vec3 = sVec3;
		// Steps in pairs and stops before a lone trailing value. With length 5, pairs 0 and 2 are
		// mapped and index 4 is left untouched.
		for (int i = 0; i < position.length - 1;i+=2) {
			vec3.set(position[i], position[i + 1], 0);
			vec3.mul(matrix);
			position[i] = vec3.x;
			position[i + 1] = vec3.y;
		}
	}
	
	@Override
	public void setRectToRect(RectF src, RectF dst, Matrix.ScaleToFit center) {
		
		//ignore ScaleToFit, only implements center;
		RectF desiredRect = stRectF;
		
		desiredRect.set(dst);
		// For a 100x50 source in a 100x100 destination, the aspect ratio is 2, so the desired
		// width of 200 is clamped to 100 with a height of 50. That gives insetY=25, a target of
		// (0,25)-(100,75) and a scale of 1.
		float srcWidth = src.width(), srcHeight = src.height();
		float srcAspectRatio = srcWidth / srcHeight;
		float dstWidth = dst.width(), dstHeight = dst.height();
		float desiredDstWidth = srcAspectRatio * dstHeight;
		float desiredDstHeight = dstHeight;
		if (desiredDstWidth > dstWidth) {
			desiredDstWidth = dstWidth;
			desiredDstHeight = desiredDstWidth / srcAspectRatio;
			
			Debug.asserts(desiredDstHeight < dstHeight);
		}
		
		float insetX = (dst.width() - desiredDstWidth) / 2;
		float insetY = (dst.height() - desiredDstHeight) / 2;
		desiredRect.inset(insetX, insetY);
		// Read right to left: shift the source's top-left to the origin, scale it, then move it to
		// the target's top-left.
		matrix.setToTranslation(desiredRect.left, desiredRect.top, 0);
		matrix.scale(desiredRect.width() / srcWidth, desiredRect.height() / srcHeight, 1);
		matrix.translate(-src.left, -src.top, 0);
	}

	@Override
	public boolean isIdentity() {
		// idt() overwrites tempMatrix. The comparison is exact, so any rounding residue makes the
		// result false.
		float[] v = matrix.val, idt = tempMatrix.idt().val;
		for (int i = 0; i < 16; i++) if (v[i] != idt[i]) return false;
		return true;
	}
	
	@Override
	public void reset() {
		matrix.idt();
	}
	
	@Override
	public boolean invert(LMatrix lms) {
		boolean retValue = false;
		try {
			// Matrix4.inv throws on a zero determinant, which is reported as false. On success,
			// the inverse is written into lms and this matrix is left unchanged.
			tempMatrix.set(matrix).inv();
			((LMatrixH) lms).matrix.set(tempMatrix);
			retValue = true;
		} catch (Exception e) {
			
		}
		return retValue;
	}
	
	@Override
	public void preTranslate(float tx, float ty) {
		// Matrix4.translate right-multiplies, so the translation acts on points before the
		// existing transform.
		matrix.translate(tx, ty, 0);
	}
	
	@Override
	public void preScale(float sx, float sy, float px, float py) {
		// Produces this * T(p) * S * T(-p), the pivot-scale from setScaleToMatrix composed on the
		// right.
		preTranslate(px, py);
		preScale(sx, sy);
		preTranslate(-px, -py);
	}
	
	@Override
	public void preScale(float sx, float sy) {
		matrix.scale(sx, sy, 1);
	}
	
	@Override
	public void preRotate(float degrees, float px, float py) {
		preTranslate(px, py);
		preRotate(degrees);
		preTranslate(-px, -py);
	}
	
	public void preRotate(float x, float y, float z, float angle) {
		matrix.rotate(x, y, z, angle);
	}
	
	@Override
	public void preRotate(float degrees) {
		matrix.rotate(0, 0, 1, degrees);
	}

	public Matrix4 getMatrix() {
		return matrix;
	}
	/**
	 * Replaces the whole transform with an orthographic projection, discarding any earlier state.
	 */
	public void setToOrtho2D (float x, float y, float width, float height) {
		matrix.setToOrtho2D(x, y, width, height);
	}
	public void idt () {
		matrix.idt();
	}

	public void mul (LMatrix m) {
		// Same product as preConcat, but without conversion, so m must be an LMatrixH.
		Matrix4 m4 = ((LMatrixH)m).getMatrix();
		matrix.mul(m4);
	}
	public void set (Matrix4 m4) {
		this.matrix.set(m4);
	}
}
