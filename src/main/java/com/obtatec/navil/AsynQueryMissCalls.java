/*
 * Counts call-log entries of type 3 that are still flagged new, off the main thread, then
 * publishes the count on the event bus. doInBackground runs the query and returns the count.
 * onPostExecute runs on the UI thread and wraps that count in an UpdataAttentionDataEvent whose
 * first argument is 0.
 */
package com.obtatec.navil;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;

import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.NavilEvents;
import com.obtatec.navil.utils.Utilities;

public class AsynQueryMissCalls extends AsyncTask<Void, Void, Integer> {
    @Override
    protected Integer doInBackground(Void... arg0) {
        return getMissedCallCount();
    }

    @Override
    protected void onPostExecute(Integer result) {
        G.sEventBus.post(new NavilEvents.UpdataAttentionDataEvent(0,
                result));
    }

    private int getMissedCallCount() {
        ContentResolver cr = G.sNavilApp.getContentResolver();
        Cursor cursor = null;
        try {
            // QCOM platforms also count type 7 entries. Both filters require the new column to be
            // nonzero, so entries no longer flagged new are left out.
            if (Utilities.isPlatformQCOM()) {
                cursor = cr.query(CallLog.Calls.CONTENT_URI, null,
                        "(type=3 or type=7) and new<>" + 0, null, CallLog.Calls.DEFAULT_SORT_ORDER);
            } else {
                cursor = cr.query(CallLog.Calls.CONTENT_URI, null, "type=3 and new<>" + 0, null,
                        CallLog.Calls.DEFAULT_SORT_ORDER);
            }
            // A null cursor from the resolver gives a count of 0.
            if (cursor == null) {
                return 0;
            }
            return cursor.getCount();
        } catch (Exception e) {
            Logit.d("AsynQueryMissCalls", Utilities.stackTraceToString(e));
            Debug.asserts(false, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }
}
