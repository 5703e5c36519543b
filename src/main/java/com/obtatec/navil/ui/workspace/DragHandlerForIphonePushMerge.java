/*
 * Tracks a long-press drag across a paged grid of SViews and decides whether the hovered cell's
 * occupant should be pushed aside or merged with the draggee. Positions map to a global sequence
 * number, page * cols * rows + row * cols + col. onDragStart or onDragIn starts the state, and
 * initPlayground must have supplied the geometry and the players list. Each move to a new cell
 * reposts a delayed PushMergeRunnable, which either starts a merge preview or pushes through
 * IphoneFakePushAlgo, whose seat changes come back through doChangeSeat2. On drop, restore or
 * delete, the recorded mMerger and mLastReqSeq choose how the Callback animates and persists the
 * new order, and resetDragState then clears everything.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.Rect;
import android.graphics.RectF;

import com.obtatec.navil.G;
import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.EventHandler;
import com.obtatec.navil.ui.algorithm.IphoneFakePushAlgo;
import com.obtatec.navil.ui.animation.GnAnimator;
import com.obtatec.navil.ui.animation.MergeAnimator;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 长按拖动时处理push和merge事件
 * 
 */
public class DragHandlerForIphonePushMerge {
    public static final String LOG_TAG = "DragHandlerForIphonePushMerge";


    /**
     * onDragOut attaches this value to a view, and onDragIn ignores any draggee whose mAttachInfo
     * equals it, so a view dragged out of this grid is not handled again when it comes back in.
     */
    public static final Integer TAG_DRAGGED_OUT = Integer.valueOf(1);

    /**
     * The drop path chosen by getUserAction, also stored in mLastOp by the drop methods.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_PUSH_AGAINST = 1;
    public static final int ACTION_MERGE_IN = 2;

    /**
     * Chosen with setMode; decides how PushMergeRunnable classifies the hovered cell.
     */
    public static final int MODE_BOTH = 0;
    public static final int MODE_PUSH_ONLY = 1;
    public static final int MODE_MERGE_ONLY = 2;

    /**
     * Milliseconds the pointer must stay on one cell before the push or merge decision runs;
     * moving to another cell sooner cancels it and posts it again.
     */
    public static final long PUSH_MERGE_DELAY = 500L;
    private IphoneFakePushAlgo mIphonePushAlgo = new IphoneFakePushAlgo();
    private PushMergeRunnable mPushMergeRunnable = new PushMergeRunnable();
    private MergeAnimator mMergeAnimator = new MergeAnimator();
    private SeatChangeAWare mSeatchangeAware;

    /**
     * Set together by mergeIn; a non-null mMerger makes getUserAction pick the merge path on drop.
     */
    private SView mMergee;
    private SView mMerger;
    /**
     * The grid geometry comes from initPlayground; getReqSeatByPos and getSViewByPos divide by the
     * cell sizes, so they must be non-zero before any drag call.
     */
    private int mCellW;
    private int mCellH;
    private int mCols;
    private int mRows;

    /**
     * The same list object passed to initPlayground; resetDragState empties it and then drops the
     * reference, so the caller's list ends up empty.
     */
    private ArrayList<SView> mPlayers = new ArrayList<>();
    private boolean mbAlreadyReset; // don't reset too many times

    // -1 represents it's from global outside, like home screen or app drawer
    private int mDragStartSeq = -1;
    /**
     * Sequence last pushed against, or -1 when no push is pending; together with mMerger it
     * decides the drop action.
     */
    private int mLastReqSeq = -1;

    // 记录上一次拖动跨越的格子序号
    private int mLastDraggedOverSeq = -1;
    // 记录上一次拖动事件的操作 call getLastOp() to get
    private int mLastOp;
    private Callback mCallback;
    
    private int mMode = MODE_BOTH;


    /**
     * Registers the seat listener, so every seat change reported by the push algorithm is applied
     * through doChangeSeat.
     */
    public DragHandlerForIphonePushMerge(Callback cb) {
        mCallback = cb;
        mSeatchangeAware = new SeatChangeAWare();
        mIphonePushAlgo.setSeatChangeListener(mSeatchangeAware);
    }

    public void setCallback(Callback cb) {
        this.mCallback = cb;
    }

    /**
     * Read only when PushMergeRunnable runs, so a change during a drag applies to the next
     * decision; an unknown value yields ACTION_NONE.
     */
    public void setMode(int mode){
        this.mMode = mode;
    }
    /**
     * Cancels any pending decision, tags the player so onDragIn ignores it, and plays the merge
     * preview backwards; always returns false.
     */
    public boolean onDragOut(SView player, int hostRgnX, int hostRgnY) {
        G.sEventHandler.removeCallbacks(mPushMergeRunnable);
        player.attachInfo(TAG_DRAGGED_OUT.intValue());
        if (mMerger != null) {
            mMergeAnimator.mergeOut(false);
        }

        return false;
    }


    public boolean onDragDrop(SView draggee, int hostRgnX, int hostRgnY) {
        debugLog("onDragDrop|centerx=" + hostRgnX + ";centerY=" + hostRgnY);
        return doDragDragDrop(draggee, hostRgnX, hostRgnY);
    }


    /**
     * Seats move first, so the callback's squeeze sees the updated positions.
     */
    private void doSqueeze(final int[] queue) {
        // do the push/merge pre change seat
        doChangeSeat(queue);
        mCallback.doSqueeze();
    }


    /**
     * Passes the current page so that only cells on the visible page are animated.
     */
    private void doChangeSeat(int[] queue) {
        int cp = mCallback.getCurPageIndex();
        doChangeSeat2(queue, mCols, mRows, mCellW, mCellH, cp, mCallback);
    }

    public static int[] generateSequenceChanges(int start, int end) {
       return Utilities.generateSequenceChanges(start, end);
    }


    /**
     * Removing the runnable first stops a late decision from changing state after the drop.
     * resetDragState nulls mPlayers, which the assertion checks.
     */
    private boolean doDragDragDrop(SView draggee, int hostRgnX, int hostRgnY) {
        G.sEventHandler.removeCallbacks(mPushMergeRunnable);

        final int action = getUserAction();
        if (action == ACTION_MERGE_IN) {
            dropWithActionMerge(draggee, hostRgnX, hostRgnY);
        } else if (action == ACTION_PUSH_AGAINST) {
            dropWithActionPushAgainst(draggee, hostRgnX, hostRgnY);
        } else {
            dropWithActionNone(draggee, hostRgnX, hostRgnY);
        }
        resetDragState();
        Debug.asserts(mPlayers == null || mPlayers.isEmpty());
        return false;
    }


    /**
     * From outside (null draggee), a push that opened a gap is squeezed shut. Otherwise the
     * original seat is pushed open again and the draggee drops back into it. It must be called
     * before the state is reset.
     */
    public void restore(SView draggee, int oriSeq) {
        Debug.asserts(!mbAlreadyReset && mPlayers != null,
                "mbAlreadyReset=" + mbAlreadyReset + ";mPlayers=" + mPlayers);
        mLastOp = ACTION_NONE;
        // 从外部拖过来的进行处理
        if (draggee == null) {
            if (mLastReqSeq != -1) {
                int endSeq = mPlayers.size();
                // size is the slot just past the last player, because an item from outside was
                // never in the list.
                int [] seqs = generateSequenceChanges(mLastReqSeq, endSeq);
                doSqueeze(seqs);
            }
            resetDragState();
        } else {
            final SView replacee = getSViewBySeq(oriSeq, mCols, mRows, mCallback);
            if (replacee != null) {
                // Pushing against the original seat only when something occupies it frees that
                // seat for the drop.
                mIphonePushAlgo.pushAgainst(oriSeq);
            }
            final Cell cell = getCell(oriSeq);
            mCallback.dropDownDraggeeAnim(draggee, cell);
            resetDragState();
        }
    }


    /**
     * Closes the gap from the last requested seat (or the start seat) to the last index, then
     * persists the players after pos. Example: size 5, pos 2 writes the players at indices 3 and
     * 4, starting from position 2. pos is expected to lie within 0..size-1.
     */
    public void deletePlayer(SView draggee, int pos) {
        Debug.asserts(mPlayers != null);
        final int size = mPlayers.size();
        int startSeq = mDragStartSeq;
        if (mLastReqSeq != -1) {
            startSeq = mLastReqSeq;
        }
        int[] seqChanges = generateSequenceChanges(startSeq, size - 1);
        doSqueeze(seqChanges);
        // 读取最新位置然后写入数据库
        SView[] adjusted = new SView[size - pos - 1];
        final int start = pos + 1;
        int j = 0;
        for (int i = start; i < size; i++) {
            adjusted[j++] = mPlayers.get(i);
        }
        // Nothing is written when pos was the last index.
        if (adjusted.length > 0) {
            mCallback.writeSequenceChanges(pos, adjusted);
        }
        resetDragState();
    }


    /**
     * An item from outside goes to the first free slot after all players; an item dragged within
     * the grid goes back to its start cell.
     */
    private void dropWithActionNone(SView draggee, int hostRgnX, int hostRgnY) {
        Debug.asserts(mLastReqSeq == -1 && mMerger == null);
        mLastOp = ACTION_NONE;
        // 如果是从外面托过来的图标直接移动到最后
        if (mDragStartSeq == -1) {
            // Example: cols 4, rows 4, 18 players gives getCell(18) = page 1, row 0, col 2.
            final Cell cell = getCell(mPlayers.size());
            mCallback.dropDownDraggeeAnim(draggee, cell);
        } else {
            // 动画执行完把东西写入内存，交由CallBack去实现,此处传的是源位置
            final Cell cell = getCell(mDragStartSeq);
            mCallback.dropDownDraggeeAnim(draggee, cell);
        }
    }


    private void dropWithActionPushAgainst(SView draggee, int hostRgnX, int hostRgnY) {
        Debug.asserts(mLastReqSeq != -1);
        mLastOp = ACTION_PUSH_AGAINST;
        final Cell cell = getCell(mLastReqSeq);
        // 如果是从ufo中拖入的需要特殊处理

        int startSeq;
        int endSeq;

        // From outside, the chain runs from the new slot at size back to the requested seat;
        // otherwise it runs from the start seat to the requested seat.
        if (mDragStartSeq == -1) {
            startSeq = mPlayers.size();
            endSeq = mLastReqSeq;
        } else {
            endSeq = mLastReqSeq;
            startSeq = mDragStartSeq;
        }

        mCallback.dropDownDraggeeAnim(draggee, cell);
        // 读取最新位置然后写入数据库

        int[] pChanges = generateSequenceChanges(startSeq, endSeq);
        persistChanges(pChanges);
    }


    public boolean hasAlreadyReset() {
        return this.mbAlreadyReset;
    }


    /**
     * The first entry is the position passed to the callback, and each later entry indexes a
     * player in its new order. Example: [2, 3, 4] writes the players at 3 and 4 starting from 2.
     */
    private void persistChanges(int[] pChanges) {
        if (pChanges != null) {

            debugChanges(pChanges);
            Debug.asserts(pChanges.length >= 2);
            SView[] adjusted = new SView[pChanges.length - 1];
            int j = 0;
            for (int i = 1; i < pChanges.length; i++) {
                adjusted[j++] = mPlayers.get(pChanges[i]);
            }

            mCallback.writeSequenceChanges(pChanges[0], adjusted);

        }

    }

    /**
     * Checks that every index maps to a player and reads its title, which requires each player's
     * info to be a BasicInfo.
     */
    private void debugChanges(int[] pChanges) {
        String[] apps = new String[pChanges.length - 1];
        for (int i = 1, j = 0; i < pChanges.length; i++, j++) {
            SView sv = mPlayers.get(pChanges[i]);
            Debug.asserts(sv != null, "sv==null, pCS[i]=" + pChanges[i]);
            final BasicInfo item = (BasicInfo) sv.getInfo();
            apps[j] = item.getTitle().toString();
        }
    }


    /**
     * On a successful merge the draggee's old slot must be closed; otherwise the earlier fake push
     * is undone and a slot is opened for the draggee again.
     */
    private void dropWithActionMerge(SView draggee, int hostRgnX, int hostRgnY) {
        boolean merged = mergeSView(draggee, mMerger);
        int[] changedSeqs;
        if (merged) {
            mLastOp = ACTION_MERGE_IN;

            // make empty slot for the new icon
            int endSeq = mPlayers.size() - 1;
            int endpSeq = 0;

            // 如果是从外面托过来的图标直接移动到最后
            if (mDragStartSeq == -1) {
                // 第一个未空时merge事件需要把原来空出来的一格推为第一个，如果第一个不为空merge时后面的后退
                if (mLastReqSeq == -1) {
                    return;

                }
                // An outside item has no index, so the squeeze must reach the slot after the last
                // player.
                endSeq = mPlayers.size();
            }

            // 有可能在第一个格子后拖动相对于源位置是第一个位，所以不能直接相等
            int startSeq = mDragStartSeq;
            if (mLastReqSeq != -1) {
                startSeq = mLastReqSeq;
            }

            changedSeqs = generateSequenceChanges(startSeq, endSeq);
            doSqueeze(changedSeqs);

            // Only an item from inside the grid has moved seats that need to be persisted.
            if (mDragStartSeq != -1) {
                endpSeq = mPlayers.size() - 1;
                int[] pChanges = generateSequenceChanges(mDragStartSeq, endpSeq);
                persistChanges(pChanges);
            }

        } else {
            // make the last one vacancy, the drag for last round fake-pushed this
            // SView(0 based), pull
            // it back then empty a slot for it.
            mLastOp = ACTION_NONE;
            // 如果是从外面托过来的图标要特殊处理，doSqueeze
            if (mDragStartSeq == -1 && mLastReqSeq != -1) {
                mCallback.onReturnUFO(draggee);
                int endSeq = mPlayers.size();
                changedSeqs = generateSequenceChanges(mLastReqSeq, endSeq);
                doSqueeze(changedSeqs);
            } else {
                // Pushing against the start seat reopens it, and the draggee drops back there.
                mIphonePushAlgo.pushAgainst(mDragStartSeq);
                final Cell cell = getCell(mDragStartSeq);
                mCallback.dropDownDraggeeAnim(draggee, cell);
            }
        }
    }


    public IphoneFakePushAlgo getPushAlgo() {
        return mIphonePushAlgo;
    }

    /**
     * A pending merge takes precedence over a recorded push.
     */
    private int getUserAction() {

        return mMerger != null ? ACTION_MERGE_IN : mLastReqSeq != -1 ? ACTION_PUSH_AGAINST
                : ACTION_NONE;
    }


    public int getLastOp() {
        return mLastOp;
    }

    /**
     * must call this method before creating new icon! this method won't change the data, just test
     * if it's possible.
     */
    private boolean mergeSView(SView mergee, SView merger) {
        final BasicInfo item = (BasicInfo)merger.getInfo();

        return true;
    }


    /**
     * Does nothing when a drag already started here or the view was dragged out of this grid.
     * Otherwise it resets, lets the callback set up the algorithm, records the hovered seat, and
     * pushes at once if the hovered cell holds a different view.
     */
    public boolean onDragIn(SView draggee, int hostRgnX, int hostRgnY) {
        final Object obj = draggee.mAttachInfo;
        final boolean bDraggedOut = TAG_DRAGGED_OUT.equals(obj);
        if (mDragStartSeq != -1 || bDraggedOut) {
            return false;
        }
        // Clearing the flag forces the following resetDragState to run even if an earlier reset
        // already happened.
        mbAlreadyReset = false;
        resetDragState();
        // mPlayers must still be null right after the reset; only initPushAlgo may set it up.
        Debug.asserts(mPlayers == null);
        mCallback.initPushAlgo();
        mLastDraggedOverSeq = this.getReqSeatByPos(hostRgnX, hostRgnY);
        debugLog("onDragIn|mLastDraggedOverSeq=" + mLastDraggedOverSeq);
        final SView replacee = getSViewByPos(hostRgnX, hostRgnY);
        // 此处判断是否在replacee上面，防止拖出本窗口再拖入容错判定
        if (draggee != replacee && replacee != null) {
            int reqSeq = getReqSeatByPos(hostRgnX, hostRgnY);
            mLastReqSeq = reqSeq;
            mIphonePushAlgo.pushAgainst(reqSeq);
        }

        return false;
    }

    /**
     * Converts the draggee's area from host-region coordinates, by subtracting the host origin,
     * into the panel space given by mapRectF. It then rounds the area back to an int Rect so it
     * can be compared with the stub centres.
     */
    private Rect getMappedShadowArea(SView draggee) {
        final Rect ufoArea = draggee.getArea();
        debugLog("ufoArea=" + ufoArea);
        ufoArea.offset(-mCallback.getHostX(), -mCallback.getHostY());
        final RectF rf = new RectF(ufoArea);
        mCallback.mapRectF(rf);
        debugLog("rf=" + rf + ";ufoArea=" + ufoArea);
        rf.round(ufoArea);
        return ufoArea;
    }
    /**
     * when change position among SViews(just the position changes, not SView itself), like push or
     * merge.
     * 
     * @param changes the order the SViews move,include the source and destination positions.
     * @param cols The number of the H-axis columns.
     * @param rows The number of the V-axis rows.
     * @param w everySView's behind layer width
     * @param h everySView's behind layer height
     * @param curPage current page, in case it's some page no need to animate.
     * @param callback callback inteface
     */
    public static void doChangeSeat2(int[] changes, int cols, int rows, int w, int h, int curPage,
            Callback callback) {

        // A null or empty chain means no seat moves.
        if (changes == null || changes.length == 0) {
            return;
        }
        Debug.asserts(changes.length >= 2);
        // 优化动画，只有在有效区域才进行动画，效果有利于掉帧
        final int numPerPage = cols * rows;
        // Example: cols 4, rows 4, curPage 1 gives a visible range of sequences 16..31.
        final int lastVisible = (curPage + 1) * numPerPage - 1;
        final int firstVisible = curPage * numPerPage;

        // Each step moves the view at changes[i+1] into the cell of changes[i]. For [5, 6, 7], the
        // view at 6 goes to 5 and then the view at 7 goes to 6, so the order of the steps matters.
        for (int i = 0, len = changes.length - 1; i < len; i++) {
            final Cell cell = getCell(changes[i], cols, rows);
            final SView player = getSViewBySeq(changes[i + 1], cols, rows, callback);
            Debug.asserts(player != null, "seq[i+1]=" + changes[i + 1] + ";i=" + i + ";seqs="
                    + Arrays.toString(changes));
            if (player == null) {
                return;
            }
            // The pixel position of the old seat, from which the animation starts.
            int[] pos = getSeatPixelXY2(changes[i + 1], cols, rows, w, h);
            final int x = pos[0];
            final int y = pos[1];
            // The screen passed is the page of the old seat, while the cell carries the target
            // page.
            callback.changeSeat(player, changes[i + 1] / numPerPage, cell);
            // Only a target on the current page is animated, which saves frames.
            if (changes[i] >= firstVisible && changes[i] <= lastVisible) {
                animChangeSeat(player, changes[i], x, y, cols, rows, w, h);
            }
        }
    }
    /**
     * Looks up the view by page, column and row, as getCell computes them.
     */
    public static SView getSViewBySeq(int seq, int cols, int rows, Callback callback) {
        final Cell cell = getCell(seq, cols, rows);
        return callback.getSView(cell.mScreenId, cell.mX, cell.mY);
    }


    /**
     * get the absolute position of widget, including the page offset to home.
     * 
     * @param seat the seat of SView, 0 based.
     * @param cols same as doChangeSeat2
     * @param rows same as doChangeSeat2
     * @param w same as doChangeSeat2
     * @param h same as doChangeSeat2
     * @return the absolute position of widget.
     */
    public static int[] getSeatPixelXY2(int seat, int cols, int rows, int w, int h) {
        debugLog("getSeatPixelXY|seat=" + seat);
        final int numPerPage = cols * rows;
        // Pages sit side by side horizontally. Example: cols 4, rows 4, w 100, h 120, seat 21
        // gives page 1, local seat 5, col 1, row 1, so x = 100 + 400 = 500 and y = 120.
        final int page = seat / numPerPage;
        seat = seat % numPerPage;
        final int col = seat % cols;
        final int row = seat / cols;

        int[] result = new int[] {
                col * w + cols * w * page,
                row * h
        };
        return result;
    }


    /**
     * After changeSeat the view is laid out at targetSeat. A negative translation puts it back at
     * its old pixel position, and the animation brings it to 0. Example: old col 2, new col 1, w
     * 100 gives transX -100, so the view starts 100 px to the right and slides left.
     */
    private static void animChangeSeat(final SView player, final int targetSeat, final int x,
            final int y, int cols, int rows, int w, int h) {
        debugLog("targetSeat=" + targetSeat + "player.info=" + player.getInfo());
        int[] targetXY = getSeatPixelXY2(targetSeat, cols, rows, w, h);
        final float transX = targetXY[0] - x;
        final float transY = targetXY[1] - y;
        debugLog("doAnim4ChangeSeat2|transX=" + transX + ";transY=" + transY);
        player.setTranslationX(-transX);
        player.setTranslationY(-transY);

        GnAnimator anim = player.getAnimator();
        // slide from the old seat back to the new one, clearing the translation at the end
        anim.x(-transX, 0f,
                new GnAnimator.AnimatorListenerAdapter() {

                    @Override
                    public boolean onEnd(final GnAnimator animation, float animValue) {
                        // Both translations are cleared at the end, so the view rests exactly at
                        // its new seat.
                        player.setTranslationX(0f);
                        player.setTranslationY(0f);
                        return true;
                    }

                }).y(-transY, 0f).start();
    }

    /**
     * Clamps the column and row into the grid, then adds the current page's offset. Example: 4x4
     * cells of 100 px, point (250, 130) on page 2 gives col 2, row 1, so 32 + 4 + 2 = 38.
     */
    private int getReqSeatByPos(int hostRgnX, int hostRgnY) {
        int col = hostRgnX / mCellW;
        int row = hostRgnY / mCellH;

        if (col > mCols - 1) {
            col = mCols - 1;
        }
        if (row > mRows - 1) {
            row = mRows - 1;
        }
        if (row < 0) {
            row = 0;
        }
        if (col < 0) {
            col = 0;
        }
        Debug.asserts(col >= 0 && col < mCols && row >= 0 && row < mRows);
        int curPage = mCallback.getCurPageIndex();
        int pageV = mCols * mRows;
        debugLog("getReqSeatByPos|centerX=" + hostRgnX + ";centerY=" + hostRgnY + ";row=" + row
                + ";col=" + col + ";curPage=" + curPage + ";mCols=" + mCols + ";mRows=" + mRows);
        return curPage * pageV + mCols * row + col;
    }


    private Cell getCell(int seq) {
        return getCell(seq, mCols, mRows);
    }


    /**
     * The inverse of the sequence formula. Example: cols 4, rows 4, seq 38 gives page 2, local 6,
     * row 1, col 2.
     */
    public static Cell getCell(int seq, int cols, int rows) {
        int pageV = cols * rows;
        int pageIndex = seq / pageV;
        int tmp = seq % pageV;
        int row = tmp / cols;
        int col = tmp % cols;
        Cell cell = new Cell(pageIndex, col, row, 1, 1);
        return cell;
    }


    /**
     * Acts only when the pointer enters a new cell. It ends any merge preview at once and replaces
     * the pending decision with one for the new cell; always returns false.
     */
    public boolean onDrag(SView draggee, int hostRgnX, int hostRgnY) {
        int lastDraggedOverSeq = mLastDraggedOverSeq;
        debugLog("onDrag|lastDraggedOverSeq=" + lastDraggedOverSeq);
        final int seq = getReqSeatByPos(hostRgnX, hostRgnY);
        debugLog("******onDrag|seq=" + seq);
        if (seq == lastDraggedOverSeq) {
            debugLog("lastDraggedOverSeq==curDraggedOverSeq");
            return false;
        }

        mLastDraggedOverSeq = seq;
        if (mMerger != null) {
            mergeOut(draggee, mMerger);
        }

        final SView replacee = getSViewByPos(hostRgnX, hostRgnY);

        final EventHandler eventHandler = G.sEventHandler;
        // Removing before posting keeps at most one decision pending.
        eventHandler.removeCallbacks(mPushMergeRunnable);
        mPushMergeRunnable.setCandidates(draggee, replacee);
        mPushMergeRunnable.setCandidatePushPos(hostRgnX, hostRgnY);
        // 特殊情况（最后一页的右边位置的判断没有到达最后一位（跟分页符有关系），这种情况下马上反馈给用户效果）
        if (pushedLastSeq(hostRgnX, hostRgnY)) {
            if (mDragStartSeq == -1) {
                // An outside item needs the new slot at size; an inside item is already counted,
                // so the last index is used.
                mLastReqSeq = mPlayers.size();
            } else {
                mLastReqSeq = mPlayers.size() - 1;
            }
            mIphonePushAlgo.pushAgainst(mLastReqSeq);
        } else {
            eventHandler.postDelayed(mPushMergeRunnable, PUSH_MERGE_DELAY, mPushMergeRunnable);
        }

        return false;
    }


    /**
     * True only on the last page when the hovered seat is past the last player. Example: 18
     * players on a 4x4 grid, page 1, seat 20 gives true.
     */
    private boolean pushedLastSeq(int mX, int mY) {
        int currentPageIndex = mCallback.getCurPageIndex();
        int pageIndex = mCallback.getPageCount();
        if (currentPageIndex == pageIndex - 1) {
            final int reqSeq = getReqSeatByPos(mX, mY);
            final int size = mPlayers.size();
            if (reqSeq > size - 1) {

                return true;
            }
        }
        return false;
    }


    /**
     * Uses the same clamping as getReqSeatByPos but asks the callback with page, column and row;
     * an empty cell gives null.
     */
    private SView getSViewByPos(int hostRgnX, int hostRgnY) {
        int col = hostRgnX / mCellW;
        int row = hostRgnY / mCellH;

        if (col > mCols - 1) {
            col = mCols - 1;
        }
        if (col < 0) {
            col = 0;
        }
        if (row > mRows - 1) {
            row = mRows - 1;
        }
        if (row < 0) {
            row = 0;
        }
        int curScreen = mCallback.getCurPageIndex();

        SView sv = mCallback.getSView(curScreen, col, row);

        Object obj = null;
        if (sv != null) {
            obj = sv.getInfo();
        }
        debugLog("getSViewByPos|sView got=" + obj);
        return sv;
    }


    /**
     * Clears both merge fields and plays the preview backwards, so the drop no longer takes the
     * merge path.
     */
    private void mergeOut(SView draggee, SView sv) {
        mMergee = (null);
        mMerger = (null);
        mMergeAnimator.mergeOut(false);
    }


    /**
     * Only the first merge while no mergee is set takes effect; later calls are ignored until
     * mergeOut.
     */
    private void mergeIn(SView draggee, SView sv) {
        if (mMergee == null) {
            mMergee = (draggee);
            mMerger = sv;
            mMergeAnimator.mergeIn(sv);
        }
    }
    // debug logging, intentionally a no-op.
    private static void debugLog(String msg) {
    }
    /**
     * A non-static inner class so it can forward seat changes into this handler's doChangeSeat.
     */
    class SeatChangeAWare implements IphoneFakePushAlgo.SeatChangeListener {

        @Override
        public void onSeatChanged(int[] queue) {
            doChangeSeat(queue);
            
        }
        
       }

    
    /**
     * Records the start seat as the last cell dragged over, so onDrag ignores moves within the
     * same cell. It pushes only if the view under the pointer is not the draggee. The reset here
     * is skipped if the previous drag already reset.
     */
    public boolean onDragStart(SView draggee, int hostRgnX, int hostRgnY) {
        final Callback cb = mCallback;
        resetDragState();
        cb.initPushAlgo();
        mDragStartSeq = getReqSeatByPos(hostRgnX, hostRgnY);
        mLastDraggedOverSeq = mDragStartSeq;
        final SView replacee = getSViewByPos(hostRgnX, hostRgnY);
        if (draggee != replacee) { // idiot protect
            int reqSeq = getReqSeatByPos(hostRgnX, hostRgnY);
            mIphonePushAlgo.pushAgainst(reqSeq);

        }
        return false;
    }
    
    /**
     * Note the parameter order: rows before cols. The players list is shared with the push
     * algorithm, and clearing the flag lets the next resetDragState run.
     */
    public void initPlayground(int cellW, int cellH, int rows, int cols, ArrayList<SView> players) {

        debugLog("initPlayground|cellW=" + cellW + ";cellH=" + cellH + ";rows=" + rows + ";cols="
                + cols + "players.size=" + players.size());
        mCellW = cellW;
        mCellH = cellH;
        mCols = cols;
        mRows = rows;
  
        mIphonePushAlgo.initPushAlgo(players);

        mPlayers = players;
        
        mbAlreadyReset = false;
    }
        
  /**
   * Leaves the callback null; setCallback must be called before any drag method, since they all
   * use mCallback.
   */
  public DragHandlerForIphonePushMerge(){
      this(null);
  }
    
  /**
   * A single reused instance, reposted on each cell change, holding the latest hovered view and
   * pointer position.
   */
  final class PushMergeRunnable implements Runnable {

        private SView mDraggee;
        private SView mStub;
        private int mX;
        private int mY;


        /**
         * A merge choice only starts the preview; a push choice records the seat and moves the
         * views; ACTION_NONE changes nothing.
         */
        @Override
        public void run() {
            final int choice = getViewAction(mDraggee, mStub);
            debugLog("choice=" + choice);
            if (choice == ACTION_MERGE_IN) {
                debugLog("choice==ACTION_MERGE_IN|mergeIn");
                mergeIn(mDraggee, mStub);
            } else if (choice == ACTION_PUSH_AGAINST) {
                int reqSeq = getReqSeatByPos(mX, mY);
                mLastReqSeq = reqSeq;
                mIphonePushAlgo.pushAgainst(reqSeq);
            }
        }


        private int getViewAction(SView draggee, SView stub) {
            int action = ACTION_NONE;
            switch (mMode) {
                case MODE_BOTH:
                    action = getActionInPushMergeMode(draggee, stub);
                    break;
                case MODE_PUSH_ONLY:
                    action = getActionInPushMode(draggee, stub);
                    break;
                case MODE_MERGE_ONLY:
                    action = getActionInMergeMode(draggee, stub);
                    break;
                default:
                    // do nothing
                    break;
            }
            return action;
        }
        
        /**
         * An empty cell gives ACTION_NONE. A merge happens when the shadow centre is within a
         * quarter of the stub's width and height of the stub centre; otherwise the stub is pushed.
         * Example: a 120x120 stub merges within 30 px on each axis.
         */
        private int getActionInPushMergeMode(SView draggee, SView stub) {
            int action;
            if (stub == null) {
                // don't react to divider.
                action = ACTION_NONE;
            } else {
                draggee.getInfo();
                // Mapped into the same space as the stub centres before the distances are
                // compared.
                final Rect shadowArea = getMappedShadowArea(draggee);
                final int centerX = shadowArea.centerX();
                final int centerY = shadowArea.centerY();
                final int cStubX = stub.getCenterX();
                final int cStubY = stub.getCenterY();
                final int stubWidth = stub.getW();
                final int stubHeight = stub.getH();

                // only check absolute distance
                final int deltaX = Math.abs(centerX - cStubX);
                final int deltaY = Math.abs(centerY - cStubY);
                if (deltaX <= stubWidth / 4
                        && deltaY <= stubHeight / 4) {
                    // merge in
                    action = ACTION_MERGE_IN;
                } else {
                    // push
                    action = ACTION_PUSH_AGAINST;
                }

            }
            return action;
        }
        
        /**
         * In single-action modes any occupied cell gets that action, regardless of distance.
         */
        private int getActionInMergeMode(SView draggee, SView stub){
            return (stub != null) ? ACTION_MERGE_IN : ACTION_NONE;
        }
        
        private int getActionInPushMode(SView draggee, SView stub){
            return (stub != null) ? ACTION_PUSH_AGAINST : ACTION_NONE;
        }


        public void setCandidates(SView draggee, SView stub) {
            mDraggee = draggee;
            mStub = stub;

        }


        public void setCandidatePushPos(int x, int y) {
            mX = x;
            mY = y;
        }
    }
    
   
    
    /**
     * Runs at most once per drag, because of the flag. It cancels the pending decision, ends the
     * merge preview, empties the players list and sets every sequence back to -1.
     */
    public void resetDragState() {
        if (mbAlreadyReset) {
            return;
        }
        G.sEventHandler.removeCallbacks(mPushMergeRunnable);
        if (mMergee != null) {
            mMergee = null;
        }

        if (mMerger != null) {
            mMergeAnimator.mergeOut(false);
        }

        if (mPlayers != null) {
            mPlayers.clear();
        }
        mMerger = null;
        mPlayers = null;
        mLastReqSeq = -1;
        mDragStartSeq = -1;
        mLastDraggedOverSeq = -1;
        mLastOp = ACTION_NONE;
        mbAlreadyReset = true;
    }
    
    /**
     * Stops the merge preview and the pending decision but leaves the sequences and players in
     * place; it does nothing once the state is reset.
     */
    public void cancel() {
        // 动画不用做 什么 推动完了就行，需要还原先做第一步
        if (mbAlreadyReset) {
            return;
        }
        mergeOut(mMergee, mMerger);
        G.sEventHandler.removeCallbacks(mPushMergeRunnable);
    }
    
    
    /**
     * Implemented by the host grid: it supplies views, pages and coordinates and carries out the
     * moves, drops and writes.
     */
    public interface Callback {

        /**
         * add SView in UserFolder component.
         * 
         * @param mergee the folder
         * @param merger the SView want to be added in.
         * @return true when add successfully, else false.
         */
        public boolean addInFolder(SView mergee, SView merger);
        
        /**
         * remove mergee from mergee and put it to the right place on viewport.
         * 
         * 
         */
        public FolderIconSView createFolder(SView mergee, SView merger, int currentScreen);

     

        /**
         * Called when an item from outside cannot be merged after it had pushed cells aside.
         */
        public void onReturnUFO(SView draggee);

        /**
         * Used only to detect whether the current page is the last one.
         */
        public int getPageCount();

        /**
         * do the changeSeat process.
         * 
         * @param sView SView need to change seat.
         * @param screen in which screen does the data display.
         * @param cell the sView's position in the data.
         */
        public void changeSeat(SView sView, int screen, Cell cell);


        /**
         * do with Panel's seq changes. user need to implement it.
         */
        public void doSqueeze();

        /**
         * get the top-left position to the Folder Panel
         */
        public void mapRectF(RectF mRect);

        /**
         * Subtracted from the draggee's area to make it relative to the host.
         */
        public int getHostX();

        public int getHostY();

        /**
         * Called right after the reset in onDragStart and onDragIn, before any seat is computed.
         */
        public void initPushAlgo();

        /**
         * The page used for sequence numbers and for limiting animations to the visible page.
         */
        public int getCurPageIndex();

        /**
         * finish the animation of dropping down a sView, when done it
         * 
         * @param widget
         * @param cell
         */
        public void dropDownDraggeeAnim(SView widget, Cell cell);
        
        /**
         * x is the column and y the row within page scrIndex; returns null for an empty cell.
         */
        public SView getSView(int scrIndex, int x, int y);

        /**
         * change the pos mapping to currentPage
         */
        public void writeSequenceChanges(int screen, SView[] adjusted);

    }


}
