// Stands in for the keyguard's KeyguardUpdateMonitor of a vendor system image, whose
// activeQuery* methods make the keyguard count missed calls and unread messages and report them
// to its own callbacks. A stock framework has no such keyguard: there is nothing to query here.
package com.android.internal.policy.impl.keyguard;

import android.content.Context;

public class KeyguardUpdateMonitor {

    private static KeyguardUpdateMonitor sInstance;

    private KeyguardUpdateMonitor() {
    }

    public static synchronized KeyguardUpdateMonitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KeyguardUpdateMonitor();
        }
        return sInstance;
    }

    public void activeQueryCallMmsCount() {
    }

    public void activeQueryMissMmsCount() {
    }
}
