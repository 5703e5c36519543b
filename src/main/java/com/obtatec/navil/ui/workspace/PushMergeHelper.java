/*
 * Decides, while an icon is dragged over a grid page, whether to push the occupants aside to open
 * a seat or to merge the icon with the one under it, and carries out that choice on drop. Drag
 * events arrive through onDragStart, onDrag, onDragIn, onDragOut and onDragDrop. Each move
 * recomputes a resolving seat and action, and only a change reschedules the delayed resolver,
 * which commits mDragAction and either shifts views with pushTarget or starts the merge-in
 * animation. mEmptySeat, mOverFlowSV and mMerger carry the open seat, the view bumped off a full
 * page and the merge target between calls. A drop places the view or builds a folder, then
 * resetDragStatus closes any remaining hole and clears the state.
 */
package com.obtatec.navil.ui.workspace;

import com.obtatec.navil.G;
import com.obtatec.navil.R;
import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.db.LauncherProvider;
import com.obtatec.navil.db.PosPersister;
import com.obtatec.navil.db.Session;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.SingleRunnableScheduler;
import com.obtatec.navil.ui.animation.GnAnimator;
import com.obtatec.navil.ui.animation.MergeAnimator;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.LinearVibrator;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.Utilities;

/**
 * Holds one page's drag state; a single instance is re-pointed at another page through update().
 */
public class PushMergeHelper {
    
    /**
     * Values of mDragAction and mResolvingAction; ACTION_NONE means no resolution has been
     * committed since the last reset.
     */
    public static final int ACTION_PUSH = 1;
    public static final int ACTION_MERGE = 2;
    public static final int ACTION_NONE = 3;

    /**
     * In MODE_PUSH_ONLY resolveAction never evaluates merging, and drops are handed to the
     * callback instead of being placed here.
     */
    public static final int MODE_BOTH_PUSH_MERGE = 4; /* PUSH & MERGE support */
    public static final int MODE_PUSH_ONLY = 5;       /* only support push */

    /**
     * Delay passed to the scheduler before the delayed resolver acts on the latest resolving seat.
     */
    public static final long  PUSH_MERGE_DELAY = 180l; 

    // desktop page
    private SGridSView mPage = null;
    private int mPageIndex;
    private PageUtils mUtils;

    // logic state
    private int mResolvingSeat = -1;
    /**
     * Seat currently held open for the draggee, or -1 when no hole exists; mResolvingSeat is the
     * seat the pointer resolves to, also -1 after a reset.
     */
    private int mEmptySeat = -1;
    private int mDragAction = ACTION_NONE;

    private String LOG_TAG = "PushMergeHelper";

    private int mCols;
    private int mRows;

    private PushMergeCallback mPushMergeCallback;
    /**
     * Guards both reset methods so each runs once per drag; drag entry points set it to false
     * again.
     */
    private boolean mAlreadyReset = true;
    private int mPushMergeMode;
    /**
     * View removed from a full page to make room for a push; it is either re-added on compaction
     * or handed to the next page on drop.
     */
    private SView mOverFlowSV;
    private int mCellW;
    private int mCellH;
    /**
     * Pair currently shown in the merge-in animation; mMergee being null lets mergeIn start a new
     * one.
     */
    private SView mMergee;
    private SView mMerger;
    private MergeAnimator mMergeAnimator = new MergeAnimator();
    private delayedPushMergeResolver mDelayedPushMergeResolver = 
        new delayedPushMergeResolver();
    private SingleRunnableScheduler mScheduler;

    /**
     * Reads the grid size from the page and the cell size from settings, so getSeat can map pixel
     * centres to seats.
     */
    PushMergeHelper(SGridSView page, int 
            mode) {
        mScheduler = new SingleRunnableScheduler(G.sEventHandler);
        mPage = page;
        mPushMergeMode = mode;

        int []schema = new int[2];
        mPage.getSchema(schema);

        mCols = schema[0];
        mRows = schema[1];

        mUtils = new PageUtils(mPage, mCols, mRows);

        mCellW = NavilSettings.getInteger("CELL_WIDTH");
        mCellH = NavilSettings.getInteger("CELL_HEIGHT");
    }

    // folder open & merge condition
    private int computeAction(SView draggee, SView stub) {
        // The draggee's Y is reduced by the info-zone and status-bar heights before it is compared
        // with the stub's centre.
        int centerX = draggee.getCenterX();
        int centerY = draggee.getCenterY() -
            NavilSettings.getInteger("INFO_ZONE_HEIGHT") -
            NavilSettings.getInteger("STATUS_BAR_HEIGHT");
        int cStubX = stub.getCenterX();
        int cStubY = stub.getCenterY();
        int stubWidth = stub.getW();
        int stubHeight = stub.getH();
        
        int action; 
        
        // A custom folder under the pointer always yields a push, so nothing is merged into it.
        if (stub instanceof FolderSView) {
            if(((FolderSView) stub).isCustomFolder()){
                action = ACTION_PUSH;
                return action;
            }
        }

        // Example: with a stub 100 px wide and 120 px tall, merging needs the centres within 20 px
        // horizontally and 24 px vertically; item type 2 is never merged.
        BasicInfo info = (BasicInfo) draggee.getInfo();
        // the action is merge if all of the conditions are satisfied:
        // 1. the absolute value of distance between the two center points of 
        //    draggee and stub is not larger than 1/5 of the stub width and height.
        // 2. the draggee itself is not a folder.
        if ((Math.abs(centerX - cStubX) <= stubWidth / 5) && 
                (Math.abs(centerY - cStubY) <= stubHeight / 5) && 
                (stub != null) && 
                (2 != info.getItemType())) {
            Logit.d(LOG_TAG, "return ACTION_MERGE");
            action = ACTION_MERGE; 
        } else {
            Logit.d(LOG_TAG, "return ACTION_PUSH");
            action = ACTION_PUSH;
        }

        return action;
    }

    /**
     * Defaults to push and only asks computeAction when an SView occupies the seat, the mode
     * allows merging and the draggee is not of item type 2.
     */
    private int resolveAction(SView draggee, int resolvingSeat) {
        int action = ACTION_PUSH;
        SView stub = mUtils.getSViewBySeat(resolvingSeat);

        if ((stub != null) && 
                (MODE_BOTH_PUSH_MERGE == mPushMergeMode )) {
            if ((draggee != null)&& equipedMergeCondition(draggee)) {
                action = computeAction(draggee, stub);
            }
        } 

        // ACTION_PUSH or ACTION_MERGE
        return action;
    }

    // merging is possible only when the draggee is not a folder
    private boolean equipedMergeCondition(SView draggee) {
        // Item type 2 is the value the rest of the class treats as a folder, as mergeSView shows.
        BasicInfo info = (BasicInfo) draggee.getInfo();
        if (2 != info.getItemType()) {
            return true;
        }
        return false;
    }

    public void setPushMergeCallback(PushMergeCallback cb) {
        mPushMergeCallback = cb;
    }


    private DragingLayer.DefaultDragHandler mDefaultDragHandler = null;
    /**
     * Stores the handler only; the drop handler actually installed on the drag layer comes from
     * setDefaultDropTo.
     */
    public void setDefaultDragHandler(DragingLayer.DefaultDragHandler handler) {
        mDefaultDragHandler = handler;
    }

    /**
     * Re-points the helper at another page and re-reads its column and row counts; mUtils keeps
     * the page it was constructed with.
     */
    public void update(SGridSView page, int pageIndex) {
        mPage = page;
        mPageIndex = pageIndex;

        int []schema = new int[2];
        mPage.getSchema(schema);

        mCols = schema[0];
        mRows = schema[1];
    }

    /**
     * Maps a pixel centre to a row-major seat, clamped to the grid. Example: cell 80x100 on a 4x4
     * grid, centre (250,130) gives column 3, row 1, seat 7; a centre past the right edge is
     * clamped to the last column.
     */
    private int getSeat(int centerX, int centerY) {
        int cellX = centerX / mCellW;
        int cellY = centerY / mCellH;

        if (cellX > mCols - 1)  {
            cellX = mCols - 1;
        }

        if (cellY > mRows - 1)  {
            cellY = mRows - 1;
        }

        if (cellY < 0)  { cellY = 0; }
        if (cellX < 0)  { cellX = 0; }

        Debug.asserts(cellX >= 0 && cellX < mCols &&
                cellY >= 0 &&cellY < mRows);
        int seat = cellY * mCols + cellX;

        return seat;
    }

    private int pageCapacity() {
        return mCols * mRows;
    }

    /**
     * A seat is valid only in the range 0 to cols*rows-1.
     */
    private boolean isValidSeat(int seat) {
        if ((seat < 0) || (seat >= pageCapacity())) {
            return false;
        }
        return true;
    }

    /**
     * Opens target by flowing the views between target and the current hole, then records target
     * as the new hole.
     */
    private void pushTarget(int target) {
        int navilEnd;
        // With no hole yet, the slot just past the last child becomes the hole; on a full page the
        // last child is removed first and kept in mOverFlowSV, so the flow has a free slot to move
        // into.
        if (-1 == mEmptySeat) {
            navilEnd = mPage.getChildCount();
            Logit.d(LOG_TAG, "pushTarget, mEmptySeat = " + mEmptySeat +", target = "+target+", mPage.getChildCount() = "+mPage.getChildCount());
            if (navilEnd >= pageCapacity()) {
                -- navilEnd;
                int normalOverflowSeat = mUtils.convertToNormalSeat(navilEnd);
                mOverFlowSV = mUtils.getSViewBySeat(normalOverflowSeat);
                // del mOverFlowSV from page
                mPage.delSView(mOverFlowSV); 
            }
            mEmptySeat = mUtils.convertToNormalSeat(navilEnd);
            Logit.d(LOG_TAG, "pushTarget target="+target+";emptyseat="+mEmptySeat+";navilEnd="+navilEnd);
        }
        Logit.d(LOG_TAG, "target = " + target + ", mEmptySeat = "+ mEmptySeat);
        // Seats are converted through PageUtils before this flow; the flow then shifts the views
        // in between, animated.
        mUtils.doNavilFlow(target, mEmptySeat, true);
        mEmptySeat = target;
    }

    /**
     * Callers must ensure no hole exists yet, because pushTarget would otherwise flow from the old
     * hole instead of the page end.
     */
    protected void openSeatIfNeed(int seat) {
        Debug.asserts(mEmptySeat == -1, "mEmptySeat = " + mEmptySeat);
        pushTarget(seat);
    }
    
    /**
     * Installs a drop handler on the drag layer bound to the given seat; the resolver calls it
     * again whenever the hole moves, so it always targets the latest hole.
     */
    private void setDefaultDropTo(final int emptySeat) {
        DragingLayer dragingLayer = LayerManager.getDragLayer();
        dragingLayer.setDefaultDragHandler(new DragingLayer.DefaultDragHandler() {
            @Override
            public void drop(SView draggee) {
                // In both-actions mode the page is first compacted, then the seat is reopened,
                // which can bump a new overflow view that is sent to the next page before the
                // draggee lands.
                if (MODE_BOTH_PUSH_MERGE == mPushMergeMode) {
                    Logit.d(LOG_TAG, "DefaultDragHandler mAlreadyReset = " + mAlreadyReset);
                    resetDragStatus();
                    openSeatIfNeed(emptySeat);
                    if (isPageOverflow()) {
                        mPushMergeCallback.pushToScreen(mPageIndex + 1,mOverFlowSV);
                    }
                    Cell cell = mUtils.getCell(emptySeat);
                    dropDownDraggeeAnim(draggee,cell);
                    // mAlreadyReset is cleared on purpose so the following reset clears state
                    // without compacting away the seat just filled.
                    mAlreadyReset = false;
                    resetDragStatusWithoutCompact();
                    DesktopLayer dl = LayerManager.getDesktopLayer();
                    dl.setPageIndexImm(mPageIndex);
                } else {
                    mPushMergeCallback.doDefaultDrop(draggee, emptySeat);
                }
            }
        });
    }

    public int getEmpetSeat() {
        return mEmptySeat;
    }

    /**
     * The draggee's own seat is the initial hole and resolving seat, so a drop without moving
     * returns the icon to where it was.
     */
    protected boolean onDragStart(SView draggee, SView shadow, int centerX, int centerY) {
        PosPersister persister = LayerManager.getDragLayer().getPosPersister();
        mUtils.monitorPage(persister);

        mEmptySeat = getSeat(centerX, centerY);
        Debug.asserts(isValidSeat(mEmptySeat));
        mResolvingSeat = mEmptySeat;
        setDefaultDropTo(mEmptySeat);
        mDragAction = ACTION_PUSH;
        mResolvingAction = ACTION_PUSH;
        mAlreadyReset = false;
        return true;
    }

    private boolean isPageOverflow() {
        return mOverFlowSV != null;
    }

    private int getAction() {
        return mDragAction;
    }

    /**
     * Starting at the given cell, walks left and, past column 0, to the last column of the next
     * row down, until it finds an occupied seat or reaches the hole. Example with 4 columns: an
     * empty (0,1) continues at (3,2).
     */
    private int findResolvingSeatByPos(int col, int row) {
        Debug.asserts(col >= 0 && col < mCols && 
                row >= 0 && row < mRows);

        SView stub = mPage.getSView(col, row);
        int curSeat = col + row * mCols;

        Logit.d("xx","mEmptySeat = " + mEmptySeat + ",curSeat = " + curSeat);
        while (stub == null && curSeat != mEmptySeat) {
            if (col > 0) { // try col first
                --col;
            } else if (row < mRows - 1){
                ++row;
                col = mCols -1;
            } else {
                // Reached at column 0 of the last row; that seat is returned even though it is
                // empty.
                return curSeat; 
            }

            stub = mPage.getSView(col, row);
            curSeat = col + row * mCols;
            Logit.d("xx","findResolvingSeatByPos ----> col = " + col + 
                    ", row = " + row + ",curSeat = " + curSeat + 
                    ", stub = " + stub + 
                    ", mEmptySeat = " + mEmptySeat);
        }

        return curSeat;
    }

    /**
     * Uses the same clamping as getSeat, then moves from an empty cell to a nearby occupied seat
     * or the hole.
     */
    private int findResolvingSeat(int centerX, int centerY) {
        Logit.d("xx","mPushMergeMode = " + mPushMergeMode);
        int cellX = centerX / mCellW;
        int cellY = centerY / mCellH;

        if (cellX > mCols - 1)  { cellX = mCols - 1; }
        if (cellY > mRows - 1)  { cellY = mRows - 1; }
        if (cellY < 0)  { cellY = 0; }
        if (cellX < 0)  { cellX = 0; }
        Logit.d("xx", "findResolvingSeat col = " + cellX + ", row = " + cellY + ", centerX = " +centerX+", centerY = "+centerY);
        return findResolvingSeatByPos(cellX, cellY);
    }
    
    /**
     * Mirrors mergeIn: the reverse animation plays only for a non-folder merger or a folder that
     * is not full, matching the cases where mergeIn animated.
     */
    private void mergeOut(SView draggee, SView merger) {
        Logit.d("merge", "do merge out animation");
        mMergee = null;
        mMerger = null;
        if (!(merger instanceof FolderSView)) {
            mMergeAnimator.mergeOut(false);
        } else if (!((FolderSView)merger).isFull()) {
            mMergeAnimator.mergeOut(false);
        }
    }
    
    /**
     * Ignored while a merge pair is already recorded; mergeOut or a reset must clear it first.
     */
    public void mergeIn(SView draggee, SView merger) {
        //把merger当成mergetraget吧..
        Logit.d("merge", "mergeTarget");
        if (mMergee == null) {
            mMergee = draggee;
            mMerger = merger;
            Logit.d("merge", "do merge in animation, merger = " + merger);
            if (!(merger instanceof FolderSView)) {
                mMergeAnimator.mergeIn(merger);
            } else if (!((FolderSView)merger).isFull()) {
                mMergeAnimator.mergeIn(merger);
            }
        }
    }

    /**
     * Last action computed during drag moves; compared with each new result to detect a change.
     */
    private int mResolvingAction = -1;
    
    /**
     * Only the draggee is stored; the resolver reads mResolvingSeat when it runs, so it acts on
     * the most recent seat.
     */
    private void delayDoResolve(SView draggee,int centerX, int centerY) {
        mDelayedPushMergeResolver.setCandidates(draggee);
        mScheduler.reScheduleDelayed(mDelayedPushMergeResolver,PUSH_MERGE_DELAY);
    }
    
    /**
     * Called on every move, but rescheduling and merge-out happen only when the seat or the action
     * changes, so hovering over one spot resolves once after the delay.
     */
    private void autoResolveIfNeed(SView draggee, int centerX, int centerY) {
        getAction(); 

        int newResolvingSeat = findResolvingSeat(centerX, centerY);
        int resolvingAction = resolveAction(draggee,newResolvingSeat);
       
        Logit.d("xx", "newResolvingSeat = " + newResolvingSeat + ", mResolvingSeat = " + mResolvingSeat);
        if (newResolvingSeat != mResolvingSeat || mResolvingAction != resolvingAction) {
            Logit.d("xx", "into autoresolve!!!");
            if (mMerger != null) {
                mergeOut(draggee, mMerger);
            }
           
            mResolvingAction = resolvingAction;
            mResolvingSeat = newResolvingSeat;
            Debug.asserts(mResolvingSeat != -1);
            delayDoResolve(draggee, centerX, centerY);
        }
    }

    /**
     * Always reports the move as handled; all work happens in autoResolveIfNeed.
     */
    protected boolean onDrag(SView draggee, SView shadow, int centerX, int centerY) {
        autoResolveIfNeed(draggee,centerX, centerY);

        return true; 
    }

    /**
     * Expects mDragAction to be ACTION_NONE, as a reset leaves it, because no resolution may exist
     * before the first onDrag on this page.
     */
    protected boolean onDragIn(SView draggee, SView shadow, int centerX, int centerY) {
        PosPersister persister = LayerManager.getDragLayer().getPosPersister();
        mUtils.monitorPage(persister);
        Logit.d(LOG_TAG, "onDragIn");
        
        // clear mAlreadyReset
        mAlreadyReset = false;
        
        // no action shall be taken prior to onDrag() is called
        int action = getAction(); 
        Debug.asserts(ACTION_NONE == action, "action = " + action);
        return true;
    }

    /**
     * Closes the hole by flowing views from the end of the page into mEmptySeat, restores any
     * overflow view and asks the callback to pull items from later pages.
     */
    public void compactWithAnimation(boolean bIsAnim) {
        int childCount = mPage.getChildCount();
        int pageChildrenCount = mCols * mRows;
        // Nothing is done when there is no hole or the page holds a full set of children; the loop
        // only logs the grid contents.
        if ((mEmptySeat == -1) || (childCount == pageChildrenCount)) {
            Logit.d(LOG_TAG, "mEmptySeat = " + mEmptySeat +
                    ", childCount = " + childCount + " , not do compactWithAnimation");

            for (int i = 0; i < mCols; i++) {
                for (int j = 0; j < mRows; j++) {
                    SView sv = mPage.getSView(i, j);
                    if (sv != null) {
                        BasicInfo info = (BasicInfo)sv.getInfo();
                        Logit.d(LOG_TAG, "info = " + info.getTitle() + 
                                "mX = " + i + ", mY = " + j);
                    } else {
                    Logit.d(LOG_TAG, "empty seat, mX = " + i + ", mY = " + j);
                    }
                }
            }
            return; 
        }

        // The child count is the first normal seat past the children, and it is converted to the
        // seat form doNavilFlow takes.
        int normalStart = childCount;
        int navilStart = mUtils.convertToNavilSeat(normalStart);
        Logit.d(LOG_TAG, "navilStart = " + navilStart + 
                ", normalStart = " + normalStart + 
                ", emptySeat = " + mEmptySeat);
        if (normalStart < pageChildrenCount) {
            mUtils.doNavilFlow(navilStart, mEmptySeat, bIsAnim);
        }

        // With an overflow, the page holds one child fewer than capacity, so after the flow the
        // last slot is free for the overflow view again.
        if (isPageOverflow()) {
            addByNavilSeat(mOverFlowSV, normalStart);
        }

        // get from next page if any
        ++normalStart;
        int pageIndex = mPageIndex;
        // Receives the child count after compaction so remaining free slots can be filled from
        // following pages.
        mPushMergeCallback.popFinalScreenToPage(mPage.getChildCount(),pageIndex);
        mEmptySeat = -1;
        Logit.d(LOG_TAG, "compactWithAnimation-> mEmptySesat = -1");
    }

    /**
     * Order matters: compactWithAnimation reads mOverFlowSV to put the bumped view back, so it is
     * cleared only afterwards.
     */
    private void resetDragStatus() {
        Logit.d(LOG_TAG, "resetDragStatus ->mAlreadyReset = " + mAlreadyReset);
        if (!mAlreadyReset) {
            cancelPushMergeRunnable();
            if (mMerger != null) {
                mMergeAnimator.mergeOut(false);
            }
            mMergee = null;
            mMerger = null;
            mDragAction = ACTION_NONE;
            mResolvingSeat = -1;
            mResolvingAction = ACTION_NONE;
            compactWithAnimation(true);
            mOverFlowSV = null;
            mAlreadyReset = true;
        }
    }
    
    /**
     * Same clearing as resetDragStatus but leaves the layout as is and drops the hole directly;
     * used after the draggee was placed into the hole.
     */
    private void resetDragStatusWithoutCompact() {
        if (!mAlreadyReset) {
            cancelPushMergeRunnable();
            if (mMerger != null) {
                mMergeAnimator.mergeOut(false);
            }
            mMergee = null;
            mMerger = null;
            mDragAction = ACTION_NONE;
            mResolvingAction = ACTION_NONE;
            mResolvingSeat = -1;
            mEmptySeat = -1;
            mOverFlowSV = null;
            mAlreadyReset = true;
            Logit.d(LOG_TAG, "resetDragStatusWithoutCompact-> mEmptySesat = -1");
        }
    }

    /**
     * Converts a normal seat to the form PageUtils.addSViewBySeat takes before adding.
     */
    private void addByNavilSeat(SView sv, int seat) {
        int navilSeat = mUtils.convertToNavilSeat(seat);
        mUtils.addSViewBySeat(sv,navilSeat);
    }
  
    private void cancelPushMergeRunnable() {
        mScheduler.unschedule(mDelayedPushMergeResolver);
    }

    /**
     * Leaving the page restores it by compacting away the hole and the pushed layout.
     */
    protected boolean onDragOut(SView draggee, SView shadow, int centerX, int centerY) {
        // undo operations 
        resetDragStatus();

        return true;
    }

    /**
     * The overflow view goes to the following page before the draggee fills the hole, then a new
     * trailing page may be added.
     */
    private void dropWithActionPush(SView draggee, int centerX, int centerY) {
        if (isPageOverflow()) {
            mPushMergeCallback.pushToScreen(mPageIndex + 1, mOverFlowSV);
        }

        Debug.asserts(isValidSeat(mEmptySeat), "mEmptySeat = " + mEmptySeat);

        Cell cell = mUtils.getCell(mEmptySeat);
        dropDownDraggeeAnim(draggee, cell);
        
        addNewPageIfNeed();
    }
    
    // adds an empty page when dropping onto the last non-empty page
    private void addNewPageIfNeed() {
        // Checked after the draggee was added, so dropping onto the last page makes it non-empty
        // and triggers a fresh page.
        DesktopLayer dtLayer = LayerManager.getDesktopLayer();
        int pageCount = dtLayer.getPageCount();
        if (mPageIndex == pageCount - 1 
                && !dtLayer.isPageEmpty(pageCount - 1)) {
            dtLayer.addNewPage();
        }
    }
    
    /**
     * Moves the draggee into the page at the given cell, updates its info to desktop container -1,
     * this page's index and the cell, then animates it into place and vibrates.
     */
    public void dropDownDraggeeAnim(SView draggee, Cell cell) {
        DragingLayer dragLayer = LayerManager.getDragLayer();
        DesktopLayer dtLayer = LayerManager.getDesktopLayer();
        
        BasicInfo info = (BasicInfo) draggee.getInfo();
        // Uses the container the draggee came from, read before setContainer overwrites it below.
        Utilities.replaceFolderWhenDropIfNeed(info.getContainer());
        PosPersister posOersister = dragLayer.getPosPersister();
        posOersister.monitor(info);
        info.setContainer(-1L);
        info.setScreen(mPageIndex);

        int cellX = cell.mX;
        int cellY = cell.mY;
        Logit.d(LOG_TAG,"dropDownDraggeeAnim cellX = "+ cellX + ", cellY = " + cellY);
        Debug.asserts(cell.mXSpan == 1 && cell.mYSpan == 1);
        Debug.asserts(draggee instanceof CellUnitSView);
        ((CellUnitSView) draggee).setTextGone(false);
        mPage.addSView(draggee, cell);
        dtLayer.enableChildListener(draggee);

        info.setCellX(cellX);
        info.setCellY(cellY);
        int cellH = NavilSettings.getInteger("CELL_HEIGHT");
        int cellW = NavilSettings.getInteger("CELL_WIDTH");
        // Example: cell column 2 with 80 px cells is at 160; if getX() returns 130, offsetX is 30,
        // so translation starts at -30 and animates to 0 over 150.
        int offsetX = cellX * cellW - draggee.getX();
        int offsetY = cellY * cellH - draggee.getY();


        draggee.setTranslationX(-offsetX);
        draggee.setTranslationY(-offsetY);

        GnAnimator anim = draggee.getAnimator();
        anim.x(-offsetX, 0.0F).y(-offsetY, 0.0F).duration(150).
            start(); 
        LinearVibrator linearVibrator = LinearVibrator.getInstance();
        linearVibrator.vibrateForDragDrop();
    }

    /**
     * The label is shown again before adding; the folder's own result is returned.
     */
    private boolean add2Folder(SView draggee,SView folder) {
        FolderSView folderSView = (FolderSView)folder;
        ((CellUnitSView)draggee).setTextGone(false);
        boolean abbSuccess = folderSView.addChild2Folder(draggee);
        return abbSuccess;
    }
    
    
    
    /**
     * Undoes only the merge hover and the pending resolver; the hole and the pushed layout are
     * kept.
     */
    public void cancel() {
        if (mMerger != null) {
            mergeOut(mMergee, mMerger);
        }
        cancelPushMergeRunnable();
        mDragAction = ACTION_NONE;        
    }

    /**
     * Returns false when there is no merger; otherwise adds into an existing folder (item type 2)
     * or builds a new folder, which always counts as success.
     */
    private boolean mergeSView(SView draggee, SView merger) {
        boolean retVal = false;
        //取出draggee的信息保存...
        BasicInfo draggeeInfo = (BasicInfo)draggee.getInfo();
        // Saved before the merge because adding to a folder can change the draggee's container.
        long draggeeContani = draggeeInfo.getContainer();
        if (merger != null) {
            BasicInfo stubInfo = (BasicInfo)merger.getInfo();
            if (2 == stubInfo.getItemType()) {
                retVal = add2Folder(draggee, merger);
            } else {
                createFolder(draggee, merger);
                retVal = true;
            }
            LinearVibrator linearVibrator = LinearVibrator.getInstance();
            linearVibrator.vibrateForDragDrop();
        }

        Logit.d("mergeSView", "retVal = " + retVal);
        
        if (retVal) {
            Utilities.replaceFolderWhenDropIfNeed(draggeeContani);
        }
        return retVal;
    }

    /**
     * Fills the new folder's info with the merger's cell, folder item type, desktop container -1,
     * default icon and default title.
     */
    private void initFolderInfo(BasicInfo info, Cell cell) {
        info.setCell(cell);
        info.setItemType(LauncherProvider.Favorite.ITEM_TYPE_FOLDER);
        info.setContainer(-1L);
        info.setIcon(G.getDrawable(R.drawable.gn_default_icon));
        info.setTitle(G.sRes.getString(R.string.default_folder_title));
    }

    /**
     * Replaces the draggee and merger with a folder in the merger's cell, writes the folder to the
     * database, then puts the merger and the draggee into it in that order.
     */
    public void createFolder(SView draggee, SView merger) {
        int centerX = merger.getCenterX();
        int centerY = merger.getCenterY();
      
        // The seat is only logged; the folder is placed by the merger's cell.
        int seat = getSeat(centerX, centerY); 

        Logit.d(LOG_TAG, "createFolder seat = " + seat);
        DesktopLayer dl = LayerManager.getDesktopLayer();
        Cell cell = merger.getCell();
        BasicInfo folderInfo = new BasicInfo();
        initFolderInfo(folderInfo, cell);

       //监控
       PosPersister posPersister = LayerManager.getDragLayer().getPosPersister();
       posPersister.monitor(folderInfo);

       FolderSView folderSView = new FolderSView();
       folderSView.setInfo(folderInfo);

       mPage.delSView(draggee);
       mPage.delSView(merger);
       mPage.addSView(folderSView,cell);

       Utilities.setEditModeAnimator(folderSView,true);
       // write the new folder to the database right away
       Session session = Session.openSession(LauncherProvider.Favorite.CONTENT_URI);
       session.write(folderInfo);
       session.commit();
       // Children are added only after the commit, so the folder record is already written when
       // they join it.
       add2Folder(merger, folderSView);
       add2Folder(draggee, folderSView);
       
       dl.enableChildListener(folderSView);
    }

    /**
     * Merges into mMerger, the target recorded by mergeIn, rather than any view at the drop point.
     */
    private boolean dropWithActionMerge(SView draggee, int centerX, int centerY) {
        boolean mergeSuccess = mergeSView(draggee, mMerger);
        return mergeSuccess;
    }

    /**
     * Acts on mDragAction as last committed by the resolver, not on the pointer position at drop
     * time.
     */
    protected boolean onDragDrop(SView draggee, SView shadow, int centerX, int centerY) {
        int action = getAction(); 
        
        boolean retVal = true;
        switch(action) {
        case ACTION_PUSH:
            Logit.d(LOG_TAG, "onDragDrop ACTION_PUSH mEmptySeat = " + mEmptySeat);
            Debug.asserts(isValidSeat(mEmptySeat));
            if (mPushMergeMode == MODE_BOTH_PUSH_MERGE) {
                dropWithActionPush(draggee, centerX, centerY);
            } else {
                mPushMergeCallback.doDropDown(draggee, mEmptySeat);
            }
            // Clearing the hole makes the reset's compaction return early, so the seat just filled
            // stays in place.
            mEmptySeat = -1;
            Logit.d(LOG_TAG, "onDragDrop->ACTION_PUSH mEmptySesat = -1");
            break;

        case ACTION_MERGE:
            Logit.d(LOG_TAG, "onDragDrop ACTION_MERGE");
            retVal = dropWithActionMerge(draggee, centerX, centerY);
            break;
            
        case ACTION_NONE:
            Logit.d(LOG_TAG, "onDragDrop ACTION_NONE");
            retVal  = false;
            break;

        default:
             ;
        }
        // Forces the reset to run even if an earlier reset already happened during this drag.
        mAlreadyReset = false;
        resetDragStatus();
        
        return retVal;
    }

    /**
     * Page-level hooks: pushToScreen carries a view to another page, popFinalScreenToPage pulls
     * items back after compaction, and the two drop methods handle drops in push-only mode.
     */
    interface PushMergeCallback{
        public void pushToScreen(int pos, SView sv);
        public void popFinalScreenToPage(int childCount,int pageIndex);
        public void doDropDown(SView draggee, int seat);
        public void doDefaultDrop(SView draggee, int seat);
    }
    
    /**
     * Runs on the scheduler after the delay and commits the action for the current resolving seat.
     */
    class delayedPushMergeResolver implements Runnable {
        private SView mDraggee;
        @Override
        public void run() {
            // The action is recomputed here, so a merge also requires the centres to still be
            // close when the delay ends.
            int action = resolveAction(mDraggee,mResolvingSeat);
            mDragAction = action; // update action
            
            if(ACTION_PUSH == action) {
                Logit.d(LOG_TAG,"ACTION_PUSH");
                int newSeat = findPushResolvingSeat(mDraggee,mResolvingSeat);
                pushTarget(newSeat);
                // The drop handler is re-bound so a default drop lands in the newly opened hole.
                setDefaultDropTo(mEmptySeat);
            } else if (ACTION_MERGE == action) {
                Logit.d(LOG_TAG,"ACTION_MERGE");
                SView stub = mUtils.getSViewBySeat(mResolvingSeat);
                mergeIn(mDraggee, stub);
            }
        }

        /**
         * May shift the push target one column toward the draggee's centre when that neighbour
         * lies no farther from the hole than the resolving seat.
         */
        private int findPushResolvingSeat(SView draggee, int resolvingSeat) {
            SView resolvingSv = mUtils.getSViewBySeat(resolvingSeat);
            // Candidate cell from the draggee's top-left corner, relative to the desktop layer; it
            // only gates the adjustment below, requiring that cell to be occupied.
            int candiCol = draggee.getX() / mCellW;
            int candiRow = (draggee.getY() - LayerManager.getDesktopLayer().getY()) / mCellH;
            if (candiCol < 0) { candiCol = 0; }
            if (candiRow < 0) { candiRow = 0; }
            final int preCandiSeat = candiCol + candiRow * mCols;
            final SView candiSv = mUtils.getSViewBySeat(preCandiSeat);
            // Without an occupant at both the resolving seat and the candidate cell, the resolving
            // seat is returned unchanged.
            if (resolvingSv != null && candiSv != null) {
                // compare mResolvingSeat and CandiSeat, 
                // we choose the left one or right one in the same row.
                int resolvingCenterX = resolvingSv.getCenterX();
                int candiCenterX = draggee.getCenterX();
                final int extraCol = 1;
                // The column check keeps the neighbour in the same row; seat 3 on a 4-column grid
                // has no right neighbour.
                final int col = resolvingSeat % mCols;
                int candiSeat;
                //the same row...
                if(candiCenterX - resolvingCenterX > 0) {
                    // A right neighbour is chosen only when it is occupied and still in this row;
                    // otherwise the resolving seat stays.
                    if (mUtils.getSViewBySeat(resolvingSeat + extraCol) != null
                            && (col + extraCol) < mCols) {
                        candiSeat = resolvingSeat + extraCol;    
                    } else {
                        candiSeat = resolvingSeat;
                    }
                } else {
                    // A left neighbour is chosen only when it exists in this row and is occupied.
                    if (resolvingSeat == 0 
                            || mUtils.getSViewBySeat(resolvingSeat - extraCol) == null 
                                || (col - extraCol) < 0) {
                        candiSeat = resolvingSeat;
                    } else {
                        candiSeat = resolvingSeat - extraCol;
                    }
                }
                
                int navilResolvingSeat = mUtils.convertToNavilSeat(resolvingSeat);
                int navilCandiSeat = mUtils.convertToNavilSeat(candiSeat);
                int navilEmptySeat;
                if (mEmptySeat != -1) {
                    navilEmptySeat = mUtils.convertToNavilSeat(mEmptySeat);
                } else {
                    // With no hole, distances are measured from one past the last seat, as if the
                    // hole were at the page end.
                    navilEmptySeat = mCols * mRows;
                }
                Logit.d(LOG_TAG, "navilResolvingSeat = " + navilResolvingSeat + 
                        ", navilCandiSeat = " + navilCandiSeat +
                        ", navilEmptySeat = " + navilEmptySeat);
                // Ties favour the neighbour. Example: hole 10, resolving 6, neighbour 7 gives 3 <=
                // 4, so seat 7 is pushed.
                if(Math.abs(navilEmptySeat - navilCandiSeat) 
                        <= Math.abs(navilEmptySeat - navilResolvingSeat)){
                    resolvingSeat = candiSeat;
                }
            }
            return resolvingSeat;
        }
        
        /**
         * Stores the draggee the next run resolves for; each reschedule overwrites it.
         */
        public void setCandidates(SView draggee) {
            mDraggee = draggee;
        }
    }
}
