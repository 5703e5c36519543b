/*
 * Finds free grid cells on the pages of a PagedSView. register stores the desktop in static fields
 * and must run before any other method. Every screen query then goes through sDesktop, and isEmpty
 * asks the page, cast to SGridSView. The nearest-cell search, the bottom-up search and the
 * cross-screen fallback all build on isEmpty, while findEmptyCell and assignCell read only a
 * caller-supplied occupancy array.
 */
package com.obtatec.navil.ui.workspace;

public class MCellManager {
	
	private static SearchCB sSearchCB;
	private static ScreenSearcher sSearcher;
	private static PagedSView sDesktop;
	/**
	 * Adapts the static helpers to ScreenSearcher for one page at a time, chosen by mPageIndex,
	 * which starts at page 0.
	 */
	private static class SearchCB implements ScreenSearcher.Callback {
		int mPageIndex = 0;
		@Override
		public boolean isEmpty(int x, int y, int xs, int ys) {
			return MCellManager.isEmpty(mPageIndex, x, y, xs, ys);
		}

		@Override
		public int getCellUnitWidth() {
			return sDesktop.getCellUnitWidth(mPageIndex);
		}

		@Override
		public int getCellUnitHeight() {
			return sDesktop.getCellUnitHeight(mPageIndex);
		}

		@Override
		public int[] getSchema() {
			return sDesktop.getSchema(mPageIndex);
		}
	}
	/**
	 * Replaces all static state; the new SearchCB reads the desktop stored here.
	 */
	public static void register(PagedSView desktop)
	{
		sDesktop = desktop;
		sSearchCB = new SearchCB();
		sSearcher = new ScreenSearcher(sSearchCB);
	}

	 public static boolean isEmpty(int screen, int x, int y, int xs, int ys){
		 boolean isEmpty = true;
		 SGridSView sGrid = (SGridSView)sDesktop.getPage(screen);
		 isEmpty = sGrid.isCellEmpty(new Cell(screen, x, y, xs, ys));	
		 return isEmpty;
	}
	public static boolean isEmpty(int screen, Cell cell) {
		return isEmpty(screen, cell.mX, cell.mY, cell.mXSpan, cell.mYSpan);
	}

	/**
	 * Looks for the free cell nearest to (px, py) on the given screen, then
	 * on the following screens below curScreenNum, then on the preceding ones.
	 * 
	 * @return null means no available cell
	 */
	public static Cell assignNearestAvailableCellFromCurScreenNum(int curScreenNum, int screen, int px, int py, int spanX, int spanY){
		// Later screens stop one short of curScreenNum and take the bottom-most free origin rather
		// than the one nearest the point; earlier screens are then tried from screen - 1 down to
		// 0. Example: screen 2 with curScreenNum 5 tries 2 by nearness, then 3, 4, 1 and 0.
		Cell cell = assignNearestAvailableCell(screen, px, py, spanX, spanY);	
		if(cell == null){		
			int i;
			for(i = screen + 1; i < curScreenNum ; i++){
				cell = searchAvailableCellSeq(i,spanX,spanY);
				if(cell != null){
					break;
				}
			}
			if(cell == null){
				for(i = screen - 1; i >= 0; i--){
					cell = searchAvailableCellSeq(i,spanX,spanY);
					if(cell != null){
						break;
					}
				}
			}
		}
		return cell;
	}
	/**
	 * Tries every origin where the span fits and keeps the one whose span centre is closest to
	 * (px, py) by squared distance; strict less-than keeps the first in row-major order on ties.
	 * Example: cellW 100 and spanX 2 give a centre offset of 100, so column 1 has cx 200. A span
	 * larger than the grid makes the limits zero or less, so null is returned.
	 */
	public static Cell assignNearestAvailableCell(int screen, int px, int py,
			int spanX, int spanY) {
		int cellW = sDesktop.getCellUnitWidth(screen);
		int cellH = sDesktop.getCellUnitHeight(screen);
		int reqCellCenterX = cellW * spanX / 2;
		int reqCellCenterY = cellH * spanY / 2;

		int[] schema = sDesktop.getSchema(screen);
		final int COL_NUM = schema[0];
		final int ROW_NUM = schema[1];
		final int cellColLimit = COL_NUM - spanX + 1;
		final int cellRowLimit = ROW_NUM - spanY + 1;
		int min = Integer.MAX_VALUE;
		int selCellX = -1;
		int selCellY = -1;
		for (int i = 0; i < cellRowLimit; i++) {
			for (int j = 0; j < cellColLimit; j++) {
				if (isEmpty(screen, j, i, spanX, spanY)) {
					int cx = reqCellCenterX + j * cellW;
					int cy = reqCellCenterY + i * cellH;
					int deltaX = cx - px;
					int deltaY = cy - py;
					int distance = deltaX * deltaX + deltaY * deltaY;
					if (distance < min) {
						selCellX = j;
						selCellY = i;
						min = distance;
					}
				}
			}
		}
		return selCellX != -1 ? new Cell(screen, selCellX, selCellY, spanX,
				spanY) : null;
	}

	/**
	 * Scans rows from the lowest one the span still fits, moving upwards, and columns left to
	 * right; the first free origin wins, or null.
	 */
	public static Cell searchAvailableCellSeq(int screen, int reqSpanX,
			int reqSpanY) {
		int[] schema = sDesktop.getSchema(screen);
		final int COL_NUM = schema[0];
		final int ROW_NUM = schema[1];
		final int cellColLimit = COL_NUM - reqSpanX + 1;
		final int cellRowLimit = ROW_NUM - reqSpanY + 1;

		for (int i = cellRowLimit - 1; i >= 0; i--) {
			for (int j = 0; j < cellColLimit; j++) {
				if (isEmpty(screen, j, i, reqSpanX, reqSpanY)) {
					return new Cell(screen, j, i, reqSpanX, reqSpanY);
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * @param vacant
	 *            vacant[0] for row, vacant[1] for column
	 * @return true if a vacant cell was found
	 */
	public static boolean findEmptyCell(int[] vacant, int spanX, int spanY,
			int xCount, int yCount, boolean[][] occupied) {
		boolean result = false;
		// occupied is indexed [column][row]; the bounds test rejects origins whose span would
		// cross the grid edge, and once available is false it stays false, so the first fit in
		// row-major order wins.
		for (int y = 0; y < yCount; y++) {
			for (int x = 0; x < xCount; x++) {
				boolean available = !occupied[x][y] && x + spanX <= xCount && y + spanY <= yCount;
				for (int i = y; (i < (y + spanY)) && i < yCount; i++) {
					for (int j = x; (j < (x + spanX)) && j < xCount; j++) {
						available = available && !occupied[j][i];
						if (!available)
							break;
					}
				}
				if (available) {
					vacant[0] = y;
					vacant[1] = x;
					result = true;
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * 
	 * @param outXY
	 *            outXY[0] 列索引 outXY[1] 行索引
	 * @return true if a free area of sx by sy cells was found
	 */
	public static boolean assignCell(final int[] outXY, final int sx,
			final int sy, final int cols, final int rows, final boolean[][] ocs) {
		boolean result = false;
		// The limits keep every tried span inside the grid, so with 4 columns and sx 2, x runs 0
		// to 2; outXY gets column then row, the reverse of findEmptyCell's vacant.
		final int rowLimit = rows - sy + 1;
		final int colLimit = cols - sx + 1;

		for (int y = 0; y < rowLimit; y++) {
			for (int x = 0; x < colLimit; x++) {
				boolean empty = true;
				for (int i = y; i < y + sy; i++) {
					for (int j = x; j < x + sx; j++) {
						if (ocs[j][i]) {
							empty = false;
							break;
						}
					}
				}
				if (empty) {
					outXY[0] = x;
					outXY[1] = y;
					result = true;
					return result;
				}
			}
		}

		return result;
	}

}
