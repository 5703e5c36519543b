/*
 * Sends desktop drag events either to the screen-change handler or to the page observer stored as
 * a tag on the current page's grid. onDragStart, onDragIn and onDrag record the dragged view, its
 * shadow and its centre. When the handler asks for a page turn, jump can then replay onDragOut on
 * the old page and onDragIn on the new page at the last known position. init must run first,
 * because it creates the screen-change handler, and every drag callback except onDragStart calls
 * that handler.
 */
package com.obtatec.navil.ui.workspace;

import com.obtatec.navil.G;
import com.obtatec.navil.R;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.animation.GnAnimator;
import com.obtatec.navil.ui.framework.SView;

public final class DesktopDraggingObserver extends DragingLayer.DraggingObserver {
	public static final String LOG_TAG = "DesktopDraggingObserver";
	private int mCurCenterX, mCurCenterY;
	private NavilHandlerForScreenChange mScreenChangeHandler;

	private SView mDraggee;
	private SView mDraggeeShadow;

	/**
	 * Before each page turn the current page's push-merge helper is cancelled, so a pending push
	 * does not run on the page being left.
	 */
	private NavilHandlerForScreenChange.Callback mScreenChangeCallback = new NavilHandlerForScreenChange.Callback() {
		@Override
		public boolean hasPrevPage() {
			DesktopLayer desktopLayer = LayerManager.getDesktopLayer();
			return desktopLayer.getCurPageIndex() > 0;
		}

		@Override
		public boolean hasNextPage() {
			DesktopLayer desktopLayer = LayerManager.getDesktopLayer();
			return desktopLayer.getCurPageIndex() < desktopLayer.getPageCount() - 1;
		}

		@Override
		public void prevPage() {
			DesktopDraggingObserver.this.getCurPageDraggingObserver().getPushMergeHelper().cancel();
			jump(-1);
		}

		@Override
		public void nextPage() {
			DesktopDraggingObserver.this.getCurPageDraggingObserver().getPushMergeHelper().cancel();
			jump(1);
		}

	};

	/**
	 * Switches the page index, moves the drag from the old page's observer to the new one, then
	 * slides the scroll view back from one page width away. For example, with desktop width 720,
	 * span 1 and translation 0, the slide starts at 720 and animates to 0.
	 */
	private void jump(int span) {
		int lastPageIndex = G.getCurScreenIndex();
		int curPageIndex = lastPageIndex + span;
		DesktopLayer desktop = LayerManager.getDesktopLayer();
		desktop.setPageIndex(curPageIndex);
		MHScrollSView hScrollSView = desktop.getScrollView();
		GnAnimator anim = hScrollSView.getAnimator();
		float transX = hScrollSView.getTranslationX();
		float start = transX + desktop.getW() * span;
		
		PageDraggingObserver ob;
		ob = getPageDraggingObserver(lastPageIndex);
		ob.onDragOut(mDraggee, mDraggeeShadow, mCurCenterX, mCurCenterY);
		ob = getPageDraggingObserver(curPageIndex);
		ob.onDragIn(mDraggee, mDraggeeShadow, mCurCenterX, mCurCenterY);

		// Set before the animator starts, so the first frame already shows the offset.
		hScrollSView.setTranslationX(start);
		anim.x(start, transX, new GnAnimator.AnimatorListenerAdapter() {

			@Override
			public boolean onEnd(GnAnimator animator, float ratio) {
				return true;
			}
		}).start();
	}

	@Override
	public boolean onDragDrop(SView draggee, SView shadow, int centerX, int centerY) {
		boolean ret = false;
		// A drop that the screen-change handler takes never reaches the page observer.
		if (getScreenChangeHandler().onDragDrop(draggee, centerX, centerY)) {
			ret = true;
		} else {
			PageDraggingObserver ob = getCurPageDraggingObserver();
			ret = ob.onDragDrop(draggee, shadow, centerX, centerY);
		}
		return ret;
	}

	@Override
	public boolean onDragIn(SView draggee, SView shadow, int centerX, int centerY) {
		// Recorded before dispatch, so a page turn caused by this event uses the current position.
		recordDragState(draggee, shadow, centerX, centerY);
		if (!getScreenChangeHandler().onDragIn(draggee, centerX, centerY)) {
			PageDraggingObserver ob = getCurPageDraggingObserver();
			ob.onDragIn(draggee, shadow, centerX, centerY);
		}
		return true;
	}

	@Override
	public boolean onDragOut(SView draggee, SView shadow, int centerX, int centerY) {
		if (!getScreenChangeHandler().onDragOut(draggee, centerX, centerY)) {
			PageDraggingObserver ob = getCurPageDraggingObserver();
			ob.onDragOut(draggee, shadow, centerX, centerY);
		}
		return true;
	}

	@Override
	public boolean onDrag(SView draggee, SView shadow, int centerX, int centerY) {
		recordDragState(draggee, shadow, centerX, centerY);
		if (!getScreenChangeHandler().onDrag(draggee, centerX, centerY)) {
			PageDraggingObserver ob = getCurPageDraggingObserver();
			ob.onDrag(draggee, shadow, centerX, centerY);
		}
		return true;
	}

	@Override
	public boolean onDragStart(SView draggee, SView shadow, int centerX, int centerY) {
		recordDragState(draggee, shadow, centerX, centerY);
		PageDraggingObserver ob = getCurPageDraggingObserver();
		ob.onDragStart(draggee, shadow, centerX, centerY);
		return true;
	}
	
	public void resetDragState() {
		
	}

	private void recordDragState(SView draggee, SView shadow, int centerX, int centerY) {
		mDraggee = draggee;
		mDraggeeShadow = shadow;
		mCurCenterX = centerX;
		mCurCenterY = centerY;
	}

	@Override
	public boolean isVisible() {
		DesktopLayer desktopLayer = LayerManager.getDesktopLayer();
		return desktopLayer.isVisible();
	}

	@Override
	public String getTag() {
		return LOG_TAG;
	}

	public void addItemNoConfig(SView draggee, int centerX, int centerY,
			Cell allocatedCell) {
	}

	public static interface DraggingCallback {
		/**
		 * get whether the page is visible.
		 * 
		 * @return
		 */
		boolean isVisible();
		
		void onPutDownAnimEnd();
		
		void initDragStatus();
		
		void resetState();
		
		void repositionShadow(SView draggee, SView shadow, final Cell targetCell);
		
	}

	/**
	 * Each page grid holds its observer as a view tag under R.id.page_dragging_observer; the casts
	 * throw ClassCastException if the page is not an SGridSView or the tag has another type.
	 */
	private PageDraggingObserver getPageDraggingObserver(int pageIndex) {
		DesktopLayer desktopLayer = LayerManager.getDesktopLayer();
		return (PageDraggingObserver) ((SGridSView) desktopLayer.getPage(pageIndex))
				.getTag(R.id.page_dragging_observer);
	}

	private PageDraggingObserver getCurPageDraggingObserver() {
		PageDraggingObserver ob = getPageDraggingObserver(G.getCurScreenIndex());
		return ob;
	}

	public void resetPageDraggingState(int curPageIndex) {
		
	}

	/**
	 * Null until init has run.
	 */
	public NavilHandlerForScreenChange getScreenChangeHandler() {
		return mScreenChangeHandler;
	}

	private void setScreenChangeHandler(NavilHandlerForScreenChange screenChangeHandler) {
		this.mScreenChangeHandler = screenChangeHandler;
	}
	
	public void init() {
		setScreenChangeHandler(new NavilHandlerForScreenChange(mScreenChangeCallback));
	}

}
