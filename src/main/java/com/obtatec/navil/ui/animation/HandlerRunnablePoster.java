package com.obtatec.navil.ui.animation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.obtatec.navil.ui.RunnablePoster;

/**
 * RunnablePoster on the main looper, whichever thread creates it. ido is the message token, so
 * removeCallbacks(ido) drops everything posted with it.
 */
public class HandlerRunnablePoster extends Handler implements RunnablePoster {

    public HandlerRunnablePoster() {
        super(Looper.getMainLooper());
    }

    @Override
    public void post(Runnable action, Object ido) {
        postAtTime(action, ido, SystemClock.uptimeMillis());
    }

    @Override
    public void removeCallbacks(Object ido) {
        removeCallbacksAndMessages(ido);
    }

    @Override
    public void postDelayed(Runnable action, long delayMillis, Object ido) {
        postAtTime(action, ido, SystemClock.uptimeMillis() + delayMillis);
    }

    @Override
    public boolean isToMainThread() {
        return true;
    }

    @Override
    public boolean isPaused() {
        return false;
    }
}
