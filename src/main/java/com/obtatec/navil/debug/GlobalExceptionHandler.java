/*
 * Lazily created singleton uncaught-exception handler that passes the first crash on to whatever
 * default handler existed when the instance was built, then prints a message and kills the
 * process.
 */
package com.obtatec.navil.debug;

import com.obtatec.navil.settings.NavilSettings;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler{

    private static GlobalExceptionHandler GlobalExceptionHandler;

    // Ensure the constructor is NOT accessible
    private GlobalExceptionHandler() {}

    private boolean mCrashing;
    Thread.UncaughtExceptionHandler mOldHandler = null;

    {
        // Runs before the constructor body, so the default handler in place at creation time is
        // the one forwarded to.
        mOldHandler = Thread.getDefaultUncaughtExceptionHandler();
        mCrashing = false;
    }

    public static synchronized GlobalExceptionHandler getInstance() {
        if (GlobalExceptionHandler == null) {
            return GlobalExceptionHandler = new GlobalExceptionHandler();
        }

        return GlobalExceptionHandler;
    }

    @Override
    public void uncaughtException (Thread thread, Throwable throwable){
        try{
            // mCrashing keeps a second exception from reaching the old handler again; a null
            // mOldHandler only throws into the catch below, and the process is still killed.
            if (!mCrashing) {
                mCrashing = true;
                mOldHandler.uncaughtException(thread, throwable);
            }
        } catch (Throwable t) {
            // ignored, the process is killed below in any case
        }

        System.out.println("Our Launcher died with honor,v="+NavilSettings.getVersion());
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
