/*
 * Wraps a Runnable so callers can cancel posted work by an identifier object. obtain takes a
 * wrapper from a recycled pool and registers it in the active list. Cancelling only sets a flag
 * and unregisters the wrapper, so it still runs later, skips its work and returns itself to the
 * pool. A static lock guards both lists.
 */
package com.obtatec.navil.ui.framework;

import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.algorithm.FastRemovableList;
import com.obtatec.navil.ui.algorithm.FastRemovableNode;

import java.util.Iterator;
import java.util.LinkedList;

public class CancelableRunnable extends FastRemovableNode implements Runnable {
    private static Object sLock = new Object();
    private static FastRemovableList<CancelableRunnable> mActiveList
            = new FastRemovableList<CancelableRunnable>();
    private static LinkedList<CancelableRunnable> mRecycledList
            = new LinkedList<CancelableRunnable>();
    
    private Runnable mRunnable; 
    private Object mIdo; // identifier object
    /**
     * Volatile because cancel and run may happen on different threads.
     */
    private volatile boolean mbCanceled = false;
    
    private CancelableRunnable() {
    }
    
    private static CancelableRunnable obtain() {
        synchronized (sLock) {
            if (mRecycledList.size() > 0) {
                return mRecycledList.remove();
            }
        }
        return new CancelableRunnable();
    }
    
    public static CancelableRunnable obtain(Runnable run, Object ido) {
        CancelableRunnable t = obtain();
        t.mRunnable = run;
        t.mIdo = ido;
        
        synchronized (sLock) {
            mActiveList.add(t);
            return t;
        }
    }
    
    public static void cancelActiveRunnables(Object ido) {
        Debug.asserts(ido != null);
        synchronized (sLock) {
            Iterator<CancelableRunnable> iter = mActiveList.iterator();
            while (iter.hasNext()) {
                CancelableRunnable cr = iter.next();
                // Matches by reference, not equals, so the caller must pass the same identifier
                // object it gave to obtain.
                if (cr.mIdo == ido) {
                    cr.cancel();
                    iter.remove();
                }
            }
        }
    }
   
    private void cancel() {
        if (mRunnable != null) {
            mbCanceled = true; // 폐기
        }
    }
    
    public static void cancelAllActiveRunnables() {
        synchronized (sLock) {
            Iterator<CancelableRunnable> iter = mActiveList.iterator();
            while (iter.hasNext()) {
                CancelableRunnable cr = iter.next();
                cr.cancel();
            }
            mActiveList.clear();
        }
    }
    
    /**
     * Asserts that a runnable is set, so each obtained wrapper must run exactly once before it is
     * reused.
     */
    private void recycle() {
        Debug.asserts(mRunnable != null);
        mRunnable = null;
        mbCanceled = false;
        mIdo = null;
        
        synchronized (sLock) {
            mRecycledList.add(this);
        }
    }
     
    public void run() {
        if (!mbCanceled) {
            mRunnable.run();
            synchronized (sLock) {
                // A wrapper cancelled while running was already taken off the active list by the
                // cancelling call, so it is removed here only when it is still uncancelled.
                if (!mbCanceled)
                    mActiveList.remove(this);
            }
        }
        recycle();
    }
}
