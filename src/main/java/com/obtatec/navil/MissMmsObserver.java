package com.obtatec.navil;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.Telephony;

import com.obtatec.navil.ui.animation.HandlerRunnablePoster;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.NavilEvents;

/**
 * Watches the message store and posts the number of unread inbox messages (SMS and MMS) as
 * UpdataAttentionDataEvent(ATTENTION_TYPE_MISS_MMS). The count is read off the main thread with
 * an AsyncTask.
 */
public class MissMmsObserver extends ContentObserver {
    private static final String TAG = "MissMmsObserver";
    private static final String UNREAD_SELECTION = "read = ?";
    private static final String[] UNREAD_ARGS = new String[] { "0" };

    private Context mContext;
    private HandlerRunnablePoster mHandler = new HandlerRunnablePoster();
    private AsyncTask<Void, Void, Integer> mCurTask;
    private Runnable mDoQuery = new Runnable() {

        @Override
        public void run() {
            mCurTask = new UnreadCountTask().execute();
        }
    };

    public MissMmsObserver(Context context) {
        // With no Handler, onChange() is called on a binder thread.
        super(null);
        mContext = context;
        // The first count runs right away, so the badge starts from the current state.
        mHandler.post(mDoQuery, this);
    }

    @Override
    public synchronized void onChange(boolean selfChange) {
        if (mContext != null) {
            // A burst of changes (one message touches several tables) is merged into one count.
            mHandler.removeCallbacks(mDoQuery);
            mHandler.postDelayed(mDoQuery, 1000, mDoQuery);
        }
    }

    /**
     * After this the observer is spent: onChange() sees the null context and does nothing.
     */
    public synchronized void reset() {
        mContext = null;
        if (mHandler != null) {
            mHandler.removeCallbacks(this);
            mHandler.removeCallbacks(mDoQuery);
            mHandler = null;
        }
        if (mCurTask != null) {
            mCurTask.cancel(true);
            mCurTask = null;
        }
    }

    private class UnreadCountTask extends AsyncTask<Void, Void, Integer> {
        private ContentResolver mCR;

        public UnreadCountTask() {
            mCR = mContext.getContentResolver();
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            return countUnread(Telephony.Sms.Inbox.CONTENT_URI)
                    + countUnread(Telephony.Mms.Inbox.CONTENT_URI);
        }

        @Override
        protected void onPostExecute(Integer result) {
            G.sEventBus.post(new NavilEvents.UpdataAttentionDataEvent(
                    NavilEvents.UpdataAttentionDataEvent.ATTENTION_TYPE_MISS_MMS, result));
        }

        /**
         * A missing provider (null cursor) or a refused query counts as no unread message.
         */
        private int countUnread(Uri uri) {
            Cursor cursor = null;
            try {
                cursor = mCR.query(uri, new String[] { BaseColumns._ID }, UNREAD_SELECTION,
                        UNREAD_ARGS, null);
                return cursor == null ? 0 : cursor.getCount();
            } catch (Exception e) {
                Logit.d(TAG, "countUnread " + uri, e);
                return 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
