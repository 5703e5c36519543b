/*
 * Restarts its one-second window on a log call once more than 1000 ms have passed since the last
 * restart.
 */
package com.obtatec.navil.ui.framework;

public class FPSLogger {
    long startTime = System.currentTimeMillis();
    public void log() {
        if (System.currentTimeMillis() - startTime > 1000) {
            startTime = System.currentTimeMillis();
        }
    }
}
