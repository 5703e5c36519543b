package com.obtatec.navil.debug;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionInfo {

    /**
     * The exception's full stack trace, its causes included, as one string. A failure thrown by a
     * method called through reflection shows up as the "Caused by" part.
     */
    public static String getInfo(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
