/*
 * RunnablePoster on an android.os.Handler bound to the main looper. Each runnable is posted with
 * `ido` as its token, so removeCallbacks(ido) removes every callback and message carrying that
 * token.
 */
package com.obtatec.navil.ui;

import android.os.Looper;
import android.os.SystemClock;

public class MainThreadHandler extends android.os.Handler implements RunnablePoster {

    public MainThreadHandler() {
        super(Looper.getMainLooper());
    }
    
    @Override
    public void post(Runnable action, Object ido) {
        // postAtTime is used instead of post because only it takes a token; the current uptime
        // makes the runnable due immediately.
        super.postAtTime(action, ido, SystemClock.uptimeMillis());
    }
    
    @Override
    public void removeCallbacks(Object ido) {
        // A null `ido` removes all callbacks and messages on this handler.
        super.removeCallbacksAndMessages(ido);
    }
    
    @Override
    public void postDelayed(Runnable action, long delayMillis, Object ido) {
        super.postAtTime(action, ido, SystemClock.uptimeMillis() + delayMillis);
    }
    
    @Override
    public boolean isToMainThread() {
        return true;
    }
    
    @Override
    public boolean isPaused() {
        // The main thread is never reported as paused.
        return false;
    }

}
