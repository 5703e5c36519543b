/*
 * Models a grid of seats, colNum × rowNum cells numbered row by row, for drag reordering.
 * initPlayground stores the views sorted by the seat their animator will end at and takes the
 * first seat whose view doesn't match its index as the seat the drag came from. pushAgainst maps a
 * pointer position to a seat and asks the listener to move each view between the old empty seat
 * and the new one by one seat, so the requested seat opens. drop makes a final push, gives the
 * dropped view the opened seat, reports the from-to sequence, resets all state and returns the
 * reordered list.
 */
package com.obtatec.navil.ui.algorithm;

import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.animation.GnAnimator;
import com.obtatec.navil.ui.framework.SView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class IphonePushAlgo {
    private SeatChangedListen mListen;
    private int mLastReqSeat = -1;
    private int mLastEmptySeat = -1;
    private int mCellWidth;
    private int mCellHeight;
    private int mColNum;
    private int mRowNum;
    private ArrayList<SView> mInitialScreenView = new ArrayList<SView>();
    private ArrayList<SView> mSortedSeats = new ArrayList<SView>();
    /**
     * Marker placed at both ends of each change sequence.
     */
    private static final int TRANSFER_NUM_IN_CHANGE_SEQUENCE = -5;

    public void setSeatChangedListen(SeatChangedListen listen) {
        mListen = listen;
    }

    /**
     * Sets up the grid and remembers the views, sorted by their target seat.
     * 
     * @param childs the views placed in the grid
     */
    public void initPlayground(int colNum, int rowNum, int cellWidth, int cellHeight,
            ArrayList<SView> childs) {
        mColNum = colNum;
        mRowNum = rowNum;
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;
        int size = childs.size();
        if (size > 0) {
            Collections.sort(childs, mComparator);
        }
        ArrayList<SView> screenView = mInitialScreenView;
        // initPlayground must come first or follow a drop, which clears this list.
        Debug.asserts(screenView.isEmpty());
        screenView.addAll(childs);
        mSortedSeats.addAll(childs);
        // Defaults to the list size when every view already sits at its own index. For target
        // seats 0, 1, 3 the first mismatch is at index 2, so the drag came from seat 2.
        int fromSeat = size;
        for (int i = 0; i < size; i++) {
            if (getTargetSeat(childs.get(i)) != i) {
                fromSeat = i;
                break;
            }
        }
        mDragFromSeat = fromSeat;
        mLastEmptySeat = fromSeat;
    }

    public int constrainX(int px) {
        // Clamps into 0 to cols*cellWidth-1, so a pointer outside the grid still maps to a valid
        // column.
        return px < 0 ? 0 : px >= mColNum * mCellWidth ? mColNum * mCellWidth - 1 : px;
    }

    public int constrainY(int py) {
        return py < 0 ? 0 : py >= mRowNum * mCellHeight ? mRowNum * mCellHeight - 1 : py;
    }

    /**
     * Pushes the views between the last empty seat and the requested seat so
     * that the requested seat becomes empty.
     * 
     * @param px x position, clamped to the grid
     * @param py y position, clamped to the grid
     * @return target seat the dragged view would be
     */
    public int pushAgainst(int px, int py) {
        Debug.asserts(mInitialScreenView != null);
        int reqSeat = getSeat(constrainX(px), constrainY(py));
        ArrayList<SView> sortedSeats = this.mSortedSeats;
        // Moves within the same cell change nothing; only a new seat triggers pushing.
        if (mLastReqSeat != reqSeat) {
            mLastReqSeat = reqSeat;
            // sort by target position for all view
            Collections.sort(sortedSeats, mComparator);
            int len = sortedSeats.size();
            for (int i = 0; i < len; i++) {// O(n)
                SView sv = sortedSeats.get(i);
                int targetSeat = getTargetSeat(sv);
            }
            int emptySeat = mLastEmptySeat;
            int count = sortedSeats.size();
            Debug.asserts(count > 0);
            // Requests past the last view are clamped to count-1; with 5 views a request for seat
            // 7 opens seat 4.
            if (reqSeat < count) {
                mLastEmptySeat = reqSeat;
            } else {
                mLastEmptySeat = count - 1;
                reqSeat = mLastEmptySeat;
            }

            // Example: empty seat 1 and request 3 give bias -1 and start -1, so the views at list
            // indices 2 and 1 move to seats 2 and 1, opening seat 3. In the other direction, empty
            // 3 and request 1 move indices 1 and 2 to seats 2 and 3.
            if (emptySeat != reqSeat) {
                int n = reqSeat - emptySeat;
                int bias = n >= 0 ? -1 : 1;
                int start = n >= 0 ? -1 : 0;
                int i = reqSeat;
                while (i != emptySeat) {
                    SView iv = sortedSeats.get(i + start);
                    mListen.updateSViewTargetSeat(iv, i + bias);
                    i += bias;
                }
            }
        }
        return mLastEmptySeat;
    }

    /**
     * Example: from 4 to 2 gives [-5, 4, 3, 2, -5], and from 1 to 3 gives [-5, 1, 2, 3, -5]; equal
     * seats return null, so nothing is sent.
     */
    private int[] generateChangeSequence(int from, int to) {
        int[] ints = null;
        if (from > to) {
            ints = new int[from - to + 3];
            ints[0] = TRANSFER_NUM_IN_CHANGE_SEQUENCE;
            int index = 1;
            for (int seat = from; seat >= to; seat--) {
                ints[index++] = seat;
            }
            ints[index] = TRANSFER_NUM_IN_CHANGE_SEQUENCE;
            Debug.asserts(index == ints.length - 1);
        } else if (from < to) {
            ints = new int[to - from + 3];
            ints[0] = TRANSFER_NUM_IN_CHANGE_SEQUENCE;
            int index = 1;
            for (int seat = from; seat <= to; seat++) {
                ints[index++] = seat;
            }
            ints[index] = TRANSFER_NUM_IN_CHANGE_SEQUENCE;
            Debug.asserts(index == ints.length - 1);
        }
        return ints;
    }

    private int mDragFromSeat = -1; // seat the dragged item came from
    /**
     * Static and shared by every instance: the list returned by drop is cleared and refilled by
     * the next drop.
     */
    private static final ArrayList<SView> mTmpList = new ArrayList<SView>();

    /**
     * Drops the view into the seat that is currently open.
     * 
     * @param sview the dropped view
     * @return ordered view list
     */
    public ArrayList<SView> drop(SView sview) {
        int px = sview.getCenterX();
        int py = sview.getCenterY();
        // The dropped view's centre decides the final seat.
        int openedSeat = pushAgainst(px, py);
        //notify retreat
        if (mListen != null) {
            mListen.updateSViewTargetSeat(sview, openedSeat);
        }
        applyScreenChange(mDragFromSeat, openedSeat);

        // Resetting mLastReqSeat to -1 makes the next pushAgainst recompute even for the same
        // seat.
        mLastReqSeat = -1;
        mLastEmptySeat = -1;
        mDragFromSeat = -1;
        mInitialScreenView.clear();
        ArrayList<SView> tmp = mTmpList;// saving memory
        tmp.clear();
        tmp.addAll(mSortedSeats);
        mSortedSeats.clear();
        tmp.add(openedSeat, sview);
        return tmp;
    }

    private int getIndex(int cellX, int cellY) {
        return cellY * mColNum + cellX;
    }

    /**
     * Builds the change sequence between the two seats and hands it to the
     * listener.
     * 
     * @param seatDragFrom
     * @param seatToDrop
     */
    private void applyScreenChange(int seatDragFrom, int seatToDrop) {
        int[] changeSequence = generateChangeSequence(seatDragFrom, seatToDrop);
        if (changeSequence != null && mListen != null) {
            mListen.applySizeChanges(changeSequence);
        }
    }

    /**
     * Row-major seat number: with 4 columns and 100×120 cells, point (250, 130) is column 2, row
     * 1, seat 6.
     */
    private int getSeat(int px, int py) {
        int cellX = getColByPos(px);
        int cellY = getRowByPos(py);
        return mColNum * cellY + cellX;
    }

    /** get col index by seat index */
    private int getColBySeatIndex(int seat) {
        return seat % mColNum;
    }

    private int getRowBySeatIndex(int seat) {
        return seat / mColNum;
    }

    /**
     * Left pixel of the seat's cell; seat 6 with 4 columns and width 100 gives 200.
     */
    public int getSeatPixelX(int seat) {
        int col = getColBySeatIndex(seat);
        return col * mCellWidth;
    }

    public int getSeatPixelY(int seat) {
        int row = getRowBySeatIndex(seat);
        return row * mCellHeight;
    }

    private int getColByPos(int xPos) {
        return xPos / mCellWidth;
    }

    private int getRowByPos(int yPos) {
        return yPos / mCellHeight;
    }

    /**
     * Same mapping as getSeat but without clamping, so positions outside the grid give seats
     * outside it.
     */
    public int getSeatIndex(int xPos, int yPos) {
        int col = getColByPos(xPos);
        int row = getRowByPos(yPos);
        return col + row * mColNum;
    }

    TargetSeatComparator mComparator = new TargetSeatComparator();

    /**
     * Orders views by ascending target seat.
     */
    private class TargetSeatComparator implements Comparator<SView> {
        @Override
        public int compare(SView lhs, SView rhs) {

            int lSeat = getTargetSeat(lhs);
            int rSeat = getTargetSeat(rhs);
            return lSeat - rSeat;
        }

    }

    private int getTargetSeat(SView sv) {
        GnAnimator animator = sv.getAnimator();
        return getTargetSeat(animator);
    }

    /**
     * The seat is taken from the view's top-left corner plus the animator's end translation, so it
     * is where the view will be once its animation ends.
     */
    private int getTargetSeat(GnAnimator animator) {
        SView sv = animator.getSView();
        int left = sv.getX();
        int top = sv.getY();
        int px = left + (int) animator.xEnd();
        int py = top + (int) animator.yEnd();
        int lSeat = getColByPos(px) + getRowByPos(py) * mColNum;
        return lSeat;
    }

    public interface SeatChangedListen {
        void updateSViewTargetSeat(SView sview, int seat);

        /** @param changeSequence one dimension sequence */
        void applySizeChanges(int[] changeSequence);
    }


}
