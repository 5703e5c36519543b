/*
 * Finds free places for a block of cells on a grid whose size and occupancy come from a registered
 * Callback. One search picks the free position nearest a point, the other the first free one in
 * row order; both return a cell with screen id -1, or null when none fits.
 */
package com.obtatec.navil.ui.workspace;

public class ScreenSearcher {

    private Callback mViewPagerLike;

    public interface Callback {
        boolean isEmpty(int cellx, int celly, final int xSpan, final int ySpan);

        int getCellUnitWidth();

        int getCellUnitHeight();

        int[] getSchema();
    }

    /**
     * Leaves the callback null, so register must be called before any search.
     */
    public ScreenSearcher() {

    }

    public ScreenSearcher(Callback viewPagerLike) {
        register(viewPagerLike);
    }

    public boolean isCellEmpty(int x, int y, int xs, int ys) {
        return mViewPagerLike.isEmpty(x, y, xs, ys);
    }

    public void register(Callback viewPagerLike) {
        mViewPagerLike = viewPagerLike;
    }

    public boolean isCellEmpty(Cell cell) {
        return isCellEmpty(cell.mX, cell.mY, cell.mXSpan, cell.mYSpan);
    }

    public Cell assignNearestAvailableCell(int px, int py, int spanX, int spanY) {
        int cellW = mViewPagerLike.getCellUnitWidth();
        int cellH = mViewPagerLike.getCellUnitHeight();

        int reqCellCenterX = cellW * spanX / 2;
        int reqCellCenterY = cellH * spanY / 2;

        int[] schema = mViewPagerLike.getSchema();
        int COL_NUM = schema[0];
        int ROW_NUM = schema[1];

        // Last start column and row that still fit the span; a span larger than the grid makes
        // these zero or less and the search returns null.
        int cellColLimit = COL_NUM - spanX + 1;
        int cellRowLimit = ROW_NUM - spanY + 1;

        int min = Integer.MAX_VALUE;
        int selCellX = -1;
        int selCellY = -1;


        for (int i = 0; i < cellRowLimit; i++) {
            for (int j = 0; j < cellColLimit; j++) {

                if (isCellEmpty(j, i, spanX, spanY)) {
                    int cx = reqCellCenterX + j * cellW;
                    int cy = reqCellCenterY + i * cellH;
                    int deltaX = cx - px;
                    int deltaY = cy - py;

                    int distance = deltaX * deltaX + deltaY * deltaY;
                    // Distances are squared. Example: units 100, span 2 by 1, point (250,40):
                    // columns 1 and 2 centre at 200 and 300, both 2600 away, and the strict
                    // less-than keeps the earlier column 1.
                    if (distance < min) {
                        selCellX = j;
                        selCellY = i;
                        min = distance;
                    }
                }
            }
        }

        return selCellX != -1 ? new Cell(-1, selCellX, selCellY, spanX, spanY) : null;
    }

    public Cell searchAvailableCellSeq(int reqSpanX, int reqSpanY) {
        int[] schema = mViewPagerLike.getSchema();
        int COL_NUM = schema[0];
        int ROW_NUM = schema[1];

        int cellColLimit = COL_NUM - reqSpanX + 1;
        int cellRowLimit = ROW_NUM - reqSpanY + 1;

        for (int i = 0; i < cellRowLimit; i++) {
            for (int j = 0; j < cellColLimit; j++) {
                if (isCellEmpty(j, i, reqSpanX, reqSpanY)) {
                    return new Cell(-1, j, i, reqSpanX, reqSpanY);
                }
            }
        }

        return null;
    }
}
