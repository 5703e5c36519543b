/*
 * Maps seat numbers on a page grid to cells, pixels and views, and moves views between seats. A
 * seat is a row-major index: seat / cols gives the row and seat % cols the column. The navil seat
 * flips the rows, so the last row becomes row 0. doNavilFlow builds a chain of seats in navil
 * numbering, converts it back, and shifts each view one step along the chain, optionally sliding
 * it from its old cell. addSViewBySeat writes the cell into the view's BasicInfo before adding the
 * view to the page.
 */
package com.obtatec.navil.ui.workspace;

import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.db.PosPersister;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.animation.GnAnimator;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.Utilities;

import java.util.List;

public class PageUtils {
    private int mColNum = 0;
    private int mRowNum = 0;
    private SGridSView mPage = null;

    private static final String TAG = "PageUtils";
    private static final int ANIMATION_DELAY = 35;

    public PageUtils(SGridSView page, int cols, int rows) {
        update(page, cols, rows);
    }

    /**
     * Replaces the page and grid size; later calls use the new values.
     */
    public void update(SGridSView page, int cols, int rows) {
        mPage = page;
        mColNum = cols;
        mRowNum = rows;
    }

    /**
     * The row flip is its own inverse, so converting back uses the same mapping.
     */
    public int convertToNormalSeat(int seat) {
        return convertToNavilSeat(seat);

    }

    public int convertToNavilSeat(int seat) {
        return convertToNavilSeat(seat, mColNum, mRowNum);
    }

    /**
     * Example with 4 columns and 4 rows: seat 1 is row 0, column 1, and maps to (4 - 1 - 0) * 4 +
     * 1 = 13; mapping 13 gives row 3, column 1, and back to 1.
     */
    public static int convertToNavilSeat(int seat, int cols, int rows) {
        int cellY = seat / cols;
        int cellX = seat % cols;

        return (rows - 1 - cellY) * cols + cellX;
    }

    /**
     * Reads the column count from settings rather than mColNum, and returns whatever the page
     * holds at that cell, which may be null.
     */
    public SView getSViewBySeat(int seat) {
        int colNum = NavilSettings.getInteger("COLUMN_NUM");
        int cellY = seat / colNum;
        int cellX = seat % colNum;
        return mPage.getSView(cellX, cellY);
    }

    public void doNavilFlow(int seq1, int seq2, boolean isAnima) {
        int navilSeq2 = convertToNavilSeat(seq2);
        int navilSeq1 = convertToNavilSeat(seq1);
        int[] navilFlows = Utilities.flowSequence(navilSeq1, navilSeq2);
        // normalFlows is the same array as navilFlows, so the conversion overwrites the sequence
        // in place.
        int[] normalFlows = navilFlows;
        for (int i = 0, n = navilFlows.length; i < n; i++) {
            normalFlows[i] = convertToNormalSeat(navilFlows[i]);
        }
        changeSeats(normalFlows, isAnima);
    }

    /**
     * Pairs are taken front to back. The view at flowCells[i + 1] moves into flowCells[i], which
     * empties flowCells[i + 1], the destination of the next step. The animation is set up before
     * each move because it finds the view at its source seat.
     */
    private void changeSeats(int[] flowCells, boolean isAnima) {
        for (int i = 0, n = flowCells.length - 1; i < n; i++) {
            if (isAnima) {
                animaChangeSeat(flowCells[i], flowCells[i + 1], i);
            }
            changeSeat(flowCells[i], flowCells[i + 1]);
        }
    }

    public Cell getCell(int seat) {
        int cellY = seat / mColNum;
        int cellX = seat % mColNum;
        // One-by-one cell; the first argument is passed as 0.
        return new Cell(0, cellX, cellY, 1, 1);
    }

    /**
     * Takes the destination first; the source view is removed and added again at the destination
     * with its info updated.
     */
    private void changeSeat(int dstSeat, int srcSeat) {
        SView srcView = getSViewBySeat(srcSeat);
        mPage.delSView(srcView);
        addSViewBySeat(srcView, dstSeat);
    }

    /**
     * Pixel offset of the seat's cell from the page origin, with the seat taken modulo the page
     * size. Example: in a 4 by 4 grid, seat 18 becomes 2, so cell (2, 0) and pixels (2 *
     * CELL_WIDTH, 0).
     */
    public int[] getSeatPixelXY(int seat) {
        int pixelW = NavilSettings.getInteger("CELL_WIDTH");
        int pixelH = NavilSettings.getInteger("CELL_HEIGHT");

        int totalSeats = mColNum * mRowNum;
        int remain = seat % totalSeats;
        int cellX = remain % mColNum;
        int cellY = remain / mColNum;
        return new int[] { cellX * pixelW, cellY * pixelH };
    }

    /**
     * The view is still at srcSeat here. It is offset by minus the destination-to-source distance
     * and animated back to zero, so once changeSeat moves it to dstSeat it slides in from the
     * source cell. If no view is found, the whole grid is logged before the assertion.
     */
    private void animaChangeSeat(int dstSeat, int srcSeat, int animaDelayIndex) {
        int[] dstXY = getSeatPixelXY(dstSeat);
        int[] srcXY = getSeatPixelXY(srcSeat);
        final float diffX = dstXY[0] - srcXY[0];
        final float diffY = dstXY[1] - srcXY[1];

        final SView sv = mPage.getSView(getCell(srcSeat).mX, getCell(srcSeat).mY);
        if (sv == null) {
            for (int i = 0; i < mColNum; i++) {
                for (int j = 0; j < mRowNum; j++) {
                    SView tview = mPage.getSView(i, j);
                    if (tview != null) {
                        BasicInfo info = (BasicInfo) tview.getInfo();
                        Logit.d(TAG, "info = " + info.toString());
                    } else {
                        Logit.d(TAG, "empty seat, mX = " + i + ", mY = " + j);
                    }
                }
            }
            Logit.d(TAG, "dstSeat = " + dstSeat + ", srcSeat = " + srcSeat);
        }

        Debug.asserts(sv != null, "srcSeat = " + srcSeat);

        final SView player = sv;
        player.setTranslationX(-diffX);
        player.setTranslationY(-diffY);
        GnAnimator anim = player.getAnimator();

        anim.x(-diffX, 0f,
                new GnAnimator.AnimatorListenerAdapter() {
                    // Resets the translation on end, and on cancel through onEnd, so the view
                    // rests exactly in its cell.
                    public boolean onEnd(GnAnimator animator, float value) {
                        player.setTranslationX(0f);
                        player.setTranslationY(0f);

                        Logit.d("ani", "onEnd");
                        return true;
                    };

                    public void onCancel(GnAnimator animator, float value) {
                        Logit.d("ani", "oncancel");
                        onEnd(animator, 1f);
                        super.onCancel(animator, value);
                    }

                    ;
                })
                .y(-diffY, 0f)
                .start();

    }

    /**
     * Sets the info's cell from the seat using mColNum, and sets the screen only when screenIndex
     * is not -1. The page then adds the view at info.getCell().
     */
    public void addSViewBySeat(int screenIndex, SView sv, int seat) {
        BasicInfo info = (BasicInfo) sv.getInfo();
        int colNum = mColNum;
        int cellY = seat / colNum;
        int cellX = seat % colNum;
        info.setCellX(cellX);
        info.setCellY(cellY);
        if (screenIndex != -1) {
            info.setScreen(screenIndex);
        }
        if (sv instanceof FolderSView) {
            Logit.d("fl", "info = " + info.toString());
        }
        Cell cell = info.getCell();
        sv.setInfo(info);
        mPage.addSView(sv, cell);                
    }

    public void addSViewBySeat(SView sv, int seat) {
        // Leaves the view's screen unchanged.
        addSViewBySeat(-1, sv, seat);
    }
    

    /**
     * Registers the BasicInfo of every view on the page with the persister.
     */
    public void monitorPage(PosPersister persister) {
        List<SView> children = mPage.getAllSViews();
        for (SView child : children) {
            BasicInfo info = (BasicInfo) child.getInfo();
            persister.monitor(info);
        }

    }
}
