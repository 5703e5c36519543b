/*
 * Records Android Matrix operations as a list and builds the Matrix only when it is asked for.
 * Each set-style call empties the list and starts it again with one op, because that call replaces
 * the whole matrix. Each pre- and post-call appends to the list. Every call marks the list dirty.
 * getMatrix then resets the held Matrix to identity, replays every op in order through applyOp,
 * and clears the flag. The list is kept after replay, so pre- and post-ops build up until the next
 * set or reset.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * <p>
 * Matrix功能的额外补充。记录在执行setXXX、prepXXX等功能时候对Matrix的改动信息。
 * </p>
 */
public class MatrixOpList {

	/**
	 * The matrix rebuilt from the op list. Every getMatrix call returns this same object, so any
	 * change a caller makes to it is lost at the next replay after a new op.
	 */
	Matrix mMatrix = new Matrix();
	/**
	 * Ops in call order. Order matters at replay because pre- and post-ops do not commute. The
	 * field is public, so code that changes it directly must also set mbDirty for getMatrix to
	 * rebuild.
	 */
	public ArrayList<OpItem> mPendingOps = new ArrayList<OpItem>();
	/**
	 * True when ops have changed since the last replay. Every recording call sets it, and only
	 * updateMatrix clears it.
	 */
	boolean mbDirty;
	boolean mbIdentity;

	/**
	 * Op ids used by applyOp's switch; each must be distinct. The suffix gives the count and type
	 * of the stored arguments, e.g. Float4 means four Float values read through getP0 to getP3.
	 */
	public static final int OP_Set_Matrix1 = 0;
	public static final int OP_SetTranslate_Float2 = 2;
	public static final int OP_SetScale_Float4 = 3;
	public static final int OP_SetScale_Float2 = 4;
	public static final int OP_SetRotate_Float3 = 5;
	public static final int OP_SetRotate_Float1 = 6;
	public static final int OP_SetSinCos_Float4 = 7;
	public static final int OP_SetSinCos_Float2 = 8;
	public static final int OP_SetSkew_Float4 = 9;
	public static final int OP_SetSkew_Float2 = 10;
	public static final int OP_SetConcat_Matrix2 = 11;
	public static final int OP_PreTranslate_Float2 = 12;
	public static final int OP_PreScale_Float4 = 13;
	public static final int OP_PreScale_Float2 = 14;
	public static final int OP_PreRotate_Float3 = 15;
	public static final int OP_PreRotate_Float1 = 16;
	public static final int OP_PreSkew_Float4 = 17;
	public static final int OP_PreSkew_Float2 = 18;
	public static final int OP_PreConcat_Matrix1 = 19;
	public static final int OP_PostTranslate_Float2 = 20;
	public static final int OP_PostScale_Float4 = 21;
	public static final int OP_PostScale_Float2 = 22;
	public static final int OP_PostRotate_Float3 = 23;
	public static final int OP_PostRotate_Float1 = 24;
	public static final int OP_PostSkew_Float4 = 25;
	public static final int OP_PostSkew_Float2 = 26;
	public static final int OP_PostConcat_Matrix1 = 27;
	public static final int OP_Reset_0 = 1;

	/** 参见{@link Matrix#set(Matrix)} */
	public void set(Matrix src) {
		// A set replaces the whole matrix, so earlier ops cannot affect the result and are
		// dropped. Only the matrix reference is stored, so changes made to src before the next
		// getMatrix show up in the replay.
		mPendingOps.clear();
		mPendingOps.add(new OpItem(OP_Set_Matrix1, src));
		mbDirty = true;
	}

	/** 参见{@link Matrix#reset()} */
	public void reset() {
		// Dropping all ops and recording one reset makes the next replay produce identity.
		mPendingOps.clear();
		mPendingOps.add(new OpItem(OP_Reset_0));
		mbDirty = true;
	}

	/** 参见{@link Matrix#setTranslate(float, float)} */
	public void setTranslate(float dx, float dy) {
		mPendingOps.clear();
		mPendingOps.add(new OpItem(OP_SetTranslate_Float2, dx, dy));
		mbDirty = true;
	}

	/** 参见{@link Matrix#setScale(float, float, float, float)} */
	public void setScale(float sx, float sy, float px, float py) {
		mPendingOps.clear();
		mPendingOps.add(new OpItem(OP_SetScale_Float4, sx, sy, px, py));
		mbDirty = true;
	}

	/** 参见{@link Matrix#setScale(float, float)} */
	public void setScale(float sx, float sy) {
		mPendingOps.clear();
		mPendingOps.add(new OpItem(OP_SetScale_Float2, sx, sy));
		mbDirty = true;
	}

	/** 参见{@link Matrix#setRotate(float, float, float)} */
	public void setRotate(float degrees, float px, float py) {
		mPendingOps.clear();
		mPendingOps.add(new OpItem(OP_SetRotate_Float3, degrees, px, py));
		mbDirty = true;
	}

	/** 参见{@link Matrix#setRotate(float)} */
	public void setRotate(float degrees) {
		mPendingOps.clear();
		mPendingOps.add(new OpItem(OP_SetRotate_Float1, degrees));
		mbDirty = true;
	}

	/** 参见{@link Matrix#setSinCos(float, float, float, float)} */
	public void setSinCos(float sinValue, float cosValue, float px, float py) {
		mPendingOps.clear();
		mPendingOps.add(new OpItem(OP_SetSinCos_Float4, sinValue, cosValue, px,
				py));
		mbDirty = true;
	}

	/** 参见{@link Matrix#setSinCos(float, float)} */
	public void setSinCos(float sinValue, float cosValue) {
		mPendingOps.clear();
		mPendingOps.add(new OpItem(OP_SetSinCos_Float2, sinValue, cosValue));
		mbDirty = true;
	}

	/** 参见{@link Matrix#setSkew(float, float, float, float)} */
	public void setSkew(float kx, float ky, float px, float py) {
		mPendingOps.clear();
		mPendingOps.add(new OpItem(OP_SetSkew_Float4, kx, ky, px, py));
		mbDirty = true;
	}

	/** 参见{@link Matrix#setSkew(float, float)} */
	public void setSkew(float kx, float ky) {
		mPendingOps.clear();
		mPendingOps.add(new OpItem(OP_SetSkew_Float2, kx, ky));
		mbDirty = true;
	}

	/** 参见{@link Matrix#setConcat(Matrix, Matrix)} */
	public boolean setConcat(Matrix a, Matrix b) {
		mPendingOps.clear();
		mPendingOps.add(new OpItem(OP_SetConcat_Matrix2, a, b));
		mbDirty = true;
		// Always reports success, since nothing is computed until replay.
		return true;
	}

	/** 参见{@link Matrix#preTranslate(float, float)} */
	public boolean preTranslate(float dx, float dy) {
		// Appended, not applied. At replay the matrix becomes M × T, so this translation acts on
		// points before the ops recorded earlier. Returns true without doing any matrix work.
		mPendingOps.add(new OpItem(OP_PreTranslate_Float2, dx, dy));
		mbDirty = true;
		return true;
	}

	/** 参见{@link Matrix#preScale(float, float, float, float)} */
	public boolean preScale(float sx, float sy, float px, float py) {
		mPendingOps.add(new OpItem(OP_PreScale_Float4, sx, sy, px, py));
		mbDirty = true;
		return true;
	}

	/** 参见{@link Matrix#preScale(float, float)} */
	public boolean preScale(float sx, float sy) {
		mPendingOps.add(new OpItem(OP_PreScale_Float2, sx, sy));
		mbDirty = true;
		return true;
	}

	/** 参见{@link Matrix#preRotate(float, float, float)} */
	public boolean preRotate(float degrees, float px, float py) {
		mPendingOps.add(new OpItem(OP_PreRotate_Float3, degrees, px, py));
		mbDirty = true;
		return true;
	}

	/** 参见{@link Matrix#preRotate(float)} */
	public boolean preRotate(float degrees) {
		mPendingOps.add(new OpItem(OP_PreRotate_Float1, degrees));
		mbDirty = true;
		return true;
	}

	/** 参见{@link Matrix#preSkew(float, float, float, float)} */
	public boolean preSkew(float kx, float ky, float px, float py) {
		mPendingOps.add(new OpItem(OP_PreSkew_Float4, kx, ky, px, py));
		mbDirty = true;
		return true;
	}

	/** 参见{@link Matrix#preSkew(float, float)} */
	public boolean preSkew(float kx, float ky) {
		mPendingOps.add(new OpItem(OP_PreSkew_Float2, kx, ky));
		mbDirty = true;
		return true;
	}

	/** 参见{@link Matrix#preConcat(Matrix)} */
	public boolean preConcat(Matrix other) {
		mPendingOps.add(new OpItem(OP_PreConcat_Matrix1, other));
		mbDirty = true;
		return true;
	}

	/** 参见{@link Matrix#postTranslate(float, float)} */
	public boolean postTranslate(float dx, float dy) {
		// At replay the matrix becomes T × M, so this translation acts after the ops recorded
		// earlier.
		mPendingOps.add(new OpItem(OP_PostTranslate_Float2, dx, dy));
		mbDirty = true;
		return true;
	}

	/** 参见{@link Matrix#postScale(float, float, float, float)} */
	public boolean postScale(float sx, float sy, float px, float py) {
		mPendingOps.add(new OpItem(OP_PostScale_Float4, sx, sy, px, py));
		mbDirty = true;
		return true;
	}

	/** 参见{@link Matrix#postScale(float, float)} */
	public boolean postScale(float sx, float sy) {
		mPendingOps.add(new OpItem(OP_PostScale_Float2, sx, sy));
		mbDirty = true;
		return true;
	}

	/** 参见{@link Matrix#postRotate(float, float, float)} */
	public boolean postRotate(float degrees, float px, float py) {
		mPendingOps.add(new OpItem(OP_PostRotate_Float3, degrees, px, py));
		mbDirty = true;
		return true;
	}

	/** 参见{@link Matrix#postRotate(float)} */
	public boolean postRotate(float degrees) {
		mPendingOps.add(new OpItem(OP_PostRotate_Float1, degrees));
		mbDirty = true;
		return true;
	}

	/** 参见{@link Matrix#postSkew(float, float, float, float)} */
	public boolean postSkew(float kx, float ky, float px, float py) {
		mPendingOps.add(new OpItem(OP_PostSkew_Float4, kx, ky, px, py));
		mbDirty = true;
		return true;
	}

	/** 参见{@link Matrix#postSkew(float, float)} */
	public boolean postSkew(float kx, float ky) {
		mPendingOps.add(new OpItem(OP_PostSkew_Float2, kx, ky));
		mbDirty = true;
		return true;
	}

	/** 参见{@link Matrix#postConcat(Matrix)} */
	public boolean postConcat(Matrix other) {
		mPendingOps.add(new OpItem(OP_PostConcat_Matrix1, other));
		mbDirty = true;
		return true;
	}

	/**
	 * Replays only when dirty, so repeated calls with no new op return the same matrix without
	 * extra work. Before any op the list is empty and not dirty, so the freshly created identity
	 * Matrix is returned.
	 */
	public Matrix getMatrix() {
		if (mbDirty) {
			updateMatrix();
		}
		return mMatrix;
	}

	public boolean isMatrixDirty() {
		return mbDirty;
	}

	public boolean hasIdentityMatrix() {
		return mbIdentity;
	}

	/**
	 * One recorded call: an op id plus its arguments boxed into an Object array.
	 */
	private static class OpItem {
		int mId = 0;
		Object[] mParams = null;

		/**
		 * A call with only an id picks this constructor over the varargs one, so a reset record
		 * keeps mParams null rather than an empty array.
		 */
		public OpItem(int id) {
			mId = id;
		}

		/**
		 * Float arguments are autoboxed to Float and Matrix arguments are held as references;
		 * applyOp casts them back by position.
		 */
		public OpItem(int id, Object... objects) {
			mId = id;
			mParams = objects;
		}

		/**
		 * Hash and equality use the id and each parameter element, so two records of the same call
		 * with equal values match.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + mId;
			result = prime * result + Arrays.hashCode(mParams);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			OpItem other = (OpItem) obj;
			if (mId != other.mId)
				return false;
			if (!Arrays.equals(mParams, other.mParams))
				return false;
			return true;
		}

		/**
		 * Throws ArrayIndexOutOfBoundsException past the stored arguments, and
		 * NullPointerException on a reset record, whose mParams is null.
		 */
		public Object getP0() {
			return mParams[0];
		}

		public Object getP1() {
			return mParams[1];
		}

		public Object getP2() {
			return mParams[2];
		}

		public Object getP3() {
			return mParams[3];
		}

		public Object getP4() {
			return mParams[4];
		}
	}

	/**
	 * Two lists are equal when their held matrices and their op lists are equal. The held matrix
	 * is compared as it currently stands; no replay is done first.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MatrixOpList other = (MatrixOpList) obj;
		if (mMatrix == null) {
			if (other.mMatrix != null)
				return false;
		} else if (!mMatrix.equals(other.mMatrix))
			return false;
		if (mPendingOps == null) {
			if (other.mPendingOps != null)
				return false;
		} else if (!mPendingOps.equals(other.mPendingOps))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mMatrix == null) ? 0 : mMatrix.hashCode());
		result = prime * result
				+ ((mPendingOps == null) ? 0 : mPendingOps.hashCode());
		return result;
	}

	/**
	 * Starts from identity so that each replay rebuilds the matrix from scratch; without the
	 * reset, ops would stack on the previous result. Example: [setTranslate(5,0), postScale(2,2)]
	 * maps point (1,0) to (6,0), then to (12,0).
	 */
	private void updateMatrix() {
		mMatrix.reset();
		// 逐条执行
		int nOps = mPendingOps.size();
		for (int i = 0; i < nOps; i++) {
			OpItem item = mPendingOps.get(i);
			applyOp(item);
		}
		// Cleared only after all ops have run. If an op throws, the flag stays set and the next
		// getMatrix replays again.
		mbDirty = false;
	}

	/**
	 * Sends one record to the matching Matrix call, unboxing its arguments by position. A
	 * ClassCastException results if a record's arguments do not match its id.
	 */
	private void applyOp(OpItem item) {
		switch (item.mId) {
		case OP_Reset_0:
			mMatrix.reset();
			break;
		// The set-style recorders clear the list before adding, so through the public methods
		// these ops always come first and overwrite the identity left by updateMatrix.
		case OP_Set_Matrix1:
			mMatrix.set((Matrix) item.getP0());
			break;
		case OP_SetTranslate_Float2:
			mMatrix.setTranslate((Float) item.getP0(), (Float) item.getP1());
			break;
		case OP_SetScale_Float4:
			mMatrix.setScale((Float) item.getP0(), (Float) item.getP1(),
					(Float) item.getP2(), (Float) item.getP3());
			break;
		case OP_SetScale_Float2:
			mMatrix.setScale((Float) item.getP0(), (Float) item.getP1());
			break;
		case OP_SetRotate_Float3:
			mMatrix.setRotate((Float) item.getP0(), (Float) item.getP1(),
					(Float) item.getP2());
			break;
		case OP_SetRotate_Float1:
			mMatrix.setRotate((Float) item.getP0());
			break;
		case OP_SetSinCos_Float4:
			mMatrix.setSinCos((Float) item.getP0(), (Float) item.getP1(),
					(Float) item.getP2(), (Float) item.getP3());
			break;
		case OP_SetSinCos_Float2:
			mMatrix.setSinCos((Float) item.getP0(), (Float) item.getP1());
			break;
		case OP_SetSkew_Float4:
			mMatrix.setSkew((Float) item.getP0(), (Float) item.getP1(),
					(Float) item.getP2(), (Float) item.getP3());
			break;
		case OP_SetSkew_Float2:
			mMatrix.setSkew((Float) item.getP0(), (Float) item.getP1());
			break;
		case OP_SetConcat_Matrix2:
			mMatrix.setConcat((Matrix) item.getP0(), (Matrix) item.getP1());
			break;
		case OP_PreTranslate_Float2:
			mMatrix.preTranslate((Float) item.getP0(), (Float) item.getP1());
			break;
		case OP_PreScale_Float4:
			mMatrix.preScale((Float) item.getP0(), (Float) item.getP1(),
					(Float) item.getP2(), (Float) item.getP3());
			break;
		case OP_PreScale_Float2:
			mMatrix.preScale((Float) item.getP0(), (Float) item.getP1());
			break;
		case OP_PreRotate_Float3:
			mMatrix.preRotate((Float) item.getP0(), (Float) item.getP1(),
					(Float) item.getP2());
			break;
		case OP_PreRotate_Float1:
			mMatrix.preRotate((Float) item.getP0());
			break;
		case OP_PreSkew_Float4:
			mMatrix.preSkew((Float) item.getP0(), (Float) item.getP1(),
					(Float) item.getP2(), (Float) item.getP3());
			break;
		case OP_PreSkew_Float2:
			mMatrix.preSkew((Float) item.getP0(), (Float) item.getP1());
			break;
		case OP_PreConcat_Matrix1:
			mMatrix.preConcat((Matrix) item.getP0());
			break;
		case OP_PostTranslate_Float2:
			mMatrix.postTranslate((Float) item.getP0(), (Float) item.getP1());
			break;
		case OP_PostScale_Float4:
			mMatrix.postScale((Float) item.getP0(), (Float) item.getP1(),
					(Float) item.getP2(), (Float) item.getP3());
			break;
		case OP_PostScale_Float2:
			mMatrix.postScale((Float) item.getP0(), (Float) item.getP1());
			break;
		case OP_PostRotate_Float3:
			mMatrix.postRotate((Float) item.getP0(), (Float) item.getP1(),
					(Float) item.getP2());
			break;
		case OP_PostRotate_Float1:
			mMatrix.postRotate((Float) item.getP0());
			break;
		case OP_PostSkew_Float4:
			mMatrix.postSkew((Float) item.getP0(), (Float) item.getP1(),
					(Float) item.getP2(), (Float) item.getP3());
			break;
		case OP_PostSkew_Float2:
			mMatrix.postSkew((Float) item.getP0(), (Float) item.getP1());
			break;
		case OP_PostConcat_Matrix1:
			mMatrix.postConcat((Matrix) item.getP0());
			break;
		// 未知操作
		default:
			// Reached only for an id with no case above; none of this class's recording methods
			// produce one.
			throw new RuntimeException("unsupport op!!!");
		}
	}
}
