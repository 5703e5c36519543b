/*
 * Abstract base for a lightweight tree of drawable views, each owned by a Layer. Position and size
 * live in mPos; getAllMatrix composes the position with the pre, post and animation matrices and
 * rebuilds the result only when those inputs differ from the snapshot in MatrixData. invalidate
 * ORs flags into mPrivateFlags, coalesces an update callback and posts this view to the global
 * EventHandler, which can later ask calcInvalidateArea for the screen rectangle by walking the
 * owner chain. Touch events arrive through onPress, onClick, onScroll and related methods and are
 * forwarded to a TriggerListener, which postTriggerListener can chain with TriggerListenerLinker.
 * Drawing goes through the current DrawDelegate, between the background and foreground layers.
 */
package com.obtatec.navil.ui.framework;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.obtatec.navil.G;
import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.Controller;
import com.obtatec.navil.ui.EventHandler;
import com.obtatec.navil.ui.animation.GnAnimator;
import com.obtatec.navil.ui.workspace.Cell;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Subclasses supply onDraw and copy; the static temporary rectangles and matrix below are shared
 * by every instance.
 */
public abstract class SView implements SViewDecor {
	private final static String TAG = "SView";
	
	/**
	 * Called through notifyUpdate after invalidate, at most once per posted run; several
	 * invalidations before the post runs collapse into one onUpdate.
	 */
	public static interface UpdateCallback {
		public void onUpdate(SView sv);	
	}
	
	/**
	 * Single-bit alignment values; the setAlign methods further down do not use these, they use
	 * the two-bit fields defined next.
	 */
	public static final int ALIGN_CENTER = 1 << 0;
	public static final int ALIGN_LEFT = 1 << 1;
	public static final int ALIGN_RIGHT = 1 << 2;
	public static final int ALIGN_TOP = 1 << 3;
	public static final int ALIGN_BOTTOM = 1 << 4;
	/**
	 * Horizontal alignment is a two-bit field at bits 10-11: 00 is left, 01 is center, 11 is
	 * right, so the mask and the right value are the same bits.
	 */
	public static final int ALIGN_HORZ_CENTER = 1 << 10;
	public static final int ALIGN_HORZ_MASK = 3 << 10;
	public static final int ALIGN_HORZ_RIGHT = 3 << 10;
	/**
	 * Vertical alignment uses bits 12-13 the same way: 00 top, 01 center, 11 bottom.
	 */
	public static final int ALIGN_VERT_CENTER = 1 << 12;
	
	public static final int ALIGN_VERT_MASK = 3 << 12; 
	public static final int ALIGN_VERT_BOTTOM = 3 << 12;
	
	public static final int ANIMATION_TRANSLATE_PRE_SCALE = 0;
	public static final int ANIMATION_TRANSLATE_POST_SCALE = 1;
	
	/**
	 * These are indices into STATE_SETS, as passed to stateChange; STATE_PRESS (0) selects
	 * PRESS_STATE_SET.
	 */
	public static final int STATE_PRESS = 0;
	public static final int STATE_NORMAL = 1;
	
	public static final int[] PRESS_STATE_SET = {android.R.attr.state_pressed};
	public static final int[] NORMAL_STATE_SET = {android.R.attr.state_empty};
	
	public static final int[][] STATE_SETS = {
		PRESS_STATE_SET, NORMAL_STATE_SET
	};
	
	/**
	 * Values passed as the cr argument of TriggerListener.onPressCancel.
	 */
	public static final int PRESS_CANCEL_REASON_SCROLL = 1;
	public static final int PRESS_CANCEL_REASON_MOVE = 2;
	public static final int PRESS_CANCLE_REASON_UP = 3;
	
	/**
	 * setLayerType accepts only this 0..2 range.
	 */
	public static final int LAYER_TYPE_NONE = 0;
	public static final int LAYER_TYPE_SOFTWARE = 1;
	public static final int LAYER_TYPE_HARDWARE = 2;
	
	// SView pos array
	public static final int X = 0;
    public static final int Y = 1;
    public static final int W = 2;
    public static final int H = 3;
    
    public static final int DX = 4;
    public static final int DY = 5;
    public static final int DW = 6;
    public static final int DH = 7;
    
    public static final int VX = 8;
    public static final int VY = 9;
    public static final int VW = 10;
    public static final int VH = 11;
    
    public static final int POS_CONSTANTS_SIZE = 12;
    
	/**
	 * Parent Layer; the screen-area and window-location walks follow getOwner from here until
	 * null.
	 */
	protected Layer mOwner;
	
	// anim
	LTransform mAnimTransformation;
	/**
	 * Created on first getAnimator call.
	 */
	GnAnimator mAnimator;
	/**
	 * Null while the layer type is LAYER_TYPE_NONE.
	 */
	public Paint mLayerPaint;
	protected int mLayerType;
	// static component
	protected BasicInfo mInfo; // raw info of the view
	protected int[] mPos = new int[POS_CONSTANTS_SIZE];
    // for align flags
	public int mAlignFlags = 0;
	// view matrix
    LMatrix mMatrixPre = LMatrix.create();
    // view matrix
    LMatrix mMatrixPost = LMatrix.create();
	
	/**
	 * 0x1406 = VISIBLE (2) | ENABLE (4) | ALIGN_HORZ_CENTER (0x400) | ALIGN_VERT_CENTER (0x1000),
	 * so a new view is visible and centered on both axes.
	 */
	protected int mPrivateFlags = 0x1406;
	
	CDrawable mBackgroundDrawable = null;
	private boolean mbPressCancelTriggered = false;
	SViewDecor mBackgroundDecor = null;
	SViewDecor mForegroundDecor = null;
	

	/**
	 * Holds the cached composed matrix plus a copy of the inputs it was built from.
	 */
	private MatrixData mMatrixData = new MatrixData();
	
	protected boolean mbDeadObject = false;
	private int mPressX = 0;
	private int mPressY = 0;
	/**
	 * Shared by every SView, so a rectangle returned from getArea or the other area getters is
	 * overwritten by the next such call on any view; copy it before calling again.
	 */
	static protected Rect sTmpRect = new Rect();
	static protected RectF sTmpRectF = new RectF();
	static protected RectF sTmpTransformRectF = new RectF();
	static protected Rect sTmpInvalidateRect = new Rect();
	static protected RectF sTmpInvalidateRect1 = new RectF();
	protected float mDimVal = 0;
	
	static protected LMatrix sTmpTransformMatrix = LMatrix.create();
	/**
	 * Scheduled by onPress and removed on scroll end, press cancel, squeeze cancel and reset; when
	 * it fires it reads mPressX and mPressY at that moment.
	 */
	private Runnable mLongPressRunable = new Runnable() {
		@Override
		public void run() {
			SView.this.onLongPress(mPressX, mPressY);
		}
	};
	
	/**
	 * The static default below is set during class initialization, before any instance exists, so
	 * this field is never read as null here.
	 */
	private MoveDeterminator mMoveDeterminator = mDefaultMoveDeterminator;
	private static MoveDeterminator mDefaultMoveDeterminator = new DefaultMoveDeterminator();
	public int debugId;
	public abstract SView copy();
	
	public SView() {
	}
	
	/**
	 * The background drawable and the trigger listener are shared by reference, not cloned.
	 * mPrivateFlags, decors and animation transform are not copied, so the copy starts with the
	 * default flags. The composed matrix value is copied but not the recorded inputs, so
	 * getAllMatrix may rebuild it. setInfo also calls the overridable onInfoChange during
	 * construction.
	 */
	public SView(SView sView) {
		setInfo(sView.mInfo);
		mBackgroundDrawable = sView.mBackgroundDrawable;
		mPressX = sView.mPressX;
		mPressY = sView.mPressY;
		mAlignFlags = sView.mAlignFlags;
		mTriggerListener = sView.mTriggerListener;
		mbPressCancelTriggered = sView.mbPressCancelTriggered;
		System.arraycopy(sView.mPos, 0, mPos, 0, mPos.length);
		mMatrixData.mMatrix.set(sView.getAllMatrix());
	}
	
	/**
	 * The decor first gets the full W/H; layout later sizes it to the draw area DW/DH.
	 */
	public void setBackgroundDecor(SViewDecor d) { 
		mBackgroundDecor = d;
		if (d != null)
			d.setSize(mPos[W], mPos[H]);
		invalidate();
	}
	public void setForegroundDecor(SViewDecor d) { 
		mForegroundDecor = d;
		if (d != null) 
			d.setSize(mPos[W], mPos[H]);
		invalidate();
	}
	
	public int getPressX() {
		return mPressX;
	}
	
	public int getPressY() {
        return mPressY;
    }
	
	public void setPressX(int pressX) {
		mPressX = pressX;
	}
	
	/**
	 * Only stores the value, in the range 0..1 as asserted; nothing is invalidated.
	 */
	public void dim(float val) {
		Debug.asserts(val >= 0 && val <= 1);
		mDimVal = val;
	}
	
	public void setPressY(int pressY) {
        mPressY = pressY;
    }
	
	public void setMoveDeterminator(MoveDeterminator newOne) {
		mMoveDeterminator = newOne;
    }
	
	public void restoreMoveDeterminatorToDefault() {
		mMoveDeterminator = mDefaultMoveDeterminator;
	}
	
	public boolean determineMoved(float curX, float curY, float downX, float downY) {
		return mMoveDeterminator.determineMoved(curX, curY, downX, downY);
	}
	
	public GnAnimator getAnimator() {
		if (mAnimator == null)
			mAnimator = new GnAnimator().animate(this);
		return mAnimator;
	}
	
	/**
	 * The effect matrix is the pre matrix. Each matrix is reset, and its change hook, which
	 * invalidates, fires, only if it was not already identity. Visibility and alpha 1 are then
	 * forced, which creates the transformation info if it did not exist.
	 */
	public void clearEffectMatrix() {
	    LMatrix m = getEffectMatrix();
	    if (!m.isIdentity()) {
	        m.reset();
	        onEffectMatrixChange();
	    }
	    m = getPostMatrix();
	    if (!m.isIdentity()) {
	        m.reset();
	        onPostMatrixChange();
	    }
	    setVisible(true);
	    setAlpha(1.0f);
	}
	
	/**
	 * The animation transform recomputes its self matrix from the current translation, rotation,
	 * scale and pivot before returning it.
	 */
	public LMatrix getSelfMatrix() {
		if (mAnimTransformation != null) {
			mAnimTransformation.updateSelfMatrix();
			return mAnimTransformation.getMatrix();
		}
		return LMatrix.getIdentity();
	}
	
	public float getAlpha() {
		return mAnimTransformation != null ? mAnimTransformation.getAlpha() : 1;
	}
	
	/**
	 * Treats |a| < 0.001 as zero; draw uses this so an alpha of 0.0005 draws nothing.
	 */
	private static boolean iszero(float a) {
		return a < 0.001f && a > -0.001f; 
	}
	
	public final boolean hasIdentitySelfMatrix() {
		if (mAnimTransformation != null) {
			mAnimTransformation.updateSelfMatrix();
			return mAnimTransformation.isIdentity();
		}
		return true;
	}
	
	void ensureTransformationInfo() {
        if (mAnimTransformation == null) {
        	mAnimTransformation = LTransform.create(this);
        }
    }
	
    /**
     * Resulting matrix is Post x Translate(X,Y) x Pre x Self, so a point is mapped by the self
     * (animation) matrix first, then pre, then the position, then post. With X=10, Y=20 and all
     * others identity, local (0,0) maps to (10,20). Width, height and visibility are recorded with
     * the other inputs so later comparisons can tell what changed.
     */
    private void updateAllMatrix() {
    	LMatrix m = (mMatrixData.mMatrix);
    	{
	        m.setTranslate(mPos[X], mPos[Y]);
	        m.preConcat(mMatrixPre);
	        m.postConcat(mMatrixPost);
	        
	        if (!hasIdentitySelfMatrix())
		    m.preConcat(getSelfMatrix());
	    }
    	
	    mMatrixData.recordMatrixData(mPos, mAnimTransformation, mMatrixPre, mMatrixPost, isVisible());
    }
	
    /**
     * Returns the cached matrix object itself, not a copy; changing it alters the cache until the
     * next rebuild.
     */
    public LMatrix getAllMatrix() {
    	if (mMatrixData.matrixDataChanged(mPos, mAnimTransformation, mMatrixPre, mMatrixPost)) {
    		updateAllMatrix();
    	}
    	return mMatrixData.mMatrix;
    }	
	
    /**
     * Like the other transform setters, this invalidates only when the transformation reports that
     * the value actually changed.
     */
    public void setTranslationX(float translationX) {
        ensureTransformationInfo();
        if (mAnimTransformation.setTranslationX(translationX)) {
            invalidate();
        }
    }
    
    public float getTranslationY() {
        return mAnimTransformation != null ? mAnimTransformation.getTranslationY() : 0;
    }
    
    public float getTranslationX() {
        return mAnimTransformation != null ? mAnimTransformation.getTranslationX() : 0;
    }
    
    public void setTranslationY(float translationY) {
        ensureTransformationInfo();
        if (mAnimTransformation.setTranslationY(translationY)) {
            invalidate();
        }
    }
    
    public void setCameraDistance(float distance) {
    	ensureTransformationInfo();
    	if (mAnimTransformation.setCameraDistance(distance)) {
            invalidate();
        }
    }
    
    public float getRotation() {
        return mAnimTransformation != null ? mAnimTransformation.getRotation() : 0;
    }
    
    public void setRotation(float rotation) {
        ensureTransformationInfo();
        if (mAnimTransformation.setRotation(rotation)) {
            invalidate();
        }
    }
    
    public float getRotationY() {
	    return mAnimTransformation != null ? mAnimTransformation.getRotationY() : 0;
	}
	
	public void setRotationY(float rotationY) {
	    ensureTransformationInfo();
	    if (mAnimTransformation.setRotationY(rotationY)) {
	        invalidate();
	    }
	}
    
    public float getRotationX() {
	    return mAnimTransformation != null ? mAnimTransformation.getRotationX() : 0;
	}
	
	public void setRotationX(float rotationX) {
	    ensureTransformationInfo();
	    if (mAnimTransformation.setRotationX(rotationX)) {
	        invalidate();
	    }
	}
    
    public float getScaleX() {
        return mAnimTransformation != null ? mAnimTransformation.getScaleX() : 1;
    }
    
    public float getScaleY() {
    	return mAnimTransformation != null ? mAnimTransformation.getScaleY() : 1;
    }
    
    public float getPivotX() {
	    return mAnimTransformation != null ? mAnimTransformation.getPivotX() : 0;
	}
	
    
	public void setPivotX(float pivotX) {
	    ensureTransformationInfo();
	    if (mAnimTransformation.setPivotX(pivotX)) {
	        invalidate();
	    }
	}
	
	public float getPivotY() {
	    return mAnimTransformation != null ? mAnimTransformation.getPivotY() : 0;
	}
	
	public void setPivotY(float pivotY) {
	    ensureTransformationInfo();
	    // The explicit-pivot bit is kept in mPrivateFlags at 0x20000000, apart from the alignment
	    // and invalidate bits.
	    mPrivateFlags |= PIVOT_EXPLICITLY_SET;
	    if (mAnimTransformation.setPivotY(pivotY)) {
	        invalidate();
	    }
	}
    
    public void setScaleX(float scaleX) {
        ensureTransformationInfo();
        if (mAnimTransformation.setScaleX(scaleX)) {
            invalidate();
        }
    }
    
    public void setScaleY(float scaleY) {
        ensureTransformationInfo();
        if (mAnimTransformation.setScaleY(scaleY)) {
            invalidate();
        }
    }
    
    /**
     * Unlike the other setters, alpha always invalidates, even when the value is unchanged.
     */
    public void setAlpha(float alpha) {
        ensureTransformationInfo();
        mAnimTransformation.setAlpha(alpha);
        invalidate();
    }
	
	/**
	 * The first push seeds the stack with the current delegate at index 0 so a later pop can
	 * restore it. Example: push A gives [default, A] with A current; pop returns A, makes default
	 * current and drops the stack because only index 0 is left.
	 */
	public void pushDrawDelegate(DrawDelegate delegate) {
		if (mDrawDelegateStack == null) {
			mDrawDelegateStack = new ArrayList<DrawDelegate>();
			mDrawDelegateStack.add(mCurDrawDelegate);
		}
		
		mDrawDelegateStack.add(delegate);
		mCurDrawDelegate = delegate;
	}
	
	/**
	 * Requires an earlier push; with no stack this fails, and popDrawDelegateIfPossible returns
	 * null instead.
	 */
	public DrawDelegate popDrawDelegate() {
		int indexLast = mDrawDelegateStack.size() - 1;
		DrawDelegate last = mDrawDelegateStack.get(indexLast);
		Debug.asserts(last == mCurDrawDelegate);
		mDrawDelegateStack.remove(indexLast);
		int newLast = indexLast - 1;
		mCurDrawDelegate = mDrawDelegateStack.get(newLast);
		if (newLast == 0) mDrawDelegateStack = null;
		return last;
	}
	
	public DrawDelegate popDrawDelegateIfPossible() {
		return mDrawDelegateStack == null ? null : popDrawDelegate();
	}
	
	public  DrawDelegate getCurDrawDelegate() {
		return mCurDrawDelegate;
	}
	
	/**
	 * getDrawMatrix returns null when the delegate adds no transform; the dirty-area walk
	 * concatenates a non-null one before the owner's own matrix.
	 */
	public static interface DrawDelegate {
	    LMatrix getDrawMatrix();
	    void draw(LCanvas c);
	    void reset();
	}
	
	/**
	 * Default delegate: offsets the canvas by the draw-area origin DX/DY and calls onDraw.
	 */
	DrawDelegate mCurDrawDelegate = new DrawDelegate() {
		public LMatrix getDrawMatrix() {
			return null;
		}
		
		public void draw(LCanvas c) {
			c.save(1);
			c.translate(mPos[DX], mPos[DY]);
			SView.this.onDraw(c);
			c.restore();
		}

		@Override
		public void reset() {	
		}
	}; 
	
	ArrayList<DrawDelegate> mDrawDelegateStack = null;
	public LMatrix getDrawDelegateMatrix() {
		return mCurDrawDelegate.getDrawMatrix();
	}
	
	/**
	 * Passing true clears the guard in triggerPressCancel so the next cancel reaches the listener
	 * again.
	 */
	public void prepareReceiveAnotherPressCancelEvent(boolean bReceive) {
		mbPressCancelTriggered = !bReceive;
	}
	
	/**
	 * Only a real change flips the VISIBLE bit and invalidates the contour.
	 */
	public void setVisible(boolean bVisible) {
		if (isVisible() != bVisible) {
			if (bVisible) {
				mPrivateFlags |= VISIBLE;
			} else {
				mPrivateFlags &= ~VISIBLE;
			}
		    invalidate(INVALIDATE_CONTOUR);
		}	
	}
	public boolean isVisible() {
		return (mPrivateFlags & VISIBLE) != 0;
	}
	
	/**
	 * "Enabled" means a trigger listener is set; the ENABLE bit in mPrivateFlags is not consulted.
	 */
	public boolean isEnabled() {
		return mTriggerListener != null;
	}
	
	public void enable(TriggerListener listener) {
		Debug.asserts(listener != null);
		mTriggerListener = listener;
	}
	
	public void disable() {
		mTriggerListener = null;
	}
	
	/**
	 * Wraps the current listener; each call nests one more linker. Events reach the original
	 * first, then triggerListener with who as the view and x/y shifted by the offsets.
	 */
	public void postTriggerListener(TriggerListener triggerListener, SView who, float xOffset, float yOffset) {
		mTriggerListener = new TriggerListenerLinker(mTriggerListener, triggerListener, who, xOffset, yOffset, TriggerListenerLinker.LINK_MODE_POST);
	}
	
	/**
	 * Unwraps any depth of nested linkers down to the innermost original, which may be null if
	 * none was set before linking.
	 */
	public static TriggerListener revertToOrigTriggerListener(TriggerListener listener) {
		TriggerListener trigger = listener;
		// unwrap linked listeners until the original one is reached
		while (trigger != null && trigger instanceof TriggerListenerLinker) {
			trigger = ((TriggerListenerLinker) trigger).getOrigTrigger();
		}
		return trigger;
	}
	
	public void revertToOrigTriggerListener() {
		mTriggerListener = revertToOrigTriggerListener(mTriggerListener);
	}
	
	/**
	 * Forwards every event to both listeners in the order set by the link mode. mAnother receives
	 * mWho instead of the calling view, and its x/y are shifted: with x=5 and mXOffset=10 it gets
	 * 15. Both calls always run, and boolean results are ORed. mOrig may be null; mAnother is
	 * assumed non-null.
	 */
	static class TriggerListenerLinker implements TriggerListener {
		public static final int LINK_MODE_PRE = 1;
		public static final int LINK_MODE_POST = 2;
		
		int mLinkMode = LINK_MODE_POST;
		TriggerListener mAnother;
		TriggerListener mOrig;
		SView mWho;
		float mXOffset;
		float mYOffset;
		
		public TriggerListener getOrigTrigger() {
		    return mOrig;
		}
		
		TriggerListenerLinker(TriggerListener orig, TriggerListener another, SView who, float xOffset, float yOffset, int mode) {
			mOrig = orig;
			mAnother = another;
			mWho = who;
			mLinkMode = mode;
			mXOffset = xOffset;
			mYOffset = yOffset;
		}
		
		public String getTag() {
			return "TriggerListenerLinker[" + (mOrig != null ? mOrig.getTag() : null) + ";" + mAnother.getTag() + "]";
		}

		@Override
		public boolean onClick(SView sv, int x, int y) {
			boolean ret1 = false, ret2 = false;
			if (mLinkMode == LINK_MODE_PRE) {
				ret1 = (mAnother.onClick(mWho, (int) (x + mXOffset), (int) (y + mYOffset)));
				if (mOrig != null)
					ret2 = mOrig.onClick(sv, x, y);
			} else if (mLinkMode == LINK_MODE_POST) {
				if (mOrig != null)
					ret1 = mOrig.onClick(sv, x, y);
				ret2 = (mAnother.onClick(mWho, (int) (x + mXOffset), (int) (y + mYOffset)));
			}
			return ret1 || ret2;				
		}

		@Override
		public boolean onScroll(SView sv, float totalDx, float totalDy, float dx,
				float dy) {
			boolean ret1 = false, ret2 = false;
			if (mLinkMode == LINK_MODE_PRE) {
				ret1 = mAnother.onScroll(mWho, totalDx, totalDy, dx, dy);
				if (mOrig != null) 
					ret2 = mOrig.onScroll(sv, totalDx, totalDy, dx, dy);
			} else if (mLinkMode == LINK_MODE_POST) {
				if (mOrig != null)
					ret1 = mOrig.onScroll(sv, totalDx, totalDy, dx, dy);
				ret2 = mAnother.onScroll(mWho, totalDx, totalDy, dx, dy);				
			}
			return ret1 || ret2;			
		}

		@Override
		public boolean onLongClick(SView sv, int x, int y) {
			boolean ret1 = false, ret2 = false;
			if (mLinkMode == LINK_MODE_PRE) {
				ret1 =(mAnother.onLongClick(mWho, (int) (x + mXOffset), (int) (y + mYOffset)));
				if (mOrig != null) {
					ret2 = mOrig.onLongClick(sv, x, y);
				}
			} else if (mLinkMode == LINK_MODE_POST) {
				if (mOrig != null)
					ret1 = mOrig.onLongClick(sv, x, y);
				ret2 = (mAnother.onLongClick(mWho, (int) (x + mXOffset), (int) (y + mYOffset)));
			}
			return ret1 || ret2;			
		}

		@Override
		public boolean onFiling(SView sv, int x, int y, int vx, int vy) {
			boolean ret1 = false, ret2 = false;
			if (mLinkMode == LINK_MODE_PRE) {
				ret1 = (mAnother.onFiling(mWho, (int) (x + mXOffset), (int) (y + mYOffset), vx, vy));
				if (mOrig != null) 
					ret2 = mOrig.onFiling(sv, x, y, vx, vy);
			} else if (mLinkMode == LINK_MODE_POST) {
				if (mOrig != null)
					ret1 = mOrig.onFiling(sv, x, y, vx, vy);
				ret2 = (mAnother.onFiling(mWho, (int) (x + mXOffset), (int) (y + mYOffset), vx, vy));				
			}
			return ret1 || ret2;						
		}

		@Override
		public boolean onScrollEnd(SView sv, float dx, float dy, int vx, int vy) {
			boolean ret1 = false, ret2 = false;
			if (mLinkMode == LINK_MODE_PRE) {
				ret1 = mAnother.onScrollEnd(mWho, dx, dy, vx, vy);
				if (mOrig != null) 
					ret2 = mOrig.onScrollEnd(sv, dx, dy, vx, vy);
			} else if (mLinkMode == LINK_MODE_POST) {
				if (mOrig != null)
					ret1 = mOrig.onScrollEnd(sv, dx, dy, vx, vy);
				ret2 = mAnother.onScrollEnd(mWho, dx, dy, vx, vy);				
			}
			return ret1 || ret2;			
		}

		@Override
		public void onPressCancel(SView sv, int x, int y, int cr) {
			if (mLinkMode == LINK_MODE_PRE) {
				mAnother.onPressCancel(mWho, (int) (x + mXOffset), (int) (y + mYOffset), cr);
				if (mOrig != null)
					mOrig.onPressCancel(sv, x, y, cr);
			} else if (mLinkMode == LINK_MODE_POST) {
				if (mOrig != null)
					mOrig.onPressCancel(sv, x, y, cr);
				mAnother.onPressCancel(mWho, (int) (x + mXOffset), (int) (y + mYOffset), cr);				
			}
		}

		@Override
		public boolean onPress(SView sv, int x, int y) {
			boolean ret1 = false, ret2 = false;
			if (mLinkMode == LINK_MODE_PRE) {
				ret2 = mAnother.onPress(mWho, (int) (x + mXOffset), (int) (y + mYOffset));
				if (mOrig != null) 
					ret1 = mOrig.onPress(sv, x, y);
			} else if (mLinkMode == LINK_MODE_POST) {
				if (mOrig != null)
					ret1 = mOrig.onPress(sv, x, y);
				ret2 = mAnother.onPress(mWho, (int) (x + mXOffset), (int) (y + mYOffset));				
			}
			return ret1 || ret2;			
		}

		@Override
		public void onLongPress(SView sv, int x, int y) {
			if (mLinkMode == LINK_MODE_PRE) {
				mAnother.onLongPress(mWho, (int) (x + mXOffset), (int) (y + mYOffset));
				if (mOrig != null)
					mOrig.onLongPress(sv, x, y);
			} else if (mLinkMode == LINK_MODE_POST) {
				if (mOrig != null)
					mOrig.onLongPress(sv, x, y);
				mAnother.onLongPress(mWho, (int) (x + mXOffset), (int) (y + mYOffset));				
			}
		}

		@Override
		public void onScrollStart(SView sView, float dx, float dy) {
			if (mLinkMode == LINK_MODE_PRE) {
				mAnother.onScrollStart(mWho, dx, dy);
				if (mOrig != null)
					mOrig.onScrollStart(sView, dx, dy);
			} else if (mLinkMode == LINK_MODE_POST) {
				if (mOrig != null)
					mOrig.onScrollStart(sView, dx, dy);
				mAnother.onScrollStart(mWho, dx, dy);				
			}		
		}
	}
	
	/**
	 * These bits share mPrivateFlags with the alignment fields at bits 10-13 and the pivot bit at
	 * 29.
	 */
	public static final int VISIBLE = 2;
	public static final int ENABLE = 4;
	
	public static final int CACHE_DRAW = 1;
	
	public static final int INVALIDATE_CONTENT = 1 << 3;
	public static final int INVALIDATE_CONTOUR = 1 << 4;
	public static final int FORCE_DRAW = 1 << 5;
	public static final int DRAWDELEGATE_MATRIX_CHANGE = 1 << 6;
	private static final int PIVOT_EXPLICITLY_SET = 0x20000000;
	/**
	 * Event sink for a view; boolean results report whether the event was handled, and onPress
	 * returning true arms the long-press timer.
	 */
	public static interface TriggerListener {
		public String getTag();
		public boolean onClick(SView sv, int x, int y);
		public boolean onScroll(SView sv, float totalDx, float totalDy, float dx, float dy);
		public boolean onLongClick(SView sv, int x, int y);
		public boolean onFiling(SView sv, int x, int y, int vx, int vy);
		public boolean onScrollEnd(SView sv, float dx, float dy, int vx, int vy);	
		public void onPressCancel(SView sv, int x, int y, int cr); // cr: cancel reason
		public boolean onPress(SView sView, int x, int y);
		public void onLongPress(SView sView, int x, int y);
		public void onScrollStart(SView sView, float dx, float dy);
	}
	
	/**
	 * Handles nothing: every boolean method returns false and the void methods do nothing;
	 * subclass it to override only the needed events.
	 */
	public static class TriggerListenerAdapter implements TriggerListener {

		@Override
		public String getTag() {
			return "TriggerListenerAdapter";
		}

		@Override
		public boolean onClick(SView sv, int x, int y) {
			return false;
		}

		@Override
		public boolean onScroll(SView sv, float totalDx, float totalDy, float dx,
				float dy) {
			return false;
		}

		@Override
		public boolean onLongClick(SView sv, int x, int y) {
			 return false;
		}

		@Override
		public boolean onFiling(SView sv, int x, int y, int vx, int vy) {
			return false;
		}

		@Override
		public boolean onScrollEnd(SView sv, float dx, float dy, int vx, int vy) {
			return false;
		}

		@Override
		public void onPressCancel(SView sv, int x, int y, int cr) {
		}

		@Override
		public boolean onPress(SView sView, int x, int y) {
			return false;
		}

		@Override
		public void onLongPress(SView sView, int x, int y) {
		}

		@Override
		public void onScrollStart(SView sView, float dx, float dy) {
			
		}
	}
	
	
	private static final float NONZERO_EPSILON = 0.001f;
	protected TriggerListener mTriggerListener;
	/**
	 * The effect matrix is the same object as the pre matrix.
	 */
	public LMatrix getEffectMatrix() {
		return getPreMatrix();
	}
	 /** view matrix */
    public LMatrix getPreMatrix() {
        return mMatrixPre;
    }
    
    public LMatrix getPostMatrix() {
        return mMatrixPost;
    }
    
    
	public void onEffectMatrixChange() {
		onPreMatrixChange();
	}
	public void onPreMatrixChange() {
		invalidate();
	}
	
	public void onPostMatrixChange() {
		invalidate();
	}
	public void addFlags(int flags) {
		mPrivateFlags |= flags;
	}
	
	public void removeFlags(int flags) {
		mPrivateFlags &= ~flags;
	}
	
	/**
	 * True only when every bit of flags is set; isFlagsClear is true only when none is.
	 */
	public boolean hasFlags(int flags) {
		return (mPrivateFlags & flags) == flags;
	}
	
	public boolean isFlagsClear(int flags) {
		return (mPrivateFlags & flags) == 0;
	}
	
	/**
	 * True when every bit of flags is present in mPrivateFlags; other bits may also be set.
	 */
	public boolean isFlagsBitEqual(int flags) {
		return ((mPrivateFlags & flags) == flags) && (mPrivateFlags | flags) == mPrivateFlags;
	}
	
	public boolean isContentChange() {
		return hasFlags(INVALIDATE_CONTENT);
	}
	
	public void setContentChange(boolean bChange) {
		if (bChange) {
			addFlags(INVALIDATE_CONTENT);
		} else {
			removeFlags(INVALIDATE_CONTENT);			
		}
	}
	
	public void setContourChange(boolean bChange) {
		if (bChange) {
			addFlags(INVALIDATE_CONTOUR);
		} else {
			removeFlags(INVALIDATE_CONTOUR);			
		}
	}
	
	/**
	 * True when the contour was invalidated explicitly or position, animation transform, pre or
	 * post matrix differ from the last recorded snapshot.
	 */
	public boolean isContourChange() {
		return hasFlags(INVALIDATE_CONTOUR) || matrixChanged();
	}
	
	public boolean matrixChanged() {
		return mMatrixData.matrixChanged(mPos, mAnimTransformation, mMatrixPre, mMatrixPost);
	}
	
	/**
	 * Snapshot of the inputs at the last matrix rebuild; mbVisible and the recorded alpha let
	 * skipInvalidate see what was last drawn.
	 */
	static class MatrixData {
		private int mLeft, mTop, mWidth, mHeight;
		LTransform.TransformationInfoData mAnimTi = new LTransform.TransformationInfoData();
		boolean mbVisible = false;
		public LMatrix mMatrix = LMatrix.create();
		public LMatrix mPreMatrix = LMatrix.create();
		public LMatrix mPostMatrix = LMatrix.create();
		void recordMatrixData(int[] pos, LTransform ti, LMatrix pre, LMatrix post, boolean bVisible) {
			mLeft = pos[0];
			mTop = pos[1];
			mWidth = pos[2];
			mHeight = pos[3];
			mAnimTi.copyFrom(ti);
			mPreMatrix.set(pre);
			mPostMatrix.set(post);
			mbVisible = bVisible;
		}
		
		/**
		 * Ignores width and height, so a pure resize does not count as a matrix change here,
		 * though it does trigger a rebuild through matrixDataChanged.
		 */
		boolean matrixChanged(int[] pos, LTransform ti, LMatrix pre, LMatrix post) {
			return mLeft != pos[0] 
					|| mTop != pos[1] 
			        || !mAnimTi.equalsContent(ti)
			        || !mPreMatrix.equals(pre)
			        || !mPostMatrix.equals(post);
		}
		
		boolean matrixDataChanged(int[] pos, LTransform ti, LMatrix pre, LMatrix post) {
			return mLeft != pos[0] 
					|| mTop != pos[1] 
					|| mWidth != pos[2]
					|| mHeight != pos[3]
			        || !mAnimTi.equalsContent(ti)
			        || !mPreMatrix.equals(pre)
			        || !mPostMatrix.equals(post);
		}
	}
	
	/**
	 * Records a width and height and reports whether a new pair differs from them.
	 */
	static class DimenData {
		private int mWidth, mHeight;
		public boolean sizeChanged(int w, int h) {
			return (w != mWidth || h != mHeight);
		}
		
		public void recordDimen(int w, int h) {
			mWidth = w;
			mHeight = h;
		}
	}
	
	
	
	/**
	 * Clears the pending flag before calling back so an invalidate inside onUpdate can schedule
	 * the next callback.
	 */
	private Runnable mCBUpdate = new Runnable() {
		public void run() {
			mbCallbackPending = false;
			if (mUpdateCallback != null)
				mUpdateCallback.onUpdate(SView.this);
		}
	};
	
	/**
	 * Posts at most one update at a time; further calls while one is pending are dropped.
	 */
	protected void notifyUpdate() {
		if (mUpdateCallback != null && !mbCallbackPending) {
			mbCallbackPending = true;
			post(mCBUpdate);
		}
	}
	
	public int getLayerType() {
        return mLayerType;
    }
	
	protected boolean isOpaque() {
        return false;
    }
	
	/**
	 * Values outside 0..2 throw. LAYER_TYPE_NONE clears the paint and the local dirty rectangle;
	 * any other type uses the given paint or a new default Paint and allocates a fresh dirty
	 * rectangle.
	 */
	public void setLayerType(int layerType, Paint paint) {
        if (layerType < LAYER_TYPE_NONE || layerType > LAYER_TYPE_HARDWARE) {
            throw new IllegalArgumentException("Layer type can only be one of: LAYER_TYPE_NONE, "
                    + "LAYER_TYPE_SOFTWARE or LAYER_TYPE_HARDWARE");
        }

        switch (mLayerType) {
        case LAYER_TYPE_HARDWARE:
            break;
        default:
            break;
        }

        mLayerType = layerType;
        final boolean layerDisabled = mLayerType == LAYER_TYPE_NONE;
        
        if (layerDisabled) {
        	mLayerPaint = null;
        } else {
	        if (paint == null) {
	            mLayerPaint = new Paint() ;
	        } else {
	            mLayerPaint = paint;
	        }
        }
        mLocalDirtyRect = layerDisabled ? null : new Rect();
    }
	public void invalidate() {
		invalidate(INVALIDATE_CONTENT);
	}
	
	public void invalidateContour() {
		invalidate(INVALIDATE_CONTOUR);
	}
	
	public void invalidate(int flag) {
		invalidate(flag, null);
	}
	
	public void invalidate(RectF r) {
		invalidate(INVALIDATE_CONTENT, r);
	}
	
	/**
	 * Appends the class name and w/h/x/y to sb; with a null sb nothing is recorded.
	 */
	public void debugDimension(StringBuilder sb) {
		String dimen = getClass().getName() + "|w=" + getW()
				+ ";h=" + getH()
				+ ";x=" + getX()
				+ ";y=" + getY();
		sb = sb == null ? new StringBuilder() : sb.append(dimen);
	}
	
	
	/**
	 * Requires G.sEventHandler to be set, unlike post, which checks for null. A null r is passed
	 * on to the handler as is.
	 */
	public void invalidate(int flag, RectF r) {
		mPrivateFlags |= flag;
		notifyUpdate();
		EventHandler handler = G.sEventHandler;
		handler.postInvalidate(this, r);
	}
	
	/**
	 * Builds this view's matrix followed, for each ancestor from nearest up, by its draw-delegate
	 * matrix and then its own composed matrix, mapping local coordinates to screen. The result is
	 * the shared static matrix, overwritten by the next such call.
	 */
	public LMatrix getCalcDirtyMatrix() {
	    LMatrix r = getAllMatrix();
		LMatrix t = sTmpTransformMatrix;
		t.set(r);
		Layer cur = mOwner;
		while (cur != null) {
			LMatrix drawDelegateMatrix = cur.getDrawDelegateMatrix();
			if (drawDelegateMatrix != null) 
				t.postConcat(drawDelegateMatrix);
			LMatrix tMatrix = cur.getAllMatrix();
			t.postConcat(tMatrix);
			cur = cur.getOwner();
		}
		return t;
	}
	
	/**
	 * Same chain as getCalcDirtyMatrix; r is mapped in place from local to screen coordinates.
	 */
	protected void calcScreenArea(RectF r) {
        LMatrix r2 = getAllMatrix();
        LMatrix t = sTmpTransformMatrix;
        t.set(r2);
        Layer cur = mOwner;
        while (cur != null) {
            LMatrix drawDelegateMatrix = cur.getDrawDelegateMatrix();
            if (drawDelegateMatrix != null) 
                t.postConcat(drawDelegateMatrix);
            LMatrix tMatrix = cur.getAllMatrix();
            t.postConcat(tMatrix);
            cur = cur.getOwner();
        }
        
        t.mapRect(r);
    }
	
	/**
	 * Unions the new screen rectangle with the one from the previous call so the area the view
	 * just left is repainted too. Example: last (0,0,10,10) and now (5,0,15,10) give dirty
	 * (0,0,15,10). For a skipped view the result is empty and mLastDirty keeps its old value.
	 */
	public void calcInvalidateArea(RectF dirty) {
		if (!skipInvalidate()) { // skip hidden view
			calcScreenArea(dirty);
			// union rOld to calcDirty(view position or dimension change for old & cur)
			// avoid remove old areas when move quickly
			RectF rOld = sTmpInvalidateRect1;
			rOld.set(mLastDirty);
			mLastDirty.set(dirty);
			dirty.union(rOld); // union with last dirty
		} else {
			dirty.setEmpty();
		}
	}
	
	private RectF mLastDirty = new RectF();
	/**
	 * Skips only when the view is hidden both now and at the last matrix snapshot, or transparent
	 * in both; the first frame after hiding still repaints its old area.
	 */
	public boolean skipInvalidate() {
		return (!isVisible() && !mMatrixData.mbVisible) || (getAlpha() == 0 && mMatrixData.mAnimTi.mAlpha == 0);
	}

	/**
	 * The draw area becomes the full size at the local origin, and both decors are sized to match.
	 */
	public void layout() {
	    mPos[DX] = 0;
	    mPos[DY] = 0;
	    mPos[DW] = mPos[W];
	    mPos[DH] = mPos[H];
	    
        if (mForegroundDecor != null) {
            mForegroundDecor.setSize(mPos[DW], mPos[DH]);
        }
        if (mBackgroundDecor != null) {
            mBackgroundDecor.setSize(mPos[DW], mPos[DH]);
        }
    }

    protected boolean mbLink2Parent;

    public String getTag() {
		return TAG;
	}

	protected Rect mLocalDirtyRect = new Rect();
	private UpdateCallback mUpdateCallback = null;
	boolean mbCallbackPending = false;
	private SparseArray<Object> mKeyedTags;
	public Object mAttachInfo;
	protected boolean mbBuildSelf;

	public String toString() {
		return getTag() + ": pos[]=" + Arrays.toString(mPos)
				+ ";isVisible=" + isVisible()
				+ ";alpha=" + getAlpha()
				+ ";listener=" + mTriggerListener
				+ ";hashCode=" + hashCode();
	}
	
	/**
	 * x and y are in owner coordinates. Only position and animation translation are applied;
	 * scale, rotation and the pre/post matrices are ignored. Example: X=10, width 30, translationX
	 * 5: x=15 gives tx=0, a hit; x=45 gives 30, a miss.
	 */
	public boolean isHit(int x, int y) {	
		int left = mPos[X];
		int top = mPos[Y];
		int tx = (int) (x - (left + getTranslationX()));
		int ty = (int) (y - (top + getTranslationY())) ;
		
		int xOffset = 0;
		int yOffset = 0;
		int[] initPos = mPos;
		return (tx + xOffset) >= 0 && (tx + xOffset < initPos[W])
				&& (ty + yOffset) >= 0 && (ty + yOffset < initPos[H]);
	}
	
	public void TODO() {
		throw new RuntimeException("TODO...");
	}
	
	public void setBackground(CDrawable drawable) {
		if (drawable != null) {
			mBackgroundDrawable = drawable;
		} else {
			mBackgroundDrawable = null;
		}
		invalidate();
	}
	public CDrawable getBackground() {
	    return mBackgroundDrawable;
	}
	
	public void onCancelPressState() {
	}
	
	/**
	 * state indexes STATE_SETS, so only STATE_PRESS or STATE_NORMAL are valid; without a
	 * background nothing is invalidated.
	 */
	public void stateChange(int state) {
		if (mBackgroundDrawable != null) {
			mBackgroundDrawable.setState(STATE_SETS[state]);
			invalidate();
		}
	}
	
	public void onClick(int x, int y) {
		if (mTriggerListener != null) 
			mTriggerListener.onClick(this, x, y);
	}
	
	public void onLongClick(int x, int y) {
		if (mTriggerListener != null)
			mTriggerListener.onLongClick(this, x, y);
	}
	
	public void onScrollStart(float dx, float dy) {
		if (mTriggerListener != null) 
			mTriggerListener.onScrollStart(this, dx, dy);
	}
	
	public void onScroll(float totalDx, float totalDy, float dx, float dy) {
	    if (mTriggerListener != null)
	        mTriggerListener.onScroll(this, totalDx, totalDy, dx, dy);
	}
	
	public void onFiling(int x, int y, int vx, int vy) {
		if (mTriggerListener != null)
			mTriggerListener.onFiling(this, x, y, vx, vy);
	}
	
	/**
	 * The pending long press is cancelled only when a listener is set.
	 */
	public void onScrollEnd(int dx, int dy, int vx, int vy) {
		if (mTriggerListener != null) {
			EventHandler.getInstance().removeCallbacks(mLongPressRunable);
			mTriggerListener.onScrollEnd(this, dx, dy, vx, vy);
		}
	}
	
	public void onPressCancel(int x, int y, int cr) {
		if (mTriggerListener != null) {
			triggerPressCancel(x, y, cr);
			EventHandler.getInstance().removeCallbacks(mLongPressRunable);	
		}
	}
	
	/**
	 * Resets the cancel guard for the new press. Only if the listener accepts the press are the
	 * coordinates stored and the long-press runnable scheduled after
	 * NavilSettings.sLongPressTimeout, using the runnable as its own token. The second null check
	 * covers a listener that disables the view inside onPress.
	 */
	public void onPress(int x, int y) {
		mbPressCancelTriggered = false;
		if (mTriggerListener != null && true == mTriggerListener.onPress(this, x, y)) {
			if (mTriggerListener != null) {
				mPressX = x;
				mPressY = y;
				EventHandler.getInstance().postDelayed(mLongPressRunable, NavilSettings.sLongPressTimeout, mLongPressRunable);
			}
		}
	}
	
    /**
     * Delivers at most one cancel per press until onPress or prepareReceiveAnotherPressCancelEvent
     * resets the guard; requires a non-null listener.
     */
    void triggerPressCancel(int x, int y, int cr) {
        if (!mbPressCancelTriggered) {
            mTriggerListener.onPressCancel(this, x, y, cr);
            mbPressCancelTriggered = true;
        }
    }
	
	/**
	 * Ends the press with a cancel first, then marks this view as long-pressed in the gesture
	 * detector, and only then notifies the listener.
	 */
	public void onLongPress(int x, int y) {
		if (mTriggerListener != null) {
		    triggerPressCancel(x, y, 6);
			Controller.getEasyGestureDetector().setTargetLongPressed(this, true);
			mTriggerListener.onLongPress(this, x, y);
		}
	}

	public void setUpdateCallback(UpdateCallback cb) {
		mUpdateCallback = cb;
	}

	public void setInfo(BasicInfo infoObj) {
		mInfo = infoObj;
		onInfoChange();
	}
	
	public void attachInfo(Object obj) {
	    mAttachInfo = obj;
	}
	
	public Object getTag(int key) {
	    return mKeyedTags != null ? mKeyedTags.get(key) : null;
	}
    
    /**
     * Android resource ids carry the package id in the top byte; 0x7f010001 >>> 24 = 0x7f passes,
     * while 0x01020001 gives 1 and is rejected.
     */
    public void setTag(int key, Object tag) {
        // If the package id is 0x00 or 0x01, it's either an undefined package
        // or a framework id
        if ((key >>> 24) < 2) {
            throw new IllegalArgumentException("The key must be an application-specific "
                    + "resource id.");
        }

        setKeyedTag(key, tag);
    }
    
    private void setKeyedTag(int key, Object tag) {
        if (mKeyedTags == null) {
            mKeyedTags = new SparseArray<Object>();
        }

        mKeyedTags.put(key, tag);
    }
	
	public void onInfoChange() {
	}
	
	public Object getInfo() {
		return mInfo;
	}
	
	public Cell getCell() {
		Cell c = null;
		final Object obj = getInfo();
		// The instanceof test alone already excludes null.
		if (obj != null && obj instanceof BasicInfo) {
			final BasicInfo info = (BasicInfo) obj;
			c = info.getCell();
		}
		return c;
	}


	public abstract void onDraw(LCanvas c);

	/**
	 * Nothing is drawn when the view is invisible or alpha is near zero. If the local bounds fall
	 * entirely outside the clip, only a Layer marked FORCE_DRAW still draws its delegate content,
	 * skipping background and decors. Otherwise alpha below 1 draws into an alpha layer at
	 * (int)(255*alpha), e.g. 0.5 gives 127, and the order is background drawable, background
	 * decor, delegate content, foreground decor. FORCE_DRAW is cleared after either path.
	 */
	public void draw(LCanvas c) {
	    if ((mPrivateFlags & VISIBLE) != 0) {
	        final float alpha = getAlpha();
	        if (!iszero(alpha)) {
	            c.save(1);
				
				LMatrix m2 = getAllMatrix();
				c.concat(m2);
				
				int[] pos = mPos;
				final int width = pos[W];
				final int height = pos[H];
				if (c.quickReject(0, 0, width, height, Canvas.EdgeType.BW)) {
					if (hasFlags(FORCE_DRAW) && (this instanceof Layer)) {
                        mCurDrawDelegate.draw(c);
                    } 
	        	} else {
	        		boolean bn = alpha < 1.0f;
	        		if (bn)
	        			c.saveLayerAlpha(0, 0, width, height, (int) (255 * alpha), 4);				
				
                    CDrawable bg;
                    if ((bg = mBackgroundDrawable) != null) {
                        bg.setBounds(0, 0, width, height);
                        c.draw(bg);
                    }
	        		
	        		if (mBackgroundDecor != null) {
	        			mBackgroundDecor.draw(c);	
	        		}
                    mCurDrawDelegate.draw(c);
	        		if (mForegroundDecor != null)
	        			mForegroundDecor.draw(c);
	        		if (bn)
	        			c.restore();
                   }
				c.restore();
				removeFlags(FORCE_DRAW);
	        }
	    }
	}
	
	/**
	 * Rectangle in owner coordinates, in the shared sTmpRect that getDrawArea also returns.
	 */
	public Rect getArea() {
		final int[] pos = mPos;
		int left = pos[X];
		int top = pos[Y];
		int right = (left + pos[W]);
		int bottom = (top + pos[H]);
		sTmpRect.set(left, top, right, bottom);
		return sTmpRect;
	}
	
	public RectF getAreaF() {
	    final int[] pos = mPos;
	    float left = pos[X];
        float top = pos[Y];
        float right = (left + pos[W]);
        float bottom = (top + pos[H]);
        sTmpRectF.set(left, top, right, bottom);
        return sTmpRectF;
	}
	
	public Rect getDrawArea() {
	    final int[] pos = mPos;
	    int left = pos[DX];
	    int top = pos[DY];
	    int right = (left + pos[DW]);
	    int bottom = (top + pos[DH]);
	    sTmpRect.set(left, top, right, bottom);
	    return sTmpRect;
	}
	
    public RectF getDrawAreaF() {
        final int[] pos = mPos;
        float left = pos[DX];
        float top = pos[DY];
        float right = (left + pos[DW]);
        float bottom = (top + pos[DH]);
        sTmpRectF.set(left, top, right, bottom);
        return sTmpRectF;
    }

	public int getX() {
		return mPos[X];
	}
	
	/**
	 * Position plus the animation translation truncated to int: X=10 with translationX 2.7 gives
	 * 12.
	 */
	public int getVX() {
		int tx = (int) (mAnimTransformation != null ? mAnimTransformation.getTranslationX() : 0);
	    return (mPos[X] + tx);
	}
	
	public int getY() {
		return mPos[Y];
	}

	public int getVY() {
		int ty = (int) (mAnimTransformation != null ? mAnimTransformation.getTranslationY() : 0);
		return (mPos[Y] + ty);
	}
	
	public int getW() {
		return mPos[W];
	}

	public int getH() {
		return mPos[H];
	}

	public int getDrawX() {
		return mPos[DX];
	}

	public int getDrawY() {
		return mPos[DY];
	}
	
	public int getDrawW() {
	    return mPos[DW];
	}

	public int getDrawH() {
	    return mPos[DH];
	}
	
	/**
	 * Integer division: X=10, W=5 gives 12.
	 */
	public int getCenterX() {
		return mPos[X] + mPos[W] / 2;
	}
	
	public int getCenterY() {
		return mPos[Y] + mPos[H] / 2;
	}
	
	public int getRightX() {
	    return mPos[X] + mPos[W];
	}
	
	public int getBottomY() {
	    return mPos[Y] + mPos[H];
	}
	
    /**
     * Only a real change stores the size, reruns layout so the draw area and decors follow, then
     * invalidates content and contour.
     */
    public void setSize(int w, int h) {
        final int[] pos = mPos;
        int cw = pos[W];
        int ch = pos[H];
        if (w != cw || h != ch) {
            pos[W] = w;
            pos[H] = h;
            layout();
            invalidate(INVALIDATE_CONTOUR | INVALIDATE_CONTENT);
        }
    }
	
	/**
	 * Only a real change updates the position, calls the subclass hook and invalidates; the
	 * composed matrix picks up the new position on the next getAllMatrix.
	 */
	public void setPos(int x, int y) {
	    final int[] pos = mPos;
		if (pos[X] != x || pos[Y] != y) {
			pos[X] = x;
			pos[Y] = y;
			onPositionChanged(x, y);
			invalidate();
		}
	}
	
	/**
	 * Takes right and bottom edges and stores width and height; nothing is invalidated.
	 */
	public void setVisionRect(int left, int top, int rightX, int bottomY) {
        mPos[VX] = left;
        mPos[VY] = top;
        mPos[VW] = rightX-left;
        mPos[VH] = bottomY-top;
    }
	
	public void onPositionChanged(int x, int y) {
		return;
	}
	
	/**
	 * The alignment setters write the two-bit fields into mPrivateFlags, not mAlignFlags. Example:
	 * center sets 01 at bits 10-11; setAlignRight ORs in both bits, giving 11.
	 */
	public void setAlignLeft() {
		removeFlags(ALIGN_HORZ_MASK);
	}
	
	public void setAlignRight() {
		addFlags(ALIGN_HORZ_MASK);
	}
	
	public void setAlignHCenter() {
		removeFlags(ALIGN_HORZ_MASK);
		addFlags(ALIGN_HORZ_CENTER);
	}
	
	public void setAlignTop() {
		removeFlags(ALIGN_VERT_MASK);
	}
	
	public void setAlignBottom() {
		addFlags(ALIGN_VERT_MASK);
	}
	
	public void setAlignVCenter() {
		removeFlags(ALIGN_VERT_MASK);
		addFlags(ALIGN_VERT_CENTER);
	}
	
	public boolean isAlignLeft() {
		return isFlagsClear(ALIGN_HORZ_MASK);
	}
	
	public boolean isAlignHCenter() {
		return (mPrivateFlags & ALIGN_HORZ_MASK) == ALIGN_HORZ_CENTER;
	}
	
	public boolean isAlignRight() {
		return hasFlags(ALIGN_HORZ_MASK);
	}
	
	public boolean isAlignTop() {
		return isFlagsClear(ALIGN_VERT_MASK);
	}
	
	public boolean isAlignVCenter() {
		return (mPrivateFlags & ALIGN_VERT_MASK) == ALIGN_VERT_CENTER;
	}
	
	public boolean isAlignBottom() {
	    return hasFlags(ALIGN_VERT_MASK);
	}
	public void move(int dx, int dy) {
		final int[] pos = mPos;
		setPos(pos[X] + dx, pos[Y] + dy);
	}
	
	/**
	 * Writes both position arrays directly, with no onPositionChanged call and no invalidate.
	 */
	public void swapPosXY(SView another) {
	    final int[] poa = another.mPos;
	    final int[] pos = mPos;
	    int xa = poa[X];
	    int ya = poa[Y];
	    poa[X] = pos[X];
	    poa[Y] = pos[Y];
	    pos[X] = xa;
	    pos[Y] = ya;
	}
	
	public void setInDragMode(boolean bDrag) {}
	public boolean isEnabledRecvOrigEvent() {
		return false;
	}
	
	public static interface MoveDeterminator {
		public boolean determineMoved(float curX, float curY, float downX, float downY);
	}
	
	public static class DefaultMoveDeterminator implements MoveDeterminator {
		/**
		 * Computed once when the class loads, so G.sDensity must be set by then. With density 2.0
		 * the slop is 24 px, and a move counts once |dx| or |dy| exceeds 24.
		 */
		public static final int PRESS_SLOP = (int) (12.0f * G.sDensity);

		@Override
		public boolean determineMoved(float curX, float curY, float downX, float downY) {
			  float totalXDiff = curX - downX;
	          float totalYDiff = curY - downY;
	          float absTotalXdiff = Math.abs(totalXDiff);
	          float absTotalYdiff = Math.abs(totalYDiff);
	          return (absTotalXdiff > PRESS_SLOP || absTotalYdiff > PRESS_SLOP);
		}
	}

	/**
	 * Removes only the pending long press; no cancel event reaches the listener.
	 */
	public void cancelPressForSqueeze() {
		G.sEventHandler.removeCallbacks(mLongPressRunable);
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		return false;
	}
	
	public Layer getOwner() {
		return mOwner;
	}

	/**
	 * Old and new owners are both marked as having changed content so each redraws its child list.
	 */
	public void setOwner(Layer parent) {
		if (mOwner != parent) {
			if (mOwner != null)
				mOwner.setContentChange(true);
			if (parent != null)
				parent.setContentChange(true);
			mOwner = parent;
		}
	}
	
    /**
     * Maps the local origin through this view's matrix and each ancestor's composed matrix,
     * without draw-delegate matrices, then rounds by adding 0.5 and truncating: 10.4 gives 10,
     * 10.5 gives 11.
     */
    public void getLocationInWindow(int[] location) {
        if (location == null || location.length < 2) {
            throw new IllegalArgumentException("location must be an array of two integers");
        }
         
        float[] position = new float[2];
        position[1] = position[0] = 0.0f;
        getAllMatrix().mapPoints(position);
        Layer parent = mOwner;
        while (parent != null) {
            parent.getAllMatrix().mapPoints(position);
            parent = parent.getOwner();
        }
        location[0] = (int) (position[0] + 0.5f);
        location[1] = (int) (position[1] + 0.5f);
    }
	
	/**
	 * The runnable is its own token so removeCallbacks(r) can cancel it; when no handler exists
	 * the runnable is silently dropped.
	 */
	public void post(Runnable r) {
		if (G.sEventHandler != null)
			G.sEventHandler.post(r, r);
	}
	
	public void postDelayed(Runnable r, long delayMillis) {
		if (G.sEventHandler != null)
			G.sEventHandler.postDelayed(r, delayMillis, r);
	}
	
	/**
	 * Marks the view dead and detaches it: no update callback, no listener, linked animators
	 * reset, the pending long press removed and the delegate stack dropped.
	 */
	public void reset() {
		mbDeadObject = true;
		mUpdateCallback = null;
		disable();
		if (mAnimator != null) {
			mAnimator.resetLinkedAnimators();
			mAnimator = null;
		}
		if (G.sEventHandler != null) {
			G.sEventHandler.removeCallbacks(mLongPressRunable);
		}
		if (mDrawDelegateStack != null) {
			mDrawDelegateStack.clear();
			mDrawDelegateStack = null;
		}
	}
	
	/**
	 * Stops at the first view already flagged, relying on its ancestors being flagged too; draw
	 * clears the flag on each view it reaches.
	 */
	public void markParentForceDrawRecursively() {
		if (!hasFlags(FORCE_DRAW)) {
			addFlags(FORCE_DRAW);
			if (mOwner != null)
				mOwner.markParentForceDrawRecursively();
		}
	}

	public void bringToFront() {
	    if (mOwner != null) {
	        mOwner.bringChildToFront(this);
	    }
	}
}
