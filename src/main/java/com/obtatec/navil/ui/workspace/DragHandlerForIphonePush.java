/*
 * Turns drag positions into seat changes on a grid by handing them to IphonePushAlgo. onDrag acts
 * only when the seat differs from the last one, and then schedules a push 180 ms later, so the
 * pointer must settle before items move; dragging out or dropping cancels the pending push. When
 * the algorithm moves a view to a new seat, SeatChanged moves the view to the target spot at once
 * and animates its translation from the old spot to zero. The host gives its origin and sets up
 * the algorithm through Callback.
 */
package com.obtatec.navil.ui.workspace;

import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.EventHandler;
import com.obtatec.navil.ui.algorithm.IphonePushAlgo;
import com.obtatec.navil.ui.animation.GnAnimator;
import com.obtatec.navil.ui.framework.SView;

import java.util.ArrayList;

public class DragHandlerForIphonePush {
	/**
	 * -1 until onDrag records a seat; reset on drag start and on drag out.
	 */
	private int mLastSeat = -1;
	private Callback mCallback;
	public interface Callback {
		int getHostX();
		int getHsotY();
		void applySizeChanges(int[] changeSequence);
		void initPushAlgo();
	}
	private IphonePushAlgo mPushAlgo;
	
	public DragHandlerForIphonePush(Callback callback) {
	    mCallback = callback;
		mPushAlgo = new IphonePushAlgo();
		mSeatChangedListen = new SeatChanged();
		mPushAlgo.setSeatChangedListen(mSeatChangedListen);
	}
	
	public void initPlayground(int colNum, int rowNum, int cellWidth, int cellHeight, ArrayList<SView> childs) {
		mPushAlgo.initPlayground(colNum, rowNum, cellWidth, cellHeight, childs);
	}
	
	public boolean onDragOut(SView draggee, int centerX, int centerY) {
		EventHandler handler = EventHandler.getInstance();
		handler.removeCallbacks(mPushRunnable);
		mLastSeat = -1;
		return true;
	}

	public boolean onDragDrop(SView draggee, int centerX, int centerY) {
	    EventHandler handler = EventHandler.getInstance();
        handler.removeCallbacks(mPushRunnable);
		return true;
	}

	public boolean onDragIn(SView draggee, int centerX, int centerY) {
		// The only event here that returns false.
		return false;
	}

	public boolean onDrag(SView draggee, int centerX, int centerY) {
		int curSeat = mPushAlgo.getSeatIndex(centerX, centerY);
		if (curSeat != mLastSeat) {
	        mLastSeat = curSeat;
	        EventHandler handler = EventHandler.getInstance();
	        handler.removeCallbacks(mPushRunnable);
	        mPushRunnable.setXY(centerX, centerY);
	        // Removing the runnable before posting it again leaves at most one push pending, and
	        // that push uses the latest coordinates.
	        handler.postDelayed(mPushRunnable, 180, mPushRunnable);
	    }
		return true;
	}

	public boolean onDragStart(SView draggee, int centerX, int centerY) {
	    // Clears the seat memory and lets the host re-initialize the push algorithm before the
	    // drag begins.
	    mLastSeat = -1;
	    if(mCallback != null) {
	        mCallback.initPushAlgo();
	    }
		return true;
	}
	
	public ArrayList<SView> drop(SView draggee) {
		return mPushAlgo.drop(draggee);
	}
	
	class PushRunnable implements Runnable {
		private int mX = 0;
		private int mY = 0;
		void setXY(int x, int y){
			this.mX = x;
			this.mY = y;
		}
		@Override
		public void run() {
		    mPushAlgo.pushAgainst(this.mX, this.mY);
		}
	}
	
	private SeatChanged mSeatChangedListen;
	private PushRunnable mPushRunnable = new PushRunnable();
	private class SeatChanged implements IphonePushAlgo.SeatChangedListen {

		@Override
		public void updateSViewTargetSeat(final SView sv, final int seat) {
			Debug.asserts(seat >= 0);
			int x = mCallback.getHostX();
			final int y = mCallback.getHsotY();
			final GnAnimator animator = sv.getAnimator();
			// The seat position is taken relative to the host origin. With the seat at 200, the
			// view at x 120 and the host at x 0, the view moves by 80 and starts with a
			// translation of -80, which returns to 0 when the animation ends.
			int seatTranslationX = mPushAlgo.getSeatPixelX(seat) - sv.getX() + x;
			int seatTranslationY = mPushAlgo.getSeatPixelY(seat) - sv.getY() + y;
			sv.move(seatTranslationX, seatTranslationY);
			sv.setTranslationX(-seatTranslationX);
			sv.setTranslationY(-seatTranslationY);
			// index 0 animates the x translation, 1 the y translation
			animator.by(0, -seatTranslationX, 0,
					new GnAnimator.AnimatorListenerAdapter() {
						public boolean onEnd(GnAnimator anim, float end) {
							// Clears the translation and the animator's x end once the slide
							// finishes.
							sv.setTranslationX(0);
							animator.xEnd(0);
							return false;
						}
					});
			animator.by(1, -seatTranslationY, 0,
					new GnAnimator.AnimatorListenerAdapter() {
						public boolean onEnd(GnAnimator anim, float end) {
							sv.setTranslationY(0);
							animator.yEnd(0);
							return false;
						}
					});
			animator.start();
		}

		@Override
		public void applySizeChanges(int[] changeSequence) {
		    // Size changes from the algorithm are passed to the host unchanged.
		    mCallback.applySizeChanges(changeSequence);
		}
		
	}
}
