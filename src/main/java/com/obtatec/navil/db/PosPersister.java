package com.obtatec.navil.db;

import com.obtatec.navil.ui.workspace.Cell;
import com.obtatec.navil.utils.Logit;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Collects the original cell of items whose position changes, then writes only the ones that
 * really moved.
 */
public class PosPersister {
    private static PosPersister mPosPersister = null;

    // Keyed by object identity, maps each tracked item to its original position
    private IdentityHashMap<BasicInfo, Cell> mPosTracker = new IdentityHashMap<BasicInfo, Cell>();

    /**
     * Lazily created, with no locking, so first use is expected from one thread.
     */
    public static PosPersister getInstance() {
        if (mPosPersister == null) {
            mPosPersister = new PosPersister();
        }
        return mPosPersister;
    }

    /**
     * Before modifying the pos of an item, first use c.getCell() to store
     * original position. And then write it to PosPersister after modify pos of
     * it.
     * @param c item to be moved
     * @param oldCell old position
     */
    public void write(BasicInfo c, Cell oldCell) {
        // Only the first recorded cell is kept, so repeated moves before persist() still compare
        // against the position the item had at the start.
        if (mPosTracker.get(c) == null) {
            mPosTracker.put(c, oldCell);
        }
    }

    /**
     * If adding or deleting an item, you can call PosPersister.monitor()
     * @param c the item
     */
    public void monitor(BasicInfo c) {
        // Records the item's current cell, so this must run before its position is changed.
        write(c, c.getCell());
    }

    /**
     * If you changed position of some items, you must commit the change by
     * calling persist() at the end
     */
    public void persist() {
        Set<Map.Entry<BasicInfo, Cell>> entries = mPosTracker.entrySet();
        Session session = Session
                .openSession(LauncherProvider.Favorite.CONTENT_URI);
        for (Map.Entry<BasicInfo, Cell> entry : entries) {
            // Items whose x, y and screen all match the recorded cell are not written.
            if (posChanged(entry.getKey(), entry.getValue())) {
                session.write(entry.getKey());
            }
        }
        session.commit(); 
        // Cleared after commit, so the next change set starts empty.
        mPosTracker.clear();
    }

    private static boolean posChanged(BasicInfo c, Cell oldCell) {
        return (c.getCellX() != oldCell.mX)
                || (c.getCellY() != oldCell.mY)
                || (c.getScreen() != oldCell.mScreenId);
    }

    public void dump() {
        StringBuilder sb = new StringBuilder();
        sb.append("\ndump change set:\n");
        Set<Map.Entry<BasicInfo, Cell>> entries = mPosTracker.entrySet();
        for (Map.Entry<BasicInfo, Cell> entry : entries) {
            String title = entry.getKey().getTitle();
            sb.append(title + "|" + entry.getValue() + "\n");
        }
        Logit.d("dump", sb.toString());
    }
}
