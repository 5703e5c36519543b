package com.obtatec.navil.ui.algorithm;

import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.framework.SView;

import java.util.ArrayList;

/**This class implements iPhone push algorithm
 * <p>
 * This class will not deals with the animation, it just take events of drag
 * position to make right screen changes and pull result to the listener.
 * No views will be deal by this class but just push views of the alogrithm
 * constructor.
 * </p>
 *
 */
public class IphoneFakePushAlgo {
	/**
	 * The seat that is currently empty.
	 */
	private int mLastPushOutSeat;
	private static final String TAG = "IphoneFakePushAlgo";
	
	public IphoneFakePushAlgo() {
		mLastPushOutSeat = 0;
	}
	public interface SeatChangeListener {
		public void onSeatChanged(int[] changeSequence);
	}
	
	private SeatChangeListener mSeatChangeListener;
	public void setSeatChangeListener(SeatChangeListener listener) {
		mSeatChangeListener = listener;
	}
	
	/**
	 * Make prepration before you do any other operation about push.
	 * <p>
	 * Make sure you have set any listener or seatChangeListener that you
	 * concerned.
	 * </p>
	 * @param players : the original ordered list of views supposed to filled in.
	 * @see #setSeatChangeListener(SeatChangeListener)
	 */
	public void initPushAlgo(ArrayList<SView> players) {
		// With no hole, the empty seat is one past the last view.
		mLastPushOutSeat = findEmptySeat(players);
	}
	
	/**
	 * Reports every seat from the current empty seat to reqSeat inclusive, in walking order. Empty
	 * seat 2 with request 5 gives {2,3,4,5}; request 0 gives {2,1,0}. Nothing is reported when
	 * they are equal. A listener must be set first.
	 */
	public void pushAgainst(int reqSeat) {
		int emptySeat = mLastPushOutSeat;
		if (reqSeat != emptySeat) {
			int n = reqSeat - emptySeat;
			int bias = n >= 0? 1 : -1;
			int[] changeSequences = new int[Math.abs(n) + 1];
			int index = 0;
			int i = emptySeat;
			while (i != reqSeat) {
				changeSequences[index] = i;
				i += bias;
				index++;
			}
			changeSequences[index] = reqSeat;
			mSeatChangeListener.onSeatChanged(changeSequences);
			mLastPushOutSeat = reqSeat;
		}
	}
	/**
	 * <p>
	 * Debug : assert players has only one hole
	 * </p>
	 * @return index of the hole, or the list size if there is none
	 */
	private static int findEmptySeat(ArrayList<SView> players) {
		int hole = -1;
		int count = players.size();
		for (int i = 0; i < count; i++) {
			SView sv = players.get(i);
			if (sv == null) {
				// At most one hole is allowed.
				Debug.asserts(hole == -1, "players has two holes, last hole index=" + hole + "; cur hole index=" + i);
				hole = i;
			}
		}
		return hole != -1? hole : count;
	}
}
