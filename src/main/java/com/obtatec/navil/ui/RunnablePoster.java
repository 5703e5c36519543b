/*
 * Contract for posting runnables tagged with an `ido` key, cancelling them by that key, and
 * reporting the target thread and pause state.
 */
package com.obtatec.navil.ui;

public interface RunnablePoster {
    void post(Runnable action, Object ido);
    void removeCallbacks(Object ido);
    void postDelayed(Runnable action, long delayMillis, Object ido);
    boolean isToMainThread();
    boolean isPaused();
}
