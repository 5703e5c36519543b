/*
 * Keeps the launcher's paged home-screen grid in step with the app database. Install, uninstall
 * and update requests arrive as lists of item infos or views and become cell placements. Each
 * change is written back through info.save() or a batched Session. Items that do not fit are kept
 * in FinalScreen and later popped into the last page. After structural changes the pages are
 * compacted and, outside edit mode, empty pages are dropped. Two trigger listeners split input:
 * the layer's own listener drives mScroller page scrolling, while mChildListener on each item
 * handles launch, uninstall, folder opening and drag start.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.Point;
import android.graphics.Rect;
import android.provider.Settings;

import com.obtatec.navil.G;
import com.obtatec.navil.R;
import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.db.DataModel;
import com.obtatec.navil.db.LauncherProvider;
import com.obtatec.navil.db.Session;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.SingleRunnableScheduler;
import com.obtatec.navil.ui.WallpaperProxy;
import com.obtatec.navil.ui.animation.ScrollAnimator;
import com.obtatec.navil.ui.framework.CDrawable;
import com.obtatec.navil.ui.framework.ImageSView;
import com.obtatec.navil.ui.framework.LCanvas;
import com.obtatec.navil.ui.framework.LMatrix;
import com.obtatec.navil.ui.framework.Layer;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.LinearVibrator;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.NavilEvents;
import com.obtatec.navil.utils.Utilities;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

// Desktop
public class DesktopLayer extends Layer implements Effectee{
    public static final String LOG_TAG = "PageDraggingObserver";
    private static final String TAG = "DesktopLayer";
    private PagedSView mDesktop = null;
    private DesktopDraggingObserver mDragObserver;
    private boolean mInited = false;
    private ScrollAnimator mScroller = new ScrollAnimator();
    private Effecter mEffecter;
    private int mCurEffectStyle = -1;
    private SelfListener mSelfListener;
    private boolean mDesktopLoop = false;
    /**
     * Static scratch pair that getPageContent has getSchema fill with a page's column and row
     * counts; every instance shares it.
     */
    static int[] siTArr = new int[2];
    private int mRows;
    private int mCols;
    private BlurLayer mDesktopBlur;
    private boolean mbInBlurMode;
    /**
     * Read from settings in init(); pageCapacity() and PageUtils depend on them, so init must run
     * before any final-screen popping or pushing.
     */
    private int mBlurRadius;

    /**
     * Runs when the pager settles on a new page: resets indicator and wallpaper to a zero step
     * factor and queues an edit-mode refresh so the decorated three-page window follows the new
     * page.
     */
    public MHScrollSView.StepChangeListener mCurPageIndexListener = new MHScrollSView.StepChangeListener() {
	@Override
	public void onStepChanged(int curStep) {
	    com.obtatec.navil.utils.LinearVibrator linearV = com.obtatec.navil.utils.LinearVibrator.getInstance();
	    linearV.vibrateForScreenChange();
	    IndicatorLayer indicator = LayerManager.getIndicatorLayer();
	    indicator.updateIndicator(0.0f);
	    updateWallpaper(0.0f);
	    // Only schedules work; the runnable does nothing unless edit mode is still on when it
	    // runs.
	    updateEditMode();
	}

	@Override
	public void onPageCountChanged(int curCount) {
	}
    };

    /**
     * Receives the scroller's in-between factor while a page scroll is moving and feeds it to the
     * indicator and the wallpaper hotspot.
     */
    private ScrollAnimator.FactorListener mFactorListener = new ScrollAnimator.FactorListener() {
        @Override
        public void onFactorChange(float factor) {
            // With one page there is nowhere to scroll to, so the factor is forced to 0 and
            // indicator and wallpaper stay fixed.
            if(getPageCount() == 1) {
                IndicatorLayer indicator = LayerManager.getIndicatorLayer();
                indicator.updateIndicator(0.0f);
                updateWallpaper(0.0f);
                updateWallpaperTransition(0.0f);
            } else {
                IndicatorLayer indicator = LayerManager.getIndicatorLayer();
                indicator.updateIndicator(factor);
                updateWallpaper(factor);
                updateWallpaperTransition(factor);
            }
        }
        
        private void updateWallpaperTransition(float factor) {
        }
    };

    /**
     * Builds the desktop from stored infos in several passes. It creates the pages, places
     * top-level items on pages or in FinalScreen, groups folder children by container id and
     * attaches them, and then drops empty folders or unwraps single-child folders. The order
     * matters because folders must exist in folderSViewList before their children are attached.
     */
    public void initPackage(ArrayList<BasicInfo>gnInfoList, ArrayList<BasicInfo>folderAppList) {
	Logit.d(TAG,"DesktopLayer-->initPackage");
	final int maxScreenCount = NavilSettings.getInteger("MAX_SCREEN_COUNT");
	ArrayList<SView>folderSViewList = new ArrayList<SView>();
	HashMap<Long, ArrayList<SView>> appSViewMap = new HashMap<Long, ArrayList<SView>>();
	FinalScreen finalSr = FinalScreen.getInstance();

	final int gnInfoListSize = gnInfoList.size();
	// Page count is the smaller of G.sMaxScreenIndex + 1 and MAX_SCREEN_COUNT; for example a
	// stored max index of 7 with a limit of 5 gives 5 pages.
	int actualPageCount = G.sMaxScreenIndex + 1;
	if (actualPageCount < maxScreenCount) {
	    setPageCount(actualPageCount,0);
	}else {
	    setPageCount(maxScreenCount,0);
	}
	for (int i =0; i < gnInfoListSize; i++) {
	    BasicInfo  info = gnInfoList.get(i);
	    int screen = info.getScreen();
	    long container = info.getContainer();
	    int itemType = info.getItemType();
	    Debug.asserts(container == -1);
	    // Screens below 0 or above MAX_SCREEN_COUNT are skipped; a screen equal to
	    // MAX_SCREEN_COUNT has no page and marks the final-screen store.
	    if (screen < 0 || screen > maxScreenCount) {
		continue;
	    }
	    // Type 1 becomes a CellUnitSView and type 2 a FolderSView; any other type is ignored here.
	    if (itemType == 1) {
		CellUnitSView app = new CellUnitSView();
		app.setInfo(info);
		Logit.d("installPkg", "DesktopLayer-->initPackage-->add application-->info = "+info.getTitle()+";  cell = " + info.getCell());
		if(info.getScreen() == maxScreenCount) { // final screen
		    Logit.d(TAG, "DesktopLayer-->initPackage--> add to finalscreen, app" + info.getTitle()+";   cell = " + info.getCell());
		    finalSr.push(app);
		} else {
		    addSViewItem(app);
		}
	    } else if (itemType == 2) {
		FolderSView folder = new FolderSView();
		folder.setInfo(info);
		Logit.d("installPkg", "DesktopLayer-->initPackage-->add folder-->info = " + info.getTitle()+";  cell = " + info.getCell());
		if(info.getScreen() == maxScreenCount) { // final screen
		    Logit.d(TAG, "DesktopLayer-->initPackage--> add to finalscreen,folder = " + info.getTitle());
		    finalSr.push(folder);
		} else {
		    addSViewItem(folder);
		}

		// Every folder is remembered, wherever it was placed, so the second pass can attach
		// children or remove it.
		folderSViewList.add(folder);
	    }
	}
	// Groups folder children by their container id, making one list per folder so each folder is
	// filled in a single call.
	for (BasicInfo info: folderAppList) {
	    long containerID = info.getContainer();

	    Debug.asserts(containerID != -1);
	    CellUnitSView app = new CellUnitSView();
	    app.setInfo(info);
	    Logit.d("installPkg", "DesktopLayer-->initPackage-->add application to folder-->info = " + info.getTitle() + ";  cell = " + info.getCell());
	    if (!appSViewMap.containsKey(containerID)) {
		ArrayList<SView>listsvs = new ArrayList<SView>();
		listsvs.add(app);
		appSViewMap.put(containerID,listsvs);
	    } else {
		ArrayList<SView>listsvs = appSViewMap.get(containerID);
		listsvs.add(app);
	    }
	}
	for (SView folder: folderSViewList) {
	    BasicInfo folderInfo = (BasicInfo)folder.getInfo();
	    long folderID = folderInfo.getID();
	    // A folder with no stored children is taken off whichever store holds it, the final screen
	    // or its desktop page, and is never attached.
	    if (!appSViewMap.containsKey(folderID)) {
		if (folderInfo.getScreen() == NavilSettings.getInteger("MAX_SCREEN_COUNT")) {
		    G.sFinalScreen.removeItem(folder);
		} else {
		    removeSViewItem(folder);
		}
		continue;
	    }
	    ArrayList<SView>listsvs = appSViewMap.get(folderID); // children of
								 // the folder
	    ((FolderSView)folder).addChildren2Folder(listsvs);
	    // A folder holding one child is replaced by that child at the folder's cell.
	    if (((FolderSView)folder).getFolderChildCount() == 1) {
		ChildRepalceFolderAsNewOne(folder);
	    }
	}
	// Compacting every page before deleting empty ones keeps cell and screen numbers in the store
	// consistent with what is shown.
	pageCompact();
	
	if (!G.sEditMode) { // outside edit mode empty pages are deleted
	    delEmptyPage();
	}
	
	// Refills free seats on the last page from FinalScreen when that page is at or past the last
	// allowed index.
	popFinalScreenIfNeed();
    }
    /**
     * Places one new app. It uses the first free cell in page order, then a fresh page if the
     * limit allows, and otherwise the final screen. The info is saved in every case.
     */
    public void installPackage(BasicInfo info) {
	Logit.d(TAG, "DesktopLayer-->installPackage");

	Cell cell = findEmptyPos(info);
	if (cell == null) {
	    if (addNewPage()) {
		int pageCount = getPageCount();
		// A new page is appended last, so the search runs on index pageCount - 1.
		cell = MCellManager.searchAvailableCellSeq(pageCount - 1,info.getSpanX(),info.getSpanY());
	    }
	}
	if (cell != null) {
	    Logit.d("installPkg", "Desktop-->installPackage-->info " + info.getTitle()+";  cell = " + cell);
	    info.setCell(cell);
	    info.save();
	    CellUnitSView newApp = new CellUnitSView();
	    newApp.setInfo(info);
	    // New icons take the current edit-mode decoration so they match their neighbours.
	    setEditMode(newApp,G.sEditMode);
	    
	    FolderLayer folderLayer = LayerManager.getFolderLayer();
	    // While a folder is open in edit mode, the new desktop icon's edit decoration is hidden
	    // again.
	    if(folderLayer != null && folderLayer.isVisible() && G.sEditMode){
	        setEditModeVisible(newApp,false);
	    }

	    addSViewItem(newApp);
	} else {
	    // No cell is free anywhere, so the item is stacked in the final screen at x 0 and y equal
	    // to the number of items already there; with 3 hidden views the cell is (MAX_SCREEN_COUNT,
	    // 0, 3, 1, 1).
	    int finalScreen = NavilSettings.getInteger("MAX_SCREEN_COUNT");
	    FinalScreen sr = FinalScreen.getInstance();
	    int offsetY = sr.getAllHiddenSViews().size();
	    cell = new Cell(finalScreen,0,offsetY,1,1);
	    info.setCell(cell);
	    CellUnitSView newApp = new CellUnitSView();
	    newApp.setInfo(info);
	    sr.push(newApp);
	    info.save();
	}
    }

    /**
     * Removes each given view from its folder or from its page and deletes its info and cached
     * icon. Pages are tidied per item, and at the end empty pages are dropped if edit mode is off.
     */
    public void uninstallPackage(ArrayList<SView>uninstallAppList) {
	Logit.d(TAG, "DesktopLayer-->uninstallPackage");
	// get all the folders
	ArrayList<SView>folderSViewList = getDesktopFolder();
	FolderLayer folderLayer = LayerManager.getFolderLayer();
	// An open folder is closed first so its contents are not shown while children are removed.
	if(folderLayer != null && folderLayer.isVisible()){
	    folderLayer.close();
	}
	for (SView appView:uninstallAppList) {
	    
	    BasicInfo info = (BasicInfo)appView.getInfo();
	    Logit.d("unistallapp" ,"DesktopLayer-->unInsatllPackage-->remove sview--->sview = " + info);
	    long providerID = info.getContainer();
	    // A container other than -1 means the app sits in a folder; the folder with that id is
	    // searched among desktop folders only.
	    if (providerID != -1 ) {
		for (SView folderView:folderSViewList) {
		    Debug.asserts(folderView instanceof FolderSView);
		    BasicInfo folderInfo = (BasicInfo)folderView.getInfo();
		    if (folderInfo.getID() == providerID) {
		        Logit.d("unistallapp", "DesktopLayer-->unInsatllPackage-->remove from folder -->");
		        ((FolderSView)folderView).removeFolderChild(appView);
		        if (((FolderSView)folderView).getFolderChildCount() == 1) {
		            if(folderLayer != null && folderLayer.isVisible()
		                    && folderLayer.isThisFolder(folderView)){
		                // If the folder is open on screen, closing it is left to the folder layer
		                // with a flag set, instead of unwrapping the folder directly.
		                folderLayer.setCheckChildCountisOne(true);
		                folderLayer.close();
		            } else {
		                ChildRepalceFolderAsNewOne(folderView);
		            }
		        }
		        break;
		    }
		}
	    } else {
		Logit.d("unistallapp", "DesktopLayer-->unInsatllPackage-->remove from desktoplayer --->");
		// A desktop item leaves a hole that pageCompact shifts the following items into. A freed
		// seat on the last page can then take a final-screen item.
		removeSViewItem(appView);
		pageCompact(info.getCell());
		popFinalScreenIfNeed(info.getScreen());
	    }

	    G.removeIconCache(info.getIntent().getComponent());
	    info.delete();
	}
	
	if (!G.sEditMode) { // outside edit mode empty pages are deleted
	    delEmptyPage();
	}
    }
    
    /**
     * Uses the last existing page as the candidate for refilling.
     */
    public void popFinalScreenIfNeed(){
        int pageIndex = getPageCount() - 1;
        Logit.d("final", "pageIndex = " + pageIndex);
        popFinalScreenIfNeed(pageIndex);
    }
    
    /**
     * Does nothing unless pageIndex is at least MAX_SCREEN_COUNT - 1.
     */
    public void popFinalScreenIfNeed(int pageIndex){
        int lastPageIndex = NavilSettings.getInteger("MAX_SCREEN_COUNT") - 1;
        if(pageIndex >= lastPageIndex){
            SGridSView page = (SGridSView)getPage(pageIndex);
            PageUtils utils = new PageUtils(page, mCols, mRows);
            int childCount = page.getChildCount();
            Logit.d("final", "childCount = " + childCount);
            // Fills each seat from the current child count up to capacity. For example with 4
            // columns, 5 rows and 18 children, seats 18 and 19 are filled, converted through
            // convertToNavilSeat. It stops early once FinalScreen has nothing left.
            for(int i = childCount; i < pageCapacity(); i++){
                SView svInFinalScreen = popFinalScreenToPage(pageIndex);
                Logit.d("final", "svInFinalScreen = " + svInFinalScreen);
                if(svInFinalScreen != null){
                    int navilSeat = utils.convertToNavilSeat(i);
                    Logit.d("final", "navilSeat = " + navilSeat);
                    utils.addSViewBySeat(svInFinalScreen, navilSeat);
                } else {
                    break;
                }
            }
        }
    }
    
    private int pageCapacity(){
        return mCols * mRows;
    }

    /**
     * Replaces a folder that holds exactly one child by that child at the folder's cell. On the
     * final screen the child takes the folder's position in the stack; on a page the folder is
     * removed and the child added. The child is saved before the folder's info is deleted.
     */
    public void ChildRepalceFolderAsNewOne(SView folderView) {
        Logit.d("uninstall", "ChildRepalceFolderAsNewOne");
        BasicInfo folderInfo;
        folderInfo = (BasicInfo)folderView.getInfo();
        final int finalScreen = NavilSettings.getInteger("MAX_SCREEN_COUNT");
        FinalScreen sr = FinalScreen.getInstance();
        Stack<SView> svStack = sr.getStackSViews();
        int saveIndex = -1;
        // Index 0 is taken, so the caller must have made sure one child remains.
        SView lastChild = ((FolderSView)folderView).getFolderChild(0);
        ((FolderSView)folderView).removeFolderChild(lastChild);
        BasicInfo lastChildInfo = (BasicInfo)lastChild.getInfo();
        Logit.d("uninstall", "folderInfo.getScreen() = " + folderInfo.getScreen());
        // A folder on the final screen has no grid slot, so its stack position is kept to put the
        // child at the same index.
        if (folderInfo.getScreen() == finalScreen) {
            saveIndex = svStack.indexOf(folderView);
            boolean ret = svStack.remove(folderView);
            Logit.d("uninstall", "savedIndex = " + saveIndex + ", remove stack, ret = "+ ret);
            folderView.disable();
            folderView.setUpdateCallback(null);
        } else {
            Logit.d("uninstall", "remove desktop");
            removeSViewItem(folderView);
        }
        // Container -1 marks a top-level item; the child also inherits the folder's cell so it
        // appears where the folder was.
        lastChildInfo.setContainer(-1);
        lastChildInfo.setCell(folderInfo.getCell());
        if (saveIndex != -1) {
            Logit.d("uninstall", "sviewStack add");
            svStack.add(saveIndex,lastChild);
        } else {
            Logit.d("uninstall", "desktop add");
            addSViewItem(lastChild);
        }
        
        // The promoted child picks up the current edit-mode decoration like any newly shown item.
        setEditMode(lastChild, G.sEditMode);
        
        lastChildInfo.save();
        folderInfo.delete();
    }

    /**
     * Applies a batch of package changes by status. Status 0 collects views to delete, 1 saves the
     * new info and refreshes the owning folder's icon, and 2 collects infos to install. Deletions
     * run before installs so freed cells can be reused.
     */
    public void updatePackage(ArrayList<ApplicationManager.UpdataPackageInfo>updateAppinfoList) {
	Logit.d("DesktopLayer", "DesktopLayer-->updatePackage");
	ArrayList<SView>sviewList = getDesktopFolder();
	ArrayList<SView>deleteAppSViewList = new ArrayList<SView>();
	ArrayList<BasicInfo>addSViewInfoList = new ArrayList<BasicInfo>();
	for (ApplicationManager.UpdataPackageInfo updatePackageInfo: updateAppinfoList) {
	    int status = updatePackageInfo.status;
	    SView sv = updatePackageInfo.sview;
	    Debug.asserts(status != -1 && sv != null); 
	    // Any other status trips the debug assertion.
	    switch (status) {
	    case 0:
		deleteAppSViewList.add(sv);
		break;
	    case 1:
		BasicInfo newInfo = (BasicInfo)sv.getInfo();
		Logit.d("DesktopLayer", "refrash sview and info = " + newInfo);
		newInfo.save();
		sv.setInfo(newInfo);
                long folderID = newInfo.getContainer();
                if (folderID != -1) {
                    for (SView folderView: sviewList) {
                        BasicInfo folderInfo = (BasicInfo)folderView.getInfo();
                        if (folderInfo.getID() == folderID) {
                            ((FolderSView)folderView).refreshFolderIcon();
                            break;
                        }
                    }
                }
		break;
	    case 2:
		BasicInfo newAddInfo = (BasicInfo)sv.getInfo();
		Logit.d("DesktopLayer", "add sview and info = " + newAddInfo);
		addSViewInfoList.add(newAddInfo);
		break;
	    default:
		Debug.asserts(false);
	    }
	}
	uninstallPackage(deleteAppSViewList);
	for (BasicInfo info  :  addSViewInfoList) {
	    installPackage(info);
	}
	
	pageCompact();
	
	 if(!G.sEditMode){ // outside edit mode empty pages are deleted
	     delEmptyPage();
	 }
    }

    /**
     * Setup order matters. Rows and columns come first, initChildren creates mDesktop before its
     * scroll view is used, and the scroller is configured before an effect is installed on it.
     */
    @Override
    public void init() {
        mRows = NavilSettings.getInteger("ROW_NUM");
        mCols = NavilSettings.getInteger("COLUMN_NUM");

	G.clearWindowFlag(1024);
	mDragObserver = new DesktopDraggingObserver();
	mDragObserver.init();
	initChildren();
	mScroller.init(220,380);
	mScroller.setScrollee(this);
	mScroller.setonFactorChange(mFactorListener);
	mDesktop.getMHScrollSView().revertToDefaultTriggerMode();
	// mCurEffectStyle starts at -1, so this first call always installs the style-0 effecter.
	setEffectStyle(0);
    }

    public DesktopDraggingObserver getDraggingObserver() {
	return mDragObserver;
    }

    /**
     * Creates the paged grid sized to the display width by CELL_HEIGHT times ROW_NUM and wires the
     * page-change listener. It registers the grid with MCellManager, which the cell searches use,
     * and adds it as this layer's child.
     */
    private void initChildren() {
	final int DESKTOP_W = G.sDisplayWidth;
	final int DESKTOP_H = NavilSettings.getInteger("CELL_HEIGHT") * NavilSettings.getInteger("ROW_NUM");

	mDesktop = new PagedSView();
	mDesktop.setPos(0,0);
	mDesktop.setSize(DESKTOP_W,DESKTOP_H);
	mDesktop.setStepChangeListener(mCurPageIndexListener);

	MCellManager.register(mDesktop);
	add(mDesktop);
    }

    public PagedSView getDesktopSView() {
	return this.mDesktop;
    }

    public MHScrollSView getScrollView() {
	return mDesktop.getMHScrollSView();
    }
    
    /**
     * Shows or hides edit decoration on one item. Only uninstallable application items get the
     * delete badge, while every CellUnitSView gets the edit animator.
     */
    public void setEditModeVisible(SView sview, boolean bVisible){
        if (sview instanceof CellUnitSView) {
            BasicInfo info = (BasicInfo)sview.getInfo();
            if ((info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_APPLICATION) && info.canUninstall()) {
                ((CellUnitSView)sview).setEditMode(bVisible);
            }
            Utilities.setEditModeAnimator(sview,bVisible);
        }
    }
    
    /**
     * Applies the visibility only to items on the current page.
     */
    public void setEditModeVisible(boolean bVisible){
        int curPageIndex = getCurPageIndex();
        ArrayList<SView> curPageChildren = getAllAppSViewInPage(curPageIndex);
        for (SView child : curPageChildren) {
            BasicInfo info = (BasicInfo) child.getInfo();
            Logit.d("visible", "title = " + info.getTitle());
            setEditModeVisible(child,bVisible);
        }
    }

    /**
     * Same rules as setEditModeVisible for one item: badge for uninstallable apps, animator for
     * every CellUnitSView, and nothing for other view types.
     */
    public void setEditMode(SView sview, boolean bEditMode) {
        if (sview instanceof CellUnitSView) {
            BasicInfo info = (BasicInfo)sview.getInfo();
            if ((info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_APPLICATION) && info.canUninstall()) {
                ((CellUnitSView)sview).setEditMode(bEditMode);
            }
            Utilities.setEditModeAnimator(sview,bEditMode);
        }
    }

    /**
     * Page at the centre of the last decorated three-page window, -1 when no window is active,
     * where getThreePageSView returns an empty list.
     */
    private int mOldPageIndex = -1;
    /**
     * Entering edit mode decorates the current page and its two neighbours. Leaving with bUpdate
     * true undecorates only the previous window, while leaving with bUpdate false undecorates
     * every page, resets the window and removes empty pages.
     */
    public void setEditMode(boolean bEditMode, boolean bUpdate) {

	// entering edit mode only touches the current page and its two neighbours
	ArrayList<SView>appSViewList = getThreePageSView(mOldPageIndex);
	// The list built from mOldPageIndex is dropped and rebuilt around the current page, which also
	// becomes the remembered centre.
	if (true == bEditMode) {
	    int pageIndex = getCurPageIndex();
	    mOldPageIndex = pageIndex;
	    appSViewList.clear();
	    appSViewList = getThreePageSView(pageIndex);
	}
	if((!bEditMode) && (!bUpdate)){
            appSViewList.clear();
            appSViewList = getAllAppSView();
	    mOldPageIndex = -1;
	    
	  // after exit edit mode we should delete the empty page if it has
	    delEmptyPage();
	}
	for (SView sv:appSViewList) {
	    setEditMode(sv, bEditMode);
	}
    }
    
    private SingleRunnableScheduler mUpdateScheduler = new SingleRunnableScheduler(G.sEventHandler);
    
    /**
     * Moves the edit-mode window: first undecorates the pages around mOldPageIndex, then decorates
     * the pages around the current page.
     */
    private Runnable mEditModeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if(G.sEditMode) {
                setEditMode(false,true);
                setEditMode(true,true);
            }
        }
    };

    public void updateEditMode() {
        mUpdateScheduler.schedule(mEditModeUpdateRunnable);
    }

    /**
     * Searches pages in index order and returns the first cell that fits the item's span, or null
     * when no page has room.
     */
    private Cell findEmptyPos(BasicInfo info) {
	int pageCount = getPageCount();
	Cell cell = null;
	for (int i = 0; i < pageCount; i++) {
	    cell = MCellManager.searchAvailableCellSeq(i,info.getSpanX(),info.getSpanY());
	    if (cell != null) {
		break;
	    }
	}
	return cell;
    }

    /**
     * Adds one page only while the count is below MAX_SCREEN_COUNT; returns whether a page was
     * added.
     */
    public boolean addNewPage() {
	int pages = getPageCount();
	boolean result = false;
	if (pages < NavilSettings.getInteger("MAX_SCREEN_COUNT")) { 
	    int ROW_NUM = NavilSettings.getInteger("ROW_NUM");
            int COL_NUM = NavilSettings.getInteger("COLUMN_NUM");
	    SGridSView p = mDesktop.newPage(COL_NUM, ROW_NUM);
	    setDraggingObserverForPage(p);
	    if (p instanceof Layer) {
		p.enable(mSelfListener, 6);
	    }
            IndicatorLayer indicator = LayerManager.getIndicatorLayer();
	    indicator.updateIndicator(0.0f);
	    result = true;
	}
	return result;
    }

    /**
     * Creates pageCount pages, each with its own dragging observer and the shared SelfListener,
     * then jumps to beginPageID. A new SelfListener replaces any earlier one on every call.
     */
    private void setPageCount(int pageCount, int beginPageID) {
	mSelfListener = new SelfListener();
        int ROW_NUM = NavilSettings.getInteger("ROW_NUM");
        int COL_NUM = NavilSettings.getInteger("COLUMN_NUM");
	for (int i =0; i < pageCount; i++) {
	    SGridSView p = mDesktop.newPage(COL_NUM, ROW_NUM);
	    setDraggingObserverForPage(p);
	    p.enable(mSelfListener, 6);
	}
	mDesktop.setPageIndex(beginPageID);
        IndicatorLayer indicator = LayerManager.getIndicatorLayer();
        indicator.updateIndicator(0.0f);
	
	// update hotspot
	updateWallpaper(0.0f);
	
	if (mInited == false) {
	   mInited = true;
	}
    }
    
    /**
     * Each page keeps its observer under the page_dragging_observer tag for later lookup.
     */
    private void setDraggingObserverForPage(SGridSView p){
        PageDraggingObserver pOb = new PageDraggingObserver();
        pOb.setPage(p);
        p.setTag(R.id.page_dragging_observer, pOb);
    }

    /**
     * Tells the wallpaper how wide the whole desktop is and where the view sits in it.
     */
    public void updateWallpaper(float stepFactor) {
	final int w = G.sDisplayWidth;
	final int pageCount = mDesktop.getPageCount();
	final int totalw = pageCount * w;
    	WallpaperProxy proxy = WallpaperProxy.getInstance();
	proxy.setPageCount(pageCount);
	// The hotspot is w * (current index - stepFactor); with w 720, page 2 and factor 0.5 it is
	// 1080 inside a total width of pageCount * 720.
	proxy.setHotspot(0,totalw,(int)(w * (mDesktop.getCurPageIndex() - stepFactor)));
	if (isFirstRun()){
	    proxy.sendBlurCommand(1.0f);
	}
    }
    
    /**
     * Reads the system setting with default 1. When it is 1 it writes 0 and returns true, so only
     * the first call that finds 1 reports true.
     */
    private boolean isFirstRun(){
	boolean ret =true;
	if(1 == Settings.System.getInt(G.sNavilApp.getContentResolver(),"gn_launcher_firstrun", 1)){
	    Settings.System.putInt(G.sNavilApp.getContentResolver(),"gn_launcher_firstrun", 0);
	}
	else {
	    ret = false;
	}
	return ret;
    }

    /**
     * Closes the hole left at cell. It walks from the cell rightwards in its row, then through
     * each row above from column 0, moving every item into the cell the previous item vacated. For
     * example with 4 columns and a hole at (1,4), (2,4) moves to (1,4), (3,4) to (2,4), then (0,3)
     * to (3,4). All writes share one Session committed at the end.
     */
    private void pageCompact(Cell cell) {
	Logit.d(TAG, "DeskTopLayer-->pageCompact-->cell = " + cell);
	int COL_NUM = NavilSettings.getInteger("COLUMN_NUM");
	SView content[][] = new SView[COL_NUM][NavilSettings.getInteger("ROW_NUM")];
	int deleteScreenID = cell.mScreenId;
	getPageContent(deleteScreenID,content);
	int offsetX = cell.mX;
	int offsetY = cell.mY;
	int tmpX = offsetX;
	int tmpY = offsetY;
	Session session = Session.openSession(LauncherProvider.Favorite.CONTENT_URI);
	for (int m =offsetY ; m >= 0; m--) {
	    // the row of the removed cell continues right after it, the rows above start at column 0
	    int startX = (m == offsetY ? (offsetX + 1) : 0);
	    // Hitting an empty cell ends only the current row; the next row above is still walked.
	    for (int n = startX; n < COL_NUM; n++) {

		SView sv = content[n][m];
		if (sv == null) {
		    break;
		}
		// The view is removed before its info cell changes, so the page is cleared at the position
		// the view currently reports.
		removeSViewItem(sv);
		BasicInfo info = (BasicInfo)sv.getInfo();
		Logit.d(TAG, "DeskTopLayer-->pageCompact1-->pre-->newInfo = \n");
		Logit.d(TAG, "DeskTopLayer-->pageCompact1-->pre-->newInfo = " + info);
		int oldX = info.getCellX();
		int oldY = info.getCellY();
		info.setCellX(tmpX);
		info.setCellY(tmpY);
		Logit.d(TAG, "DeskTopLayer-->pageCompact1-->after-->newInfo = " + info);
		Logit.d(TAG, "DeskTopLayer-->pageCompact1-->after-->newInfo = \n");
		// the next item moves into the cell this one has left
		tmpX = oldX;
		// Carries the vacated position forward so the next item fills it.
		tmpY = oldY;
		session.write(info);
		addSViewItem(sv);
	    }
	}
	session.commit();
    }
    /**
     * Repacks one page in reading order. Items from getAllAppSViewInPage are laid out from the
     * bottom row (y = ROW_NUM - 1) upwards, left to right.
     */
    private void pageCompact(int pageIndex) {

	int COL_NUM = NavilSettings.getInteger("COLUMN_NUM");
	int ROW_NUM = NavilSettings.getInteger("ROW_NUM");

	ArrayList<SView> sviewsList = getAllAppSViewInPage(pageIndex);
	Session session = Session.openSession(LauncherProvider.Favorite.CONTENT_URI);
	int count = sviewsList.size();
	for(int i = 0; i < count; i++){
	    SView sv = sviewsList.get(i);
	    BasicInfo info = (BasicInfo)sv.getInfo();
	    removeSViewItem(sv);
	    Logit.d(TAG, "DeskTopLayer-->pageCompact2-->pre-->info = \n");
	    Logit.d(TAG, "DeskTopLayer-->pageCompact2-->pre-->info = " + info);
	    // For index i, x = i % COL_NUM and y = ROW_NUM - i / COL_NUM - 1; with 4 columns and 5
	    // rows, i = 5 gives (1, 3).
	    int offsetX = i % COL_NUM;
	    int offsetY = ROW_NUM - i / COL_NUM - 1;
	    info.setCellX(offsetX);
	    info.setCellY(offsetY);
	    Logit.d(TAG, "DeskTopLayer-->pageCompact2-->after-->info = " + info);
	    Logit.d(TAG, "DeskTopLayer-->pageCompact2-->after-->info = \n");
	    session.write(info);
	    addSViewItem(sv);
	}
	session.commit();
    }

    private void pageCompact() {

	int pageCount = getPageCount();
	for(int i = 0; i < pageCount; i++){
	    pageCompact(i);
	}

    }

    /**
     * Deletes the page at pageIndex and renumbers the screen of every item on the pages that
     * shifted down, writing them in one committed session. It always returns true.
     */
    private boolean delEmptyPage(int pageIndex) {

	int COL_NUM = NavilSettings.getInteger("COLUMN_NUM");
	int ROW_NUM = NavilSettings.getInteger("ROW_NUM");
	Session session = Session.openSession(LauncherProvider.Favorite.CONTENT_URI);
	mDesktop.delPage(pageIndex);
	Logit.d("delEmptyPage", "delEmptyPage-->deled page = " + pageIndex);
	int pageCount = getPageCount();
	SView content[][] = new SView[COL_NUM][ROW_NUM];
	// pageCount is read after the delete, so j covers exactly the pages that moved to a lower
	// index.
	for (int j = pageIndex; j < pageCount; j++) {
	    Logit.d("delEmptyPage", "delEmptyPage-->after del pageCount = "+ pageCount);
	    Logit.d("delEmptyPage", "delEmptyPage-->write data the page = " + j);
	    getPageContent(j,content);
	    for (int x = 0; x < COL_NUM; x++) {
		for (int y = 0; y < ROW_NUM; y++) {
		    SView item = content[x][y];
		    if (item != null) {
			BasicInfo info = (BasicInfo)item.getInfo();
			Logit.d(TAG, "DeskTopLayer-->delEmptyPage-->pre-->info = " + info);
			info.setScreen(j);
			Logit.d(TAG, "DeskTopLayer-->delEmptyPage-->after-->info = " + info);
			session.write(info);
		    }
		}
	    }
	}
	session.commit();
	return true;
    }

    /**
     * Collects empty page indices first, then deletes them with a growing offset, because each
     * delete shifts later pages down by one; for empty pages 1 and 3 it deletes 1 and then 2.
     */
    private void delEmptyPage() {
	int pageCount = getPageCount();
	Logit.d(TAG,"delEmptyPage-->pageCount = " + pageCount);

	ArrayList<Integer>emptyPageIndexList = new ArrayList<Integer>();
	for (int i =0; i < pageCount; i++) {
	    Logit.d(TAG,"delEmptyPage-->i = " + i);
	    if (isPageEmpty(i)) {
		emptyPageIndexList.add(Integer.valueOf(i));
	    }
	}

	int offset=0;
	for(Integer emptyPageIndex: emptyPageIndexList){
	    delEmptyPage(emptyPageIndex - offset);
	    offset++;
	}
    }

    /**
     * A page is empty when a cell covering the whole grid from (0,0) is empty on that page; the
     * index must be within range or the debug assertion trips.
     */
    protected boolean isPageEmpty(int pageIndex) {
	int pageCount = getPageCount();
	Logit.d(TAG, "isPageEmpty-->pageCount = " + pageCount
		+"; pageIndex = " + pageIndex);

	Debug.asserts(pageIndex >= 0 && pageIndex < pageCount,
		"pageIndex = " + pageIndex +"; pageCount = " + pageCount);
	SGridSView gridPage = (SGridSView)mDesktop.getPage(pageIndex);


	Cell cell = new Cell(pageIndex, 0, 0, NavilSettings.getInteger("COLUMN_NUM"), NavilSettings.getInteger("ROW_NUM"));
	return gridPage.isCellEmpty(cell);
    }

    public ArrayList<BasicInfo> getAllAppInfo() {
	ArrayList<BasicInfo>allInfo = new ArrayList<BasicInfo>();
	int pageCount = getPageCount();
	for (int i =0; i < pageCount; i++) {
	    ArrayList<BasicInfo> pageAllInfo = getAllAppInfoInPage(i);
	    allInfo.addAll(pageAllInfo);
	}
	return allInfo;
    }

    public ArrayList<SView>getAllAppSView() {
	ArrayList<SView>allSView = new ArrayList<SView>();
	int pageCount = getPageCount();
	for (int i =0; i < pageCount; i++) {
	    ArrayList<SView> pageAllApp = getAllAppSViewInPage(i);
	    allSView.addAll(pageAllApp);
	}
	return allSView;
    }

    /**
     * Returns items on the previous, current and next page, wrapping at both ends. With 5 pages,
     * index 0 gives pages 4, 0, 1 and index 4 gives 3, 4, 0. With three or fewer pages every item
     * is returned, and a negative index gives an empty list.
     */
    public ArrayList<SView>getThreePageSView(int curPageIndex) {
	ArrayList<SView>allSView = new ArrayList<SView>();
	if (curPageIndex >= 0) {
	    int pageCount = getPageCount();
	    if (pageCount <= 3) {
		allSView = getAllAppSView();
		return allSView;
	    }
	    int newPageIndex;
	    int centerPageIndex = curPageIndex;
	    if (centerPageIndex == 0) {
		newPageIndex = pageCount - 1;
	    }else {
		newPageIndex = centerPageIndex - 1;
	    }
	    int oldPageIndex;
	    if (centerPageIndex == pageCount -1) {
		oldPageIndex = 0;
	    }else {
		oldPageIndex = centerPageIndex + 1;
	    }
	    ArrayList<SView> newSViewList = getAllAppSViewInPage(newPageIndex);
	    allSView.addAll(newSViewList);
	    ArrayList<SView> currSViewList = getAllAppSViewInPage(centerPageIndex);
	    allSView.addAll(currSViewList);
	    ArrayList<SView> orgSViewList = getAllAppSViewInPage(oldPageIndex);
	    allSView.addAll(orgSViewList);
	}
	return allSView;
    }
    /**
     * Folders on the desktop pages only; items held in FinalScreen are not included.
     */
    public ArrayList<SView> getDesktopFolder() {
	ArrayList<SView>allFolder = new ArrayList<SView>();
	ArrayList<SView>allSViews = getAllAppSView();
	for (SView sview:allSViews) {
	    BasicInfo info = (BasicInfo)sview.getInfo();
	    if (info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_FOLDER) {
		allFolder.add(sview);
	    }
	}
	return allFolder;
    }
    /**
     * Desktop folders followed by folders held in FinalScreen.
     */
    public ArrayList<SView> getAllFolder() {
        ArrayList<SView>allFolder = new ArrayList<SView>();
        allFolder.addAll(getDesktopFolder());
        FinalScreen finalSc = FinalScreen.getInstance();
        ArrayList<SView>allSViews = finalSc.getAllHiddenSViews();
        for (SView sview:allSViews) {
            BasicInfo info = (BasicInfo)sview.getInfo();
            if (info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_FOLDER) {
                allFolder.add(sview);
            }
        }
        return allFolder;
    }

    /**
     * Lists a page's items from the bottom row (highest y) to the top, left to right in each row;
     * the pageCompact methods rely on this order.
     */
    private ArrayList<SView>getAllAppSViewInPage(int pageIndex) {
	final int pageCount = getPageCount();
	Debug.asserts(pageIndex >= 0 && pageIndex < pageCount,
		"pageIndex = " + pageIndex +"; pageCount = " +pageCount);
	ArrayList<SView>allSView = new ArrayList<SView>();

	int COL_NUM = NavilSettings.getInteger("COLUMN_NUM");
	int ROW_NUM = NavilSettings.getInteger("ROW_NUM");
	SView content[][] = new SView[COL_NUM][ROW_NUM];
	getPageContent(pageIndex,content);// pageIndex just from 0 to n-1
	for (int m = ROW_NUM - 1; m >= 0; m--) { 
	    for (int n =0; n < COL_NUM; n++) { 
		if (content[n][m] != null){
		    allSView.add(content[n][m]);
		}
	    }
	}

	return allSView;
    }
    private ArrayList<BasicInfo>getAllAppInfoInPage(int pageIndex) {
	ArrayList<BasicInfo>allInfo = new ArrayList<BasicInfo>();
	ArrayList<SView>allSView = getAllAppSViewInPage(pageIndex);
	for (SView sview: allSView) {
	    allInfo.add((BasicInfo)sview.getInfo());
	}

	return allInfo;
    }
    

    /**
     * Writes the new cell into a BasicInfo before placing the view; other info types are placed
     * with their current cell.
     */
    public void applyNewCell(SView selectSView, Cell newCell) {
	Object info = selectSView.getInfo();
	if(info instanceof BasicInfo) {
	    BasicInfo gnInfo = (BasicInfo)info;
	    gnInfo.setCell(newCell);
	}
	addSViewItem(selectSView);
    }

    /**
     * Puts a view on the screen and cell it reports and attaches mChildListener so it reacts to
     * touch.
     */
    public void addSViewItem(SView sv) {
	showCellUnitTextIfNeed(sv);
	Cell cell = sv.getCell();
	mDesktop.addSView(cell.mScreenId,sv,cell);
	sv.enable(mChildListener);
    }
    
    private void showCellUnitTextIfNeed(SView selectSView ){
	if(selectSView instanceof CellUnitSView ){
	    ((CellUnitSView)selectSView).setTextGone(false);
	}
    }

    public void removeSViewItem(Cell c) {
	SView sv = mDesktop.getSViewByCell(c);
	removeSViewItem(sv);
    }

    /**
     * Detaches a view from its page cell. The debug assertion expects exactly one view at that
     * cell. The view is then disabled and loses its update callback.
     */
    public void removeSViewItem(SView sv) {
	Cell c = sv.getCell();
	ArrayList<SView>deledSViewList = new ArrayList<SView>();
	SGridSView gridPage = (SGridSView)mDesktop.getPage(c.mScreenId);
	gridPage.getSViews(deledSViewList, c);
	Debug.asserts(deledSViewList.size() == 1);
	mDesktop.delSViews(c.mScreenId,c);
	sv.disable();
	sv.setUpdateCallback(null);
    }

    public void setPageIndex(int index){
	mDesktop.setPageIndex(index);
    }
    
    public void setPageIndex(int index, boolean immediately){
        mDesktop.setPageIndex(index, false, true);
    }

    /**
     * Page-level touch handler that turns drags on empty page area into page scrolling through
     * mScroller.
     */
    class SelfListener implements SView.TriggerListener {
	/**
	 * Set by any scroll so onScrollEnd only finishes a scroll that actually began.
	 */
	private boolean mbScrolled = false;
	
        @Override
        public String getTag() {
            return "DesktopLayer-->SelfListener";
        }
        
        @Override
        public boolean onClick(SView sv, int x, int y) {
            Logit.d("DesktopLayer", "SelfListener-->onClick");
            return false;
        }

        @Override
        public boolean onScroll(SView sv, float totalDx, float totalDy, float dx, float dy) {
            Logit.d("DesktopLayer", "SelfListener-->onScroll");
            mbScrolled = true;
            DesktopLayer.this.mScroller.scrollFromCurPoint(dx, dy);
            return true;
        }

        @Override
        public boolean onLongClick(SView sView, int x, int y) {
            Logit.d("DesktopLayer", "SelfListener-->onLongClick");
            return false;
        }

        @Override
        public boolean onFiling(SView sView, int x, int y, int vx, int vy) {
            Logit.d("DesktopLayer", "SelfListener-->onFiling");
            return false;
        }

        /**
         * The vertical distance is passed as 0 to endScroll, so only horizontal movement settles
         * the page.
         */
        @Override
        public boolean onScrollEnd(SView sView, float dx, float dy, int vx, int vy) {
            Logit.d("DesktopLayer", "SelfListener-->onScrollEnd");
            if(mbScrolled){
                DesktopLayer.this.mScroller.endScroll(dx, 0, vx, vy);
                mbScrolled = false;
            }
            return true;
        }

        /**
         * Only cancel reason 1 stops the scroller.
         */
        @Override
        public void onPressCancel(SView sView, int x, int y, int cr) {
            Logit.d("DesktopLayer", "SelfListener-->onPressCancel");
            if(cr == 1){
                DesktopLayer.this.mScroller.stop();
            }
        }

        @Override
        public boolean onPress(SView sView, int x, int y) {
            Logit.d("DesktopLayer", "SelfListener-->onPress");
            return true;
        }

        @Override
        public void onLongPress(SView sView, int x, int y) {
            Logit.d("DesktopLayer", "SelfListener-->onLongPress");
        }

        /**
         * The start delta counts as both total and step delta of a first scroll.
         */
        @Override
        public void onScrollStart(SView sView, float dx, float dy) {
            Logit.d("DesktopLayer", "SelfListener-->onScrollStart");
            onScroll(sView, dx, dy, dx, dy);
        }
    }

    /**
     * Touch handler attached to each desktop item. Scrolls are forwarded to mSelfListener so pages
     * still scroll when a drag starts on an icon. Press and long press can start a drag through
     * mDragRunable, and click launches, uninstalls or opens a folder.
     */
    public SView.TriggerListener mChildListener = new SView.TriggerListener() {
	private SView mDragtarget = null;
	// Starts dragging mDragtarget: takes it off the desktop, hands it to the controller, switches
	// it to drag mode and turns edit mode on if it was off.
	private Runnable mDragRunable = new Runnable() {
	    @Override
	    public void run() {
	        Logit.d("unistallapp", "ChildListener---> start drag-->");
	        DesktopLayer thisLayer = DesktopLayer.this;
	        thisLayer.removeSViewItem(mDragtarget);
	        G.sController.startDragToDesktop(thisLayer, mDragtarget);
	        mDragtarget.stateChange(1);
	        mDragtarget.setInDragMode(true);
            	if(!G.sEditMode) {
                    G.sLayerManager.setEditMode(true);
                }
                LinearVibrator linearVibrator = LinearVibrator.getInstance();
                linearVibrator.vibrateForDragStart();
	    }
	};

        @Override
        public void onScrollStart(SView sView, float dx, float dy) {
            Logit.d(TAG, "ChildListener-->onScrollStart");
            mSelfListener.onScrollStart(sView, dx, dy);
        }

        @Override
        public boolean onScrollEnd(SView sView, float dx, float dy, int vx, int vy) {
            Logit.d(TAG, "ChildListener-->onScrollEnd");
            mSelfListener.onScrollEnd(sView, dx, dy, vx, vy);
            return true;
        }

        @Override
        public boolean onScroll(SView sv, float totalDx, float totalDy, float dx, float dy) {
            Logit.d(TAG, "ChildListener-->onScroll");
            mSelfListener.onScroll(sv, totalDx, totalDy, dx, dy);
            return true;
        }
        
        // Removing the queued runnable means a press lifted or cancelled before the delay never
        // starts a drag.
        @Override
        public void onPressCancel(SView sView, int x, int y, int cr) {
            Logit.d(TAG, "ChildListener-->onPressCancel");
            Logit.d(TAG, "ChildListener-->onPressCancel-->remove dragRunnable");
            Logit.d("unistallapp", "ChildListener---> cancel dragRunnable-->");
            G.sEventHandler.removeCallbacks(mDragRunable);
            mSelfListener.onPressCancel(sView, x, y, cr);
            if(cr == 3){
               Utilities.decorIconWithBlueOuterBlurIfPossible(sView);
               Utilities.delayedRmIconDecorIfPossible(sView);
            }
        }

        // Acts only when the scroller state is 1 and the recents panel is not showing or startup
        // is not finished. In edit mode a drag is queued after half the long-press timeout;
        // otherwise true is returned to pass the press on.
        @Override
        public boolean onPress(SView sView, int x, int y) {
            boolean propagatePressEvent = false;
            Logit.d(TAG, "ChildListener-->onPress");
            final int state = mScroller.getState();
            if (state == 1
                    && (!G.sInited || !G.sNavilActivity.getRecentsPanelShowState())){ 
                if(G.sEditMode){
                    mDragtarget = sView;
                    Logit.d("ex", "ChildListener---> will start drag, page index = " + getCurPageIndex());
                    G.sEventHandler.postDelayed(mDragRunable,NavilSettings.sLongPressTimeout / 2L, mDragRunable);
                } else {
                    propagatePressEvent = true;
                }
            }
            return propagatePressEvent;
        }

	// Does nothing in guest mode. Otherwise it shows the delete badge on uninstallable apps and
	// runs the drag runnable on the GL thread.
	@Override
	public void onLongPress(SView sView, int x, int y) {
	    Logit.d(TAG,"ChildListener-->onLongPress");
	    if (G.sGioneeGuestModeEnabled) {
		return;
	    }
	    Logit.d("ex", "onLongPress---> page index = " + getCurPageIndex());
	    if (sView instanceof CellUnitSView) {
		BasicInfo info = (BasicInfo)sView.getInfo();
		if (info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_APPLICATION) {
		    if (info.canUninstall()) {
			((CellUnitSView)sView).setEditMode(true);
		    }
		}
	    }
	    mDragtarget = sView;
	    Logit.d("123", "onLongPress");
	    G.autoRunOnGLThread(mDragRunable);
	}

        @Override
        public boolean onLongClick(SView sView, int x, int y) {
            Logit.d(TAG, "ChildListener-->onLongClick");
            return false;
        }

        @Override
        public boolean onFiling(SView sView, int x, int y, int vx, int vy) {
            Logit.d(TAG,"ChildListener-->onFiling");
            return false;
        }
        
        // Type 1 outside edit mode launches the app. In edit mode it uninstalls only when the tap
        // hits the delete area and the app can be uninstalled. Type 2 opens the folder unless it
        // is a custom folder in edit mode. Only launch and uninstall report the click handled.
        @Override
        public boolean onClick(SView sv, int x, int y) {
            Logit.d(TAG,"ChildListener-->onClick");
            boolean handled = false;
            BasicInfo info = (BasicInfo)sv.getInfo();
            int itemType = info.getItemType();
            if (itemType == 1) {
                if (!G.sEditMode) {
                    handled = true;
                    ApplicationManager.startActivity(info);
                }else{
                    boolean hit = ((CellUnitSView)sv).isDelBtnArea(x, y);
                    if(hit){
                        boolean canUninstall = info.canUninstall();
                        Logit.d(TAG,"canUninstall = " + canUninstall);
                        if (canUninstall) {
                            handled = true;
                            ApplicationManager.uninstall(info);
                        }
                    }
                }

            } else if (itemType == 2) {
                Debug.asserts(sv instanceof FolderSView);
                Logit.d("FolderLayer", "sv = " + sv);
                if(G.sEditMode && ((FolderSView)sv).isCustomFolder()){
                    // custom folders stay closed in edit mode
                }else{
                    // Folder edit decoration is cleared before the folder opens.
                    setEditMode(sv, false);
                    ((FolderSView)sv).openFolder();
                }
            }
            return handled;
        }

        @Override
        public String getTag() {
            return "DesktopLayer-->mChildrenListener";
        }
    };


    /**
     * Registers the drag area and window flag when shown and removes both when hidden, then
     * updates the base visibility.
     */
    @Override
    public void setVisible(boolean visible) {
	DragingLayer dragLayer = LayerManager.getDragLayer();
	if (visible) {
	    WallpaperProxy.updateWallpaperOffsetIfPossible(0.0f);
	    monitorDragArea(dragLayer);
	    G.addWindowFlag(134217728);
	}else {
	    unMonitorDragArea(dragLayer);
	    G.clearWindowFlag(134217728);
	}
	super.setVisible(visible);
    }

    /**
     * Registers a drop area that reaches a display height past both sides and runs from the screen
     * top to the hot seat. With display height 1280, hot seat 200, 4 columns of width 180 and getY
     * 50, the area is (-1280, -50, 2000, 1080) with base (0, 50).
     */
    public void monitorDragArea(DragingLayer dl) {
        final int nCols = NavilSettings.getInteger("COLUMN_NUM");
        final int more = G.sDisplayHeight;
	final int DESKTOP_HEIGHT = G.sDisplayHeight - NavilSettings.getInteger("HOT_SEAT_HEIGHT");
	Point base = new Point(0,getY());
        Logit.d("drag", "getY = " + getY());
	Rect rect = new Rect(-more,-getY(),NavilSettings.getInteger("CELL_WIDTH") * nCols + more,DESKTOP_HEIGHT);
        Logit.d("drag", "rect = " + rect );
	mDragObserver.setObserverArea(rect,base);
	dl.registerArea(mDragObserver);
    }

    public void unMonitorDragArea(DragingLayer dl) {
	if (mDragObserver != null) {
	    dl.unregisterArea(mDragObserver);
	}
    }

    public void resetPageDraggingState(int screenId) {
	mDragObserver.resetPageDraggingState(screenId);
    }

    @Override
    public void layout() {
	super.layout();
    }

    /**
     * Clears the observer, both listeners and the scroller, so init must run again before the
     * layer is used.
     */
    @Override
    public void reset() {
	mDragObserver = null;
	mChildListener = null;
	mSelfListener = null;
	mInited = false;
	if (mScroller != null){
	    mScroller.reset();
	    mScroller = null;
	}
	super.reset();
    }

    @Override
    public SView copy() {
	return null;
    }

    public boolean desktopInitFinish() {
	return mInited;
    }

    @Override
    public int getPageCount() {
	return mDesktop.getPageCount();
    }

    @Override
    public int getCurPageIndex() {
	return mDesktop.getCurPageIndex();
    }

    @Override
    public SView getPage(int index) {
	return mDesktop.getPage(index);
    }

    /**
     * Copies a page's grid into content using the page's own column and row counts and returns
     * their product; content must be at least that large.
     */
    @Override
    public int getPageContent(int index, SView[][] content) {
	SGridSView page = (SGridSView)mDesktop.getPage(index);
	SView[][] svDArray = page.getSViews();
	page.getSchema(siTArr);
	final int COL_NUM = siTArr[0];
	final int ROW_NUM = siTArr[1];
	for (int x = 0; x < COL_NUM; x++) {
	    for (int y = 0; y < ROW_NUM; y++) {
		content[x][y] = svDArray[x][y];
	    }
	}
	return COL_NUM * ROW_NUM;
    }

    public ArrayList<SView> getPageContent(int index){
	return mDesktop.getSViews(index);
    }


    /**
     * Width comes from the paged grid, height from this layer's position array, and row and column
     * counts from settings.
     */
    @Override
    public void getPageDimens(Effectee.PageDimens dimen){
	dimen.mWidth = mDesktop.getW();
	dimen.mHeight = mPos[3];
	dimen.mRowCnt = NavilSettings.getInteger("ROW_NUM");
	dimen.mColCnt = NavilSettings.getInteger("COLUMN_NUM");
    }

    @Override
    public Effecter getEffecter() {
	return mEffecter;
    }
    /**
     * Replaces the scroller's effecter only when the style differs from the current one.
     */
    private void setEffectStyle(int style) {
	if (mCurEffectStyle != style){
	    mCurEffectStyle = style;
	    mScroller.setEffecter(EffecterFactory.creator(style));
	}
    }
    /**
     * Keeps the effecter and links it back to this layer as its effectee.
     */
    @Override
    public void setEffecter(Effecter ef) {
	mEffecter = ef;
	mEffecter.setEffectee(this);
    }

    /**
     * Event-bus subscriber for settings changes. desktop_loop carries a Boolean and desktop_effect
     * a numeric String. The change is applied in a runnable handed to the GL thread.
     */
    public class SettingPreferenceListener {
	private final String TAG = "SettingPreferenceListener";
	@Subscribe
	public  void onEvent(final NavilEvents.UpdateSettingPreferenceEvent event) {
	    final String type = event.getPreferenceType();
	    final Object value = event.getPreferenceValue();
	    Logit.d(TAG,"SettingPreferenceListener-->type = " + type + "; value = " + value);
	    try {
		Runnable runnable = new Runnable() {
	    	    @Override
	    	    public void run() {
			if ("desktop_loop".equals(type)) {
			   Logit.d(TAG,"PF_DESKTOP_LOOP-->value = " + String.valueOf(value));
			   boolean isLoop = ((Boolean)value).booleanValue();
			   mDesktopLoop = isLoop;
			   mScroller.setLoopMode(isLoop);
			} else if ("desktop_effect".equals(type)) {
			   int style = Integer.valueOf((String)value).intValue();
			   Logit.d(TAG, "PF_DESKTOP_EFFECT-->style = " + style);
			   setEffectStyle(style);
			}
	    	   }
		};
	    	G.autoRunOnGLThread(runnable);
	    } catch (Exception ex) {
	        Logit.d(TAG, "SettingPreferenceListener-->error:->", ex);
	    }
	}
    }
    
    @Override
    public void setPageIndexImm(int index) {
	mDesktop.setPageIndex(index);
    }
    @Override
    public LMatrix getEffectMatrix() {
	return mDesktop.getMHScrollSView().getEffectMatrix();
    }

    @Override
    public void onEffectMatrixChange() {
	mDesktop.getMHScrollSView().onEffectMatrixChange();
    }
    
    public void enableChildListener(SView child){
	child.enable(mChildListener);
    }
    
    /**
     * Full-size layer holding one image view for a blurred backdrop; layout keeps the image at the
     * layer's size.
     */
    static class BlurLayer extends Layer{
	private ImageSView mBlurView;
	public BlurLayer(){
	    mBlurView = new ImageSView();
	    add(mBlurView);
	}
	@Override
	public SView copy() {
	    throw new UnsupportedOperationException();
	}
	@Override
	public void onDraw(LCanvas canvas) {
	    super.onDraw(canvas);
	}
	
	@Override
	public void layout() {
	    super.layout();
	    mBlurView.setSize(getW(), getH());
	    mBlurView.setPos(0, 0);
	}
	
	public void setDrawable(CDrawable cDrawable){
	    mBlurView.setDrawable(cDrawable);
	}
	public void dimBlurLayer(float factor) {
	    mBlurView.dim(factor);
	}

    }

    /**
     * Inserts a view at the head seat of a page, pushing the others along. A full page passes its
     * last view on to the next page recursively. A missing page near the limit sends the view to
     * FinalScreen instead, and any other missing page is appended.
     */
    public void pushToPage(int pageIndex, SView sview){
	SGridSView page = (SGridSView)getPage(pageIndex);
	if(page == null){
	    int lastPageIndex = NavilSettings.getInteger("MAX_SCREEN_COUNT") ;
	    if(pageIndex >= (lastPageIndex - 1)){
	        pushToFinalScreen(sview);
	        return;
	    }
	    // A missing page is expected to be the next one after the last, which the debug assertion
	    // checks.
	    addNewPage();
	    Debug.asserts(pageIndex == getPageCount() - 1);

	}

	SGridSView  newPage = (SGridSView)getPage(pageIndex);

	PageUtils utils = new PageUtils(newPage,mCols,mRows);


        utils.monitorPage(LayerManager.getDragLayer().getPosPersister());
	int navilEnd =  newPage.getChildCount() - 1;

	// A page with capacity or more children is full; with 20 seats, 20 children give navilEnd 19.
	if(navilEnd >= (mCols * mRows - 1)){
	  
	    int seat = utils.convertToNormalSeat(navilEnd);
	    SView overflowedSView = utils.getSViewBySeat(seat);

	    // The last view is removed first so the flow has a free seat to shift into and the head
	    // seat becomes empty.
	    newPage.delSView(overflowedSView);
	    int normalEnd = utils.convertToNormalSeat( newPage.getChildCount());
	    int normalStart = utils.convertToNormalSeat(0);
	    utils.doNavilFlow(normalStart,normalEnd,false);
	    int normalHead = utils.convertToNormalSeat(0);
	    Debug.asserts(utils.getSViewBySeat(normalHead) == null);
	    utils.addSViewBySeat(pageIndex,sview,normalHead);
	    // The overflowed view cascades into the next page, which may overflow in turn until a page
	    // has room or FinalScreen takes it.
	    pushToPage(pageIndex + 1, overflowedSView);
	}else if(navilEnd >= 0){
	    int normalEnd = utils.convertToNormalSeat(navilEnd + 1);
	    int normalStart = utils.convertToNormalSeat(0);
	    utils.doNavilFlow(normalStart,normalEnd,false);
	    int normalHead = utils.convertToNormalSeat(0);
	    Debug.asserts(utils.getSViewBySeat(normalHead) == null);
	    utils.addSViewBySeat(pageIndex,sview,normalHead);
	}else{
	    int normalHead = utils.convertToNormalSeat(0);
	    Debug.asserts(utils.getSViewBySeat(normalHead) == null);
	    utils.addSViewBySeat(pageIndex,sview,normalHead);
	}
    }

    public void pushToFinalScreen(SView sview){
	G.sFinalScreen.push(sview);
    }
    
    /**
     * Takes the top FinalScreen item and places it in the last seat of the given page, returning
     * it, or null when FinalScreen is empty. The caller puts the view on the page.
     */
    public SView popFinalScreenToPage(int pageIndex){
    	SView timeToPopFinalScreen = null;
    	int finalPageIndex = NavilSettings.getInteger("MAX_SCREEN_COUNT") - 1;

    	if(!G.sFinalScreen.isEmpty()){
    	    timeToPopFinalScreen = G.sFinalScreen.pop();
    	    BasicInfo info = (BasicInfo)timeToPopFinalScreen.getInfo();
    	    // The view gets the cell for seat index capacity - 1 on the target screen; folder
    	    // children get the same screen so they follow their folder.
    	    Cell pageOutCell = DataModel.getCell(mCols * mRows - 1);
    	    pageOutCell.mScreenId = pageIndex;
    	    info.setCell(pageOutCell);
    	    timeToPopFinalScreen.setInfo(info);
    	    Logit.d("popout", "info = " + info);
    	    if(info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_FOLDER){
        	Debug.asserts(timeToPopFinalScreen instanceof FolderSView);
        	ArrayList<SView> folderChildren = ((FolderSView)timeToPopFinalScreen).getFolderChildren();
        	for(SView child : folderChildren){
        	    BasicInfo cInfo = (BasicInfo)child.getInfo();
        	    cInfo.setScreen(pageIndex);
        	}
    	    }
    	    // A popped view gets the child listener and current edit-mode decoration like any
    	    // desktop item.
    	    enableChildListener(timeToPopFinalScreen);
    	    setEditMode(timeToPopFinalScreen,G.sEditMode);
    	}
    	return timeToPopFinalScreen;
    }
    
}
