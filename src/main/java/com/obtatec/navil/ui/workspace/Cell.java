/*
 * Represents a rectangle on a 4×4 grid of one screen, with its origin at the top-left and spans
 * counted in cells; a screen id of -1 marks the cell as empty. It provides containment, overlap,
 * bounding union, splitting of a larger area around a placed rectangle, and a row-major ordering
 * test. The obtain factories always allocate new objects and recycle does nothing, so instances
 * are not pooled. equals and hashCode both use all five fields.
 */
package com.obtatec.navil.ui.workspace;

import com.obtatec.navil.debug.Debug;

public class Cell {

    public static interface OfferseatCallback {
        public void moveBody(Cell toBody, Cell fromBody);
    }

    /** It must between 0 ~ 31. -1 means invalid Cell. */
    public int mScreenId;

    /** It must between 0 ~ 3. Horizontal coordinate, Left is start. */
    public int mX;

    /** It must between 0 ~ 3. Vertical coordinate, top is start. */
    public int mY;

    /** it must between 1 ~ 4 */
    public int mXSpan;

    /** it must between 1 ~ 4 */
    public int mYSpan;

    /**
     * Only the screen id is set, to -1, so the new cell reports isEmpty until it is assigned; its
     * coordinates and spans are 0.
     */
    private Cell() {
        mScreenId = -1;
    }

    public static Cell obtain() {
        return new Cell();
    }

    public static Cell obtain(int screenId, int cellX, int cellY, int xSpan, int ySpan) {
        return new Cell(screenId, cellX, cellY, xSpan, ySpan);
    }

    public static Cell obtain(Cell cell) {
        return new Cell(cell.mScreenId, cell.mX, cell.mY, cell.mXSpan, cell.mYSpan);
    }

    public static Cell[] obtainArray(int size) {
        return new Cell[size];
    }

    public Cell(int screenId, int x, int y, int xspan, int yspan) {
        mScreenId = screenId;
        mX = x;
        mY = y;
        mXSpan = xspan;
        mYSpan = yspan;
    }

    /**
     * Each field is checked on its own. For example, x = 3 with xSpan = 2 passes even though its
     * right edge is 5.
     */
    public boolean checkIntegrity() {
        return mScreenId >= 0 && mScreenId < 32 && mX >= 0
                && mX < 4 && mY >= 0 && mY < 4
                && mXSpan > 0 && mXSpan <= 4 && mYSpan > 0
                && mYSpan <= 4;
    }

    public boolean contains(Cell o) {
        return this.contains(o.mX, o.mY, o.mXSpan, o.mYSpan);
    }

    /**
     * Edges are inclusive, so a cell contains itself, and screen ids are not compared. For
     * example, (0,0,4,4) contains (1,1,2,2).
     */
    public boolean contains(int ox, int oy, int oxSpan, int oySpan) {
        int myX = mX;
        int myY = mY;
        int myXSpan = mXSpan;
        int myYSpan = mYSpan;
        int myRight = myX + myXSpan;
        int myBottom = myY + myYSpan;

        int oright = ox + oxSpan;
        int obottom = oy + oySpan;

        return myX <= ox && myY <= oy && myRight >= oright && myBottom >= obottom;

    }

    /**
     * Writes up to four leftover pieces into slots 0–3 (above, left, right, below). Slots for
     * pieces that are not needed are left untouched, and the placed rectangle is returned as a new
     * cell. Tracing this = (0,0,4,4) with placed (1,1,2,2) gives above (0,0,2,1), left (0,1,1,2),
     * right (3,1,1,2) and below (0,3,4,1). An array shorter than 4 throws.
     */
    public Cell divide(int cellX, int cellY, int xSpan, int ySpan, Cell[] cellsOut) {
        if (cellsOut.length < 4) {
            throw new RuntimeException("too little of cellsOut");
        }
        int myX = mX;
        int myY = mY;
        int myXSpan = mXSpan;
        int myYSpan = mYSpan;
        int screenId = mScreenId;
        Cell cell = null;
        if (myY < cellY) {
            cell = Cell.obtain();
            cell.mScreenId = screenId;
            cell.mX = myX;
            cell.mY = myY;
            cell.mXSpan = xSpan;
            cell.mYSpan = cellY - myY;
            cellsOut[0] = cell;
        }
        if (myX < cellX) {
            cell = Cell.obtain();
            cell.mScreenId = screenId;
            cell.mX = myX;
            cell.mY = cellY;
            cell.mXSpan = cellX - myX;
            cell.mYSpan = ySpan;
            cellsOut[1] = cell;
        }
        int myRight = myX + myXSpan;
        int myBottom = myY + myYSpan;
        int oRight = cellX + xSpan;
        int oBottom = cellY + ySpan;

        if (myRight > oRight) {
            cell = Cell.obtain();
            cell.mScreenId = screenId;
            cell.mX = oRight;
            cell.mY = cellY;
            cell.mXSpan = myRight - oRight;
            cell.mYSpan = ySpan;
            cellsOut[2] = cell;
        }
        if (myBottom > oBottom) {
            cell = Cell.obtain();
            cell.mScreenId = screenId;
            cell.mX = myX;
            cell.mY = oBottom;
            cell.mXSpan = myXSpan;
            cell.mYSpan = myBottom - oBottom;
            cellsOut[3] = cell;
        }

        return Cell.obtain(mScreenId, cellX, cellY, xSpan, ySpan);
    }

    /**
     * Compares size only; position on the grid is ignored.
     */
    public boolean hasSpace(int reqSpanX, int reqSpanY) {
        return mXSpan >= reqSpanX && mYSpan >= reqSpanY;
    }

    public void recycle() {
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mScreenId;
        result = prime * result + mX;
        result = prime * result + mXSpan;
        result = prime * result + mY;
        result = prime * result + mYSpan;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Cell other = (Cell) obj;
        if (mScreenId != other.mScreenId)
            return false;
        if (mX != other.mX)
            return false;
        if (mXSpan != other.mXSpan)
            return false;
        if (mY != other.mY)
            return false;
        if (mYSpan != other.mYSpan)
            return false;
        return true;
    }

    @Override
    public String toString() {
        final String SEMICOLON = ";";
        StringBuilder sb = new StringBuilder("[Cell]: ");
        sb.append("mScreenId").append('=').append(mScreenId).append(SEMICOLON).append("mX")
                .append('=').append(mX).append(SEMICOLON).append("mY").append('=').append(mY)
                .append(SEMICOLON).append("mXSpan").append('=').append(mXSpan).append(SEMICOLON)
                .append("mYSpan").append('=').append(mYSpan);
        return sb.toString();
    }

    public void assign(int screen, int cellX, int cellY, int spanX, int spanY) {
        mScreenId = screen;
        mX = cellX;
        mY = cellY;
        mXSpan = spanX;
        mYSpan = spanY;
    }

    public void assign(Cell cell) {
        mScreenId = cell.mScreenId;
        mX = cell.mX;
        mY = cell.mY;
        mXSpan = cell.mXSpan;
        mYSpan = cell.mYSpan;
    }

    /**
     * Only the screen id changes, so the old coordinates remain until the next assign.
     */
    public void setEmpty() {
        mScreenId = -1;
    }

    public boolean isEmpty() {
        return mScreenId == -1;
    }

    /**
     * Edges are half-open, so cells that only touch do not intersect, and cells on different
     * screens never intersect. For example, (0,0,2,1) against (2,0,1,1) gives 2 < 2, which is
     * false, so the result is no overlap.
     */
    public boolean intersects(Cell uFOShadow) {
        int myRight = mX + mXSpan;
        int oRight = uFOShadow.mX + uFOShadow.mXSpan;
        int myB = mY + mYSpan;
        int oB = uFOShadow.mY + uFOShadow.mYSpan;

        return mScreenId == uFOShadow.mScreenId && mX < oRight && uFOShadow.mX < myRight && mY < oB
                && uFOShadow.mY < myB;
    }

    /**
     * Returns the bounding box of both cells. For example, (0,0,1,1) and (2,1,1,2) give left 0,
     * top 0, right 3 and bottom 3, which is (0,0,3,3).
     */
    public static Cell union(Cell c1, Cell c2) {
        Debug.asserts(c1.mScreenId == c2.mScreenId);

        int l1 = c1.mX;
        int r1 = l1 + c1.mXSpan;
        int t1 = c1.mY;
        int b1 = t1 + c1.mYSpan;

        int l2 = c2.mX;
        int r2 = l2 + c2.mXSpan;
        int t2 = c2.mY;
        int b2 = t2 + c2.mYSpan;

        if (l2 < l1) {
            l1 = l2;
        }
        if (r2 > r1) {
            r1 = r2;
        }
        if (t2 < t1) {
            t1 = t2;
        }
        if (b2 > b1) {
            b1 = b2;
        }

        return Cell.obtain(c1.mScreenId, l1, t1, r1 - l1, b1 - t1);
    }

    public int getRight() {
        return mX + mXSpan;
    }

    public int getBottom() {
        return mY + mYSpan;
    }

    /**
     * Compares the row-major index y*4+x of this cell's bottom-right corner with that of the given
     * position. For cell (0,0,2,1), the corner index is 1*4+2 = 6. Position (2,1) also gives 6, so
     * the result is true, while position (1,1) gives 5, so the result is false.
     */
    public boolean isBefore(int xCell, int yCell) {
        int right = getRight(); // in [1 ~ 4]
        int bottom = getBottom(); // in [1 ~ 3]
        
        int oSeq = yCell * 4 + xCell;
        int mySeq = bottom * 4 + right;

        Debug.asserts(
                right <= 4 && xCell <= 4 &&
                bottom <= 3 && yCell <= 3);
        
        return mySeq <= oSeq;

    }
}
