/*
 * Turns drag positions over a cell grid into push-aside or merge-into decisions for the dragged
 * view. Each drag point is mapped into the host's coordinates and reduced to a single cell. When
 * the pointer settles on a new cell for 150 ms, a shared runnable asks CellPushAgainstAlgo to
 * shove occupants aside, or pairs the draggee with the view under it for a merge. Pushed views
 * collect in mModifiedViews and mAnimators, and the merge pair lives in mViewMergee and
 * mViewMerger. A drop commits the merge and moves the pushed views into their new cells, while a
 * drag-out or reset animates them back. initPlayground must run before dragging so the cell sizes
 * used as divisors are set.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obtatec.navil.G;
import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.EventHandler;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.algorithm.CellPushAgainstAlgo;
import com.obtatec.navil.ui.animation.GnAnimator;
import com.obtatec.navil.ui.animation.MergeAnimator;
import com.obtatec.navil.ui.framework.SView;

import java.util.ArrayList;

/**
 * The host drives it through onDragStart, onDragIn, onDrag, onDragOut and onDragDrop; only
 * onDragDrop can return true, when a merge was committed.
 */
public class DragHandlerForPushMerge {
	private static final String TAG = "DragHandlerForPushMerge";
	/**
	 * Values returned by getViewActionMethod and acted on by MergeOrPushRunnable.
	 */
	private static final int ACTION_MERGE_IN = 2;
	private static final int ACTION_PUSH_AGAINST = 1;
	private static final int ACTION_NONE = 0;
	/**
	 * Modes limit which action getViewActionMethod may return; MODE_MERGE_ONLY also skips the
	 * immediate push in onDragStart.
	 */
	public static final int MODE_BOTH = 0;
	public static final int MODE_PUSH_ONLY = 1;
	public static final int MODE_MERGE_ONLY = 2;

	private int mMode = MODE_BOTH;

	/**
	 * The last occupant and last cell unit under the pointer; onDrag compares against the cell
	 * unit so nothing is rescheduled while the pointer stays in one cell.
	 */
	private SView mLastViewDraggedOver = null;
	private Rect mLastRectUnitDraggedOver = new Rect();
	/**
	 * mViewMergee is the dragged view and mViewMerger the target under it; mergeIn sets both and
	 * mergeOut clears both.
	 */
	private SView mViewMergee = null;
	private SView mViewMerger = null;
	private MergeAnimator mMergeAnimator = new MergeAnimator();
	/**
	 * Filled by pushAgainst with views to move; animateViews drains it.
	 */
	ArrayList<SView> mAnimators = new ArrayList<SView>();
	/**
	 * Views the push algorithm moved. They are either animated back to zero translation or
	 * committed to new cells on drop.
	 */
	ArrayList<SView> mModifiedViews = new ArrayList<SView>();
	/**
	 * One reusable runnable; each post is preceded by removeCallbacks, so at most one decision is
	 * pending.
	 */
	MergeOrPushRunnable mMergePushRunnable = new MergeOrPushRunnable();

	private CellPushAgainstAlgo mPushAlgo = new CellPushAgainstAlgo();
	private Callback mCallback = null;
	private int mCellHeight;
	private int mCellWidth;
	private int mColNum;
	private int mRowNum;
	/**
	 * Makes resetDragState do its work once until initPlayground clears the flag again.
	 */
	private boolean mbAlreadyReset = false;
	/**
	 * Cells whose occupant never triggers an action; matched with equals in isExceptionCell.
	 */
	private Cell[] mExceptPositions;

	/**
	 * Supplies coordinate mapping, cell registration, merge commit and seat feedback from the
	 * host.
	 */
	public static interface Callback {
		boolean mergeTwoItem(Object mergee, Object merger, int cellX,
				int cellY, int screen);

		void unregisterCell(Cell cell);

		void applyCellToSView(SView sViewWillBeApplied, Cell newCell);

		void mapPoint(float[] mapTarget);

		void mapRectF(RectF mapTargetRect);

		int getHostX();

		int getHostY();

		int getCurScreen();

		void onSeatMerge(SView viewMergee, SView viewMerger, boolean b);

		void removeSView(SView sv);

		void onSeatOpenFor(SView view, boolean bOpen);

		void initPushAlgo();
	}

	/**
	 * Lets the push algorithm ask this handler for a view's shadow rectangle in cell units.
	 */
	final CellPushAgainstAlgo.Callback mPushAlgoCallback = new CellPushAgainstAlgo.Callback() {
		@Override
		public Rect getShadowCellForSView(SView ufo) {
			return DragHandlerForPushMerge.this.getShadowCellSView(ufo);
		}
	};

	/**
	 * The delayed decision posted by onDrag; it reads its candidates when it runs, not when it is
	 * posted.
	 */
	final class MergeOrPushRunnable implements Runnable {
		SView mDragee;
		SView mStub;

		public void setCandidates(SView dragee, SView stub) {
			mDragee = dragee;
			mStub = stub;
		}

		@Override
		public void run() {
			SView draggee = mDragee;
			SView sView = mStub;
			// With a null stub, both and push modes still return a push, while merge mode returns
			// a merge that the null check below ignores.
			int method = getViewActionMethod(draggee, sView);
			if (ACTION_PUSH_AGAINST == method) {
				// pushAgainst fills mAnimators and mModifiedViews; on success the collected views
				// move and the host is told the seat opened.
				if (true == mPushAlgo.pushAgainst(draggee, mAnimators,
						mModifiedViews)) {
					animateViews(mAnimators);
					mCallback.onSeatOpenFor(draggee, true);
				} else {
					// failed to push against all Views;
					revertModifiedViews(mModifiedViews);
					mCallback.onSeatOpenFor(draggee, false);
				}
			} else if (ACTION_MERGE_IN == method && null != sView) {
				mergeIn(draggee, sView);
			}

		}
	}

	public DragHandlerForPushMerge(Callback ufoCallback) {
		mCallback = ufoCallback;
		// The algorithm calls back into getShadowCellSView through this adapter.
		mPushAlgo.setCallback(mPushAlgoCallback);
	}

	public void setMode(int mode) {
		this.mMode = mode;
	}

	public void initPlayground(int colNum, int rowNum, int cellWidth,
			int cellHeight, SView[][] screen) {
		initPlayground(MODE_BOTH, colNum, rowNum, cellWidth, cellHeight, screen);
	}

	public void initPlayground(int mode, int colNum, int rowNum,
			int cellWidth, int cellHeight, SView[][] screen) {
		// The reset runs before the algorithm gets the new grid. The flag is cleared afterwards so
		// the next resetDragState is not skipped.
		this.mMode = mode;
		resetDragState();
		mPushAlgo.initPlayground(colNum, rowNum, cellWidth, cellHeight, screen);
		mbAlreadyReset = false;
		mCellWidth = cellWidth;
		mCellHeight = cellHeight;
		mColNum = colNum;
		mRowNum = rowNum;
	}
	
    public void setExceptPositions(Cell[] exceptPositions) {
      mExceptPositions = exceptPositions;
    }
    
    private boolean isExceptionCell(Cell c) {
    	// A null array means no excepted cells.
    	if(mExceptPositions!=null){
    		for(Cell localCell: mExceptPositions){
        		if(localCell.equals(c))return true;
        	}
    	}
    	return false;
    }

	public boolean onDragOut(SView draggee, int xInHost, int yInHost) {
        // Leaving the area undoes any merge pairing, cancels the pending decision and animates
        // pushed views home.
        if (mViewMerger != null) {
		    mergeOut(draggee, mViewMerger);
			mViewMerger = null;
		}
		EventHandler eventHandler = EventHandler.getInstance();
		eventHandler.removeCallbacks(mMergePushRunnable);
		revertModifiedViews(mModifiedViews);
		return false;
	}

	public boolean onDragDrop(SView draggee, int xInHost, int yInHost) {
		boolean bMergeSuccess = false;
		// A merge is committed only if a pairing exists. Pushed views are settled into new cells
		// whether or not it succeeds.
		if (mViewMerger != null) {
			bMergeSuccess = mergeSView(draggee, mViewMerger);
		}
		settleDragState(bMergeSuccess);
		return bMergeSuccess;
	}

	public boolean onDragIn(SView draggee, int xInHost, int yInHost) {
		// Each entry starts from a cleared state and a freshly initialised algorithm.
		resetDragState();
		mCallback.initPushAlgo();

		return false;
	}

	public boolean onDrag(SView draggee, int xInHost, int yInHost) {
		// A zero cell size would break the pixel-to-cell division, so the host is asked to
		// initialise first.
		if (mCellHeight == 0 || mCellWidth == 0) {
			resetDragState();
			mCallback.initPushAlgo();
		}
		float[] centerPoint = new float[] { xInHost, yInHost };
		mCallback.mapPoint(centerPoint);
		// For example, with cells 100 px wide, x=250 maps to column 2.
		Rect rectUnit = findRectUnitByXY(centerPoint[0], centerPoint[1], null);
		Rect lastRect = mLastRectUnitDraggedOver;
		// Only a change of cell unit reschedules anything; moving to another cell within 150 ms
		// cancels the previous pending decision.
		if (!rectUnit.equals(lastRect)) {
			mLastRectUnitDraggedOver.set(rectUnit);
			SView viewDraggedOver = null;

			if (mViewMerger != null) {
				Debug.asserts(mViewMerger == mLastViewDraggedOver);
				// A pairing is undone as soon as the pointer leaves its cell, before a new
				// decision is scheduled.
				mergeOut(draggee, mViewMerger);
			}
			CellPushAgainstAlgo.SViewSqueezeInfo sinfo = mPushAlgo.getSqueezeInfo(rectUnit.left,
					rectUnit.top);
			// An empty cell yields a null candidate.
			viewDraggedOver = (null == sinfo) ? null : sinfo.mSView;
			mLastViewDraggedOver = viewDraggedOver;

			EventHandler eventHander = EventHandler.getInstance();
			eventHander.removeCallbacks(mMergePushRunnable);
			mMergePushRunnable.setCandidates(draggee, viewDraggedOver);
			eventHander.postDelayed(mMergePushRunnable, 150, mMergePushRunnable);
		}
		return false;
	}

	public boolean onDragStart(SView draggee, int xInHost, int yInHost) {
            Callback callback = mCallback;
            CellPushAgainstAlgo pushAlgo = mPushAlgo;
			resetDragState();
            callback.initPushAlgo();

            // Unlike onDrag, the host origin is subtracted before mapping here.
            float[] centerPoint = new float[] { xInHost
                    - mCallback.getHostX(),
					yInHost - mCallback.getHostY() };
            mCallback.mapPoint(centerPoint);
            Rect rectUnit = findRectUnitByXY(centerPoint[0], centerPoint[1],
					null);
			mLastRectUnitDraggedOver.set(rectUnit);
            CellPushAgainstAlgo.SViewSqueezeInfo sinfo = pushAlgo.getSqueezeInfo(rectUnit.left,
                    rectUnit.top);
            SView viewDraggedOver = (null == sinfo) ? null : sinfo.mSView;
			// The push runs at once, without the 150 ms delay, unless merging only or the draggee
			// itself occupies the cell under its centre.
			if (draggee != viewDraggedOver && mMode != MODE_MERGE_ONLY) {
                if (true == pushAlgo.pushAgainst(draggee, mAnimators,
						mModifiedViews)) {
					animateViews(mAnimators);
					mCallback.onSeatOpenFor(draggee, true);
				} else {
					mCallback.onSeatOpenFor(draggee, false);
				}
			}
		return false;
	}

	public void resetDragState() {
		if (!mbAlreadyReset) {
			EventHandler eventHander = EventHandler.getInstance();
			eventHander.removeCallbacks(mMergePushRunnable);
			this.mLastViewDraggedOver = null;
			this.mViewMergee = null;
			if (mViewMerger != null) {
				// A pending merge animation is reversed as unsuccessful.
				mMergeAnimator.mergeOut(false);
			}
			this.mViewMerger = null;
			revertModifiedViews(mModifiedViews);
			mLastRectUnitDraggedOver.setEmpty();
			mPushAlgo.reset();
			mbAlreadyReset = true;
		}
	}

	/**
	 * Unlike resetDragState, pushed views keep their displaced positions and become their new
	 * cells, and mbAlreadyReset is left unchanged.
	 */
	private void settleDragState(boolean mergeSucc) {
		EventHandler eventHander = EventHandler.getInstance();
		eventHander.removeCallbacks(mMergePushRunnable);
		this.mLastViewDraggedOver = null;
		if (mViewMerger != null) {
			mMergeAnimator.mergeOut(mergeSucc);
		}
		this.mViewMergee = null;
		this.mViewMerger = null;
		settleModifiedViews(mModifiedViews);
		mLastRectUnitDraggedOver.setEmpty();
		mPushAlgo.reset();
	}

	private void settleModifiedViews(ArrayList<SView> modifiedViews) {
		// Every moved view's old cell is unregistered before any new cell is applied in the second
		// loop.
		for (SView sv : modifiedViews) {
			Cell homeCell = sv.getCell();
			mCallback.unregisterCell(homeCell);
		}
		for (SView sv : modifiedViews) {
			CellPushAgainstAlgo.SViewModifiedInfo info = mPushAlgo.getModifiedInfo(sv);
			Debug.asserts(info.mSView == sv);
			Rect r = info.mNewRect;
			Cell newCell = Cell.obtain(mCallback.getCurScreen(), r.left,
					r.top, r.width(), r.height());
			// Read before applyCellToSView replaces it.
			Cell homeCell = sv.getCell();
			// Re-expresses the current translation relative to the new cell. With home x=1, new
			// x=2 and cell width 100, offsetX is -100; the view then animates from there to zero.
			int offsetX = (homeCell.mX - newCell.mX) * mCellWidth;
			int offsetY = (homeCell.mY - newCell.mY) * mCellHeight;
			mCallback.applyCellToSView(sv, newCell);

			float animStartX = sv.getTranslationX() + offsetX;
			float animStartY = sv.getTranslationY() + offsetY;
			sv.setTranslationX(animStartX);
			sv.setTranslationY(animStartY);

			sv.getAnimator().x(animStartX, 0)
					.y(animStartY, 0).start();
		}
		// Clearing keeps a later reset from reverting views now committed.
		modifiedViews.clear();
	}

	protected void revertModifiedViews(ArrayList<SView> modifiedViews) {
		final int numOfModified = modifiedViews.size();
		if (numOfModified > 0) {
			for (final SView sv : modifiedViews) {
				// Each view animates from its current translation to zero. The list is cleared at
				// once while the animations continue.
				sv.getAnimator().x(sv.getTranslationX(), 0)
						.y(sv.getTranslationY(), 0)
						.start(new GnAnimator.AnimatorStatusListenerAdapter() {
							@Override
							public void onEnd(GnAnimator anim) {
								// Pins the translation exactly to zero when the animation ends.
								sv.setTranslationX(0);
								sv.setTranslationY(0);
							}
						});
			}
			modifiedViews.clear();
		}
	}

	private int getViewActionMethod(SView draggee, SView stub) {
		int action = ACTION_NONE;
		// An occupant in an excepted cell gives ACTION_NONE, as does an unrecognised mode.
		if( stub == null || !isExceptionCell(stub.getCell())){
			if(mMode == MODE_BOTH ) {
				action = getViewActionMethodInBothMode(draggee,stub);
			}else if(mMode == MODE_PUSH_ONLY){
				action = getViewActionMethodInPushMode(draggee,stub);
			}else if (mMode == MODE_MERGE_ONLY){
				action = getViewActionMethodInMergeMode(draggee,stub);
			}
		}
		return action;
		
	}
	
	private int getViewActionMethodInPushMode(SView draggee, SView stub) {
		return ACTION_PUSH_AGAINST;
	}
	
	private int getViewActionMethodInMergeMode(SView draggee, SView stub) {
		return ACTION_MERGE_IN;
	}
	
	/**
	 * Push is the default. A merge is chosen only when the draggee's centre lies within a quarter
	 * of the stub's width and height of the centre of the occupied cell under it. For example, a
	 * 160 px wide stub allows 40 px horizontally.
	 */
	private int getViewActionMethodInBothMode(SView draggee, SView stub) {
		int action = ACTION_PUSH_AGAINST;
		draggee.getInfo();
		if (null != stub) {
			Object stubInfo = stub.getInfo();
			// A positive appwidget ID marks the target as a widget.
			if (stubInfo instanceof BasicInfo && ((BasicInfo) stubInfo).getAppwidgetID() > 0) {
				// widgets are never merged into
				action = ACTION_PUSH_AGAINST;
			}else{
				Rect darggeeRect = draggee.getArea();
				int cDragX = darggeeRect.centerX();
				int cDragY = darggeeRect.centerY();
				// The desktop layer area, mapped and capped to the display, is the frame in which
				// the draggee's centre is located.
				Rect shrunkRect = getNewMappedShadowArea(LayerManager.getDesktopLayer().getArea());
				Rect copyShrunkRect = new Rect(shrunkRect);
				Rect cell = getSqueezeCellForArea(shrunkRect,  cDragX,cDragY);
				CellPushAgainstAlgo.SViewSqueezeInfo sinfo = mPushAlgo.getSqueezeInfo(
						cell.left, cell.top);
				// A merge is considered only when the algorithm reports an occupant at the
				// computed cell.
				if (sinfo!=null) {
					int cellX = cell.left;
					int cellY = cell.top;
					Rect adjustedRect = getSqueezeRect(copyShrunkRect, cellX,cellY);
					int cStubX = adjustedRect.centerX();
					int cStubY = adjustedRect.centerY();
					
					int stubWidth = stub.getW();
					int stubHeight = stub.getH();
					if( Math.abs(cDragX - cStubX )<=stubWidth/4 && Math.abs(cDragY - cStubY) <= stubHeight/4){
						action = ACTION_MERGE_IN;		
					}
				}			
			}
		}
		return action;
	}
	
	
	/**
	 * Cell sizes come from the configured column and row counts. With left 0, width 400 and 4
	 * columns, cells are 100 px wide, so dx=250 gives column 2 and dx=450 is clamped to 3. The
	 * result is a 1×1 rect in cell units.
	 */
	private Rect getSqueezeCellForArea(Rect mapRect, int dx, int dy){
		
		final int COLUMN_NUM = NavilSettings.getInteger("COLUMN_NUM");
		final int ROW_NUM = NavilSettings.getInteger("ROW_NUM");
		final int CELL_WIDTH = (mapRect.right - mapRect.left) / COLUMN_NUM;
		final int CELL_HEIGHT = (mapRect.bottom - mapRect.top) / ROW_NUM;
		int rX = (dx-mapRect.left) / CELL_WIDTH;
		int rY = (dy-mapRect.top) / CELL_HEIGHT;
		
		if (rX >= COLUMN_NUM) {
			rX = COLUMN_NUM - 1;
		} else if (rX < 0) {
			rX = 0;
		}
		if (rY >= ROW_NUM) {
			rY = ROW_NUM - 1;
		} else if (rY < 0) {
			rY = 0;
		}
		Rect rect = new Rect(rX, rY, rX + 1, rY + 1);
		return rect;
		
		
	}
	
	/**
	 * Returns the pixel bounds of cell (leftP, topP) in orgRect. With left 0, width 400, 4 columns
	 * and leftP 2, it spans 200 to 300.
	 */
	private  Rect getSqueezeRect( Rect orgRect,int leftP , int topP){
		final int COLUMN_NUM = NavilSettings.getInteger("COLUMN_NUM");
		final int ROW_NUM = NavilSettings.getInteger("ROW_NUM");
		final int CELL_WIDTH =(int) Math.ceil( (orgRect.right - orgRect.left) / COLUMN_NUM);
		final int CELL_HEIGHT =(int) Math.ceil( (orgRect.bottom - orgRect.top) / ROW_NUM);
		
		int left = orgRect.left+ leftP * CELL_WIDTH;
		int right = left + CELL_WIDTH;
		int top = orgRect.top + topP * CELL_HEIGHT;
		int bottom = top + CELL_HEIGHT;
		
		Rect rect = new Rect(left, top, right, bottom);
		return rect;
	}

	private void mergeOut(SView draggee, SView viewMerger) {
		// Callers must pass the current pair; the host hears false and the merge animation is
		// reversed.
		Debug.asserts(draggee == mViewMergee);
		Debug.asserts(viewMerger == mViewMerger);
		mCallback.onSeatMerge(draggee, viewMerger, false);
		mViewMerger = null;
		mViewMergee = null;
		mMergeAnimator.mergeOut(false);
	}

	private void mergeIn(SView draggee, SView sView) {
		// A second target is ignored until mergeOut clears the pair.
		if (mViewMergee == null) {// merge in only when no merge
			mCallback.onSeatMerge(draggee, sView, true);
			mViewMergee = draggee;
			mViewMerger = sView;
			mMergeAnimator.mergeIn(sView);
		}
	}

	private void animateViews(ArrayList<SView> animateViews) {
		// Uses the configured CELL_WIDTH and CELL_HEIGHT rather than mCellWidth and mCellHeight.
		final int CELL_WIDTH = NavilSettings.getInteger("CELL_WIDTH");
		final int CELL_HEIGHT = NavilSettings.getInteger("CELL_HEIGHT");
		for (SView sv : animateViews) {
			CellPushAgainstAlgo.SViewTranslateInfo ti = mPushAlgo.getTranslateInfo(sv);
			Cell homeCell = sv.getCell();
			// Turns the algorithm's target point into a translation from the home cell. With home
			// x=2, cell width 100 and mTo.x=300, translationX becomes 100. mTo is shifted in
			// place.
			int offsetX = -homeCell.mX * CELL_WIDTH;
			int offsetY = -homeCell.mY * CELL_HEIGHT;
			final Point to = ti.mTo;
			to.offset(offsetX, offsetY);
			sv.getAnimator().x(sv.getTranslationX(), to.x)
					.y(sv.getTranslationY(), to.y).start();
		}
		animateViews.clear();
	}

	public boolean mergeSView(SView viewMergee, SView viewMerger) {
		Object mergee = viewMergee.getInfo();
		Object merger = viewMerger.getInfo();
		// The target's cell comes from its view position; with VX 240 and cell width 120, cellX is
		// 2. The screen comes from the merger's info, cast to BasicInfo.
		int cellX = viewMerger.getVX() / mCellWidth;
		int cellY = viewMerger.getVY() / mCellHeight;
		int screen = ((BasicInfo) merger).getScreen();

		Callback callback = mCallback;
		boolean bSucc = mCallback
				.mergeTwoItem(mergee, merger, cellX, cellY, screen);
		// Only a merged target view is removed and dropped from the pending lists, so the settle
		// step does not try to relocate it.
		if (bSucc) {
			callback.removeSView(viewMerger);
			mModifiedViews.remove(viewMerger);
			mAnimators.remove(viewMerger);
		}
		return bSucc;
	}

	public CellPushAgainstAlgo.SViewSqueezeInfo[][] getDynamicScreenContent() {
		// Gives the algorithm's current occupancy grid of squeeze infos.
		return mPushAlgo.getDynamicScreen();
	}

	/**
	 * 
	 * Name: getShadowCellForArea Description: 以区域中心点所在的Cell为中心，按区域所占的Cell数确定Shadow，
	 * 超出边界时偏移回范围内。
	 * 
	 * @param ufoPixelArea
	 */
	private Rect getShadowCellForArea(Rect ufoPixelArea) {
		final int CELL_WIDTH = mCellWidth;
		final int CELL_HEIGHT = mCellHeight;
		int centerX = ufoPixelArea.centerX();
		int centerY = ufoPixelArea.centerY();

		// For example, with cells 100 px wide, an area at left 30 and 200 px wide has centre 130,
		// cell 1, offset 30 and span 2, so rX is 0.
		int cCellX = centerX / CELL_WIDTH;
		int cCellY = centerY / CELL_HEIGHT;
		int cOffsetX = centerX - CELL_WIDTH * cCellX;
		int cOffsetY = centerY - CELL_HEIGHT * cCellY;
		// A partial cell counts as a whole one; a 201 px width spans 3 cells.
		int spanX = (int) Math.ceil((ufoPixelArea.width() + 0.0) / CELL_WIDTH);
		int spanY = (int) Math
				.ceil((ufoPixelArea.height() + 0.0) / CELL_HEIGHT);
		int rX = cCellX - spanX / 2;
		int rY = cCellY - spanY / 2;
		// With an even span, a centre past the cell's midpoint shifts the shadow right. With
		// centre 180 in the example, offset 80 exceeds 50, so rX becomes 1.
		if ((spanX & 0x00000001) == 0) {// even
			if (cOffsetX > CELL_WIDTH / 2) {
				rX = rX + 1;
			}
		}
		if ((spanY & 0x00000001) == 0) {// even
			if (cOffsetY > CELL_HEIGHT / 2) {
				rY = rY + 1;
			}
		}
		int right = rX + spanX;
		int bottom = rY + spanY;
		Rect r = new Rect(rX, rY, right, bottom);
		int offsetX = 0;
		int offsetY = 0;
		// The rectangle is only shifted, never shrunk, back inside the grid.
		if (rX < 0) {
			offsetX = -rX;
		} else if (right > mColNum) {
			offsetX = mColNum - right;
		}
		if (rY < 0) {
			offsetY = -rY;
		} else if (bottom > mRowNum) {
			offsetY = mRowNum - bottom;
		}
		r.offset(offsetX, offsetY);

		return r;
	}

	public Rect findRectUnitByXY(float pixelsX, float pixelsY, Point base) {
		int baseX = 0;
		int baseY = 0;
		if (base != null) {
			baseX = base.x;
			baseY = base.y;
		}
		// With mCellHeight or mCellWidth at zero, the division below has no guard.
		if (mCellHeight == 0) {
			// before calling initialize(), for example ,before draw() is
			// trigged
		}
		if (mCellHeight == 0) {
		}
		// The cast applies to the difference before integer division. For example, x=-50 truncates
		// to 0 and x=250 with 100 px cells gives 2; both are then clamped to the grid.
		int x = (int) (pixelsX - baseX) / mCellWidth;
		int y = (int) (pixelsY - baseY) / mCellHeight;
		int l = x;
		if (l >= mColNum) {
			l = mColNum - 1;
		} else if (l < 0) {
			l = 0;
		}
		int t = y;
		if (t >= mRowNum) {
			t = mRowNum - 1;
		} else if (t < 0) {
			t = 0;
		}
		Rect rectUnit = new Rect(l, t, l + 1, t + 1);
		return rectUnit;
	}

	private Rect getMappedShadowArea(SView ufo) {
		// The view's own area is moved into host coordinates, mapped, rounded back and capped to
		// the display size.
		Rect ufoArea = ufo.getArea();
		ufoArea.offset(-mCallback.getHostX(), -mCallback.getHostY()); // category
																		// area
																		// into
																		// desktop
																		// coordinance
		RectF rf = new RectF(ufoArea);
		mCallback.mapRectF(rf);
		rf.round(ufoArea);
		adjustRect(ufoArea);
		return ufoArea;
	}

	/**
	 * Like getMappedShadowArea without the host offset; the result is written into the Rect passed
	 * in.
	 */
	private Rect getNewMappedShadowArea(Rect f) {
		Rect sArea = f;
		RectF rf = new RectF(sArea);
		mCallback.mapRectF(rf);
		rf.round(sArea);
		adjustRect(sArea);
		return sArea;
	}

	private void adjustRect(Rect ufoArea) {
		// 1.防止越界
		// 2.防止过多个Cell的大小
		int curWidth = ufoArea.width();
		int curHeight = ufoArea.height();
		// Shrinks evenly to the display size, giving any odd pixel to the right. A 1085 px width
		// on a 1080 px display loses 2 on the left and 3 on the right.
		if (curWidth > G.sDisplayWidth) {
			int shrinkLeft = (curWidth - G.sDisplayWidth) / 2;
			int shrinkRight = curWidth - G.sDisplayWidth
					- shrinkLeft;
			ufoArea.left += shrinkLeft;
			ufoArea.right -= shrinkRight;
		}
		if (curHeight > G.sDisplayHeight) {
			int shrinkTop = (curHeight - G.sDisplayHeight) / 2;
			int shrinkBottom = (curHeight - G.sDisplayHeight)
					- shrinkTop;
			ufoArea.top += shrinkTop;
			ufoArea.bottom -= shrinkBottom;
		}
	}

	/**
	 * 
	 * Name: fitRectCell Description: 如果原来超出边界，那么进行必要的偏移.
	 * 
	 * @param r
	 */
	private void fitRectCell(Rect r, int prefWidth, int prefHeight) {
		// With both spans non-zero, the size is forced to the span, anchored at the top-left.
		// Out-of-range edges, measured before any shift, then move the rectangle back. For
		// example, top -1 shifts down by 1, and bottom 5 with 4 rows shifts up by 1.
		if (prefWidth != 0 && prefHeight != 0) {
			r.right = r.left + prefWidth;
			r.bottom = r.top + prefHeight;
		}
		int top = r.top;
		int bottom = r.bottom;
		int left = r.left;
		int right = r.right;
		int rowN = mRowNum;
		int colN = mColNum;
		if (top < 0) {
			r.offset(0, -top);
		}
		if (bottom > rowN) {
			r.offset(0, (rowN - bottom));
		}
		if (left < 0) {
			r.offset(-left, 0);
		}
		if (right > colN) {
			r.offset(colN - right, 0);
		}

	}

	/**
	 * Maps the view's pixel area to a cell-unit shadow and forces it to the info's span. A null
	 * info keeps the shadow's own size. The assertion checks that the final size equals that span.
	 */
	public Rect getShadowCellSView(SView ufo) {
		Rect ufoArea = getMappedShadowArea(ufo);
		Rect ufoShadow = getShadowCellForArea(ufoArea);
		BasicInfo info = (BasicInfo)ufo.getInfo();
		if(info!=null){
			fitRectCell(ufoShadow, info.getSpanX(), info.getSpanY());
		}else{
			fitRectCell(ufoShadow, 0,0);
		}
		int w = info != null ? info.getSpanX() : ufoShadow.width();
		int h = info != null ? info.getSpanY() : ufoShadow.height();
		Debug.asserts(
				w == ufoShadow.width() && h == ufoShadow.height(),
				"ufoArea=" + ufoArea + ",ufoShadow=" + ufoShadow
						+ ",ufoShadow.w=" + ufoShadow.width() + ",ufoShadow.h="
						+ ufoShadow.height() + ",mCallback.getHostX()="
						+ mCallback.getHostX() + ",mCallback.getHostY()="
						+ mCallback.getHostY() + ",ufo=" + ufo);
		// 合法性检查
		return ufoShadow;
	}
}
