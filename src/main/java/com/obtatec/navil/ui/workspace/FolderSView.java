/*
 * Keeps the list of views inside a desktop folder, stores each one's grid cell through database
 * sessions, and schedules a redraw of the folder's composite icon. Children are numbered in
 * reading order. Index i sits at column i mod the column count, and rows count up from the bottom,
 * so the top row has the largest cellY. Adding, bulk adding and removing each change
 * mFolderChildren first. Each then derives old and new row counts from the list's new size and
 * rewrites cells so indices stay dense from zero. Title checks, gated by a settings flag, report
 * whether the folder's title is on a fixed name list.
 */
package com.obtatec.navil.ui.workspace;

import com.obtatec.navil.G;
import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.db.LauncherProvider;
import com.obtatec.navil.db.Session;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.SingleRunnableScheduler;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.Logit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FolderSView extends CellUnitSView {
    
    
    public FolderSView() {
        super();
        mFolderIcon = new FolderIconDrawable(this);
    }
    
    /**
     * Appends the view before placing it, because setChildInfo reads the list size including the
     * new child. Returns false and changes nothing when the folder is already full.
     */
    public boolean addChild2Folder(SView child) {
        boolean add = addChild2FolderWithoutRefresh(child);
        if (!add)
        {
            return false;
        }
        BasicInfo childInfo = (BasicInfo) child.getInfo();       
        setChildInfo(childInfo);            
        refreshFolderIcon();
        return true;
    }
    
    /**
     * Appends only while below FOLDER_MAX_CHILDREN_COUNT. A child added this way keeps whatever
     * cell, screen and container its info already holds.
     */
    public boolean addChild2FolderWithoutRefresh(SView child) {
        boolean add = true;
        if (isFull()) {
            add = false;
        }else{
            mFolderChildren.add(child);
        }
        return add;
    }
    
    public void addChildren2Folder(ArrayList<SView> children)
    {
        int childCount = children.size();
        // The assertion checks only the incoming list's size; children already in the folder are
        // not counted.
        Debug.asserts(childCount <= NavilSettings.getInteger("FOLDER_MAX_CHILDREN_COUNT"));
        mFolderChildren.addAll(children);
        // Compaction renumbers every child, old and new, so the merged list is sorted and dense
        // before the icon refresh.
        compactChildren();
        refreshFolderIcon();
    }
    
    /**
     * Sorts children by their stored cells into reading order, then rewrites them to consecutive
     * indices, saving all of them in one session commit.
     */
    private void compactChildren() {
        final int mCloumnCount = FOLDER_COLUMN_COUNT;
        final ArrayList<SView> children = mFolderChildren;
        // The first pass finds the highest stored cellY. Because rows run bottom-up, rowCount =
        // max + 1 is needed to turn a cell back into an index. An empty list leaves rowCount at 0.
        int curRowCount = -1;
        for (SView child : children) {
            BasicInfo childInfo = (BasicInfo) child.getInfo();
            int cellY = childInfo.getCellY();
            Logit.d("compactChildren", "pre-->info title = " + childInfo.getTitle());            
            Logit.d("compactChildren", "pre-->info cell = " + childInfo.getCell());
            if (cellY > curRowCount) {
                curRowCount = cellY;
            }
        }
        curRowCount = curRowCount + 1;
        final int rowCount = curRowCount;
        Comparator<SView> comparator = new Comparator<SView>() {
            public int compare(SView sview0, SView sview1) {
                BasicInfo info0 = (BasicInfo) sview0.getInfo();
                BasicInfo info1 = (BasicInfo) sview1.getInfo();
                int cellX0 = info0.getCellX();
                int cellY0 = info0.getCellY();
                int cellX1 = info1.getCellX();
                int cellY1 = info1.getCellY();
                
                // Index in reading order: cellY rowCount-1 is index row 0. With 4 columns and
                // rowCount 2, cell (1,1) gives index 1 and cell (2,0) gives index 6.
                int cell0 = (rowCount - 1 - cellY0)*mCloumnCount + cellX0;
                int cell1 = (rowCount - 1 - cellY1)*mCloumnCount + cellX1;
                int result = (compare1(cell0, cell1) == 0) ? (cell0 - cell1) : compare1(cell0, cell1);
                return result;
            }
            public int compare1(int x, int y) {
                return (x < y) ? -1 : ((x == y) ? 0 : 1);
            }
        };
        Collections.sort(children, comparator);
        
        // The new row count is the ceiling of count over columns: 6 children in 4 columns give 1 +
        // 1 = 2 rows.
        int childCount = getFolderChildCount();
        int tmpDiff = childCount%mCloumnCount;
        int pck = tmpDiff == 0 ? 0 : 1;
        final int newRowCount = childCount/mCloumnCount + pck;
        Session session = Session.openSession(LauncherProvider.Favorite.CONTENT_URI);
        for (int i = 0; i < childCount; i++) {
            SView child = children.get(i);
            BasicInfo childInfo = (BasicInfo) child.getInfo();
            // Index i goes to column i mod columns and row newRowCount-1-i/columns. With 6
            // children and 4 columns, index 0 lands at (0,1) and index 5 at (1,0). Each child is
            // also moved onto the folder's own screen.
            int cellX = i%mCloumnCount;
            int cellY = newRowCount - i/mCloumnCount - 1;
            childInfo.setCellX(cellX);
            childInfo.setCellY(cellY);
            childInfo.setScreen(mInfo.getScreen());
            Logit.d("compactChildren", childInfo.getTitle() + ", after-->info cell = " + childInfo.getCell());
            session.write(childInfo);
        }
        session.commit();
    }
    
    /**
     * Places the last entry of the list, the one just appended, at the next free index and binds
     * it to this folder through container and screen. Both row counts are ceilings: oldRowCount
     * for the size before the append, curRowCount for the size after it.
     */
    private void setChildInfo(final BasicInfo info) {
        int folderColumnCount = FOLDER_COLUMN_COUNT;
        int childCount = mFolderChildren.size();
        Debug.asserts(childCount > 0, "childCount = " + childCount);
        int tmpDiff = (childCount-1)%folderColumnCount;
        int pck1 = tmpDiff == 0 ? 0 : 1;        
        int oldRowCount = (childCount-1)/folderColumnCount + pck1;
        int tmpDiff2 = childCount%folderColumnCount;
        int pck2 = tmpDiff2 != 0 ? 1 : 0;
        int curRowCount = childCount/folderColumnCount + pck2;
        // A new row means existing children must move up one row, since rows count from the
        // bottom. Example with 4 columns and a 5th child: old is 1 row, new is 2 rows, so
        // updateChildrenInfo(1, 2) runs before the new child takes index 4 at cell (0,0).
        if (oldRowCount != curRowCount) {
            updateChildrenInfo(oldRowCount, curRowCount);
        }
        int childIndex = childCount - 1;
        int cellX = childIndex%folderColumnCount;
        int cellY = curRowCount - childIndex/folderColumnCount - 1;
        info.setCellX(cellX);
        info.setCellY(cellY);
        info.setScreen(mInfo.getScreen());        
        Logit.d("folder", "setChildInfo-->mInfo.getID() =" + mInfo.getID());
        info.setContainer(mInfo.getID());        
        Session session = Session.openSession(LauncherProvider.Favorite.CONTENT_URI);
        session.write(info);
        session.commit();
    }
    
    /**
     * Keeps each child's index and column and re-expresses its row for a different row count.
     * Example with 4 columns going from 1 row to 2 rows: cell (2,0) is index 2 and becomes (2,1).
     * The list order itself is not changed.
     */
    private void updateChildrenInfo(int oldRowCount, int newRowCount) {
        int folderColumnCount = FOLDER_COLUMN_COUNT;
        Session session = Session.openSession(LauncherProvider.Favorite.CONTENT_URI);
        ArrayList<SView> children = mFolderChildren;
            for (SView child : children) {
                BasicInfo info = (BasicInfo) child.getInfo();
                int cellX = info.getCellX();
                int cellY = info.getCellY();
                Logit.d("folder", "updateChildrenInfo-->pre-->cellY = " + cellY);
                int childIndex = (oldRowCount - 1 - cellY)*folderColumnCount + cellX;
                Logit.d("folder", "updateChildrenInfo-->childIndex = " + childIndex);
                cellY = newRowCount - childIndex/folderColumnCount - 1;
                Logit.d("folder", "updateChildrenInfo-->after-->cellY = " + cellY);
                info.setCellY(cellY);
                session.write(info);                
            }
        session.commit();
    }
    
    /**
     * Does nothing while G.sEventHandler is null. Otherwise it creates the scheduler once on that
     * handler and hands it the shared refresh runnable.
     */
    public void refreshFolderIcon() {        
        if (G.sEventHandler != null)
        {
            if (mScheduler == null) {
                mScheduler = new SingleRunnableScheduler(G.sEventHandler);
            }
            mScheduler.schedule(mRefreshIconRunnable);            
        }
    }
    
    /**
     * Rebuilds the icon drawable, reapplies it to the info through onInfoChange, then requests a
     * redraw. This order lets the redraw see the new icon.
     */
    private Runnable mRefreshIconRunnable = new Runnable() {
        public void run() {
            mFolderIcon.refresh();
            onInfoChange();            
            invalidate();           
        }        
    };
    
    /**
     * Drops the view from the list only; the remaining children keep their stored cells.
     */
    public void removeFolderChildWithoutRefresh(SView child) {
        mFolderChildren.remove(child);
    }
    
    /**
     * Row counts are ceilings of the size before removal (childCount + 1) and after it. Later
     * children are first shifted back one index under the old row count; rows are then
     * re-expressed if one disappeared. Example with 4 columns and 5 children, removing index 1:
     * the child at (0,0), index 4, becomes index 3 at (3,1), then (3,0) in the single remaining
     * row.
     */
    public void removeFolderChild(SView child) {
        int folderColumnCount = FOLDER_COLUMN_COUNT;
        removeFolderChildWithoutRefresh(child);
        int childCount = mFolderChildren.size();
        int tmpDiff = (childCount+1)%folderColumnCount;
        int pck1 = tmpDiff == 0 ? 0 : 1;
        int oldRowCount = (childCount+1)/folderColumnCount + pck1;
        int tmpDiff2 = childCount%folderColumnCount;
        int pck2 = tmpDiff2 != 0 ? 1 : 0;
        int curRowCount = childCount/folderColumnCount + pck2;
        refreshInfoWhenRemove(child, oldRowCount, curRowCount);
        if (oldRowCount != curRowCount) {
            updateChildrenInfo(oldRowCount, curRowCount);
        }       
        refreshFolderIcon();         
    }
    
    /**
     * Shifts every child after the removed one back by one index, still using oldRowCount. Each
     * shifted child is written to the session.
     */
    private void refreshInfoWhenRemove(SView child, int oldRowCount, int newRowCount) {
        int folderColumnCount = FOLDER_COLUMN_COUNT;
        BasicInfo rInfo = (BasicInfo) child.getInfo();
        int rCellX = rInfo.getCellX();
        int rCellY = rInfo.getCellY();
        // The removed child's index comes from its still-stored cell, which no other step has
        // rewritten yet.
        int rIndex = (oldRowCount - 1 - rCellY)*folderColumnCount + rCellX;
        Logit.d("removeFolderChild", "rIndex = " + rIndex);
        final ArrayList<SView> children = mFolderChildren;
        Session session = Session.openSession(LauncherProvider.Favorite.CONTENT_URI);
        for (SView sv : children) {
            BasicInfo info = (BasicInfo) sv.getInfo();
            int cellX = info.getCellX();
            int cellY = info.getCellY();
            int oldIndex = (oldRowCount - 1- cellY)*folderColumnCount + cellX;
            Logit.d("removeFolderChild", "oldIndex = " + oldIndex);
            // Children before the removed index keep their cells. The removed view is no longer in
            // the list, so its info is never rewritten here.
            if (oldIndex > rIndex) {
                oldIndex = oldIndex - 1;
                cellX = oldIndex%folderColumnCount;
                cellY = oldRowCount - oldIndex/folderColumnCount - 1;
                info.setCellX(cellX);
                info.setCellY(cellY);
                session.write(info);
            }
        }
        session.commit();
    }
    
    /**
     * Finds the view whose info equals the given one. If several match, the last match is removed;
     * with no match, nothing changes.
     */
    public void removeFolderChild(BasicInfo info){
        final ArrayList<SView> children = mFolderChildren;
        SView child = null;
        for (SView sv : children) {
            BasicInfo bInfo = (BasicInfo) sv.getInfo();
            if (info.equals(bInfo)) {
                child = sv;
            }
        }
        if (child != null) {
            removeFolderChild(child);
        }
    }
    
    public boolean isFull() {
        int childCount = mFolderChildren.size();
        // Full means at or above the configured maximum, which is read from settings on each call.
        if (childCount >= NavilSettings.getInteger("FOLDER_MAX_CHILDREN_COUNT")) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the backing list itself, not a copy.
     */
    public ArrayList<SView> getFolderChildren() {
        return mFolderChildren;
    }
    
    public SView getFolderChild(int position) {        
        return mFolderChildren.get(position);
    }
    
    public int getFolderChildCount() {
        return mFolderChildren.size();
    }
    
    @Override
    public void onInfoChange() {
        // Puts the folder's composite drawable on the info before the superclass handles the
        // change.
        mInfo.setIcon(mFolderIcon);
        super.onInfoChange();
    }
    
    /**
     * The folder layer is loaded with this folder before it is opened.
     */
    public void openFolder() {
        FolderLayer folderLayer = LayerManager.getFolderLayer();
        folderLayer.loadFolder(this);
        folderLayer.open();
    }
    
    /**
     * True only when NavilSettings.gnQMflag is set and the title equals an entry of
     * CUSTOM_USER_FOLDER. A null info gives false.
     */
    public boolean isCustomFolder() {
    	boolean needBlackSkin = false;
    	BasicInfo info = (BasicInfo)getInfo();
    	if (info != null) {
    		String title = info.getTitle();  
    		if (NavilSettings.gnQMflag) {
	    		for (String t : CUSTOM_USER_FOLDER) {
	    			if (title.equals(t)) {
	    				needBlackSkin = true;
	    			}
	    		}
    		} 
    	}
    		
    	return needBlackSkin;
    }
    
    /**
     * Same check against CUSTOM_USER_FOLDER_EX, whose single name also appears in
     * CUSTOM_USER_FOLDER.
     */
    public boolean isCustomFolderEx() {
    	boolean needBlackSkin = false;
    	BasicInfo info = (BasicInfo)getInfo();
    	if (info != null) {
    		String title = info.getTitle();  
    		if (NavilSettings.gnQMflag) {
	    		for (String t : CUSTOM_USER_FOLDER_EX) {
	    			if (title.equals(t)) {
	    				needBlackSkin = true;
	    			}
	    		}
    		}
    	}
    		
    	return needBlackSkin;
    }
    
    /**
     * Static form of the title check, for callers that hold only a title string; it uses the same
     * flag gate.
     */
    public static boolean isCustomFolder(String title) {
    	boolean needBlackSkin = false;
    	if (NavilSettings.gnQMflag) {
    		for (String t : CUSTOM_USER_FOLDER) {
    			if (title.equals(t)) {
    				needBlackSkin = true;
    			}
    		}
    	}
    		
    	return needBlackSkin;
    }
    
    public static boolean isCustomFolderEx(String title) {
    	boolean needBlackSkin = false;
    	if (NavilSettings.gnQMflag) {
    		for (String t : CUSTOM_USER_FOLDER_EX) {
    			if (title.equals(t)) {
    				needBlackSkin = true;
    			}
    		}
    	}
    		
    	return needBlackSkin;
    }
    
    private static final String[] CUSTOM_USER_FOLDER = new String[] {
    	"QApps", "Google"
    };
    
    private static final String[] CUSTOM_USER_FOLDER_EX = new String[] {
    	"QApps"
    	};
        
    private static final int FOLDER_SCREEN = 0;    
    private final String TAG = FolderSView.class.getSimpleName();    
    private SingleRunnableScheduler mScheduler;
    private ArrayList<SView> mFolderChildren = new ArrayList<SView>();
    private FolderIconDrawable mFolderIcon;
    /**
     * Read from settings once per instance when fields initialize, so later setting changes do not
     * reach existing folders.
     */
    private final int FOLDER_COLUMN_COUNT = NavilSettings.getInteger("FOLDER_COLUMN_COUNT");
}
