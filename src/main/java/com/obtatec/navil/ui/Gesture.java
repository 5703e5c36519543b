/*
 * Classifies a drag as one of four swipe directions. A Detector compares the total displacement
 * with a density-scaled slop, latches the first direction found and notifies its listener once per
 * reset. Gesture owns one Detector whose listener copies the result into mDetectRst, and the track
 * methods read that field: onTrackStart begins a new detection, onTrack keeps detecting until a
 * result appears, and onTrackEnd or onTrackCancel clears it. The start and track methods return
 * true only for vertical swipes. The two swipe actions post their work to the main-thread handler.
 */
package com.obtatec.navil.ui;

import android.app.Activity;

import com.obtatec.navil.G;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.framework.SView;

import java.lang.reflect.Method;

public class Gesture {
    private final String TAG = "Gesture";
    /**
     * Slop in density-independent units; each Detector multiplies it by G.sDensity.
     */
    private static final int GN_TOUCH_SLOP = 60;

    public static final int TOUCH_STATE_REST = 0;
    public static final int TOUCH_SWIPE_DOWN_GESTURE = 1;
    public static final int TOUCH_SWIPE_UP_GESTURE = 2;
    public static final int TOUCH_SWIPE_LEFT_GESTURE = 3;
    public static final int TOUCH_SWIPE_RIGHT_GESTURE = 4;
    
	public static final int HANDLER_MODE = 0;
	public static final int DETECTOR_MODE = 1;

    private int mDetectRst = TOUCH_STATE_REST;

    /**
     * The listener writes the detected gesture back into mDetectRst, which is the value the track
     * methods test.
     */
    Detector mDetector = new Detector(new DetectListener() {
        @Override
        public void onDetected(int gesture) {
            mDetectRst = gesture;
        }
    });
    
    public interface DetectListener {
        public void onDetected(int gesture);
    }
    
    public static Detector detect(DetectListener listener) {
        return new Detector(listener);
    }

    public static class Detector {
        protected DetectListener mDetectListener;
        /**
         * This is computed when the Detector is constructed, so G.sDensity must be set before
         * then.
         */
        private int mGNTouchSlop = (int)(GN_TOUCH_SLOP * G.sDensity);
        private int mTouchState = TOUCH_STATE_REST;
        boolean mIsNoticed = false;
        
        public Detector(DetectListener listener) {
            mDetectListener = listener;
        }
        
        /**
         * Takes a slop already in pixels and truncates it to an int.
         */
        public void setTouchSlop(float slop) {
            mGNTouchSlop = (int)slop;
        }
        
        public void reset() {
            mTouchState = TOUCH_STATE_REST;
            mIsNoticed = false;
        }

        /**
         * Example with slop 60: totals (30, 80) give yMoved, and 30*2=60<=80 is vertical, so a
         * positive step dy gives DOWN. Totals (50, 90) give 100>90, so the swipe is horizontal.
         * The direction sign comes from the latest step, not the totals, and once the state leaves
         * REST it stays until reset.
         */
        public void detect(float totalDx, float totalDy, float dx, float dy) {
            int touchSlop = mGNTouchSlop;
            final int xDiff = (int)Math.abs(totalDx);
            final int yDiff = (int)Math.abs(totalDy);
            final boolean xMoved = xDiff > touchSlop;
            final boolean yMoved = yDiff > touchSlop;
            if (mTouchState == TOUCH_STATE_REST && (xMoved || yMoved)) {
                if (xDiff * 2 <= yDiff) {
                    if (dy > 0) {
                        mTouchState = TOUCH_SWIPE_DOWN_GESTURE;
                    } else {
                        mTouchState = TOUCH_SWIPE_UP_GESTURE;
                    }
                } else {
                    if (dx > 0) {
                        mTouchState = TOUCH_SWIPE_RIGHT_GESTURE;
                    } else {
                        mTouchState = TOUCH_SWIPE_LEFT_GESTURE;
                    }
                }
            }
            // mIsNoticed limits the listener to one call per reset.
            if (mTouchState != TOUCH_STATE_REST && !mIsNoticed) {
                mDetectListener.onDetected(mTouchState);
                mIsNoticed = true;
            }
        }
    }

    /** 手势识别 */
    public Gesture() {

    }

    public boolean onTrackStart(SView sView, float dx, float dy) {
        // A previous track must have ended or been cancelled, because both of those return
        // mDetectRst to REST.
        Debug.asserts(mDetectRst == TOUCH_STATE_REST);
        mDetector.reset();
        // On the first step the same delta serves as both the total and the step.
        mDetector.detect(dx, dy, dx, dy);
        return mDetectRst == TOUCH_SWIPE_UP_GESTURE || mDetectRst == TOUCH_SWIPE_DOWN_GESTURE;
    }

    public boolean onTrack(SView sView, float totalDx, float totalDy, float dx, float dy) {
        // Detection runs only while no result exists, so the first classified direction is kept
        // for the rest of the track.
        if (mDetectRst == TOUCH_STATE_REST) {
            mDetector.detect(totalDx, totalDy, dx, dy);
        }
        return mDetectRst == TOUCH_SWIPE_UP_GESTURE || mDetectRst == TOUCH_SWIPE_DOWN_GESTURE;
    }

    public void onTrackEnd(SView sv, float dx, float dy, int vx, int vy) {
        if (mDetectRst != TOUCH_STATE_REST) {
            handleTrackAction();
        }
        // The result is cleared unconditionally, so the next onTrackStart assertion holds.
        mDetectRst = TOUCH_STATE_REST;
    }

    public boolean isGestureUporDown() {
        return mDetectRst == TOUCH_SWIPE_DOWN_GESTURE || mDetectRst == TOUCH_SWIPE_UP_GESTURE;
    }

    public void onTrackCancel() {
        mDetectRst = TOUCH_STATE_REST;
    }

    public void handleTrackAction() {
        switch (mDetectRst) {
        case TOUCH_SWIPE_LEFT_GESTURE:
            break;
        case TOUCH_SWIPE_RIGHT_GESTURE:
            break;
        case TOUCH_SWIPE_DOWN_GESTURE:
            break;
        case TOUCH_SWIPE_UP_GESTURE:
            break;
        default:
            break;
        }
    }
    
    public void gestureSwipeUpAction() {
		// The activity menu is opened from a runnable posted to the main thread, and nothing
		// happens if no activity is registered.
		G.sMainThreadHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Activity launcherActivity = G.sNavilActivity;
				if (launcherActivity != null) {
					launcherActivity.openOptionsMenu();
				}
			}
		});
    }
    
    public void gestureSwipeDownAction() {
		G.sMainThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				// The status-bar service is called by reflection using the method name "expand".
				// Any exception leads to a second attempt with "expandNotificationsPanel", and a
				// failure there is ignored.
				try {
					Activity launcherActivity = G.sNavilActivity;
					if (launcherActivity != null) {
						Object service = launcherActivity
								.getSystemService("statusbar");
						if (service != null) {
							Method expand = service.getClass().getMethod(
									"expand");
							expand.invoke(service);
						}
					}
				} catch (Exception e) {
					try {
						Activity launcherActivity = G.sNavilActivity;
						if (launcherActivity != null) {
							Object service = launcherActivity
									.getSystemService("statusbar");
							if (service != null) {
								Method expand = service
										.getClass()
										.getMethod("expandNotificationsPanel");
								expand.invoke(service);
							}
						}
					} catch (Exception e1) {

					}
				}
			}
		});
	}

	/**
	 * Clears both the detector's latched state and the stored result.
	 */
	public void reset() {
        mDetector.reset();
        onTrackCancel();
    }
}
