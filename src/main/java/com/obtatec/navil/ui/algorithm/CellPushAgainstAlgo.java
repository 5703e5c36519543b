/*
 * Works out how views on a column-by-row cell grid are shoved aside when a dragged view's shadow
 * rectangle lands on them, and which views must then be animated to new or original positions.
 * initPlayground turns a grid of SViews into a working grid of SViewSqueezeInfo records, where one
 * shared record covers every cell of a view's footprint, and keeps a snapshot of it. Each
 * pushAgainst call restores the working grid from that snapshot and asks the Callback for the
 * shadow rectangle. It then pushes the covered views rightwards, and any it could not move
 * leftwards, recursing into whatever blocks each target spot, and either reports the result
 * through tellOut or reverts the grid. mbMarked flags views currently in transit and
 * mOrigLocationMap remembers their first positions for reverting; reset must run before
 * initPlayground is called again with the same dimensions.
 */
package com.obtatec.navil.ui.algorithm;

import android.graphics.Point;
import android.graphics.Rect;

import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.animation.SViewAnimatorRelay;
import com.obtatec.navil.ui.animation.SViewTranslateAnimator;
import com.obtatec.navil.ui.animation.SViewTranslateAnimator.SViewTranslateAnimateInfo;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.workspace.Cell;
import com.obtatec.navil.utils.Logit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CellPushAgainstAlgo {
    
    /**
     * Per-view record of where the view started (mOrigRect) and where the last successful push put
     * it (mNewRect), both in cell units; tellOut animates a view back to mOrigRect once a later
     * push no longer displaces it.
     */
    public static class SViewModifiedInfo {
        public SViewAnimatorRelay mAnimRelay = new SViewAnimatorRelay();
        public SView mSView;
        public Rect mOrigRect = new Rect();
        public Rect mNewRect = new Rect();
        @Override
        public String toString() {
            return "SViewModifiedInfo [mAnimRelay=" + mAnimRelay + ", mSView="
                    + mSView + ", mOrigRect=" + mOrigRect + ", mNewRect="
                    + mNewRect + "]";
        }
    }

    /**
     * Pixel positions of a view's top-left corner, computed as cell coordinates times cell width
     * or height; getSqueezingInfo sets all three points to the starting position and tellOut
     * rewrites mTo with the destination.
     */
    public static class SViewTranslateInfo {
        public SView mSView;
        public Point mFrom = new Point();
        public Point mTo = new Point();
        public Point mOrig = new Point();
        @Override
        public String toString() {
            return "SViewTranslateInfo [mFrom=" + mFrom + ", mTo=" + mTo
                    + ", mOrig=" + mOrig + "]";
        }
    }

    /**
     * Working-grid entry for one view: mRect is its footprint in cell units with exclusive right
     * and bottom, and the same object sits in every cell of that footprint. mbMarked means the
     * view is scheduled to move in the current push, so isEmpty treats its cells as free and
     * settleOnScreen may overwrite them.
     */
    public static class SViewSqueezeInfo {
        public SView mSView;
        public final Rect mRect = new Rect();
        boolean mbMarked;

        @Override
        public String toString() {
            return "SViewSqueezeInfo [mSView=" + mSView + ", mRect=" + mRect
                    + ", mbMarked=" + mbMarked + "]";
        }

        /**
         * mbMarked is not copied, so every copy made by deepCopyScreen starts unmarked.
         */
        public SViewSqueezeInfo makeCopy() {
            SViewSqueezeInfo info = new SViewSqueezeInfo();
            info.mSView = this.mSView;
            info.mRect.set(this.mRect);
            return info;
        }
    }

    private final int RIGHT = 2;

    /**
     * Both grids are indexed [column][row]; mScreen is rebuilt from mOrigScreen at the start of
     * every push and is where moves happen, while mOrigScreen keeps the layout captured by
     * initPlayground.
     */
    SViewSqueezeInfo[][] mScreen;
    SViewSqueezeInfo[][] mOrigScreen;
    /**
     * Like mScreen, each non-null slot shares one object across all cells of the view's original
     * footprint, so any of those cells reaches the same info.
     */
    SViewTranslateInfo[][] mTranslateInfos;
    SViewModifiedInfo[][] mModifiedInfos;
    /**
     * Filled lazily by getTranslateAnim and getTranslateAnimateInfo and kept until reset cancels
     * and clears them.
     */
    SViewTranslateAnimator[][] mTranslateAnims;
    SViewTranslateAnimateInfo[][] mTranslateAnimInfos;

    private int mColNum;
    private int mRowNum;
    private int mCellWidth;
    private int mCellHeight;
    private Callback mCallback;
    
    public SViewComparator sSViewComparator = new SViewComparator();

    /**
     * Orders views by row-major index of their cell, row times column count plus column; with
     * mColNum 4, a cell at column 1, row 2 gets index 9 and sorts after one at column 3, row 1
     * with index 7.
     */
    public class SViewComparator implements Comparator<SView> {

        @Override
        public int compare(SView sv1, SView sv2) {
            Cell c1 = sv1.getCell();
            Cell c2 = sv2.getCell();
            int id1 = c1.mY*mColNum+c1.mX;
            int id2 = c2.mY*mColNum+c2.mX;
            
            return id1<id2?-1:(id1==id2?0:1);
        }        
        
    }

    /**
     * Sorts in descending row-major index of the rect's top-left cell, so views later in reading
     * order come first; with mColNum 4, rects starting at index 9 and 7 end up as 9 then 7. Used
     * before pushing right.
     */
    public final Comparator<SViewSqueezeInfo> SViewSqueezeInfoComp_GreaterThen = new Comparator<SViewSqueezeInfo>() {
        @Override
        public int compare(SViewSqueezeInfo svo1, SViewSqueezeInfo svo2) {
            Rect r1 = svo1.mRect;
            Rect r2 = svo2.mRect;
            int id1 = r1.top * mColNum + r1.left;
            int id2 = r2.top * mColNum + r2.left;
            return id2 - id1;
        }
    };

    /**
     * The reverse of the comparator above, ascending row-major index, used before pushing left.
     */
    public final Comparator<SViewSqueezeInfo> SViewSqueezeInfoComp_LessThen = new Comparator<SViewSqueezeInfo>() {
        @Override
        public int compare(SViewSqueezeInfo svo1, SViewSqueezeInfo svo2) {
            Rect r1 = svo1.mRect;
            Rect r2 = svo2.mRect;
            int id1 = r1.top * mColNum + r1.left;
            int id2 = r2.top * mColNum + r2.left;
            return -(id2 - id1);
        }
    };
    
    /**
     * When the slot is empty, a new object is returned without being stored in the array.
     */
    private SViewModifiedInfo getModifiedInfo(int x, int y) {
        SViewModifiedInfo info = mModifiedInfos[x][y];
        if (info == null) {
            info = new SViewModifiedInfo();
        }
        return info;
    }
    
    public SViewTranslateInfo getTranslateInfo(int x, int y) {
        SViewTranslateInfo info = mTranslateInfos[x][y];
        if (info == null) {
            info = new SViewTranslateInfo();
        }
        return info;
    }
    
    /**
     * Returns null for an empty cell.
     */
    public SViewSqueezeInfo getSqueezeInfo(int x, int y) {
        SViewSqueezeInfo info = mScreen[x][y];
        return info;
    }

    /**
     * Indexes by the view's Cell, which this class never updates, so the lookup always uses the
     * view's starting position; getSqueezingInfo stored the same info across the whole footprint,
     * so it is found there.
     */
    public SViewModifiedInfo getModifiedInfo(SView sv) {
        Cell cell = sv.getCell();
        Debug.asserts(cell!=null);
        SViewModifiedInfo info = getModifiedInfo(cell.mX, cell.mY);
        info.mSView = sv;
        return info;
    }
    
    public SViewTranslateInfo getTranslateInfo (SView sv) {
        Cell cell = sv.getCell();
        Debug.asserts(cell!=null);
        SViewTranslateInfo info = getTranslateInfo(cell.mX,cell.mY);
        info.mSView = sv;
        return info;
    }

    /**
     * Created once per starting cell and then reused on later calls; reset cancels it and drops
     * it.
     */
    public SViewTranslateAnimator getTranslateAnim(SView sv) {
        Cell cell = sv.getCell();
        Debug.asserts(cell != null);
        SViewTranslateAnimator info = mTranslateAnims[cell.mX][cell.mY];
        if (info == null) {
            info = new SViewTranslateAnimator();
            mTranslateAnims[cell.mX][cell.mY] = info;
        }
        return info;
    }

    /**
     * The view is bound only when the info is first created; later calls return the stored
     * instance unchanged.
     */
    public SViewTranslateAnimateInfo getTranslateAnimateInfo(SView sv) {
        Cell cell = sv.getCell();
        Debug.asserts(cell != null);
        SViewTranslateAnimateInfo info = mTranslateAnimInfos[cell.mX][cell.mY];
        if (info == null) {
            info = new SViewTranslateAnimateInfo();
            info.setSView(sv);
            mTranslateAnimInfos[cell.mX][cell.mY] = info;
        }
        return info;
    }

    /**
     * Number of empty cells found by the last initPlayground; pushAgainst only logs it.
     */
    private int mVacentCount = 0;

    /**
     * The screen array must be indexed [column][row] with a view placed in every cell of its
     * footprint, and cell sizes must be positive because they scale cell positions into pixels.
     */
    public void initPlayground(int colNum, int rowNum,int cellWidth,int cellHeight, SView[][] screen) {
        if (screen.length != colNum || screen[0].length != rowNum) {
            Debug.asserts(false, "colNum=" + colNum + ";rowNum=" + rowNum
                    + ";screen.length=" + screen.length + ";screen[0].length="
                    + screen[0].length);
        }
        
        // mOrigLocationMap is cleared at the end of each push and by reset, so leftover entries
        // mean a push did not finish or reset was skipped.
        if (mOrigLocationMap.isEmpty()==false) {
            Debug.asserts(false, "You need to reset it ?");
        }
        
        if (cellWidth<=0 || cellHeight<=0) {
            Debug.asserts(false, "cellWidth="+cellWidth+",cellHeight="+cellHeight);
        }
        
        // Arrays are only replaced when the dimensions change. With the same size, the old arrays
        // are reused and must already be empty.
        this.mCellWidth=cellWidth;
        this.mCellHeight=cellHeight;
        // getSqueezingInfo asserts that the slots it fills start out null, so reused arrays must
        // have been emptied by reset.
        if (this.mColNum != colNum || this.mRowNum != rowNum) {
            this.mColNum = colNum;
            this.mRowNum = rowNum;
            mScreen = new SViewSqueezeInfo[colNum][rowNum];
            mOrigScreen = new SViewSqueezeInfo[colNum][rowNum];
            mTranslateInfos = new SViewTranslateInfo[colNum][rowNum];
            mModifiedInfos = new SViewModifiedInfo[colNum][rowNum];
            mTranslateAnims = new SViewTranslateAnimator[colNum][rowNum];
            mTranslateAnimInfos = new SViewTranslateAnimateInfo[colNum][rowNum];
        }

        // Builds the working grid plus translate and modified infos and returns the empty-cell
        // count.
        mVacentCount = getSqueezingInfo(screen, mScreen, mTranslateInfos,
                mModifiedInfos);
        // The snapshot lets every later push start from this layout rather than from the previous
        // push's result.
        deepCopyScreen(mScreen, mOrigScreen);
    }

    public Rect getShadowCellForSView(SView ufo) {     
        return mCallback.getShadowCellForSView(ufo);
    }

    public void setCallback(Callback cb) {
        mCallback = cb;
    }

    public static interface Callback {

        Rect getShadowCellForSView(SView sv);
    }

    /**
     * Returns true and fills the lists only if the shadow area could be cleared. animateViews
     * gains every view that needs an animation; modifiedViews is both input and output: on entry
     * it lists views displaced by the previous push, and on success it is replaced with those
     * displaced now.
     */
    public boolean pushAgainst(SView ufo, ArrayList<SView> animateViews,
            ArrayList<SView> modifiedViews) {
        // deep copy
        SViewSqueezeInfo[][] screen = mScreen;
        // Rebuilds mScreen from fresh unmarked copies, discarding any moves from an earlier call.
        deepCopyScreen(mOrigScreen, screen);

        final Cell draggeeCell = ufo.getCell();
        Debug.asserts(draggeeCell != null);

        final int SPAN_HORZ = draggeeCell.mXSpan;
        final int SPAN_VERT = draggeeCell.mYSpan;
        Debug.asserts(SPAN_HORZ > 0 && SPAN_VERT > 0);

        Rect ufoShadow = getShadowCellForSView(ufo);

        Logit.d("jipf-ls", "ufoShadow =" + ufoShadow + ";ufo=" + ufo);

        ArrayList<SViewSqueezeInfo> warmHeartedSViews = new ArrayList<SViewSqueezeInfo>();
        getOccupyingSViews(ufoShadow, warmHeartedSViews, screen);

        // A shortfall of empty cells is only logged; the push is still attempted.
        int needCellsCount = ufoShadow.width() * ufoShadow.height();
        if (mVacentCount < needCellsCount) {
            Logit.d("push", "nopush vacent=" + mVacentCount + ";needed="
                    + needCellsCount);
        }

        Rect ufoCellArea = ufoShadow;

        int[] dir = new int[] { RIGHT };

        Logit.d("push", "ufoCellArea=" + ufoCellArea);
        boolean ret = pushAgainstRecursive(ufoCellArea, screen, dir);
        // On failure pushAgainstRecursive has already reverted the grid and both lists are left as
        // they were.
        if (ret) {
            tellOut(screen, animateViews, modifiedViews);
        }
        Logit.d("push", "animateViews=" + animateViews + ";modifiedViews="
                + modifiedViews);
        return ret;
    }

    private void mark(ArrayList<SViewSqueezeInfo> warmHeartedSViews) {
        for (SViewSqueezeInfo svInfo : warmHeartedSViews) {
            svInfo.mbMarked = true;
        }
    }

    private void unMark(ArrayList<SViewSqueezeInfo> warmHeartedSViews) {
        for (SViewSqueezeInfo svInfo : warmHeartedSViews) {
            svInfo.mbMarked = false;
        }
    }

    /**
     * Adds each distinct view whose record lies in any cell of cellRect, once per view even when
     * it spans several cells; cellRect must lie inside the grid with non-empty width and height,
     * as the asserts check.
     */
    private void getOccupyingSViews(Rect cellRect,
            ArrayList<SViewSqueezeInfo> occupyingSViews,
            SViewSqueezeInfo[][] screen) {
        int x = cellRect.left;
        int y = cellRect.top;
        int xe = cellRect.right;
        int ye = cellRect.bottom;

        Debug.asserts(x >= 0 && x < mColNum && y >= 0 && y < mRowNum, "x=" + x
                + ";y=" + y);
        Debug.asserts(xe > 0 && xe <= mColNum && ye > 0 && ye <= mRowNum,
                "xe=" + xe + ";ye=" + ye);

        for (int x0 = x; x0 < xe; x0++) {
            for (int y0 = y; y0 < ye; y0++) {
                SViewSqueezeInfo info = screen[x0][y0];
                if (info != null && occupyingSViews.contains(info) == false) {
                    occupyingSViews.add(info);
                }
            }
        }
    }

    /**
     * Compares each view's settled rect with its unchanged Cell to find views that moved, records
     * their new rect and pixel target, and sends views displaced earlier but no longer displaced
     * back to their original pixel position.
     */
    private void tellOut(SViewSqueezeInfo[][] screen,
            ArrayList<SView> animateViews, ArrayList<SView> modifiedViews) {

        ArrayList<SView> curModifiedViews = new ArrayList<SView>();

        for (int i = 0; i < mColNum; i++) {
            for (int j = 0; j < mRowNum; j++) {
                SViewSqueezeInfo info = screen[i][j];
                if (info != null) {
                    SView sv = info.mSView;
                    // Views that did not move are never added to curModifiedViews, so a multi-cell
                    // unmoved view is checked once per cell it covers; that only repeats the same
                    // comparison.
                    if (curModifiedViews.contains(sv) == false) {
                        Debug.asserts(info.mbMarked == false, "info.mRect="
                                + info.mRect);
                        Rect r = info.mRect;
                        Cell origCell = sv.getCell();
                        // Moves only translate a rect, so its size must still match the Cell span.
                        Debug.asserts(origCell.mXSpan == r.width()
                                && origCell.mYSpan == r.height());
                        if (origCell.mX == r.left && origCell.mY == r.top) {
                            // position unchanged
                        } else {
                            SViewModifiedInfo mi = getModifiedInfo(sv);
                            mi.mNewRect.set(r);
                            curModifiedViews.add(sv);
                            if (animateViews.contains(sv) == false) {
                                animateViews.add(sv);
                            }

                            SViewTranslateInfo ti = getTranslateInfo(sv);
                            Point to = ti.mTo;
                            // With cellWidth 100 and cellHeight 120, a rect now at column 2, row 1
                            // gets the target pixel position (200, 120).
                            to.set(r.left * mCellWidth, r.top * mCellHeight);
                        }
                    }
                }
            }
        }
        
        //on longclick the sview to move and then moveout
        //this will become a modified element needed to animate to their home
        for (SView sv : modifiedViews) {
            if (curModifiedViews.contains(sv) == false) {
                SViewTranslateInfo ti = getTranslateInfo(sv);
                SViewModifiedInfo mi = getModifiedInfo(sv);
                
                Point to = ti.mTo;
                Rect home = mi.mOrigRect;
                to.set(home.left*mCellWidth, home.top*mCellHeight);
                if (animateViews.contains(sv) == false) {
                    animateViews.add(sv);
                }
            }
        }
        
        //transfer
        modifiedViews.clear();
        modifiedViews.addAll(curModifiedViews);
        curModifiedViews.clear();
    }

    /**
     * Returns true when every cell of r is null or holds a marked view; marked views are about to
     * leave, so their cells count as free.
     */
    private boolean isEmpty(SViewSqueezeInfo[][] screen, Rect r) {
        int right = r.right;
        int bottom = r.bottom;
        int left = r.left;
        int top = r.top;
        boolean bRet = true;
        outer: for (int i = left; i < right; i++) {
            for (int j = top; j < bottom; j++) {
                SViewSqueezeInfo sinfo = screen[i][j];
                if (sinfo != null) {
                    if (sinfo.mbMarked == false) {
                        bRet = false;
                        break outer;
                    } 
                }
            }
        }
        Logit.d("push", "isEmpty r=" + r + ";bRet=" + bRet);
        return bRet;
    }

    /**
     * First recorded rect of every view moved during the current push; cleared at the end of each
     * pushAgainstRecursive call.
     */
    private HashMap<SViewSqueezeInfo,Rect> mOrigLocationMap 
    = new HashMap<SViewSqueezeInfo,Rect>();

    /**
     * Keeps only the first rect seen, so after several moves of the same view the entry still
     * holds its position before the push.
     */
    public void record(SViewSqueezeInfo info) {
        if (mOrigLocationMap.containsKey(info) == false) {
            mOrigLocationMap.put(info, new Rect(info.mRect));
        }
    }

    /**
     * Takes every moved view off the grid before putting any back, so no view is resettled onto a
     * cell still held by another moved view, which settleOnScreen would assert on unless that view
     * were marked.
     */
    public void revert() {
        Set<SViewSqueezeInfo> keySet = mOrigLocationMap.keySet();
        Iterator<SViewSqueezeInfo> iterator = keySet.iterator();
        while(iterator.hasNext()) {
            SViewSqueezeInfo info = iterator.next();
            clearFromScreen(info,mScreen);
        }
        
        iterator = keySet.iterator();
        while(iterator.hasNext()) {
            SViewSqueezeInfo info = iterator.next();
            Rect old = mOrigLocationMap.get(info);
            info.mRect.set(old);            
            settleOnScreen(info,mScreen);
        }
    }

    /**
     * Pushes the views in order to the right of areaToClear, clearing each target spot
     * recursively, and returns how many leading views were moved; a result smaller than the list
     * size means the push stopped at that index, and views already moved stay moved and recorded
     * for revert.
     */
    private int pushAgainstRecursiveRight(Rect areaToClear,
            ArrayList<SViewSqueezeInfo> warmHeartedSViews,
            SViewSqueezeInfo[][] screen,
            ArrayList<Rect> hardArea) {

        /**
         * 
         * for(warmHeartedSView:warmHeartedSViews){
         *     if its target place is empty, move it
         *     else
         *       getOccupyingSViews
         *       if all of them are marked (cycle)
         *          move it
         *       else
         *           mark all occpying
         *           sort it accordingly
         *           pushAgainstRecursive
         *           recover marked
         * }
         * return the number of settled views
         */
        Rect tR = new Rect();
        Point offset = new Point();
        int length = warmHeartedSViews.size();
        int i = 0;
        
        for (; i < length; i++) {
            SViewSqueezeInfo svInfo = warmHeartedSViews.get(i);
            Rect r = svInfo.mRect;
            Logit.d("push", "pushing r=" + r);
            offset.set(0, 0);
            getOffsetForClearoutThroughRight(r, areaToClear,
                    screen, offset);
            int x = offset.x;
            int y = offset.y;
            // directly move
            // a special notes if offset is 0 . No move at all
            if (x == 0 && y == 0) {
                // A zero offset means the scan reached the bottom of the grid without finding a
                // spot outside areaToClear.
                break;
            } else {
                tR.set(r);
                tR.offset(x, y);
                // hardArea holds the areas that enclosing calls are clearing; landing on one would
                // refill space an outer level needs empty.
                if (touchingHardArea(tR, hardArea)) {
                    break;
                }
                
                if (isEmpty(screen, tR)) {
                    record(svInfo);
                    move(x, y, svInfo, screen);
                    svInfo.mbMarked = false;
                } else {
                    ArrayList<SViewSqueezeInfo> tWH = new ArrayList<SViewSqueezeInfo>();
                    getOccupyingSViews(tR, tWH, screen);
                    tWH.remove(svInfo);
                    // Every view in the way is already marked for moving, so the view is placed
                    // and the marked views are left to resettle themselves when their turn comes.
                    if (isMarked(tWH)) {
                        // break cycle
                        // move it
                        record(svInfo);
                        move(x, y, svInfo, screen);
                        svInfo.mbMarked = false;
                    } else {

                        // The blockers are sorted and marked before recursing so that they count
                        // as free to each other while they are shuffled.
                        Collections.sort(tWH, SViewSqueezeInfoComp_GreaterThen);

                        mark(tWH);

                        // hardArea works as a stack: the current area is pushed before descending
                        // and popped right after, so only ancestors' areas are in it during the
                        // recursive call.
                        hardArea.add(areaToClear);
                        int numSettled = pushAgainstRecursiveRight(
                                tR, tWH, screen,hardArea);
                        hardArea.remove(hardArea.size()-1);

                        unMark(tWH);

                        if (numSettled != tWH.size()) {
                            // failed to push it to empty area
                            return i;
                        } else {
                            Debug.asserts(isEmpty(screen, tR)
                                    && !touchingHardArea(tR,hardArea));
                            // if all clear, move it .
                            record(svInfo);
                            // tR was built as r plus (x, y), so these equal x and y; r is read
                            // before move shifts it because it is the same object as svInfo.mRect.
                            int offsetX = tR.left - r.left;
                            int offsetY = tR.top - r.top;
                            move(offsetX, offsetY, svInfo, screen);
                            svInfo.mbMarked = false;

                        }
                    }
                }
            }
        }

        return i;
    }

    private boolean touchingHardArea(Rect tR, ArrayList<Rect> hardArea) {
        for (Rect r:hardArea) {
            if (Rect.intersects(r, tR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of pushAgainstRecursiveRight: targets come from the leftward scan, and blockers are
     * sorted in ascending order before the recursive call.
     */
    private int pushAgainstRecursiveLeft(Rect areaToClear,
            ArrayList<SViewSqueezeInfo> warmHeartedSViews,
            SViewSqueezeInfo[][] screen,
            ArrayList<Rect> hardArea) {

        Rect tR = new Rect();
        Point offset = new Point();
        int length = warmHeartedSViews.size();
        int i = 0;
        
        for (; i < length; i++) {
            SViewSqueezeInfo svInfo = warmHeartedSViews.get(i);
            Rect r = svInfo.mRect;
            Logit.d("push", "pushing r=" + r);
            offset.set(0, 0);
            getOffsetForClearoutThroughLeft(r, areaToClear,
                    screen, offset);
            int x = offset.x;
            int y = offset.y;
            // directly move
            // a special notes if offset is 0 . No move at all
            if (x == 0 && y == 0) {
                break;
            } else {
                tR.set(r);
                tR.offset(x, y);
                
                if (touchingHardArea(tR, hardArea)) {
                    break;
                }
                
                if (isEmpty(screen, tR)) {
                    record(svInfo);
                    move(x, y, svInfo, screen);
                    svInfo.mbMarked = false;
                } else {
                    ArrayList<SViewSqueezeInfo> tWH = new ArrayList<SViewSqueezeInfo>();
                    getOccupyingSViews(tR, tWH, screen);
                    tWH.remove(svInfo);
                    if (isMarked(tWH)) {
                        // break cycle
                        // move it
                        record(svInfo);
                        move(x, y, svInfo, screen);
                        svInfo.mbMarked = false;
                    } else {
                        Collections.sort(tWH, SViewSqueezeInfoComp_LessThen);

                        mark(tWH);
                        hardArea.add(areaToClear);
                        int numSettled = pushAgainstRecursiveLeft(
                                tR, tWH, screen,hardArea);
                        unMark(tWH);
                        hardArea.remove(hardArea.size()-1);

                        if (numSettled != tWH.size()) {
                            // failed to push it to empty area
                            return i;
                        } else {
                            Debug.asserts(isEmpty(screen, tR)
                                    && !touchingHardArea(tR,hardArea));
                            // if all clear, move it .
                            record(svInfo);
                            int offsetX = tR.left - r.left;
                            int offsetY = tR.top - r.top;
                            move(offsetX, offsetY, svInfo, screen);
                            svInfo.mbMarked = false;
                            
                        }
                    }
                }
            }
        }
        
        return i;
    }

    /**
     * Returns true for an empty list.
     */
    private boolean isMarked(ArrayList<SViewSqueezeInfo> candis) {
        for (SViewSqueezeInfo info : candis) {
            if (info.mbMarked == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries to clear areaToClear on the given grid, first by pushing all covering views right and
     * then the rest left, and reverts every move if neither pass settles them all. The dirs
     * parameter is not read.
     */
    private boolean pushAgainstRecursive(Rect areaToClear,
            SViewSqueezeInfo[][] screen, int[] dirs) {

        boolean ret = false;

        ArrayList<SViewSqueezeInfo> warmHeartedSViews = new ArrayList<SViewSqueezeInfo>();
        ArrayList<SViewSqueezeInfo> warmHeartedSViewsCopy = new ArrayList<SViewSqueezeInfo>();
        ArrayList<Rect> hardArea = new ArrayList<Rect>();
        getOccupyingSViews(areaToClear, warmHeartedSViews, screen);
        warmHeartedSViewsCopy.addAll(warmHeartedSViews);
        // Marking every covering view first lets them be shuffled among each other's cells.
        mark(warmHeartedSViews);
        
        int numSettled = -1;
        // try right first
        {
            Collections.sort(warmHeartedSViews,SViewSqueezeInfoComp_GreaterThen);

            numSettled = pushAgainstRecursiveRight(areaToClear,
                    warmHeartedSViews, screen,hardArea);
            if (numSettled == warmHeartedSViews.size()) {
                ret = true;
                Debug.asserts(hardArea.isEmpty());
            }
        }

        if (!ret) {
            // right failed, need to try left.
            for (int i = 0; i < numSettled; i++) {
                warmHeartedSViews.remove(0);
            }
            Collections.sort(warmHeartedSViews, SViewSqueezeInfoComp_LessThen);

            numSettled = pushAgainstRecursiveLeft(areaToClear, warmHeartedSViews, screen, hardArea);     
            if (numSettled == warmHeartedSViews.size()) {
                Debug.asserts(hardArea.isEmpty());
                ret=true;
            } 
        }
        
        if (!ret) {
            //revert any change
            revert();
        }
        
        // Must be cleared so the next push records fresh starting positions and initPlayground's
        // empty-map check passes.
        mOrigLocationMap.clear();
        unMark(warmHeartedSViews);
        return ret;
    }

    /**
     * Only clears cells that still hold this record, so a cell already taken over by another view
     * during a move is left alone.
     */
    private void clearFromScreen(SViewSqueezeInfo svInfo,
            SViewSqueezeInfo[][] screen) {
        Rect r = svInfo.mRect;
        int left = r.left;
        int right = r.right;
        int top = r.top;
        int bottom = r.bottom;
        for (int i = left; i < right; i++) {
            for (int j = top; j < bottom; j++) {
                if (screen[i][j] == svInfo) {
                    screen[i][j] = null;
                }
            }
        }
    }

    /**
     * Writes the record into every cell of its rect; the cells must be empty or hold a marked
     * view, whose own clearFromScreen later skips the overwritten cells.
     */
    private void settleOnScreen(SViewSqueezeInfo svInfo,
            SViewSqueezeInfo[][] screen) {
        Rect r = svInfo.mRect;
        int left = r.left;
        int right = r.right;
        int top = r.top;
        int bottom = r.bottom;
        for (int i = left; i < right; i++) {
            for (int j = top; j < bottom; j++) {
                SViewSqueezeInfo destInfo = screen[i][j];
                Debug.asserts(destInfo == null || destInfo.mbMarked);
                screen[i][j] = svInfo;
            }
        }
    }

    /**
     * Clearing must happen before the offset, since clearFromScreen locates cells through the same
     * mRect that offset changes.
     */
    private void move(int offsetX, int offsetY, SViewSqueezeInfo svInfo,
            SViewSqueezeInfo[][] screen) {
        if (svInfo != null) {
            clearFromScreen(svInfo,screen);
            svInfo.mRect.offset(offsetX, offsetY);
            settleOnScreen(svInfo, screen);
        }
    }
    
    /**
     * Finds where r can go to the left without overlapping areaToClear, writing the offset into
     * offsetPoint, which stays (0, 0) when no row at or above r has room. Example with mColNum 4:
     * area columns 1 to 3 on row 1 and r at columns 1 to 3 on row 1 (width 2) start at left -1, so
     * the row is skipped and the scan wraps to columns 2 to 4 on row 0, giving offset (1, -1).
     */
    private void getOffsetForClearoutThroughLeft(Rect r, Rect areaToClear,
            SViewSqueezeInfo[][] screen, Point offsetPoint) {
        Debug.asserts(Rect.intersects(r, areaToClear));

        int right = r.right;
        int left = areaToClear.left;
        int offsetX = left - right;

        // start just left of the area to clear
        Rect tR = new Rect(r);
        // Rect.intersects treats rects that only share an edge as disjoint, so this first
        // candidate fits unless it runs off the left edge.
        tR.offset(offsetX, 0);

        // scan leftwards, then wrap to the right end of the row above
        while (tR.top >= 0) {
            while (tR.left >= 0) {
                if (Rect.intersects(areaToClear, tR) == false) {
                    offsetPoint.set(tR.left - r.left, tR.top - r.top);
                    return;
                }
                // try next
                tR.offset(-1, 0);
            }

            // Right-aligns the candidate in the previous row: new left = mColNum minus width.
            tR.offset(mColNum - tR.width() - tR.left, -1);
        }
    }

    /**
     * Finds where r can go to the right without overlapping areaToClear, writing the offset into
     * offsetPoint, which stays (0, 0) when no row at or below r has room. Example with mColNum 4:
     * area columns 2 to 4 on row 0 and r at columns 2 to 3 start at left 4, which overflows, so
     * the scan wraps to columns 0 to 1 on row 1, giving offset (-2, 1).
     */
    private void getOffsetForClearoutThroughRight(Rect r, Rect areaToClear,
            SViewSqueezeInfo[][] screen, Point offsetPoint) {
        Debug.asserts(Rect.intersects(r, areaToClear));

        int left = r.left;
        int right = areaToClear.right;
        int offsetX = right - left;

        // start just right of the area to clear
        Rect tR = new Rect(r);
        tR.offset(offsetX, 0);

        // scan rightwards, then wrap to the left end of the row below
        while (tR.bottom <= mRowNum) {
            while (tR.right <= mColNum) {
                if (Rect.intersects(areaToClear, tR) == false) {
                    offsetPoint.set(tR.left - r.left, tR.top - r.top);
                    return;
                }
                // try next
                tR.offset(1, 0);
            }

            // Moves the candidate to column 0 of the next row.
            tR.offset(0 - tR.left, 1);
        }
    }

    /**
     * Empties to first, then places one fresh copy of each view over its whole footprint; the null
     * check skips the other cells of a view already placed from its top-left cell, which the
     * column-major scan reaches first.
     */
    private void deepCopyScreen(SViewSqueezeInfo[][] from,
            SViewSqueezeInfo[][] to) {
        for (int i = 0; i < mColNum; i++) {
            for (int j = 0; j < mRowNum; j++) {
                to[i][j] = null;
            }
        }

        for (int i = 0; i < mColNum; i++) {
            for (int j = 0; j < mRowNum; j++) {
                if (to[i][j] == null) {
                    SViewSqueezeInfo info = copySqueezeInfo(from[i][j]);
                    if (info != null) {
                        Rect r = info.mRect;
                        int left = r.left;
                        int right = r.right;
                        int top = r.top;
                        int bottom = r.bottom;

                        for (int k = left; k < right; k++) {
                            for (int m = top; m < bottom; m++) {
                                to[k][m] = info;
                            }
                        }
                    }
                }
            }
        }
    }

    private static SViewSqueezeInfo copySqueezeInfo(SViewSqueezeInfo info) {
        return info != null ? info.makeCopy() : null;
    }

    /**
     * Fills screenRet, translateInfos and modifiedInfos from the SView grid and returns the number
     * of empty cells. The target arrays must start empty; a view's remaining cells are skipped
     * because the first visit already filled its whole footprint.
     */
    private int getSqueezingInfo(SView[][] screen,
            SViewSqueezeInfo[][] screenRet,
            SViewTranslateInfo[][] translateInfos,
            SViewModifiedInfo[][] modifiedInfos) {
        final int COLNUM = mColNum;
        final int ROWNUM = mRowNum;
        int vacentCount = 0;
        for (int i = 0; i < COLNUM; i++) {
            for (int j = 0; j < ROWNUM; j++) {
                SView sv = screen[i][j];
                Logit.d("push", "getSqueezingInfo screen[" + i + "][" + j
                        + "]=" + screen[i][j] + ";screenRet[" + i + "][" + j
                        + "]=" + screenRet[i][j]);
                if (sv == null) {
                    Debug.asserts(screenRet[i][j] == null);
                    vacentCount++;
                    Logit.d("push", "vacent i=" + i + ";j=" + j);
                } else {
                    if (screenRet[i][j] == null) {
                        Debug.asserts(translateInfos[i][j] == null);
                        Debug.asserts(modifiedInfos[i][j] == null);
                        
                        SViewSqueezeInfo info = new SViewSqueezeInfo();
                        info.mSView = sv;
                        Cell cell = sv.getCell();
                        int x = cell.mX;
                        int y = cell.mY;
                        // The column-major scan reaches a view's top-left cell first, so the first
                        // cell where it appears must be its own Cell position.
                        Debug.asserts(x == i && y == j, "x=" + x + ";i=" + i
                                + ";y=" + y + ";j=" + j);
                        int right = cell.getRight();
                        int bottom = cell.getBottom();
                        info.mRect.set(x, y, right, bottom);

                        SViewTranslateInfo ti = new SViewTranslateInfo();
                        int px = x*mCellWidth;
                        int py = y*mCellHeight;
                        ti.mFrom.set(px, py);
                        ti.mTo.set(px,py);
                        ti.mOrig.set(px, py);
                        ti.mSView = sv;
                        
                        SViewModifiedInfo mi = new SViewModifiedInfo();
                        mi.mNewRect.set(x, y, right, bottom);
                        mi.mOrigRect.set(x, y, right, bottom);
                        mi.mSView = sv;

                        for (int k = x; k < right; k++) {
                            for (int m = y; m < bottom; m++) {
                                screenRet[k][m] = info;
                                translateInfos[k][m] = ti;
                                modifiedInfos[k][m] = mi;
                            }
                        }
                    }
                }
            }
        }
        return vacentCount;

    }

    /**
     * Empties every grid, cancels and drops animators and clears animation infos, so
     * initPlayground can reuse arrays of the same size.
     */
    public void reset() {
        mOrigLocationMap.clear();
        
        SViewSqueezeInfo[][] screen = this.mScreen;
        SViewSqueezeInfo[][] origScreen = this.mOrigScreen;
        SViewTranslateInfo[][] trans = this.mTranslateInfos;
        SViewModifiedInfo[][] modis = this.mModifiedInfos;
        SViewTranslateAnimator[][] transAnims = this.mTranslateAnims;
        SViewTranslateAnimateInfo[][] animInfos = this.mTranslateAnimInfos; 
        
        for (int i = 0; i < mColNum; i++) {
            for (int j = 0; j < mRowNum; j++) {
                screen[i][j] = null;
                trans[i][j] = null;
                modis[i][j] = null;
                origScreen[i][j] = null;
                if (transAnims[i][j]!=null) {
                    transAnims[i][j].cancel();
                    transAnims[i][j]=null;
                }
                if (animInfos[i][j]!=null) {
                    animInfos[i][j].clear();
                    animInfos[i][j]=null;
                }
            }
        }
    }

    /**
     * Returns the working grid itself, which shows the result of the last push or the restored
     * layout after a failed one.
     */
    public SViewSqueezeInfo[][] getDynamicScreen() {
        return this.mScreen;
    }

}
