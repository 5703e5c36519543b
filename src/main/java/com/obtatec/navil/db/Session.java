package com.obtatec.navil.db;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.LongSparseArray;

import com.obtatec.navil.G;
import com.obtatec.navil.HeavyLiftingThread;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Session class is a helper class which provides easier way to insert,
 * update and delete records in underlying database. This class caches
 * all info objects in memory. This class is designed to be used by one
 * thread only at one time. Create a new Session when multi-threaded
 * environment.
 */
public class Session {
    /**
     * Callback for session results, reported as SUCCESS or FAILURE.
     */
    public static interface SessionResult {
        public void onResult(int result, List<BasicInfo> parsedInfo);
    }

    public static final int SUCCESS = 1;
    public static final int FAILURE = -1;
	private static final String TAG = "Session";

    /**
     * Guards sDBCache for every session and thread; all cache reads and changes take this lock.
     */
    private static Object sLock = new Object();
    /**
     * Highest _id seen when loading from the db. New items take the next value, so the first id is
     * 0 when the db is empty.
     */
    private static AtomicLong sMaxID = new AtomicLong(-1);
    private static volatile LongSparseArray<BasicInfo> sDBCache = null;

    private Uri mUri = null;
    private ContentResolver mCr = G.sNavilApp.getContentResolver();
    private long mThreadID = -1;
    private boolean mIsCommited = false;
    private ArrayList<ActiveRecord> mArList = new ArrayList<ActiveRecord>();

    /** Constructor method is only callable by internal static methods */
    private Session() {
    }

    /** The only way to get a session object */
    public static Session openSession(Uri uri) {
        Session result = new Session();
        result.mUri = uri;
        result.mThreadID = Thread.currentThread().getId();
        Session.ensureCacheInited(result.mCr, result.mUri);
        return result;
    }

    private static void ensureCacheInited(ContentResolver cr, Uri uri) {
        synchronized (sLock) {
            // Only the first caller loads the db. After reset() the next session loads it again.
            if (sDBCache == null) {
                sDBCache = new LongSparseArray<BasicInfo>();
                Session.batchReadToCache(cr, uri);
            }
        }
    }

    /**
     * Write object info to session
     * @throws RuntimeException
     *             if called from another thread or after commit
     */
    public void write(BasicInfo item) {
        // A session belongs to the thread that opened it, and it cannot be written once committed.
        Debug.asserts(Thread.currentThread().getId() == mThreadID);
        Debug.asserts(!mIsCommited);
        ActiveRecord ar = getArfromInfo(item);
        synchronized (sLock) {
            // The cache is keyed by position and container, not by _id. An item at the same key
            // replaces the one already cached there.
            for (int i = sDBCache.size() - 1; i >= 0; i--) {
                if (sDBCache.valueAt(i).getID() == item.getID()) {
                    sDBCache.removeAt(i);
                }
            }
            long id = computeUniqueIndex(item);
            BasicInfo old = sDBCache.get(id);

            // The cache is updated at once, so readAll() sees the change before the db write on
            // the worker thread has run.
            sDBCache.put(id, item);
        }
        Logit.d(TAG, "write info = "+item.getTitle() +", id = "+item.getID()+", container = "+item.getContainer());
        mArList.add(ar);
    }

    /** Delete object info from db */

    public void delete(BasicInfo item) {
        Debug.asserts(Thread.currentThread().getId() == mThreadID);
        Debug.asserts(!mIsCommited);
        ActiveRecord ar = new ActiveRecord(mCr, mUri);
        // A delete record carries only the _id.
        ar.put("_id", Long.valueOf(item.getID()));
        ar.setAction(2);
        synchronized (sLock) {
            long id = computeUniqueIndex(item);
            // Removes whatever entry is cached at the item's current position, so this must be
            // called before the item is moved.
            sDBCache.remove(id);
        }
        mArList.add(ar);
    }

    /**
     * Read all info objects from backing db If new objects are committed by
     * other session, they will be shown to this object after its commit()
     * method returns.
     * @return ArrayList<BasicInfo> all data in db or empty list
     */
    public ArrayList<BasicInfo> readAll() {
        Session.ensureCacheInited(mCr, mUri);

        synchronized (sLock) {
            final LongSparseArray<BasicInfo> dbCache = sDBCache;
            final int N = dbCache.size();

            ArrayList<BasicInfo> ret = new ArrayList<BasicInfo>(N);

            for (int i = 0; i < N; i++) {
                ret.add(dbCache.valueAt(i));
            }
            return ret;
        }
    }

    /**
     * Commit changes to underlying database. This method just puts all the
     * update/delete/insert requests to a dedicated worker thread, which
     * transfers the data in batch. After the changes are committed, you can
     * no longer use methods such as write/delete to update data within this
     * session.
     */
    public void commit() {
        Debug.asserts(Thread.currentThread().getId() == mThreadID);
        Handler handler = HeavyLiftingThread.getHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The list is not changed after commit, because write() and delete() assert that
                // the session is not yet committed.
                batchSave(mArList);
            }
        });
        // Set after posting the batch, so the save may run before this flag is set.
        mIsCommited = true;
    }

    // Loads all records from the db into the cache and tracks the highest id
    private static void batchReadToCache(ContentResolver cr, Uri uri) {
        // Reads the db before taking sLock. The caller already holds the lock, and the lock is
        // re-entrant.
        ArrayList<ActiveRecord> aRs = ActiveRecord.getAll(cr, uri);
        synchronized (sLock) {
            for (ActiveRecord ar : aRs) {
                // Transform activeRecord to BasicInfo

                BasicInfo newInfo = Session.getBasicInfoFromAr(ar);
                long curId = newInfo.getID();
                if(curId > sMaxID.get())sMaxID.set(curId);
                long id = computeUniqueIndex(newInfo);
                BasicInfo old = sDBCache.get(id);
                // If two records map to the same key, the one read later is kept.
                sDBCache.put(id, newInfo);
            }
        }
    }

    //make cellX & cellY & screenId & container to
    //a unique long number
    private static long computeUniqueIndex(BasicInfo item) {
        int cellX = item.getCellX();
        int cellY = item.getCellY();
        int screenId = item.getScreen();
        //map the special negative screen ids to distinct positive values
        //so that they fit into the screen bits of the key
        if (screenId == -1) {
            screenId = 65519;
        }
        if (screenId == -100) {
            screenId = 65518;
        }
        long containerId = item.getContainer();
        if (containerId == -1) {
            containerId = 0;
        }
        //the containerId must fit into an int
        Debug.asserts((int)containerId == containerId, "containerId="+containerId);

        long result = cellX;
        result <<= 8;
        result |= cellY;
        result <<= 16;
        result |= screenId;
        result <<= 32;
        result |= containerId & 0xFFFFFFFFL;
        return result;
    }

    //Transform ActiveRecord to BasicInfo
    public static BasicInfo getBasicInfoFromAr(ActiveRecord ar) {
        BasicInfo newInfo = new BasicInfo();
        // Rebuilds the item field by field. The icon is decoded only when no icon resource is set.
        newInfo.setId(ar.getAsInteger("_id"));
        newInfo.setPackageName(ar.getAsString("packageName"));
        newInfo.setClassName(ar.getAsString("className"));
        newInfo.setTitle(ar.getAsString("title"));
        newInfo.setCellX(ar.getAsInteger("cellX"));
        newInfo.setCellY(ar.getAsInteger("cellY"));
        newInfo.setScreen(ar.getAsInteger("screen"));
        newInfo.setSpanX(ar.getAsInteger("spanX"));
        newInfo.setSpanY(ar.getAsInteger("spanY"));
        newInfo.setContainer(ar.getAsInteger("container"));
        newInfo.setIntent(ar.getAsString("intent"));
        newInfo.setItemType(ar.getAsInteger("itemType"));
        newInfo.setIconResource(ar
                .getAsString("iconResource"));
        //the icon is read from the database only when no icon resource is set
        if (newInfo.getIconResource() == null) {
            byte[] icon = ar.getAsByteArray("icon");
            if (icon != null) {
                newInfo.setIcon(Utilities.getDrawableFromByteArray(icon));
            }
        }
        newInfo.setAppwidgetID(ar.getAsInteger("appWidgetId"));

        return newInfo;
    }

    // Saves all collected records in one batch
    private void batchSave(ArrayList<ActiveRecord> aRs) {
        final boolean bSaved = ActiveRecord.batchSave(aRs);
        Logit.d(TAG, "bSaved = "+bSaved);
    }
    
    private ActiveRecord getArfromInfo(BasicInfo info) {
        ActiveRecord ar = new ActiveRecord(mCr, mUri);
        // New items get a fresh id from sMaxID and action 0. Existing items keep their id and get
        // action 1. delete() uses action 2.
        if (info.isNew()) {
            info.setId(sMaxID.incrementAndGet());
            ar.setAction(0);
        }else{
            ar.setAction(1);
        }
        ar.put("_id", Long.valueOf(info.getID()));
        Logit.d("folder"," info.getID() = "+info.getID()+", info =  "+info.getTitle());
        ar.put("packageName", info.getPackageName());
        ar.put("className", info.getClassName());
        ar.put("title", info.getTitle());
        ar.put("cellX", info.getCellX());
        ar.put("cellY", info.getCellY());
        ar.put("screen", info.getScreen());
        ar.put("spanX", info.getSpanX());
        ar.put("spanY", info.getSpanY());
        ar.put("container", Long.valueOf(info.getContainer()));
        final int itemType = info.getItemType();
        final String iconResource = info.getIconResource();
        ar.put("itemType", itemType);
        // Icon data is stored only for item type 4. Items of type 2 store no intent.
        if (itemType == 4) {
            if (iconResource != null) {
                ar.put("iconResource", iconResource);
            } else if (info.getIcon() != null) {
                final ByteArrayOutputStream icon = new ByteArrayOutputStream();
                info.getIcon().getBitmap().compress(Bitmap.CompressFormat.PNG, 100, icon);
                ar.put("icon", icon.toByteArray());
            }
        }
        if (2 != itemType) {
            ar.put("intent", info.getIntent().toUri(0));
        }
        ar.put("appWidgetId", info.getAppwidgetID());
        return ar;
    }
    
    // Clears the db cache so that it is reloaded on next use
    public static void reset() {
        // Drops the cache without touching the db. The next openSession() or readAll() reloads it.
        synchronized (sLock) {
            sDBCache = null;
        }
    }
}
