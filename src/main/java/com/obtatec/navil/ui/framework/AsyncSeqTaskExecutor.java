/*
 * Runs queued tasks one after another on the HeavyLiftingThread handler, calling each task's run
 * and then its onTaskDone before the next. Tasks must be added before start, because the list and
 * the current task are dropped when the run ends. cancel may come from another thread, and the
 * shared lock orders it against the loop's check before each task.
 */
package com.obtatec.navil.ui.framework;

import android.os.Handler;

import com.obtatec.navil.HeavyLiftingThread;

import java.util.ArrayList;

// 异步地顺序执行一系列任务
public class AsyncSeqTaskExecutor {
    public interface Task {
        void run();
        void cancel();
        void onTaskDone();
    }
    
    private ArrayList<Task> mTasks = new ArrayList<Task>();
    private Object mLock = new Object();
    private Task mCurTask;
    private boolean mbCanceled;
    public void start() {
        Handler handler = HeavyLiftingThread.getHandler();
        handler.post(new Runnable() {
            public void run() {
                try {
                for (Task task : mTasks) {
                    synchronized (mLock) {
                        mCurTask = task;
                        // This check runs under the lock after mCurTask is set, so a cancel either
                        // stops the loop here or reaches this task through mCurTask.
                        if (mbCanceled)
                            return;
                    }
                    task.run();
                    task.onTaskDone();
                }
                } finally {
                    mTasks = null;
                    mCurTask = null;
                }
            }
        });
    }
    
    public void cancel() {
        synchronized (mLock) {
            mbCanceled = true;
            if (mCurTask != null)
                mCurTask.cancel();
        }
    }
    
    public void addTask(Task task) {
        mTasks.add(task);
    }
}
