/*
 * Holds mode and action constants for pushing or merging desktop items during a drag, and wraps a
 * page in an inner Playground through setPlayground. onDragIn accepts every drag by returning
 * true, and onDragOut compacts the playground when the point is still inside it.
 */
package com.obtatec.navil.ui.workspace;

import com.obtatec.navil.ui.framework.SView;

/**
 * Drag handler for pushing and merging desktop items; most of its operations
 * are not supported yet.
 */

public class DragHandlerForDesktopPushMerge {
	/**
	 * Modes decide whether a drag may push items aside, merge into an item, or both; the values
	 * are 0 to 2.
	 */
	public static final int MODE_BOTH = 0;
	public static final int MODE_PUSH_ONLY = 1;
	public static final int MODE_MERGE_ONLY = 2;

	/**
	 * Actions name the outcome of one drag step, from ACTION_NONE at 0 to ACTION_MERGE_IN at 2.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_PUSH_AGAINST = 1;
	public static final int ACTION_MERGE_IN = 2;

	private static final String TAG = "DragHandlerForPushMerge";

	private Playground mPlayground;

	private int findEmptySeatOnPlayground() {
		throw new UnsupportedOperationException();
	}

	public boolean onDrag(SView draggee, int centerX, int centerY) {
		throw new UnsupportedOperationException();
	}

	public boolean onDragDrop(SView draggee, int centerX, int centerY) {
		throw new UnsupportedOperationException();
	}

	public boolean onDragIn(SView draggee, int centerX, int centerY) {
		return true;
	}

	public boolean onDragOut(SView draggee, int centerX, int centerY) {
		if (!outOfPlayground(draggee, centerX, centerY)) {
			compactPlayground();
		}
		return true;
	}

	private boolean outOfPlayground(SView draggee, int centerX, int centerY) {
		throw new UnsupportedOperationException();
	}

	public boolean onDragStart(SView draggee, int centerX, int centerY) {
		throw new UnsupportedOperationException();
	}

	private void compactPlayground() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Each call replaces the earlier playground with a new one for the given page.
	 */
	public void setPlayground(SView page) {
		mPlayground = new Playground(page);
	}

	private class Playground {
		public Playground(SView icons) {
		};

		void pushAgainst(int startSeat) {
		};

		void compact() {
		};
	}
}
