/*
 * Keeps pending tasks in an unordered list under the Timer's monitor. One daemon thread waits for
 * the earliest due time and runs that task outside the lock; scheduleTask and clear wake it so it
 * checks the list again.
 */
package com.obtatec.navil.ui.framework;

import java.util.ArrayList;

/**
 * Runs tasks on its own thread after a delay in milliseconds. The thread is started by the first
 * scheduled task and ends when no task is left.
 */
public class Timer {
    public abstract static class Task implements Runnable {
        /**
         * Due time in milliseconds on the now() clock, set by scheduleTask.
         */
        long mWhen;

        public abstract void run();
    }

    private final ArrayList<Task> mTasks = new ArrayList<Task>();
    private Thread mThread;

    private final Runnable mLoop = new Runnable() {
        public void run() {
            while (true) {
                Task due = null;
                synchronized (Timer.this) {
                    if (mTasks.isEmpty()) {
                        // Cleared under the lock, so a scheduleTask after this point starts a new
                        // thread.
                        mThread = null;
                        return;
                    }
                    Task first = mTasks.get(0);
                    for (Task t : mTasks) {
                        if (t.mWhen < first.mWhen) {
                            first = t;
                        }
                    }
                    // For example, a task due at 1500 with now() at 1200 waits 300 ms, unless a
                    // notify for a new or cleared task wakes it earlier.
                    long wait = first.mWhen - now();
                    if (wait <= 0) {
                        mTasks.remove(first);
                        due = first;
                    } else {
                        try {
                            Timer.this.wait(wait);
                        } catch (InterruptedException e) {
                            // checks the queue again
                        }
                    }
                }
                // Runs without the monitor held, so the task may itself call scheduleTask or
                // clear.
                if (due != null) {
                    due.run();
                }
            }
        }
    };

    private static long now() {
        // Monotonic milliseconds, unaffected by changes to the wall clock.
        return System.nanoTime() / 1000000;
    }

    public synchronized void scheduleTask(Task task, long delayMillis) {
        task.mWhen = now() + delayMillis;
        mTasks.add(task);
        if (mThread == null) {
            mThread = new Thread(mLoop, "Timer");
            mThread.setDaemon(true);
            mThread.start();
        } else {
            notifyAll();
        }
    }

    /**
     * Drops every task that has not started yet.
     */
    public synchronized void clear() {
        mTasks.clear();
        notifyAll();
    }
}
