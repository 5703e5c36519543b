/*
 * Keeps G.sVibrationOpen in step with the system setting selectapp_vibration_enabled. It queries
 * once on construction and again after change notifications. Each query reads the setting on an
 * AsyncTask and stores whether it equals 1. reset() detaches the observer by dropping the context,
 * the pending query and the running task.
 */
package com.obtatec.navil;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;

public class VibrationOpenObserver extends ContentObserver {
    /**
     * Handler() binds to the looper of the constructing thread, so every query starts there.
     */
    private Handler mHandler = new Handler();
    private Context mContext;
    private AsyncTask<Object, Object, Integer> mCurTask;
    private Runnable mDoQuery = new Runnable() {

        @Override
        public void run() {
            mCurTask = new VibrationOpenTask().execute();
        }

    };

    public VibrationOpenObserver(Context context) {
        // With a null handler, onChange is called on a binder thread; synchronized keeps it from
        // racing reset().
        super(null);
        mContext = context;
        mHandler.post(mDoQuery);
    }

    @Override
    public synchronized void onChange(boolean selfChange) {
        if (mContext != null) {
            // Coalesce bursts of changes into a single delayed query
            mHandler.removeCallbacks(mDoQuery);
            // For example, three changes 200 ms apart lead to a single query, 1000 ms after the
            // last one.
            mHandler.postDelayed(mDoQuery, 1000);
        }
    }

    public synchronized void reset() {
        mContext = null;

        if (mHandler != null) {
            mHandler.removeCallbacks(mDoQuery);
            mHandler = null;
        }
        if (mCurTask != null) {
            mCurTask.cancel(true);
            mCurTask = null;
        }
    }

    private class VibrationOpenTask extends AsyncTask<Object, Object, Integer> {

        private ContentResolver mCR;

        public VibrationOpenTask() {
            mCR = mContext.getContentResolver();
        }

        @Override
        protected Integer doInBackground(Object... arg0) {
            return Settings.System.getInt(mCR, "selectapp_vibration_enabled", 0);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Any value other than 1, including the default 0 when the setting is absent, leaves
            // vibration off.
            G.sVibrationOpen = result == 1;
        }
    }
}
