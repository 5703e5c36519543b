/*
 * Holds compile-time debug flags and assertion helpers that throw a RuntimeException, tagged with
 * the app version, whenever the given condition is false.
 */
package com.obtatec.navil.debug;

import com.obtatec.navil.settings.NavilSettings;

public class Debug {

    // 0. Metrics options
    public static final boolean sDebugMemoryUsage = false;

    // 1. Assertion control
    public static void asserts(boolean condition,String desc) {
        if (!condition) {
            throw new RuntimeException("Version:"+NavilSettings.getVersion()+";Assertion failed! DESC="+desc);
        }
    }

    /**
     * Same check without a description, so the message carries only the version and the failure
     * marker.
     */
    public static void asserts(boolean condition) {
        if (!condition) {
            throw new RuntimeException("Version:"+NavilSettings.getVersion()+";Assertion failed!");
        }
    }

    // 2. New feature trial interface
    public static final boolean sEnableSetingsUnderRaw= false;
}
