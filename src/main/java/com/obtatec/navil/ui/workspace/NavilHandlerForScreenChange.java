/*
 * Turns a hold near the left or right screen edge during a drag into page changes. Drag events
 * call screenChangeDeter, which posts the resolver on the event handler after a delay. When the
 * resolver runs, shiftScreenIfPossible reads the current pointer x, asks the callback for a page
 * change where one exists, and posts again while the pointer stays at an edge. mIsPosting stops
 * onDrag from posting while a check is pending, and cancel clears both the flag and the pending
 * post.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.Point;
import android.os.SystemClock;

import com.obtatec.navil.G;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.EasyGestureDetector;
import com.obtatec.navil.ui.SingleRunnableScheduler;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.Logit;

/**
 * <p>
 * Screen的首尾变换机制封装, 这是体现"翻页"的一部分。
 * </p>
 */
public class NavilHandlerForScreenChange {
	private static final String TAG = "NavilHandlerForScreenChange";
	/** 
	 * 悬停在边界时的翻页延迟(毫秒)。
	 */
	private static final int PUSH_MERGE_DELAY = 1200;

	/** 这是翻页协议机。可通过取消调度来取消翻页 */
	protected delayedScreenChangeResolver mScreenChanger = new delayedScreenChangeResolver();

	final int CELL_WIDTH = NavilSettings.getInteger("CELL_WIDTH");
	/**
	 * Edge zones are measured on the pointer x in pixels, and the right zone is 16/27 of the left.
	 * Example with a cell width of 160: the left zone is x < 60, and the right zone is x greater
	 * than display width minus 35, by integer division.
	 */
	final int PAGE_CHANGE_OFFSET_LEFT_LIMIT = CELL_WIDTH * 3 / 8;
	final int PAGE_CHANGE_OFFSET_RIGHT_LIMIT = PAGE_CHANGE_OFFSET_LEFT_LIMIT * 16 / 27;
	private long beginTime;
	private long endTime;

	private Callback mCallback;
	private SingleRunnableScheduler mScheduler = new SingleRunnableScheduler(
			G.sEventHandler);

	// 是否已有待执行的翻页
	private boolean mIsPosting = false;

	/**
	 * 翻页回调
	 */
	public interface Callback {
		boolean hasPrevPage();

		boolean hasNextPage();

		void prevPage();

		void nextPage();
	}

	public NavilHandlerForScreenChange(Callback callback) {
		mCallback = callback;
	}

	/**
	 * 落点是否在最左侧屏幕边界,是->true
	 */
	public boolean isInLeftCriticArea(SView draggee) {
		Point point = EasyGestureDetector.getMainPointerXY();
		int pressOffsetX = point.x;
		Logit.d(TAG, "isInLeftCriticArea -> pressOffsetX = " + pressOffsetX
				+ " , PAGE_CHANGE_OFFSET_LIMIT = "
				+ PAGE_CHANGE_OFFSET_LEFT_LIMIT);
		boolean retVal = false;
		// Only x is read, so the zone covers the full screen height; the draggee argument is not
		// used.
		if (pressOffsetX < PAGE_CHANGE_OFFSET_LEFT_LIMIT) {
			Logit.d(TAG, "isInLeftCriticArea return true");
			retVal = true;
		} else {
			Logit.d(TAG, "isInLeftCriticArea return false");
		}
		return retVal;
	}

	/**
	 * 落点是否在最右侧屏幕边界,是->真
	 */
	public boolean isInRightCriticArea(SView draggee) {
		Point point = EasyGestureDetector.getMainPointerXY();
		int pressOffsetX = point.x;
		Logit.d(TAG, "isInRightCriticArea - > pressOffsetX = " + pressOffsetX
				+ " , PAGE_CHANGE_OFFSET_LIMIT = "
				+ (G.sDisplayWidth - PAGE_CHANGE_OFFSET_RIGHT_LIMIT));
		return pressOffsetX > G.sDisplayWidth
				- PAGE_CHANGE_OFFSET_RIGHT_LIMIT;
	}

	/**
	 * 延迟调度一次翻页处理
	 * @param draggee 被拖动的对象
	 * 
	 * @return 总是false
	 */
	private boolean screenChangeDeter(SView draggee) {
		// Set before scheduling, so onDrag skips posting until a run or cancel clears it.
		mIsPosting = true;
		mScreenChanger.setCandidates(draggee);
		beginTime = SystemClock.currentThreadTimeMillis();
		mScheduler.reScheduleDelayed(mScreenChanger, PUSH_MERGE_DELAY);
		return false;
	}

	/** 
	 * screenChange的协议机。说是协议机，不如说是循环指令机更为确当。 
	 */
	class delayedScreenChangeResolver implements Runnable {
		SView mDraggee;

		public void setCandidates(SView draggee) {
			mDraggee = draggee;
		}

		@Override
		public void run() {
			shiftScreenIfPossible(mDraggee);
		}
	}

	/**
	 * 
	 * @param draggee
	 * @return 总是true
	 */
	public boolean shiftScreenIfPossible(SView draggee) {
		endTime = SystemClock.currentThreadTimeMillis();
		Logit.d("time", "use " + (endTime-beginTime));
		Callback callback = mCallback;
		// The pointer is read again after the delay, so a drag that has left the edge changes no
		// page.
		if (isInLeftCriticArea(draggee) && callback.hasPrevPage()) {
			Logit.d(TAG, "move to prevPage");
			callback.prevPage();
		}
		if (isInRightCriticArea(draggee) && callback.hasNextPage()) {
			Logit.d(TAG, "move to nextPage");
			callback.nextPage();
		}
		// While the pointer is still at an edge, another run is posted, so holding there changes
		// one page per delay period.
		if (isInRightCriticArea(draggee) || isInLeftCriticArea(draggee)) {// 保持再重复一个周期
			screenChangeDeter(draggee);
		} else { // 不在边界了
			cancel();
			mIsPosting = false;
		}
		return true;
	}

	/**
	 * 拖动中，没有放弃拖动，这个时间点无论是否再次翻页，都应该清掉先前reSchedule的项目。
	 */
	public boolean onDragOut(SView draggee, int centerX, int centerY) {
		// Leaving the view drops any pending check and resets mIsPosting, so a later onDrag posts
		// a new one.
		cancel();
		return false;
	}

	/**
	 * 落下
	 */
	public boolean onDragDrop(SView draggee, int centerX, int centerY) {
		cancel();
		return false;
	}

	/**
	 * 落入到当前view中
	 */
	public boolean onDragIn(SView draggee, int centerX, int centerY) {
		// Entering always posts a check, even when one is already pending.
		return screenChangeDeter(draggee);
	}

	/**
	 * 当前view发生拖动 
	 */
	public boolean onDrag(SView draggee, int centerX, int centerY) {
		Logit.d("time", "mIsPosting = " + mIsPosting);
		// While a check is pending, further moves post nothing, so each move does not push the
		// delay back.
		if (!mIsPosting) {
			return screenChangeDeter(draggee);
		}
		return false;
	}

	/**
	 * 取消待执行的翻页
	 */
	public void cancel() {
		mIsPosting = false;
		mScheduler.unschedule(mScreenChanger);
	}
}
