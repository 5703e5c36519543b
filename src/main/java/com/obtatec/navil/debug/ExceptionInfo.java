package com.obtatec.navil.debug;

import com.obtatec.navil.utils.Utilities;

public class ExceptionInfo {

    /**
     * The exception's full stack trace, its causes included, as one string. A failure thrown by a
     * method called through reflection shows up as the "Caused by" part.
     */
    public static String getInfo(Exception e) {
        return Utilities.stackTraceToString(e);
    }
}
