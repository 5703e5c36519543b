/*
 * Singleton stored in G.sEventHandler that forwards runnables, invalidations and pause, resume and
 * back requests to a Graphics object built from G.sNavilActivity. Each posted runnable is wrapped
 * in a CancelableRunnable tagged with the caller's `ido` key, which removeCallbacks passes on to
 * CancelableRunnable for cancellation. Delayed posts go through a Timer task that performs the
 * same post when the delay expires. reset cancels runnables, clears pending timer tasks and resets
 * the graphics, in that order.
 */
package com.obtatec.navil.ui;

import android.graphics.RectF;
import android.os.IBinder;

import com.obtatec.navil.ApplicationListener;
import com.obtatec.navil.G;
import com.obtatec.navil.ui.framework.CancelableRunnable;
import com.obtatec.navil.ui.framework.Graphics;
import com.obtatec.navil.ui.framework.GraphicsH;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.framework.Timer;

public class EventHandler implements RunnablePoster {
    private Timer mTimer;
    
    private final Graphics mGraphics;

    /**
     * G.sNavilActivity must already be set, since the graphics object is built from it.
     */
    private EventHandler() {
        mTimer = new Timer();
        mGraphics = new GraphicsH(G.sNavilActivity);
    }
    
    /**
     * The first call creates the instance and stores it in G.sEventHandler; later calls return
     * that stored object.
     */
    public static EventHandler getInstance() {
    	if (G.sEventHandler == null) {
    		G.sEventHandler = new EventHandler();
    	}
    	return G.sEventHandler;
    }
    
    public void addApplicationListener(ApplicationListener l) {
        mGraphics.addApplicationListener(l);
    }
    
    public void postPause() {
        mGraphics.postPause();
    }
    
    public void postResume() {
        mGraphics.postResume();
    }
    
    public void postBack() {
        mGraphics.postBack();
    }
    
    @Override
    public void post(Runnable action, Object ido) {
        postDelayed(action, 0, ido);
    }
    
    @Override
    public void postDelayed(Runnable r, long delayMillis, Object ido) {
        // The wrapper is created at once, and the timer only defers the moment it is handed to the
        // graphics. A delay of zero or less posts it right away.
        final CancelableRunnable cr = CancelableRunnable.obtain(r, ido);
        if (delayMillis <= 0) {
            mGraphics.post(cr);
        } else {
            Timer.Task tr = new Timer.Task() {
                public void run() {
                    mGraphics.post(cr);
                }
            };
            mTimer.scheduleTask(tr, delayMillis);
        }
    }

    @Deprecated
    public void post(final CancelableRunnable cr, long delayMillis) {
        if (delayMillis <= 0) {
            mGraphics.post(cr);
        } else {
            Timer.Task tr = new Timer.Task() {
                public void run() {
                    mGraphics.post(cr);
                }
            };
            mTimer.scheduleTask(tr, delayMillis);
        }
    }
    
    public void postInvalidate(SView sv, RectF r) {
        mGraphics.postInvalidate(sv, r);
    }

    @Override
    public void removeCallbacks(Object ido) {
        CancelableRunnable.cancelActiveRunnables(ido);
    }
    
    public void removeAllCallBacks() {
        CancelableRunnable.cancelAllActiveRunnables();
    }
    
    public void reset() {
        // Active runnables are cancelled before the timer and graphics are cleared.
        removeAllCallBacks();
        mTimer.clear();
        mGraphics.reset();
    }

    public void invalidateAllScreen() {
        mGraphics.invalidateAllScreen();
    }

    public IBinder getWindowToken() {
        return mGraphics.getWindowToken();
    }
    
    public void abandonGraphics() {
        mGraphics.abandon();
    }

    public void abandonGraphicsAndWait() {
        mGraphics.abandonAndWait();
    }
    
    public void pauseImm() {
        mGraphics.pauseImm();
    }
    
    @Override
    public boolean isToMainThread() {
    	// Work posted here goes to the graphics object, not to the Android main thread.
    	return false;
    }
    
    @Override
    public boolean isPaused() {
    	return mGraphics.isPaused();
    }
    
    public void invalidateWorld(int left, int top, int right, int bottom) {
        mGraphics.invalidateWorld(left, top, right, bottom);
    }
}
