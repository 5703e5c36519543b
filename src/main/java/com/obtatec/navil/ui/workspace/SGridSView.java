/*
 * Places child views on a fixed grid of columns and rows, recording in a [column][row] table which
 * view occupies each slot. A view spanning several cells is stored in every slot it covers and is
 * sized and placed from the unit cell size that layout computes, so layout has to run before views
 * are added. Locking puts a placeholder into cells to reserve them; removing by cell, by position
 * or by view clears every slot the view holds and detaches it.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.Point;

import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.framework.LCanvas;
import com.obtatec.navil.ui.framework.Layer;
import com.obtatec.navil.ui.framework.SView;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Multi SViews Container
 */
public class SGridSView extends Layer {

    public static final int DEFAULT_COLS = 4;
    public static final int DEFAULT_ROWS = 4;
    public static final String TAG = "SGridSView";
    /**
     * Grid dimensions
     */
    protected int mCols;
    protected int mRows;
    protected SView[][] mSViews;
    public int cellUnitWidth;
    public int cellUnitHeight;
    private int mLockTimesTracker = 0;

    /**
     * Draws nothing and cannot be copied; it only occupies grid slots so they read as taken.
     */
    private static class PlaceHolderSView extends SView {

        @Override
        public void onDraw(LCanvas c) {
        }

        @Override
        public void draw(LCanvas c) {
        }

        @Override
        public SView copy() {
            return null;
        }

    }

    @Override
    public SView copy() {
        return null;
    }

    public void getSchema(int[] schema) {
        Debug.asserts(schema != null && schema.length >= 2);
        schema[0] = mCols;
        schema[1] = mRows;
    }

    /**
     * Scans columns then rows, so for a spanning view the result is its top-left cell as {col,
     * row}; null if the view is absent.
     */
    public int[] indexSView(SView sv) {
        for (int i = 0; i < mSViews.length; i++) {
            SView[] tmp = mSViews[i];
            for (int j = 0; j < tmp.length; j++)
                if (mSViews[i][j] == sv)
                    return new int[]{i, j};
        }
        return null;
    }

    /**
     * The cell must lie inside the grid; the loops index the table without bounds checks.
     */
    public boolean isCellEmpty(Cell cell) {
        int ex = cell.mX + cell.mXSpan;
        int ey = cell.mY + cell.mYSpan;

        for (int i = cell.mX; i < ex; i++) {
            for (int j = cell.mY; j < ey; j++) {
                if (mSViews[i][j] != null)
                    return false;
            }
        }

        return true;
    }

    /**
     * The set keeps a spanning view from being added once per slot; the order appended to svs is
     * not defined.
     */
    public void getSViews(ArrayList<SView> svs, Cell cell) {
        int ex = cell.mX + cell.mXSpan;
        int ey = cell.mY + cell.mYSpan;

        HashSet<SView> views = new HashSet<SView>();
        for (int i = cell.mX; i < ex; i++) {
            for (int j = cell.mY; j < ey; j++) {
                if (mSViews[i][j] != null)
                    views.add(mSViews[i][j]);
            }
        }

        svs.addAll(views);
    }

    public ArrayList<SView> getAllSViews() {
        ArrayList<SView> svs = new ArrayList<SView>();

        getSViews(svs, Cell.obtain(-1, 0, 0, mCols, mRows));

        return svs;
    }

    public boolean addSView(SView sv, Cell cell) {
        Debug.asserts(isCellEmpty(cell));

        int ex = cell.mX + cell.mXSpan;
        int ey = cell.mY + cell.mYSpan;
        for (int i = cell.mX; i < ex; i++) {
            for (int j = cell.mY; j < ey; j++) {
                mSViews[i][j] = sv;
            }
        }
        add(sv);

        // Unit sizes come from the last layout, so before any layout they are 0 and the view gets
        // zero size. Example: unit width 120 and a cell at x 1 spanning 2 give left 120 and width
        // 240.
        int w = cell.mXSpan * cellUnitWidth;
        int h = cell.mYSpan * cellUnitHeight;
        int x = cell.mX * cellUnitWidth;
        int y = cell.mY * cellUnitHeight;

        sv.setSize(w, h);
        sv.setPos(x, y);

        return true;
    }

    public boolean lock(Cell cell) {
        mLockTimesTracker++;
        return addSView(new PlaceHolderSView(), cell);
    }

    public boolean isLocked() {
        for (int x = 0; x < mCols; x++) {
            for (int y = 0; y < mRows; y++) {
                SView sv = mSViews[x][y];
                if (sv != null && sv instanceof PlaceHolderSView) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Removes every view that touches the cell, placeholder or not.
     */
    public void unlock(Cell cell) {
        mLockTimesTracker--;
        delSView(cell);
    }

    public SView[][] getSViews() {
        return mSViews;
    }

    public void getSViews(SView[][] outSViews) {
        for (int x = 0; x < mCols; x++) {
            for (int y = 0; y < mRows; y++) {
                outSViews[x][y] = mSViews[x][y];
            }
        }
    }

    public SGridSView(int cols, int rows) {
        mCols = cols;
        mRows = rows;
        int[] is = {cols, rows};
        mSViews = (SView[][]) Array.newInstance(SView.class, is);
    }

    public SGridSView() {
        this(DEFAULT_COLS, DEFAULT_ROWS);
    }

    /**
     * A view only partly inside the cell is still cleared from all its slots, including those
     * outside the cell.
     */
    void delSView(Cell cell) {
        ArrayList<SView> viewsToDel = new ArrayList<SView>();
        getSViews(viewsToDel, cell);

        for (int i = 0; i < mSViews.length; i++) {
            SView[] tmp = mSViews[i];
            for (int j = 0; j < tmp.length; j++)
                if (viewsToDel.contains(tmp[j]))
                    mSViews[i][j] = null;
        }

        removeAll(viewsToDel);
    }

    public void delSView(int col, int row) {
        SView sv = getSView(col, row);

        if (sv != null)
            delSView(sv);
    }

    /**
     * Only the upper bounds are checked; negative coordinates still index the table.
     */
    public SView getSView(Point cellPos) {
        return cellPos.x < mCols && cellPos.y < mRows ? mSViews[cellPos.x][cellPos.y]
                : null;
    }

    public boolean isEmpty() {
        return isCellEmpty(new Cell(-1, 0, 0, mCols, mRows));
    }

    public SView getSView(int cellX, int cellY) {
        return cellX < mCols && cellY < mRows ? mSViews[cellX][cellY] : null;
    }

    @Override
    public void layout() {
        super.layout();

        // Integer division drops the remainder: width 481 over 4 columns gives unit 120 and 1
        // pixel spare, so pos[4] is 0 and pos[6] is 480; height 803 over 4 rows gives 200, pos[5]
        // 1 and pos[7] 800.
        cellUnitHeight = mPos[3] / mRows;
        cellUnitWidth = mPos[2] / mCols;

        int[] pos = mPos;

        int modX = mPos[2] % mCols;
        int modY = mPos[3] % mRows;

        pos[4] = modX / 2;
        pos[5] = modY / 2;
        pos[6] = mPos[2] - modX;
        pos[7] = mPos[3] - modY;
    }

    public void delSView(SView sv) {
        for (int i = 0; i < mSViews.length; i++) {
            SView[] tmp = mSViews[i];
            for (int j = 0; j < tmp.length; j++)
                if (mSViews[i][j] == sv)
                    mSViews[i][j] = null;
        }
        remove(sv);
    }

    @Override
    public String getTag() {
        return TAG;
    }

}
