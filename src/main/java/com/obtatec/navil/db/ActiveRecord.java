/*
 * Keeps a row's column values in a ContentValues and turns them, with the chosen action, into a
 * ContentProviderOperation. getAll builds records from a query of every row, and callers then
 * change values or the action. batchSave sends the operations of many records through one
 * applyBatch call.
 */
package com.obtatec.navil.db;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obtatec.navil.utils.Logit;

import java.util.ArrayList;

/**
 * One row of a table behind a content URI, with the operation to run on it when saved:
 * 0 insert, 1 update, 2 delete. Update and delete find the row by its "_id" value.
 */
public class ActiveRecord {
    private static final String TAG = "ActiveRecord";

    private static final int ACTION_INSERT = 0;
    private static final int ACTION_UPDATE = 1;
    private static final int ACTION_DELETE = 2;

    private final ContentResolver mCr;
    private final Uri mUri;
    private final ContentValues mValues = new ContentValues();
    /**
     * New records insert; setAction with any value other than 1 or 2 also ends as an insert.
     */
    private int mAction = ACTION_INSERT;

    public ActiveRecord(ContentResolver cr, Uri uri) {
        mCr = cr;
        mUri = uri;
    }

    public void setAction(int action) {
        mAction = action;
    }

    /**
     * Each put replaces any earlier value under the same key.
     */
    public void put(String key, Long value) {
        mValues.put(key, value);
    }

    public void put(String key, Integer value) {
        mValues.put(key, value);
    }

    public void put(String key, String value) {
        mValues.put(key, value);
    }

    public void put(String key, byte[] value) {
        mValues.put(key, value);
    }

    /**
     * Per ContentValues, returns null when the key is missing or its value cannot be converted.
     * Integer columns from getAll are stored as Long and converted here.
     */
    public Integer getAsInteger(String key) {
        return mValues.getAsInteger(key);
    }

    public String getAsString(String key) {
        return mValues.getAsString(key);
    }

    public byte[] getAsByteArray(String key) {
        return mValues.getAsByteArray(key);
    }

    /** Reads every row behind uri, all columns, one record per row. */
    public static ArrayList<ActiveRecord> getAll(ContentResolver cr, Uri uri) {
        ArrayList<ActiveRecord> result = new ArrayList<ActiveRecord>();
        // A null projection returns every column; the cursor is closed in finally even if reading
        // fails.
        Cursor cursor = cr.query(uri, null, null, null, null);
        try {
            final int columns = cursor.getColumnCount();
            while (cursor.moveToNext()) {
                ActiveRecord ar = new ActiveRecord(cr, uri);
                for (int i = 0; i < columns; i++) {
                    final String key = cursor.getColumnName(i);
                    // Each column keeps the cursor's storage type: integers as Long, floats as
                    // Double. A SQL NULL becomes a null entry, for which the getters return null.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            ar.mValues.put(key, cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            ar.mValues.put(key, cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            ar.mValues.put(key, cursor.getString(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            ar.mValues.put(key, cursor.getBlob(i));
                            break;
                        default:
                            ar.mValues.putNull(key);
                    }
                }
                result.add(ar);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private ContentProviderOperation toOperation() {
        // The id is read as a string for the selection argument; an insert does not use it.
        // Example: an _id of 7 gives the selection _id=? with the argument "7".
        final String[] byId = new String[] { mValues.getAsString("_id") };
        switch (mAction) {
            case ACTION_UPDATE:
                // Writes every value held, _id included, so the row takes the record's full state.
                return ContentProviderOperation.newUpdate(mUri).withValues(mValues)
                        .withSelection("_id=?", byId).build();
            case ACTION_DELETE:
                return ContentProviderOperation.newDelete(mUri)
                        .withSelection("_id=?", byId).build();
            default:
                return ContentProviderOperation.newInsert(mUri).withValues(mValues).build();
        }
    }

    /**
     * Runs the queued operations of all records as one batch on the provider of the first
     * record's URI, which applies it in one transaction. Returns false if the batch failed.
     */
    public static boolean batchSave(ArrayList<ActiveRecord> aRs) {
        // With nothing to send, this reports success without calling any provider.
        if (aRs.isEmpty()) {
            return true;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(aRs.size());
        for (ActiveRecord ar : aRs) {
            ops.add(ar.toOperation());
        }
        final ActiveRecord first = aRs.get(0);
        ContentProviderResult[] results = null;
        try {
            // Each operation keeps its own URI, but the whole batch goes to the authority of the
            // first record only.
            results = first.mCr.applyBatch(first.mUri.getAuthority(), ops);
        } catch (Exception e) {
            Logit.d(TAG, "batchSave failed", e);
        }
        // Any exception from the provider is logged and reported as false. On success the results
        // are not inspected, so an update or delete that matched no row still counts as success.
        return results != null;
    }
}
