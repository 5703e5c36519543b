/*
 * Keeps one lazily created HandlerThread and its Handler in static fields for background work.
 */
package com.obtatec.navil;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.utils.Logit;

/**
 * HeavyLiftingThread is a lazily started background thread for heavy lifting.
 * It is quit and dropped by reset().
 *
 */
public class HeavyLiftingThread {

    private static final String TAG="HeavyLiftingThread";
    private static HandlerThread mHThread = null;
    private static Handler mHandler = null;
    private static int mId = 0;
    
    

    /**
     * Each new thread gets a numbered name, so the first is HeavyLiftingThread0 and the one
     * started after a reset is HeavyLiftingThread1.
     */
    public static Handler getHandler() {
        if (mHThread == null) {
            String name = TAG+mId;
            mHThread = new HandlerThread(name);
            Logit.t(TAG,"create HeavyLiftingThread="+name);
            mHThread.start();
            mId++;
            Debug.asserts(mHandler == null);
        }

        if (mHandler == null) {
            mHandler = new Handler(mHThread.getLooper());
        }
        return mHandler;
    }
    
    /**
     * Requires getHandler to have started the thread first.
     */
    public static Looper getLooper(){
		return mHThread.getLooper();
    	
    	
    }

    public static void reset() {
        // Quitting drops queued messages, and removing callbacks too leaves the handler empty
        // before both fields are cleared.
        mHThread.quit();
        mHandler.removeCallbacksAndMessages(null);
        mHThread=null;
        mHandler=null;
    }
}
