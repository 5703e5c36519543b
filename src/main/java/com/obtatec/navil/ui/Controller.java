package com.obtatec.navil.ui;

import android.view.MotionEvent;

import com.obtatec.navil.G;
import com.obtatec.navil.ui.framework.Layer;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.workspace.DragingLayer;
import com.obtatec.navil.utils.Utilities;

/**
 * Singleton kept in G.sController. The GL view hands it its queued touches on the GL thread; they
 * go to the gesture detector, which finds the target in the layer tree. A vertical swipe on the
 * desktop also opens the options menu (up) or the notification shade (down).
 */
public class Controller {
    private final EasyGestureDetector mGestureDetector = new EasyGestureDetector();
    private final Gesture mGesture = new Gesture();
    private final Gesture.Detector mSwipeDetector = Gesture.detect(new Gesture.DetectListener() {
        @Override
        public void onDetected(int gesture) {
            if (gesture == Gesture.TOUCH_SWIPE_UP_GESTURE) {
                mGesture.gestureSwipeUpAction();
            } else if (gesture == Gesture.TOUCH_SWIPE_DOWN_GESTURE) {
                mGesture.gestureSwipeDownAction();
            }
        }
    });
    private float mDownX;
    private float mDownY;

    public static Controller getInstance() {
        if (G.sController == null) {
            G.sController = new Controller();
        }
        return G.sController;
    }

    public static EasyGestureDetector getEasyGestureDetector() {
        return G.sController.mGestureDetector;
    }

    /**
     * Runs on the GL thread after the layer manager is initialised, which the detector reads.
     */
    public void init() {
        mGestureDetector.init();
    }

    public void dispose() {
        mGestureDetector.mVelocityTracker.recycle();
    }

    public void handleTouchEvent(MotionEvent event) {
        if (!Utilities.isTouchEnabled()) {
            return;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (action == MotionEvent.ACTION_UP && !G.sEditMode
                && !LayerManager.getFolderLayer().isVisible()
                && !LayerManager.getDragLayer().isDragging()) {
            // Judged before the detector sees the UP, which ends a drag. The whole track counts
            // as one step, so its direction decides.
            float dx = event.getX() - mDownX;
            float dy = event.getY() - mDownY;
            mSwipeDetector.reset();
            mSwipeDetector.detect(dx, dy, dx, dy);
        }
        mGestureDetector.onTouchEvent(event);
    }

    /**
     * Ends the touch in progress as a CANCEL would: the target gets its press cancel (a dragged
     * item is put back) and the remaining fingers are ignored until the next DOWN.
     */
    public void cancelCurState() {
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        mGestureDetector.onTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * The item has left its container; its position is in the coordinates of from, which are
     * turned into screen coordinates for the drag layer.
     */
    public void startDragToDesktop(Layer from, SView item) {
        int[] location = new int[2];
        from.getLocationInWindow(location);
        DragingLayer dragLayer = LayerManager.getDragLayer();
        dragLayer.setVisible(true);
        dragLayer.startDrag(item, location[0] + item.getX(), location[1] + item.getY());
    }

    public void changeGestureTarget(SView target) {
        mGestureDetector.changeTarget(target);
    }
}
