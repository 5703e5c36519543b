/*
 * Holds a row of grid pages inside one horizontal scrolling strip and routes page-indexed requests
 * to the page at that index. Each per-page call fetches the page from the strip's child list,
 * casts it to SGridSView and delegates to it. Adding or deleting a page re-runs layout, which
 * sizes the strip to one page width per page so each scroll step shows one page.
 */
package com.obtatec.navil.ui.workspace;

import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.ui.framework.Layer;
import com.obtatec.navil.ui.framework.SView;

import java.util.ArrayList;

public class PagedSView extends Layer {

    /**
     * The scrolling strip that owns the pages; its child order defines page indexes and its step
     * count is the page count.
     */
    private MHScrollSView mHScrollSView = new MHScrollSView();

    public PagedSView() {
        add(mHScrollSView);
    }

    @Override
    public SView copy() {
        return null;
    }

    /**
     * getPage returns null for an index outside 0..count-1, so the page must exist before this and
     * the other per-page delegates are called.
     */
    public ArrayList<SView> getSViews(int page) {
        SGridSView sGrid = (SGridSView) getPage(page);

        return sGrid.getAllSViews();
    }

    public SView newPage() {
        return newPage(SGridSView.DEFAULT_COLS, SGridSView.DEFAULT_ROWS);
    }

    /**
     * Any view is accepted here, but the per-page methods cast whatever sits at an index to
     * SGridSView.
     */
    public void addPage(SView page) {
        mHScrollSView.add(page);
        layout();
    }

    /**
     * Locking fills the cell with a placeholder that draws nothing, so searches see the cell as
     * occupied; pair each lock with unlock on the same cell.
     */
    public boolean lock(int page, Cell c) {
        SGridSView sGrid = (SGridSView) getPage(page);

        return sGrid.lock(c);
    }

    public void unlock(int page, Cell c) {
        SGridSView sGrid = (SGridSView) getPage(page);

        sGrid.unlock(c);
    }

    public SGridSView newPage(int cols, int rows) {
        SGridSView sGrid = new SGridSView(cols, rows);
        mHScrollSView.add(sGrid);
        layout();
        return sGrid;
    }

    public void setStepChangeListener(MHScrollSView.StepChangeListener listener) {
        mHScrollSView.setStepChangeListener(listener);
    }

    public boolean addSView(int page, SView sv, Cell cell) {
        SGridSView sGrid = (SGridSView) getPage(page);

        return sGrid.addSView(sv, cell);
    }


    public void rmSView(int page, SView sv) {
        SGridSView sGrid = (SGridSView) getPage(page);
        sGrid.delSView(sv);

    }

    public void rmSView(int page, int cellX, int cellY) {
        SGridSView sGrid = (SGridSView) getPage(page);
        sGrid.delSView(cellX, cellY);
    }

    public int getCellUnitWidth(int page) {
        SGridSView sv = (SGridSView) getPage(page);
        return sv.cellUnitWidth;
    }

    public int getCellUnitHeight(int page) {
        SGridSView sv = (SGridSView) getPage(page);
        return sv.cellUnitHeight;
    }


    /**
     * Layout runs after the removal so the strip width follows the new page count.
     */
    public boolean delPage(int id) {
        SView sv = getPage(id);

        boolean del = mHScrollSView.delSView(sv);
        layout();
        return del;
    }

    public void delSViews(int pageIndex, Cell cell) {
        SGridSView sv = (SGridSView) getPage(pageIndex);

        sv.delSView(cell);

    }

    public void delSView(int pageIndex, SView sv) {
        SGridSView page = (SGridSView) getPage(pageIndex);

        page.delSView(sv);
    }

    public int getPageCount() {
        return mHScrollSView.getTotalSteps();
    }

    public int getCurPageIndex() {
        return mHScrollSView.getCurStep();
    }

    public void setPageIndex(int pageIndex) {
        mHScrollSView.setStep(pageIndex, false, false);
    }

    public void setPageIndex(int pageIndex, boolean bAnim, boolean force) {
        mHScrollSView.setStep(pageIndex, bAnim, force);
    }

    /**
     * Returns {cols, rows} for that page, or null when the index is out of range.
     */
    public int[] getSchema(int page) {
        ArrayList<SView> pages = mHScrollSView.getSViews();

        int[] schema = null;
        if (page >= 0 && page < pages.size()) {
            SGridSView sGrid = (SGridSView) pages.get(page);
            schema = new int[2];
            sGrid.getSchema(schema);
        }
        return schema;
    }

    public SView getPage(int id) {

        ArrayList<SView> pages = mHScrollSView.getSViews();


        return id < pages.size() && id >= 0 ? pages.get(id) : null;
    }

    public ArrayList<SView> getAllPages() {
        return mHScrollSView.getSViews();
    }

    /**
     * mPos[2] and mPos[3] act as width and height here. Example: a 480 by 800 view with 3 pages
     * gives a strip 1440 wide and 800 tall at (0,0), scrolling 480 per step.
     */
    @Override
    public void layout() {
        super.layout();

        int w = mPos[2];
        int pageCount = getPageCount();

        mHScrollSView.setStepWidth(mPos[2]);
        mHScrollSView.setSize(w * pageCount, mPos[3]);
        mHScrollSView.setPos(0, 0);
    }

    public void sort() {
        mHScrollSView.sortByPos();
    }

    public void setOffsetChangeListener(MHScrollSView.OffsetChangeListener listener) {
        mHScrollSView.setOffsetChangeListener(listener);
    }

    public MHScrollSView getMHScrollSView() {
        return mHScrollSView;
    }

    public void delAllPage() {
        mHScrollSView.delAll();
    }

    /**
     * The cell's screen id selects the page and its x and y pick the grid slot, which may hold a
     * view spanning several cells.
     */
    public SView getSViewByCell(Cell c) {
        SGridSView grid = (SGridSView) getPage(c.mScreenId);
        SView sv = grid.getSView(c.mX, c.mY);
        return sv;
    }

    /**
     * Debug dump of every page's views as comma-separated titles, using page 0's grid size for all
     * pages. Slots are scanned row by row, so a view spanning several cells is printed once per
     * cell it covers; info that is not a BasicInfo prints as NULL.
     */
    public void outPutAllSViews() {

        StringBuilder sb = new StringBuilder();
        int[] schema = getSchema(0);
        int cols = schema[0];
        int rows = schema[1];

        int pageCount = getPageCount();
        for (int i = 0; i < pageCount; i++) {
            SGridSView page = (SGridSView) getPage(i);

            SView[][] sViews = page.getSViews();

            for (int j = 0; j < rows; j++) {
                for (int k = 0; k < cols; k++) {
                    if (sViews[k][j] != null) {
                        SView s = sViews[k][j];
                        Object info = s.getInfo();

                        if (info instanceof BasicInfo) {
                            sb.append(((BasicInfo) info).getTitle());
                        } else {
                            sb.append("NULL");

                        }
                        sb.append(",");
                    }
                }
            }
        }
        System.out.println(sb.toString());

    }


}
