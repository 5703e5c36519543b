/*
 * Keeps at most one pending post of a caller's runnable through a RunnablePoster, so repeated
 * schedule calls made while a post is pending collapse into a single run. Every post goes through
 * the shared mRunnableProxy, which clears the scheduling flag under the scheduler's lock and then
 * runs the last scheduled runnable. unschedule removes the pending proxy and clears the flag.
 */
package com.obtatec.navil.ui;

import com.obtatec.navil.debug.Debug;

public class SingleRunnableScheduler{
    RunnablePoster mPoster;
    boolean mbScheduling;
    Runnable mLastScheduled;
    /**
     * Posted in place of the caller's runnable, so one removeCallbacks target covers whichever
     * runnable is pending.
     */
    public Runnable mRunnableProxy = new Runnable(){
        @Override
        public void run() {
            synchronized(SingleRunnableScheduler.this) {
                Debug.asserts(isScheduling());
                // Cleared before running so the runnable can schedule itself again from inside
                // run; otherwise scheduleDelayed would see a pending post and do nothing.
                setScheduling(false);
                mLastScheduled.run();
            }
        }
    };
    
    public SingleRunnableScheduler(RunnablePoster poster) {
        mPoster = poster;
    }
    public synchronized boolean isScheduling() {
        return mbScheduling;
    }
    private void setScheduling(boolean schedule) {
        mbScheduling = schedule;
    }
    public synchronized void schedule(Runnable r) {
        scheduleDelayed(r, 0);
    }
    public synchronized void scheduleDelayed(Runnable r, long delayMillis) {
        // While a post is pending, the new request and its delay are dropped and the earlier delay
        // stands.
        if (isScheduling()) {
            Debug.asserts(r == mLastScheduled);
        } else {
            mLastScheduled = r;
            mPoster.postDelayed(mRunnableProxy, delayMillis, mRunnableProxy);
            setScheduling(true);
        }
    }
    /**
     * Unlike scheduleDelayed, this restarts the delay even when a post is already pending.
     */
    public synchronized void reScheduleDelayed(Runnable r, long delayMillis) {
        unschedule(r);
        scheduleDelayed(r, delayMillis);
    }
    public synchronized void unschedule(Runnable r) {
        if (isScheduling()) {
            Debug.asserts(r == mLastScheduled);
            mPoster.removeCallbacks(mRunnableProxy);
            setScheduling(false);
        }
    }
}
