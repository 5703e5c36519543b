/*
 * Turns raw Android touch events into press, click, long click, scroll and squeeze callbacks for
 * one target view at a time. onTouchEvent records each finger in a static table of PointerSpec
 * slots indexed by pointer id. The first finger is main and drives gestures, later fingers are sub
 * and are used only to detect a squeeze. The callbacks go to mGDListener, which asks mLayerManager
 * for the target on press and converts screen coordinates into the target's own by subtracting the
 * global offset kept in TargetInfo. After each event, a target that accepts raw events also gets
 * the event shifted into its coordinates. doPress needs mLayerManager, which only init sets.
 */
package com.obtatec.navil.ui;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.obtatec.navil.G;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.Logit;

public class EasyGestureDetector {

    public static final String TAG = "EasyGestureDetector";

    // PSCR = PressStateCancelReason
    public static final int PSCR_NOTHING = 0;
    /**
     * Each code is passed as cancelReason to onPressCancel and names the event that ended the
     * target's pressed state.
     */
    public static final int PSCR_CANCEL_EVENT = 1;
    public static final int PSCR_SCROLL_START = 2;
    public static final int PSCR_CLICK = 3;
    public static final int PSCR_LONG_CLICK = 4;
    public static final int PSCR_SQUEEZE = 5;
    public static final int PSCR_LONG_PRESS = 6;

    /**
     * Minimum shrink of the gap between the main and first sub finger within one move event, x and
     * y summed, for a squeeze; e.g. gaps going from 100 to 90 across and 40 to 35 down give 15,
     * which exceeds 12.
     */
    public static final int SQUEEZE_SLOP = 12;

    LayerManager mLayerManager;

    /**
     * One slot per pointer id, held in a static table shared by all detectors; mType marks a
     * finger as main, sub, ignored or a free slot.
     */
    public static class PointerSpec {
        public static final int TYPE_EMPTY = -1;
        public static final int TYPE_MAIN = 1;
        public static final int TYPE_SUB = 2;
        public static final int TYPE_IGNORE = 3;
        public static final int NUM_OF_POINTERS = 10;

        /**
         * Set on each down; on release the held time against NavilSettings.sLongPressTimeout
         * chooses between click and long click.
         */
        Long mDownTimeMs;
        /**
         * Down position; scroll start and changeTarget with clearing move it, so later total
         * deltas are measured from the moved point.
         */
        float mDownX;
        float mDownY;
        float mLastX;
        float mLastY;
        int mType;
        /**
         * Index of this pointer inside the current MotionEvent, which differs from the slot
         * number; reset keeps it in step as other fingers lift.
         */
        int mPointerIndex;
        boolean mScrollStarted;

        /**
         * Indexed by pointer id, so ids must stay below NUM_OF_POINTERS; ACTION_DOWN asserts this.
         */
        public static final PointerSpec[] mPointers = new PointerSpec[NUM_OF_POINTERS];

        // Set once the main pointer has moved, so no click follows on release.
        static boolean sHasMoved;

        static boolean sSqueezing;

        static {
            // Every slot is created once here and reused for all later gestures.
            for (int i = 0; i < NUM_OF_POINTERS; i++) {
                mPointers[i] = new PointerSpec();
            }
        }

        /**
         * Returns the slot number, which is the pointer id, of the first main finger, or -1 when
         * none is main.
         */
        public static int getMainPointer() {
            for (int i = 0; i < NUM_OF_POINTERS; i++) {
                PointerSpec ps = mPointers[i];
                if (ps.mType == TYPE_MAIN)
                    return i;
            }
            return -1;
        }

        public static boolean hasMainPointer() {
            return getMainPointer() >= 0;
        }

        @Override
        public String toString() {
            return "PointerSpec [mDownTimeMs=" + mDownTimeMs + ", mDownX="
                    + mDownX + ", mDownY=" + mDownY + ", mLastX=" + mLastX
                    + ", mLastY=" + mLastY + ", mType=" + mType
                    + ", mPointerIndex=" + mPointerIndex + ", mScrollStarted="
                    + mScrollStarted + "]";
        }

        /**
         * Occupied slots other than pid become ignored and stop scrolling, so only the new main
         * finger drives gestures; free slots stay free.
         */
        public static void setAllIgnoreExceptId(int pid) {
            for (int i = 0; i < NUM_OF_POINTERS; i++) {
                if (i != pid) {
                    PointerSpec ps = mPointers[i];
                    if (ps.mType != TYPE_EMPTY) {
                        ps.mType = TYPE_IGNORE;
                        ps.mScrollStarted = false;
                    }
                }
            }
        }

        /**
         * A lifted pointer drops out of later events, so each slot whose index was above this one
         * shifts down by one; e.g. with indexes 0, 1 and 2, lifting 1 turns 2 into 1. The loop
         * must run before mPointerIndex becomes -1 because it compares with the old index.
         */
        public void reset() {
            mType = TYPE_EMPTY;
            mScrollStarted = false;
            for (int i = 0; i < NUM_OF_POINTERS; i++) {
                PointerSpec ps = mPointers[i];
                if (ps.mPointerIndex > mPointerIndex) {
                    ps.mPointerIndex--;
                }
            }
            mPointerIndex = -1;
        }

        /**
         * Saves each main and sub finger's current position as its last one, read by the next move
         * for per-event deltas and the squeeze gap.
         */
        public static void record(MotionEvent event) {
            for (int i = 0; i < NUM_OF_POINTERS; i++) {
                PointerSpec ps = mPointers[i];
                if (ps.mType == TYPE_MAIN || ps.mType == TYPE_SUB) {
                    ps.mLastX = event.getX(ps.mPointerIndex);
                    ps.mLastY = event.getY(ps.mPointerIndex);
                }
            }
        }

        public static int getFirstSubPointer() {
            for (int i = 0; i < NUM_OF_POINTERS; i++) {
                PointerSpec ps = mPointers[i];
                if (ps.mType == TYPE_SUB)
                    return i;
            }
            return -1;
        }

        /**
         * Slots become ignored, not free, so no finger is main until the next down; a later
         * pointer down then finds no main and takes over.
         */
        public static void resetAll() {
            sHasMoved = false;
            for (int i = 0; i < NUM_OF_POINTERS; i++) {
                PointerSpec ps = mPointers[i];
                ps.mType = TYPE_IGNORE;
                ps.mScrollStarted = false;
            }
        }
    }

    /**
     * Last recorded main position truncated to whole pixels, or the origin when no finger is main.
     */
    public static Point getMainPointerXY() {
        Point p;
        int mainPointerId = PointerSpec.getMainPointer();
        if (mainPointerId >= 0) {
            PointerSpec ps = PointerSpec.mPointers[mainPointerId];
            p = new Point((int) ps.mLastX, (int) ps.mLastY);
        } else
            p = new Point(0, 0);
        return p;
    }

    /**
     * Also drops any pointer state left from earlier gestures.
     */
    public void init() {
        mLayerManager = G.sLayerManager;

        PointerSpec.resetAll();
    }

    /**
     * Target of the current gesture with its screen offset. mbPressCanceled starts true, so
     * onPressCancel does nothing until clear resets the flag.
     */
    public static class TargetInfo {
        public boolean mbPressCanceled = true;
        public boolean mbLongPressed = false;
        public SView mTarget;
        /**
         * Both points are shifted into the target's coordinates and the target decides whether the
         * finger moved far enough to start a scroll; with no target this never happens.
         */
        public boolean determineMoved(float curX, float curY,
                float pressedX, float pressedY) {
            if (mTarget == null)
                return false;

            return mTarget.determineMoved(curX - mGlobalX,
                    curY - mGlobalY,
                    pressedX - mGlobalX,
                    pressedY - mGlobalY);
        }

        // Global X and global Y are the target's offset on screen.
        public int mGlobalX;
        public int mGlobalY;
        /**
         * Target position that checkAndCalcGlobal compares against; clear sets it to zero.
         */
        public int mLastX;
        public int mLastY;
        /**
         * Set at scroll start to the gap between the original and the shifted down point.
         */
        public float mScrollDeltaX;
        public float mScrollDeltaY;

        /**
         * Restores the target's original trigger listener and drops it. mbPressCanceled becomes
         * false so the next target can receive a cancel. Runs before each press and after click,
         * long click and scroll end.
         */
        public void clear() {
            if (mTarget != null) {
                mTarget.revertToOrigTriggerListener();
                mTarget = null;
            }
            mbLongPressed = false;
            mbPressCanceled = false;
            mGlobalX = mGlobalY = 0;
            mLastX = mLastY = 0;
            this.mScrollDeltaX = 0.0f;
            this.mScrollDeltaY = 0.0f;
        }

        /**
         * Adds how far the target moved since mLastX/mLastY to the offset; e.g. mLastX 0, target
         * now at 30, offset 100 becomes 130. mTarget must be set.
         */
        public void checkAndCalcGlobal() {
            int curX = mTarget.getX();
            int curY = mTarget.getY();
            if (curX != mLastX || curY != mLastY) {
                mGlobalX += (curX - mLastX);
                mGlobalY += (curY - mLastY);
            }
        }

        @Override
        public String toString() {
            return "TargetInfo: mTarget=" + mTarget +
            		";mLastX=" + mLastX +
                    ";mLastY=" + mLastY +
            		";mGlobalX=" + mGlobalX +
            		";mGlobalY=" + mGlobalY;
        }

    }

    /**
     * Fed only once a scroll has started; ACTION_UP and getCurrentVelocity read it, and it is
     * cleared after each scroll end.
     */
    VelocityTracker mVelocityTracker = VelocityTracker.obtain();

    public TargetInfo getTargetInfo() {
        return mTargetInfo;
    }

    /**
     * Builds a line with the action name, the acting pointer for pointer down or up, and each
     * pointer's index, id and position; names maps masked action codes 0 to 9.
     */
    public void dumpEvent(MotionEvent ev) {
        String names[] = {
                "DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN",
                "POINTER_UP", "7?", "8?", "9?"
        };
        StringBuilder sb = new StringBuilder();
        int action = ev.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        sb.append("event ACTION_").append(names[actionCode]);
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                || actionCode == MotionEvent.ACTION_POINTER_UP) {
            sb.append("(pid ").append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            sb.append(")");
        }
        sb.append("[");
        for (int i = 0; i < ev.getPointerCount(); i++) {
            sb.append("#").append(i);
            sb.append("(pid ").append(ev.getPointerId(i));
            sb.append(")=").append((int) ev.getX(i));
            sb.append(",").append((int) ev.getY(i));
            if (i + 1 < ev.getPointerCount())
                sb.append(";");
        }
        sb.append("]");
    }

    private int getPointerIndex(MotionEvent event, int pid) {
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (event.getPointerId(i) == pid)
                return i;
        }
        return -1;
    }

    /**
     * Reused for both translations in onTouchEvent, so no matrix is allocated per event.
     */
    private Matrix mEventMatrix = new Matrix();
    private TargetInfo mTargetInfo = new TargetInfo();
    /**
     * Starts as ACTION_CANCEL so the very first down finds no unfinished gesture.
     */
    private int mLastAction = MotionEvent.ACTION_CANCEL;

    public static boolean hasMainPointer() {
        return PointerSpec.hasMainPointer();
    }

    /**
     * Always returns true, consuming the whole stream. globalX and globalY are read before the
     * switch and refreshed only after a down, so the raw dispatch at the end uses that offset.
     */
    public boolean onTouchEvent(MotionEvent event) {
        Logit.d(TAG, "EasyGestureDetector-->onTouchEvent-->event = " + event);
        TargetInfo targetInfo = mTargetInfo;
        int actionCode = event.getActionMasked();
        SView target = targetInfo.mTarget;
        Logit.d(TAG, "EasyGestureDetector-->onTouchEvent-->target = " + targetInfo);
        Logit.d(TAG, "EasyGestureDetector-->onTouchEvent-->target = " + target);
        int globalX = targetInfo.mGlobalX;
        int globalY = targetInfo.mGlobalY;

        switch (actionCode) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                float y = event.getY();
                // A down straight after a down or move, with no up or cancel between, means the
                // last gesture never ended, so G.sController cancels its current state first.
                if ((mLastAction == MotionEvent.ACTION_DOWN || mLastAction == MotionEvent.ACTION_MOVE) &&
                        G.sController != null) {
                    G.sController.cancelCurState();
                }

                int pidx = event.getActionIndex();
                int pid = event.getPointerId(pidx);

                // pid is used directly as the slot number.
                Debug.asserts(pid < PointerSpec.NUM_OF_POINTERS, "pid=" + pid);
                PointerSpec ps = PointerSpec.mPointers[pid];
                ps.mType = PointerSpec.TYPE_MAIN;
                ps.mDownX = x;
                ps.mDownY = y;
                ps.mLastX = x;
                ps.mLastY = y;
                ps.mPointerIndex = pidx;
                ps.mDownTimeMs = event.getEventTime();
                // Cleared so this press can end as a click or long click.
                PointerSpec.sHasMoved = false;

                Logit.d("123","actionCode == MotionEvent.ACTION_DOWN onPress");
                mGDListener.onPress(x, y, event, targetInfo);
                // Re-fetch target because its value might be changed
                target = targetInfo.mTarget;
                // The offsets must be read again for the same reason as the target.
                globalX = targetInfo.mGlobalX;
                globalY = targetInfo.mGlobalY;

                break;
            }

            // The new finger becomes main only when none is, e.g. after a squeeze or cancel reset
            // the slots; then it gets a fresh press and the rest are ignored. Otherwise it is sub
            // and serves squeeze detection only.
            case MotionEvent.ACTION_POINTER_DOWN: {
                int pidx = event.getActionIndex();
                int pid = event.getPointerId(pidx);
                float x = event.getX(pidx);
                float y = event.getY(pidx);
                PointerSpec ps = PointerSpec.mPointers[pid];
                ps.mDownX = x;
                ps.mDownY = y;
                ps.mLastX = x;
                ps.mLastY = y;
                ps.mPointerIndex = pidx;
                ps.mDownTimeMs = event.getEventTime();
                if (!PointerSpec.hasMainPointer()) {
                    ps.mType = PointerSpec.TYPE_MAIN;
                    mGDListener.onPress(x, y, event, targetInfo);

                    PointerSpec.sHasMoved = false;
                    // The other pointers are ignored from now on.
                    PointerSpec.setAllIgnoreExceptId(pid);

                } else {
                    ps.mType = PointerSpec.TYPE_SUB;
                }
                break;
            }

            // Only the main finger's release yields callbacks: with no movement, click or long
            // click chosen by held time (e.g. timeout 500 ms, held 600 ms gives long click), then
            // scroll end or a squeeze cancel.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                int pidx = event.getActionIndex();
                int pid = event.getPointerId(pidx);

                float x = event.getX(pidx);
                float y = event.getY(pidx);
                PointerSpec ps = PointerSpec.mPointers[pid];
                if (ps.mType == PointerSpec.TYPE_MAIN) {
                    if (!PointerSpec.sHasMoved) {
                        // Both times come from MotionEvent event times on the same clock.
                        if (event.getEventTime() - ps.mDownTimeMs >= NavilSettings.sLongPressTimeout) {
                            mGDListener.onPressCancel(targetInfo, PSCR_LONG_CLICK);
                            mGDListener.onLongClick(x, y, targetInfo);
                        } else {
                            mGDListener.onPressCancel(targetInfo, PSCR_CLICK);
                            mGDListener.onClick(x, y, targetInfo);
                        }
                    }
                    // dx and dy are the last step since the previous recorded position; velocity
                    // is computed in pixels per second for this pointer id.
                    if (ps.mScrollStarted) {
                        float dx = x - ps.mLastX;
                        float dy = y - ps.mLastY;

                        VelocityTracker vt = mVelocityTracker;
                        vt.addMovement(event);
                        vt.computeCurrentVelocity(1000);
                        int speedY = (int) vt.getYVelocity(pid);
                        int speedX = (int) vt.getXVelocity(pid);
                        mGDListener.onScrollEnd(dx, dy, speedX, speedY, targetInfo);
                        vt.clear();
                    } else
                        mGDListener.onPressCancel(targetInfo, PSCR_SQUEEZE);
                }
                // Runs for every released finger whatever its type, shifting the indexes of the
                // fingers that remain.
                ps.reset();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Only the main finger drives movement; with none, the event still reaches the raw
                // dispatch below.
                int pid = PointerSpec.getMainPointer();
                if (pid == -1)
                    break;

                int subPid = PointerSpec.getFirstSubPointer();
                PointerSpec mainPointer = PointerSpec.mPointers[pid];
                int mainIdx = mainPointer.mPointerIndex;
                float x = event.getX(mainIdx);
                float y = event.getY(mainIdx);
                float totalDx = x - mainPointer.mDownX;
                float totalDy = y - mainPointer.mDownY;

                // A squeeze compares the main to first-sub gap in this event with the gap at the
                // last record.
                boolean bSqueeze = false;
                if (subPid != -1) {
                    PointerSpec mainPS = mainPointer;
                    PointerSpec subPS = PointerSpec.mPointers[subPid];
                    int subIdx = subPS.mPointerIndex;
                    float subCurX = event.getX(subIdx);
                    float subCurY = event.getY(subIdx);

                    float curDx = Math.abs(x - subCurX);
                    float curDy = Math.abs(y - subCurY);
                    float lastDx = Math.abs(mainPS.mLastX - subPS.mLastX);
                    float lastDy = Math.abs(mainPS.mLastY - subPS.mLastY);

                    // How far the two fingers came closer to each other
                    // since the last event.
                    float shrinkX = lastDx - curDx;
                    float shrinkY = lastDy - curDy;

                    if (shrinkX + shrinkY > SQUEEZE_SLOP) {
                        bSqueeze = true;
                    }
                }

                // Squeezes count only before a scroll starts. If onSqueeze refuses, this event
                // does nothing. If it accepts, the press is cancelled and all slots reset, so the
                // gesture ends until a new finger becomes main.
                if (bSqueeze && !mainPointer.mScrollStarted) {
                    if (mGDListener.onSqueeze()) {
                        if (target != null)
                            target.cancelPressForSqueeze();
                        pointerHasMoved(PSCR_SQUEEZE);
                        PointerSpec.resetAll();
                    }
                } else {
                    // Step since the previous event, unlike the totals from the down point.
                    float dx = x - mainPointer.mLastX;
                    float dy = y - mainPointer.mLastY;

                    // Events without movement are skipped, and totals are measured from the
                    // possibly shifted down point.
                    if (mainPointer.mScrollStarted && (dx != 0.0f || dy != 0.0f)) {
                        mVelocityTracker.addMovement(event);
                        mGDListener.onScroll(totalDx, totalDy, dx, dy, mTargetInfo);
                    } else if (!mainPointer.mScrollStarted
                            && targetInfo.determineMoved(x, y, mainPointer.mDownX,
                                    mainPointer.mDownY)) {
                        mVelocityTracker.addMovement(event);

                        // The target has judged the move large enough, so the scroll starts and
                        // the press ends with a scroll-start cancel.
                        mainPointer.mScrollStarted = true;
                        pointerHasMoved(PSCR_SCROLL_START);

                        // finger moves right or down, so the delay is 1;
                        // otherwise (also when equal) it is -1.
                        // ps:delayDx and delayDy cant be 0.
                        float delayDx = x > mainPointer.mDownX ? 1.0f : -1.0f ;
                        float delayDy = y > mainPointer.mDownY ? 1.0f : -1.0f ;
                        if (targetInfo.mbLongPressed) {
                            // A long-pressed target takes the whole movement
                            // as its first delta.
                            delayDx = x - mainPointer.mDownX;
                            delayDy = y - mainPointer.mDownY;
                        }
                        // The down point is moved so that x minus it equals the delay. E.g. down
                        // at (100,100), now at (120,90), not long pressed: delay (1,-1), new down
                        // (119,91), mScrollDeltaX 100-119 = -19, mScrollDeltaY 100-91 = 9.
                        float prevX = x - delayDx;
                        float prevY = y - delayDy;
                        mTargetInfo.mScrollDeltaX =  mainPointer.mDownX-prevX;
                        mTargetInfo.mScrollDeltaY =  mainPointer.mDownY-prevY;
                        mainPointer.mDownX = prevX;
                        mainPointer.mDownY = prevY;
                        mGDListener.onScrollStart(delayDx, delayDy, mTargetInfo);
                    }
                }

                // Runs after every branch so the next move has fresh last positions; after a
                // squeeze reset no slot is main or sub and nothing is saved.
                PointerSpec.record(event);
                break;
            }

            // The flag is cleared so the cancel reaches the target even if its press was already
            // cancelled; slots reset whether or not a main finger existed.
            case MotionEvent.ACTION_CANCEL: {
                int pid = PointerSpec.getMainPointer();
                if (pid != -1 && target != null) {
                    targetInfo.mbPressCanceled = false;
                    target.prepareReceiveAnotherPressCancelEvent(true);
                    mGDListener.onPressCancel(targetInfo, PSCR_CANCEL_EVENT);
                }
                PointerSpec.resetAll();
                break;
            }

        }

        if (target != null
                && target.isEnabledRecvOrigEvent()) {
            // Translate the event in place instead of copying it.
            mEventMatrix.setTranslate(-globalX, -globalY);
            // The target sees the same event object in its own coordinates.
            event.transform(mEventMatrix);
            target.dispatchTouchEvent(event);
            // Shifting back returns the event to screen coordinates.
            mEventMatrix.setTranslate(globalX, globalY);
            event.transform(mEventMatrix);
        }

        mLastAction = actionCode;
        return true;
    }

    /**
     * Only the first call in a press sends a cancel, with the given reason; the flag then blocks
     * click and long click on release.
     */
    private void pointerHasMoved(int cancelReason) {
        if (!PointerSpec.sHasMoved)
            mGDListener.onPressCancel(mTargetInfo, cancelReason);

        PointerSpec.sHasMoved = true;
    }

    /**
     * The old target gets back its original trigger listener; offsets and flags are kept.
     */
    public void changeTarget(SView target) {
        if (mTargetInfo.mTarget != null)
            mTargetInfo.mTarget.revertToOrigTriggerListener();
        mTargetInfo.mTarget = target;
        if (target != null)
            target.prepareReceiveAnotherPressCancelEvent(true);
    }

    /**
     * With bClearPointerState the gesture restarts for the new target from the main finger's last
     * position: scroll and moved flags clear so a click or fresh scroll start can follow, and a
     * cancel can reach the new target.
     */
    public void changeTarget(SView target, boolean bClearPointerState, int initX, int initY) {
        if (bClearPointerState) {
            int pid = PointerSpec.getMainPointer();
            if (pid >= 0) {
                PointerSpec mainPointer = PointerSpec.mPointers[pid];
                mainPointer.mScrollStarted = false;
                PointerSpec.sHasMoved = false;
                PointerSpec.sSqueezing = false;

                mainPointer.mDownX = mainPointer.mLastX;
                mainPointer.mDownY = mainPointer.mLastY;
            }

            mTargetInfo.mbPressCanceled = false;
        }
        changeTarget(target);
    }

    /**
     * The flag makes scroll start hand the target the whole movement since down instead of a unit
     * step.
     */
    public void setTargetLongPressed(SView target, boolean b) {
        Debug.asserts(target == mTargetInfo.mTarget,
                "target=" + target + ";mTargetInfo.mTarget=" + mTargetInfo.mTarget);
        mTargetInfo.mbLongPressed = b;
    }

    /**
     * Maps the main finger's velocity, in pixels per second divided by G.sDensity, linearly so 0
     * gives the start value and 1000 the end value; e.g. start 0, end 200, speed 500 gives 100.
     * Negative speeds use the minus pair. Returns false and leaves the array unchanged when no
     * finger is main; otherwise it writes indexes 0 and 1.
     */
    public boolean getCurrentVelocity(float velocity[],
            float plusStartDpPerSec, float plusEndDpPerSec,
            float minusStartDpPerSec, float minusEndDpPerSec) {

        boolean ret;
        int pid = PointerSpec.getMainPointer();

        if (pid >= 0) {
            VelocityTracker vtracker = mVelocityTracker;
            vtracker.computeCurrentVelocity(1000);
            float xv = vtracker.getXVelocity(pid) / G.sDensity;
            float yv = vtracker.getYVelocity(pid) / G.sDensity;

            float xvt;
            if (xv >= 0.0f)
                xvt = plusStartDpPerSec + (xv / 1000.0f)
                        * (plusEndDpPerSec - plusStartDpPerSec);
            else
                xvt = minusStartDpPerSec + (xv / 1000.0f)
                        * (minusEndDpPerSec - minusStartDpPerSec);

            float yvt;
            if (yv >= 0.0f)
                yvt = plusStartDpPerSec + (yv / 1000.0f)
                        * (plusEndDpPerSec - plusStartDpPerSec);
            else
                yvt = minusStartDpPerSec + (yv / 1000.0f)
                        * (minusEndDpPerSec - minusStartDpPerSec);

            velocity[0] = xvt;
            velocity[1] = yvt;
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Routes gesture callbacks to mLayerManager and the current target; every TargetInfo passed in
     * is mTargetInfo.
     */
    Listener mGDListener = new Listener() {
        @Override
        public void onPress(float x, float y, MotionEvent event, TargetInfo target) {
            int dispH = G.sDisplayHeight;
            // Presses whose y lies outside 0 up to G.sDisplayHeight are dropped, leaving
            // TargetInfo unchanged.
            if (y < 0 || y >= dispH) {
            } else {
                doPress(x, y, event, target);
            }
        }

        // Clears the old target, lets mLayerManager pick the one under the point, updates its
        // offset, then presses it in its own coordinates.
        public void doPress(float x, float y, MotionEvent event, TargetInfo targetInfo) {
            targetInfo.clear();
            mLayerManager.onPress(x, y, targetInfo);
            SView target = targetInfo.mTarget;
            if (target != null) {
                targetInfo.checkAndCalcGlobal();
                target.onPress((int) x - targetInfo.mGlobalX, (int) y - targetInfo.mGlobalY);
            }
        }

        @Override
        public void onClick(float x, float y, TargetInfo targetInfo) {
            SView target = targetInfo.mTarget;
            if (target != null) {
                int globalX = targetInfo.mGlobalX;
                int globalY = targetInfo.mGlobalY;
                target.onClick((int) x - globalX, (int) y - globalY);
            }
            // The tap goes to the wallpaper in screen coordinates whenever the desktop layer is
            // visible, even with no target.
            if (LayerManager.getDesktopLayer().isVisible()) {
                WallpaperProxy wp = WallpaperProxy.getInstance();
                wp.tapOn((int)x, (int)y);
            }
            targetInfo.clear();

        }

        // The result decides whether the move is taken as a squeeze.
        @Override
        public boolean onSqueeze() {
            return LayerManager.onSqueeze();
        }

        @Override
        public void onScrollStart(float curDx, float curDy, TargetInfo targetInfo) {
            SView target = targetInfo.mTarget;
            Logit.d(TAG,TAG+"-->mGDListener-->target = "+target);
            if (target != null) {
                target.onScrollStart((int) curDx, (int) curDy);
            }
        }

        @Override
        public void onScroll(float totalDx, float totalDy,
                float curDx, float curDy, TargetInfo targetInfo) {
            SView target = targetInfo.mTarget;
            if (target != null && (curDx != 0.0f || curDy != 0.0f)) {
                target.onScroll(totalDx, totalDy, curDx, curDy);
            }
        }

        @Override
        public void onScrollEnd(float dx, float dy, int speedX, int speedY, TargetInfo target) {
            SView t = target.mTarget;
            target.mbPressCanceled = true;
            if (t != null)
                t.onScrollEnd((int) dx, (int) dy, speedX, speedY);
            target.clear();
        }

        // The offset is refreshed from the target's current position before converting the point.
        @Override
        public void onFiling(float x, float y, float vX, float vY, TargetInfo targetInfo) {
            SView target = targetInfo.mTarget;
            if (target != null) {
                targetInfo.checkAndCalcGlobal();
                int globalX = targetInfo.mGlobalX;
                int globalY = targetInfo.mGlobalY;
                target.onFiling((int) x - globalX, (int) y - globalY, (int) vX, (int) vY);
            }
        }

        @Override
        public void onLongClick(float x, float y, TargetInfo targetInfo) {
            SView target = targetInfo.mTarget;
            if (target != null) {
                int globalX = targetInfo.mGlobalX;
                int globalY = targetInfo.mGlobalY;
                target.onLongClick((int) x - globalX, (int) y - globalY);
            }

            targetInfo.clear();
        }

        @Override
        public void onPressCancel(TargetInfo target, int cancelReason) {

            SView t = target.mTarget;
            if (t != null
                    && !target.mbPressCanceled) {
                t.stateChange(1);
                int globalX = target.mGlobalX;
                int globalY = target.mGlobalY;
                t.onPressCancel(globalX, globalY, cancelReason);

                target.mbPressCanceled = true;
            }
        }

        // Scaling gets no handling here.
        @Override
        public void onScale() {}

    };

    /**
     * All callbacks receive the same TargetInfo, so changes made by one are seen by the later ones
     * and by onTouchEvent.
     */
    public interface Listener {
        void onPress(float x, float y, MotionEvent event, TargetInfo targetInfo);
        void onScrollStart(float curDx, float curDy, TargetInfo targetInfo);
        void onScroll(float totalDx, float totalDy, float curDx, float curDy, TargetInfo targetInfo);
        void onScrollEnd(float curDx, float curDy, int speedX, int speedY, TargetInfo targetInfo);
        void onScale();
        void onClick(float x, float y, TargetInfo targetInfo);
        void onLongClick(float x, float y, TargetInfo targetInfo);
        void onFiling(float x, float y, float speedX, float speedY, TargetInfo targetInfo);
        boolean onSqueeze();
        void onPressCancel(TargetInfo targetInfo, int cancelReason);
    }
}
