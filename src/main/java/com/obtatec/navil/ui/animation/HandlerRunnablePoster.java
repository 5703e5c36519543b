package com.obtatec.navil.ui.animation;

import com.obtatec.navil.G;
import com.obtatec.navil.ui.RunnablePoster;

/**
 * RunnablePoster onto the GL thread through G.sEventHandler, read at each call, so a poster made
 * before the activity, or kept across a reset, reaches the current one.
 */
public class HandlerRunnablePoster implements RunnablePoster {

    @Override
    public void post(Runnable action, Object ido) {
        G.sEventHandler.post(action, ido);
    }

    @Override
    public void removeCallbacks(Object ido) {
        G.sEventHandler.removeCallbacks(ido);
    }

    @Override
    public void postDelayed(Runnable action, long delayMillis, Object ido) {
        G.sEventHandler.postDelayed(action, delayMillis, ido);
    }

    @Override
    public boolean isToMainThread() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return G.sEventHandler.isPaused();
    }
}
