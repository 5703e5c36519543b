/*
 * Connects one desktop page to the dragging layer by passing every drag callback to a
 * PushMergeHelper built for that page. setPage must run before any drag callback, because it
 * creates the helper. onDragStart and onDragIn first update the helper with the page's current
 * index on the desktop. The helper calls back through mCallback, which pushes views to other pages
 * and, on the final screen, refills this page with views taken from the desktop. The grid size and
 * the desktop layer are read once, at construction.
 */
package com.obtatec.navil.ui.workspace;

import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.Logit;

public class PageDraggingObserver extends DragingLayer.DraggingObserver {
    public static final int ACTION_PUSH = 1;
    public static final int ACTION_MERGE = 2;
    public static final int ACTION_NONE = 3;
    public static final String LOG_TAG = "PageDraggingObserver";

    SGridSView mPage = null;
    private int mCurrPageIndex = -1;
    private DesktopLayer mDesktop;
    private int mCols;
    private int mRows;
    private PageUtils mUtils;
    private PushMergeHelper mPushMergeHelper;
    /**
     * Receives requests from the PushMergeHelper; pushToScreen asks the desktop to place a view on
     * the given page.
     */
    PushMergeHelper.PushMergeCallback mCallback = new PushMergeHelper.PushMergeCallback() {
        @Override
        public void pushToScreen(int screenIndex, SView sv) {
            mDesktop.pushToPage(screenIndex, sv);             
        }
        @Override
        public void doDropDown(SView draggee, int shadowSeat) {
             
        }
        @Override
        public void doDefaultDrop(SView draggee, int shadowSeat) {
             
        }
        @Override
        public void popFinalScreenToPage(int targetSeat, int pageIndex) {
            // Only the last allowed screen is refilled. Starting at targetSeat, it takes views
            // from the desktop one at a time until the page is full or the desktop returns null.
            // Example: a 4 by 4 grid holds 16, so with targetSeat 14 at most two views are added,
            // at seats 14 and 15.
            int finalScreenIndex = NavilSettings.getInteger("MAX_SCREEN_COUNT") - 1;
            if (pageIndex >= finalScreenIndex) {
                Logit.d("final", "popFinalScreenToPage,  before childCount = " + targetSeat);
                
                while (targetSeat < pageCapacity()) {
                    SView svInFinalScreen = mDesktop.popFinalScreenToPage(pageIndex);
                    Logit.d("final", "svInFinalScreen = " + svInFinalScreen);
                    if (svInFinalScreen == null) {
                        return;
                    } else {
                        Logit.d("final", "add svInFinalScreen");
                        addByNavilSeat(svInFinalScreen, targetSeat++);
                        Logit.d("final", "after ,  childCount = " + targetSeat);
                    }
                }
            }
        }
    };
    /**
     * The PageUtils is created on first use, with the page and grid size current at that moment;
     * the seat is row-flipped before adding.
     */
    private void addByNavilSeat(SView sv, int seat) { 
        if (mUtils == null) {
            mUtils = new PageUtils(mPage, mCols, mRows);
        }
        int normalSeat = mUtils.convertToNavilSeat(seat);
        mUtils.addSViewBySeat(sv, normalSeat);
    }
    
    public PageDraggingObserver() {
        init();
    }
    
    /**
     * Creates a new helper for this page and attaches mCallback to it.
     */
    public void setPage(SGridSView page) {
        mPage = page;
        mPushMergeHelper = new PushMergeHelper(mPage, 4);
        mPushMergeHelper.setPushMergeCallback(mCallback);
    }
    
    /**
     * Runs from the constructor, so the grid size comes from settings as they stand when the
     * observer is created.
     */
    public void init() {
        mCols = NavilSettings.getInteger("COLUMN_NUM");
        mRows = NavilSettings.getInteger("ROW_NUM");
        mDesktop = LayerManager.getDesktopLayer(); 
    }

    private int pageCapacity() {
        return mCols * mRows;
    }

    @Override
    protected boolean onDragDrop(SView draggee, SView shadow, int centerX, int centerY) {
         
        return mPushMergeHelper.onDragDrop(draggee, shadow, centerX, centerY);
    }

    @Override
    protected boolean onDragIn(SView draggee, SView shadow, int centerX, int centerY) {
        // The page index is looked up again here so the helper works with the page's current
        // position.
        mCurrPageIndex = getCurrPageIndex();
        mPushMergeHelper.update(mPage, mCurrPageIndex);
        return mPushMergeHelper.onDragIn(draggee, shadow, centerX, centerY);
    }

    @Override
    protected boolean onDragOut(SView draggee, SView shadow, int centerX, int centerY) {
        return mPushMergeHelper.onDragOut(draggee, shadow, centerX, centerY);
    }

    @Override
    protected boolean onDrag(SView draggee, SView shadow, int centerX, int centerY) {
        return mPushMergeHelper.onDrag(draggee, shadow, centerX, centerY);
    }

    @Override
    protected boolean onDragStart(SView draggee, SView shadow, int centerX, int centerY) {
        mCurrPageIndex = getCurrPageIndex();
        mPushMergeHelper.update(mPage, mCurrPageIndex);
        return mPushMergeHelper.onDragStart(draggee, shadow, centerX, centerY);
    }

    @Override
    protected boolean isVisible() {
         
        return true;
    }

    @Override
    public String getTag() {
         
        // Calling getTag always throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
    /**
     * Compares the page with equals against the desktop pages in order, and returns -1 if it is
     * not among them.
     */
    private int getCurrPageIndex() {
        int pageCount = mDesktop.getPageCount();
        int currPageIndex = -1;
        for (int i = 0; i < pageCount; i++) {
            if (mPage.equals(mDesktop.getPage(i))) {
                currPageIndex = i;
                break;
            }
        }
        return currPageIndex;
    }
    public PushMergeHelper getPushMergeHelper() {
        return this.mPushMergeHelper;
    }
}
