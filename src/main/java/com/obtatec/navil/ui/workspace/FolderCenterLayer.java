/*
 * Shows an open folder as a layer: a background, an editable title and a grid of the folder's
 * child views, each at the cell stored in its BasicInfo. loadFolderCenterLayer must run before
 * layout(), because it creates the grid, the title, the PushMergeHelper and the rename dialog that
 * later calls use. While the layer is visible, mDraggingObserver receives drags from the drag
 * layer and hands them to the PushMergeHelper. mPushMergeCallBack, registered on that helper,
 * writes the cell, screen and container of dropped items and shifts their siblings. A long press
 * or a delayed press in edit mode drags a child out towards the desktop. Rename dialog work runs
 * on the main thread, and title updates run on the GL thread.
 */
package com.obtatec.navil.ui.workspace;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.obtatec.navil.G;
import com.obtatec.navil.NavilToast;
import com.obtatec.navil.R;
import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.db.LauncherProvider;
import com.obtatec.navil.db.PosPersister;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.animation.GnAnimator;
import com.obtatec.navil.ui.framework.CDrawable;
import com.obtatec.navil.ui.framework.LCanvas;
import com.obtatec.navil.ui.framework.Layer;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.framework.TextSView;
import com.obtatec.navil.utils.LinearVibrator;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.Utilities;

import java.util.ArrayList;

public class FolderCenterLayer extends Layer {
	final private String TAG = "FolderCenterLayer";
	/**
	 * Read once per instance from NavilSettings; FOLDER_TITLE_PADDING below already includes
	 * FOLDER_CENTER_LAYER_PADDING, so the title sits inside the layer padding plus its own.
	 */
	final private int FOLDER_CELL_WIDTH = NavilSettings
			.getInteger("FOLDER_CELL_WIDTH");
	final private int FOLDER_CELL_HEIGHT = NavilSettings
			.getInteger("FOLDER_CELL_HEIGHT");
	final private int FOLDER_TITLE_HEIGHT = NavilSettings
			.getInteger("FOLDER_TITLE_HEIGHT");
	final private int FOLDER_CENTER_LAYER_PADDING = NavilSettings
			.getInteger("FOLDER_CENTER_LAYER_PADDING");
	final private int FOLDER_TITLE_PADDING = NavilSettings
			.getInteger("FOLDER_TITLE_PADDING") + FOLDER_CENTER_LAYER_PADDING;
	final private int FOLDER_TITLE_TEXT_SIZE = NavilSettings
			.getInteger("FOLDER_TITLE_TEXT_SIZE");
	final private int FOLDER_COLUMN_COUNT = NavilSettings
			.getInteger("FOLDER_COLUMN_COUNT");
	final private int FOLDER_ROW_COUNT = NavilSettings
			.getInteger("FOLDER_ROW_COUNT");
	private SGridSView mSGridSView;
	private TextSView mTitle;
	private CDrawable mFolderCenterBg;
	private FolderSView mFolder;
	private AlertDialog mRenameDialog;
	private EditText mFolderName;
	private PushMergeHelper mPushMergeHelper;
	/**
	 * Row count used to size the grid in initApplication; set only in loadFolderCenterLayer as the
	 * rounded-up child count divided by the column count.
	 */
	private int mCurRowCount;
	
	/**
	 * Callback registered on mPushMergeHelper in loadFolderCenterLayer; the two screen-paging
	 * hooks do nothing here, and the other methods place dropped views into the folder.
	 */
	PushMergeHelper.PushMergeCallback mPushMergeCallBack = new PushMergeHelper.PushMergeCallback(){

		@Override
		public void pushToScreen(int nextPageIndex, SView overflowSV) {
		}

		@Override
		public void popFinalScreenToPage(int childCount, int pageIndex) {
		}

		@Override
		public void doDropDown(SView sview, int index) {
			// Places the view at the grid cell for index (row index / columns, column index %
			// columns), points its info at the folder's screen and container, adds it to both grid
			// and folder, then refreshes the icon once.
			PosPersister posPersister = LayerManager.getDragLayer().getPosPersister();
			
			Cell cell = getCell(index, FOLDER_COLUMN_COUNT);
			BasicInfo info = (BasicInfo) sview.getInfo();
			BasicInfo folderInfo = (BasicInfo) mFolder.getInfo();
			
			posPersister.monitor(info);
			
			int cellX = cell.mX;
			int cellY = cell.mY;
			
			info.setCellX(cellX);
			info.setCellY(cellY);
			info.setScreen(folderInfo.getScreen());
			info.setContainer(folderInfo.getID());
			mSGridSView.addSView(sview, cell);
			
			mFolder.addChild2FolderWithoutRefresh(sview);
			mFolder.refreshFolderIcon();
			
			((CellUnitSView)sview).setTextGone(false);
			sview.enable(mApplicationListener);
			doDropDownAnimation(sview, cell);
			
		}
		
		// Starts the view at its old on-screen offset and slides it into its cell, so the drop
		// does not visibly jump.
		private void doDropDownAnimation(SView player, Cell cell) {

			int x = cell.mX;
			int y = cell.mY;
			
			int ch = FOLDER_CELL_HEIGHT;
			int cw = FOLDER_CELL_WIDTH;
			// Offset from the cell origin back to the view's current position, e.g. cell x 2,
			// width 100, current x 150 gives dx = 150 - 200 = -50.
			int dx = -(x * cw - player.getX());
			int dy = -(y * ch - player.getY());

			// Translation is set before the animator starts, so the first frame already draws at
			// the old spot; the animator then runs it to 0 in 150 ms.
			player.setTranslationX(dx);
			player.setTranslationY(dy);

			GnAnimator anim = player.getAnimator();
			anim
					.x(dx, 0f)
					.y(dy, 0f)
					.duration(150)
					.start();
			
			final LinearVibrator vibrator = LinearVibrator.getInstance();
            vibrator.vibrateForDragDrop();
		}
		

		// Turns a sequential index into a column and row, e.g. seq 7 with 4 columns gives column
		// 3, row 1.
		public Cell getCell(int seq, int colNum) {
			int row = seq / colNum;
			int col = seq % colNum;
			Cell c = new Cell(0, col, row, 1, 1);
			return c;
		}

		// Flips the row order for a grid of rowNum rows, e.g. seq 5, 3 rows, 4 columns: row 1,
		// column 1, flipped row 3-1-1 = 1, result 5; seq 1 gives flipped row 2, result 9.
		public int convertToNavilSeat(int seq, int rowNum, int colNum) {
			int row = seq / colNum;
			int col = seq % colNum;
			int realRow = rowNum - 1 - row;
			int pos = realRow * colNum + col;
			return pos;
		}

		// Flipping rows twice returns the start value, so the same mapping converts in both
		// directions.
		public int convertToNormalSeat(int seq, int rowNum, int colNum) {
			//navilSeat and normalSeat share the same algorithm
			return convertToNavilSeat(seq, rowNum, colNum);
			
		}

		@Override
		public void doDefaultDrop(SView draggee, int index) {
			Logit.d("defaultDrop", "doDefaultDrop-->draggee emptySeat = " + index);
			int colNum = FOLDER_COLUMN_COUNT;
			
			int curChildCount = mFolder.getFolderChildCount();
			BasicInfo folderInfo = (BasicInfo) mFolder.getInfo();
			
			// Rounded-up rows before and after adding one item, e.g. 4 children in 4 columns give
			// 1 row now and 2 rows after, so updateChildrenInfo runs; 3 children give 1 and 1.
			int rowNum =  ((curChildCount/colNum)+(((curChildCount%colNum)==0)?0:1));
			int newRowNum = ((curChildCount+1)/colNum+(((curChildCount+1)%colNum==0)?0:1));
			if (rowNum != newRowNum) {
				updateChildrenInfo(rowNum, newRowNum);
			}
			
			// Runs after updateChildrenInfo, so children's Y values already match the new row
			// count that resetChildrenPos assumes.
			resetChildrenPos(index);
			
			mFolder.addChild2FolderWithoutRefresh(draggee);
			
			((CellUnitSView)draggee).setTextGone(false);
			BasicInfo info = (BasicInfo) draggee.getInfo();
			Cell cell = getCell(index, FOLDER_COLUMN_COUNT);
			info.setCell(cell);
			info.setScreen(folderInfo.getScreen());
			info.setContainer(folderInfo.getID());
			info.save();
			
			Logit.d("defaultDrop", "doDefaultDrop-->draggee info = " + info);
			mFolder.refreshFolderIcon();
		}
		
       // Makes room at index by moving every child whose flipped seat is at or after the drop seat
       // forward by one seat, and writing each moved cell through the PosPersister.
       private void resetChildrenPos(int index) {
    	   int colNum = FOLDER_COLUMN_COUNT;
    	   PosPersister persister = LayerManager.getDragLayer().getPosPersister();
    	   ArrayList<SView> children = mFolder.getFolderChildren();
    	   int childCount = children.size();
    	   // Row count including the item about to be added, because the folder children do not
    	   // yet include the draggee.
    	   int rowNum = ((childCount+1)/colNum+(((childCount+1)%colNum==0)?0:1));
    	   int posInIndex = convertToNavilSeat(index, rowNum, colNum);
    	   for(SView view : children) {
    		   BasicInfo info = (BasicInfo)view.getInfo();
    		   Cell oldCell = info.getCell();
    		   int oldX = info.getCellX();
    		   int oldY = info.getCellY();
    		   // Flipped seat of the child, e.g. 2 rows, 4 columns, cell (3,1) gives (2-1-1)*4+3 =
    		   // 3; moved to seat 4 it converts back to normal seat 0, cell (0,0).
    		   int posNavilSeat = (rowNum-1-oldY)*colNum+oldX;
    		   // The drop seat is computed the same way, e.g. index 4 in 2 rows of 4 is cell
    		   // (0,1), flipped seat 0, so every child moves forward one seat.
    		   if (posNavilSeat >= posInIndex) {
    			   int newPos = posNavilSeat+1;
    			   int newNormalPos = convertToNormalSeat(newPos, rowNum, colNum);
    			   Cell c = getCell(newNormalPos, colNum);
    			   info.setCell(c);
    			   persister.write(info, oldCell);
    		   }
    		   Logit.d("defaultDrop", "resetChildrenPos-->draggee info = " + info);
    	   }
       }
	};
	
	public FolderCenterLayer() {
	}

	@Override
	public void init() {
		mFolderCenterBg = G
				.getDrawable(R.drawable.gn_folder_layer_background);
		
		enableMode(2);

	}

	/**
	 * Builds the per-folder views; layout() and the drag observer rely on the grid, the helper and
	 * the title created here, and on mFolder.
	 */
	public void loadFolderCenterLayer(final FolderSView f) {
		Logit.d("foldercenterNull", "FolderCenterLayer-->loadFolder-->");
		mFolder = f;
		int childrenCount = f.getFolderChildCount();
		int cn = FOLDER_COLUMN_COUNT;
		// Rounded-up row count, e.g. 9 children in 4 columns give 2 + 1 = 3 rows; 0 children give
		// 0 rows.
		int rn = (childrenCount/cn+((childrenCount%cn==0)?0:1));
		mCurRowCount = rn;
		mSGridSView = new SGridSView(cn, rn);
		add(mSGridSView);
		
		mPushMergeHelper = new PushMergeHelper(mSGridSView, 5);
		mPushMergeHelper.setPushMergeCallback(mPushMergeCallBack);

		BasicInfo info = (BasicInfo) f.getInfo();
		mTitle = new TextSView();
		mTitle.setTextSize(FOLDER_TITLE_TEXT_SIZE);
		mTitle.setText(info.getTitle());
		mTitle.setAlignLeft();
		add(mTitle);

		mTitle.enable(mTitleListener);

		initRenameDialog();
	}

	@Override
	public void layout() {
		layoutBackground();
		initApplication();
		super.layout();
	}

	/**
	 * Uses the third and fourth entries of mPos as the layer width and height, as the title width
	 * and background bounds need.
	 */
	private void layoutBackground() {
		int[] pos = mPos;
		if (mTitle != null) {
			mTitle.setPos(FOLDER_TITLE_PADDING, 0);
			// Title width is the layer width minus the title padding on both sides.
			mTitle.setSize(pos[2] - FOLDER_TITLE_PADDING * 2, FOLDER_TITLE_HEIGHT);
		}
		mFolderCenterBg.setBounds(0, 0, pos[2], pos[3]);
	}

	/**
	 * The grid is dereferenced before the mFolder check, so this needs loadFolderCenterLayer to
	 * have run.
	 */
	private void initApplication() {
		int w = FOLDER_CELL_WIDTH;
		int h = FOLDER_CELL_HEIGHT;
		int FolderTitleH = FOLDER_TITLE_HEIGHT;
		// Grid sits below the title and inside the layer padding; monitorDragArea uses the same
		// offset as its base point.
		mSGridSView.setPos(FOLDER_CENTER_LAYER_PADDING, FolderTitleH);
		mSGridSView.setSize(FOLDER_COLUMN_COUNT * w, mCurRowCount * h );
		if (mFolder != null) {
			ArrayList<SView> children = mFolder.getFolderChildren();

			for (SView child : children) {
				BasicInfo info = (BasicInfo) child.getInfo();
				Cell cell = info.getCell();
				Logit.d("DefaultDragHandler", "initApplication-->info = "
						+ info);
				setEditMode(child, G.sEditMode);
				child.enable(mApplicationListener);
				mSGridSView.addSView(child, cell);
			}
		}
	}
	
	/**
	 * Only uninstallable applications get the cell-level edit mode, while every child gets the
	 * edit-mode animator.
	 */
	public void setEditMode(SView child, boolean mode) {
		BasicInfo info = (BasicInfo) child.getInfo();
		if (info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_APPLICATION && info.canUninstall()) {
		    ((CellUnitSView)child).setEditMode(mode);
		}
		Utilities.setEditModeAnimator(child, mode);
	}
	
	/**
	 * Applies the mode to every folder child; it does nothing when no folder is loaded.
	 */
	public void setEditMode(boolean mode) {
		if (mFolder != null) {
			ArrayList<SView> children = mFolder.getFolderChildren();

			for (SView child : children) {
				setEditMode(child, mode);
			}
		}
	}

	/**
	 * Title touch handler: it claims presses and opens the rename dialog on click.
	 */
	public SView.TriggerListener mTitleListener = new SView.TriggerListener() {

		@Override
		public void onScrollStart(SView v, float absX, float absY) {
			Logit.d("FolderCenterLayer", "mTitleListener-->onScrollStart" );
		}

		@Override
		public boolean onScrollEnd(SView v, float absX, float absY,
				int velocityX, int velocityY) {
			Logit.d("FolderCenterLayer", "mTitleListener-->onScrollEnd" );
			return false;
		}

		@Override
		public boolean onScroll(SView v, float posX, float posY,
				float halfDeltaX, float halfDeltaY) {
			Logit.d("FolderCenterLayer", "mTitleListener-->onScroll" );
			return false;
		}

		@Override
		public void onPressCancel(SView v, int x, int y, int type) {
			Logit.d("FolderCenterLayer", "mTitleListener-->onPressCancel" );
		}

		@Override
		public boolean onPress(SView v, int x, int y) {
			// Returning true claims the press, so the later click reaches onClick.
			Logit.d("FolderCenterLayer", "mTitleListener-->onPress" );
			return true;
		}

		@Override
		public void onLongPress(SView v, int x, int y) {
			Logit.d("FolderCenterLayer", "mTitleListener-->onLongPress" );
		}

		@Override
		public boolean onLongClick(SView v, int x, int y) {
			Logit.d("FolderCenterLayer", "mTitleListener-->onLongClick" );
			return false;
		}

		@Override
		public boolean onFiling(SView v, int x, int y, int dx, int dy) {
			Logit.d("FolderCenterLayer", "mTitleListener-->onFiling" );
			return false;
		}

		@Override
		public boolean onClick(SView v, int x, int y) {
			Logit.d("FolderCenterLayer", "mTitleListener-->onClick" );
			boolean bProc = false;
			if (G.sGioneeGuestModeEnabled) {
			    bProc = false;
			} else if (!mFolder.isCustomFolder()) {
				showRenameDialog();
				bProc = true;
			}
			return bProc;
		}

		@Override
		public String getTag() {
			Logit.d("FolderCenterLayer", "mTitleListener-->getTag" );
			return null;
		}
	};

	/**
	 * Child touch handler; mDragtarget carries the pressed view from onPress or onLongPress into
	 * mDragRunable.
	 */
	private SView.TriggerListener mApplicationListener = new SView.TriggerListener() {
		private SView mDragtarget = null;
		private int mDesktopCellW = NavilSettings.getInteger("CELL_WIDTH");
		private int mDesktopCellH = NavilSettings.getInteger("CELL_HEIGHT");
		// Custom folders only switch into edit mode; other folders start a real drag out to the
		// desktop.
		private Runnable mDragRunable = new Runnable() {
			public void run() {
				if (mFolder.isCustomFolder()) {
					SView view = mDragtarget;
					startDragEx(view);
				} else {
					SView view = mDragtarget;
					startDrag(view);
				}
			}
		};
		
		// Converts the folder cell into a desktop-sized cell centred on the same spot, takes it
		// out of the grid and folder, hands gestures to it and starts the desktop drag.
		private void startDrag(SView page) {
			SView folder = page;
			FolderCenterLayer thisLayer = FolderCenterLayer.this;
			// Half the size difference recentres the view, e.g. desktop width 120 and folder width
			// 100 move x left by 10.
			int dx = (mDesktopCellW - FOLDER_CELL_WIDTH) / 2;
			int dy = (mDesktopCellH - FOLDER_CELL_HEIGHT) / 2;
			int x = folder.getX() - dx;
			// Adds the title height because the grid, and so the child's position, sits below the
			// title.
			int y = folder.getY() - dy + FOLDER_TITLE_HEIGHT;
			folder.setPos(x, y);
			folder.setSize(mDesktopCellW, mDesktopCellH);
			// The view leaves the grid and the folder without a folder refresh; onDragOut later
			// recomputes rows and refreshes the icon.
			mSGridSView.delSView(page);
			mFolder.removeFolderChildWithoutRefresh(page);
			G.sController.changeGestureTarget(page);
			folder.stateChange(1); 
			((CellUnitSView) folder).setSpace(NavilSettings.getInteger("SPACE_IN_ICON_TEXT"));
			G.sController.startDragToDesktop(thisLayer, folder);
			// Entering edit mode through the layer manager with its visuals hidden, then marking
			// this folder's children, keeps both in the same mode after the drag starts.
			if(!G.sEditMode)         
			{
                G.sLayerManager.setEditMode(true);
                G.sLayerManager.setEditModeVisible(false);
                setEditMode(true);
			}

        }
		
		// For custom folders nothing is dragged; edit mode is entered only when at least one child
		// is an uninstallable application.
		private void startDragEx(SView page) {
			//custom folder
			if(!isEditable())
			{
			} 
			else 
			{
				if(!G.sEditMode)
				{
		            G.sLayerManager.setEditMode(true);
		            G.sLayerManager.setEditModeVisible(false);
		            setEditModeEx(true);
				}
			}
		}
		
		// True when any child is an uninstallable application; false with no folder or an empty
		// folder.
		private boolean isEditable() 
		{
	        if(mFolder != null)
	        {
	            ArrayList<SView> children = mFolder.getFolderChildren();
	            for (SView child : children)
	            {
	                BasicInfo info = (BasicInfo) child.getInfo();
	                if (info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_APPLICATION && info.canUninstall()) {
	                    return true;
	                }
	            }
	            return false;
	        }
	        return false;
		}
		
	    // Like setEditMode(boolean), but it touches only uninstallable application children.
	    private void setEditModeEx(boolean flag)
	    {
	        if(mFolder != null)
	        {
	            ArrayList<SView> children = mFolder.getFolderChildren();
	            for (SView child : children)
	            {
	                BasicInfo info = (BasicInfo) child.getInfo();
	                if (info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_APPLICATION && info.canUninstall())
	                {
	                    setEditMode(child, flag);
	                }
	            }
	        }
	    }

		@Override
		public void onScrollStart(SView v, float absX, float absY) {
			Logit.d("FolderCenterLayer", "mApplicationListener-->onScrollStart");
		}

		@Override
		public boolean onScrollEnd(SView v, float absX, float absY,
				int velocityX, int velocityY) {
			Logit.d("FolderCenterLayer", "mApplicationListener-->onScrollEnd");
			return false;
		}

		@Override
		public boolean onScroll(SView v, float posX, float posY,
				float halfDeltaX, float halfDeltaY) {
			Logit.d("FolderCenterLayer", "mApplicationListener-->onScroll");
			return false;
		}

		@Override
		public void onPressCancel(SView v, int x, int y, int type) {
			Logit.d("FolderCenterLayer", "mApplicationListener-->onPressCancel");
			Logit.d("FolderCenterLayer", "ChildListener-->onPressCancel-->remove dragRunnable");
			// Cancels a drag scheduled by onPress, so a released or cancelled press never starts
			// one.
			G.sEventHandler.removeCallbacks(mDragRunable);
		}

		@Override
		public boolean onPress(SView v, int x, int y) {
			// In edit mode a press schedules the drag after half the long-press timeout and
			// returns false; otherwise it returns true and waits for a click.
			Logit.d("FolderCenterLayer", "mApplicationListener-->onPress");
            boolean bProc = true;
            if (G.sEditMode)
            {
                mDragtarget = v;
				G.sEventHandler.postDelayed(mDragRunable,
							NavilSettings.sLongPressTimeout / 2L, mDragRunable);
				 bProc = false;
            }
            return bProc;
		}

		@Override
		public void onLongPress(SView v, int x, int y) {
			Logit.d("FolderCenterLayer", "mApplicationListener-->onLongPress");
			if (!G.sGioneeGuestModeEnabled) {
				if (v instanceof CellUnitSView) {
				    BasicInfo info = (BasicInfo) v.getInfo();
				    if (info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_APPLICATION && info.canUninstall()) {
				        ((CellUnitSView)v).setEditMode(true);
				    }
				}
				mDragtarget = v;
				G.autoRunOnGLThread(mDragRunable);
                LinearVibrator vibrator = LinearVibrator.getInstance();
                vibrator.vibrateForDragStart();
			}
		}

		@Override
		public boolean onLongClick(SView v, int x, int y) {
			Logit.d("FolderCenterLayer",
					"mApplicationListener-->onLongClick");
			return false;
		}

		@Override
		public boolean onFiling(SView v, int x, int y, int dx, int dy) {
			Logit.d("FolderCenterLayer",
					"mApplicationListener-->onFiling");
			return false;
		}

		@Override
		public boolean onClick(SView v, int x, int y) {
			Logit.d("FolderCenterLayer",
					"mApplicationListener-->onClick");
			boolean bProc = false;
			BasicInfo info = (BasicInfo) v.getInfo();
			int type = info.getItemType();
			if (type == 1) {
				if(!G.sEditMode) {
					ApplicationManager.startActivity(info);
					bProc = true;
				} else {
					CellUnitSView cellUnit = (CellUnitSView) v;
					if (cellUnit.isDelBtnArea(x, y)) {
					    boolean canUninstall = info.canUninstall();
					    Logit.d("FolderCenterLayer", "canUninstall = " + canUninstall);
					    if (canUninstall) {
					        ApplicationManager.uninstall(info);
					        bProc = true;
					    }
					}
				}
			} else if (type == 2) {
				Debug.asserts(v instanceof FolderSView);
				Logit.d("FolderLayer", "sv = " + v);
				FolderSView f = (FolderSView) v;
				f.openFolder();
				bProc = false;
			}
			return bProc;
		}

		@Override
		public String getTag() {
			Logit.d("FolderCenterLayer",
					"mApplicationListener-->getTag");
			return null;
		}
	};

	@Override
	public void onDraw(LCanvas c) {
		mFolderCenterBg.draw(c);
		super.onDraw(c);
	}

	/**
	 * Tears down what loadFolderCenterLayer built; a new load is needed before the next layout,
	 * because the grid and helper become null.
	 */
	public void unLoadFolderCenterLayer() {
		Logit.d("foldercenterNull",
				"FolderCenterLayer-->destory-->");
		Logit.d("closeFolder",
				"closeRenameDialog-->");
		closeRenameDialog();
		if(G.sEditMode) 
		{
			setEditMode(false);
		}
		// Edit mode is cleared before this step, while the folder's children are still reachable
		// through mFolder.
		mSGridSView.removeAllChildren();
		removeAllChildren();
		mApplicationListener = null;
		mTitleListener = null;
		mSGridSView = null;
		mPushMergeHelper = null;
		// Folder children are disabled last, because they outlive this layer inside mFolder.
		ArrayList<SView> children = mFolder.getFolderChildren();
		for(SView child : children) {
		    child.disable();
		}
	}

	@Override
	public void reset() {
		super.reset();

	}

	@Override
	public SView copy() {
		return null;
	}

	@Override
	public void setVisible(boolean bVisible) {
		DragingLayer dLayer = LayerManager.getDragLayer();
        if (true == bVisible) {
            Logit.d("FolderCenterLayer", "setVisible-->monitorDragArea-->");
        	monitorDragArea(dLayer);
        } else {
        	Logit.d("FolderCenterLayer", "setVisible-->monitorDragArea-->");
        	unMonitorDragArea(dLayer);
        }

        super.setVisible(bVisible);
	}
	
	public void monitorDragArea(DragingLayer dLayer) {
		int mw = G.sDisplayWidth;
		// Base is the grid's origin: the layer origin plus the left padding and the title height.
		Point base = new Point(getX()+FOLDER_CENTER_LAYER_PADDING, getY()+FOLDER_TITLE_HEIGHT);
		// Area spans the layer's height and stretches one display width past each side, e.g. layer
		// x 40 to 680 on a 720-wide display gives -680 to 1400.
		Rect rect = new Rect(getX()-mw, getY(), getRightX()+mw, getBottomY());

		Logit.d("FolderCenterLayer", "monitorDragArea-->base = " + base);
		Logit.d("FolderCenterLayer", "monitorDragArea-->rect = " + rect);
		mDraggingObserver.setObserverArea(rect,base);
		dLayer.registerArea(mDraggingObserver);
	}
	
	public void unMonitorDragArea(DragingLayer dLayer) {
		if(mDraggingObserver != null) {
			dLayer.unregisterArea(mDraggingObserver);
		}
	}

	  /**
	   * Forwards drag events for the monitored area to mPushMergeHelper, refreshing its view of
	   * the grid when a drag starts or enters.
	   */
	  private DragingLayer.DraggingObserver mDraggingObserver = new DragingLayer.DraggingObserver() {

			@Override
			protected boolean isVisible() {
				boolean rel = FolderCenterLayer.this.isVisible();
				return rel;
			}

			@Override
			protected boolean onDragStart(SView draggee, SView shadow,
					int x, int y) {
				Logit.d("FolderCenterLayer", "mDraggingObserver-->onDragStart" );
				mPushMergeHelper.update(mSGridSView, 0);
				return mPushMergeHelper.onDragStart(draggee, shadow, x, y);
			}

			@Override
			protected boolean onDragIn(SView draggee, SView shadow,
					int x, int y) {
				Logit.d("FolderCenterLayer", "mDraggingObserver-->onDragIn" );
				mPushMergeHelper.update(mSGridSView, 0);
				return mPushMergeHelper.onDragIn(draggee, shadow, x, y);
			}

			@Override
			protected boolean onDrag(SView draggee, SView shadow,
					int x, int y) {
				Logit.d("FolderCenterLayer", "mDraggingObserver-->onDrag" );
				return mPushMergeHelper.onDrag(draggee, shadow, x, y);
			}

			@Override
			protected boolean onDragOut(SView draggee, SView shadow,
					int x, int y) {
				Logit.d("FolderCenterLayer", "mDraggingObserver-->onDragOut" );
				

				boolean rel = true;
				if(mPushMergeHelper.onDragOut(draggee, shadow, x, y)) {
					int colNum = FOLDER_COLUMN_COUNT;
					
					int curChildCount = mFolder.getFolderChildCount();
					// e.g. 4 children left in 4 columns: 5 items needed 2 rows, 4 need 1, so each
					// child's Y moves down by 1.
					int rowNum = ((curChildCount + 1)/colNum+(((curChildCount + 1)%colNum==0)?0:1));
					int newRowNum = ((curChildCount)/colNum + (((curChildCount)%colNum==0)?0:1));
					if (rowNum != newRowNum) {
						updateChildrenInfo(rowNum, newRowNum);
					}
					mFolder.refreshFolderIcon();

					FolderLayer folderLayer = LayerManager.getFolderLayer();
					folderLayer.close();
				} else {
					rel = false;
				}
				return rel;
			}

			@Override
			protected boolean onDragDrop(SView draggee, SView shadow,
					int x, int y) {
				// The outcome comes from the helper, through the drop callbacks registered on it.
				return mPushMergeHelper.onDragDrop(draggee, shadow, x, y);
			}

			@Override
			public String getTag() {
				Logit.d("FolderCenterLayer", "mDraggingObserver-->getTag" );
				return null;
			}
		};

		/**
		 * update info of children in this folder:
		 * if the number of rows has changed, the row of these children should change accordingly.
		 * @param curRowCount the number of rows before the change
		 * @param newRowCount new row number
		 */
	    private void updateChildrenInfo(int curRowCount, int newRowCount) {
	    	PosPersister persister = LayerManager.getDragLayer().getPosPersister();
			int colCount = FOLDER_COLUMN_COUNT;
			ArrayList<SView> children = mFolder.getFolderChildren();
			for (SView child : children) {
				BasicInfo info = (BasicInfo) child.getInfo();
				Cell oldCell = info.getCell();
				int oldX = info.getCellX();
				int oldY = info.getCellY();
				int pos = (curRowCount - 1 - oldY) * colCount + oldX;
				// Net effect is Y + (newRowCount - curRowCount) with X kept, e.g. 1 row to 2 rows
				// moves a child at Y 0 to Y 1.
				int newY = newRowCount  - pos / colCount -1;
				info.setCellY(newY);
				persister.write(info, oldCell);
			}
		}
	    
	    /** Rename dialog */
		
		private void initRenameDialog() {
			// Builds the dialog once per load; the views are created on the main thread, and
			// mFolderName and mRenameDialog are set there before showRenameDialog uses them.
			final Context context = G.sNavilActivity;
			
			G.autoRunOnMainThread(new Runnable() {
				@Override
				public void run() {
					FrameLayout ly = new FrameLayout(context);
					int padding = (int)(G.sDensity * 4.0f);
					ly.setPadding(padding, padding, padding, padding);
					mFolderName = new EditText(context);
					mFolderName.setLines(1);
					mFolderName.setHorizontallyScrolling(true);
					// The name field is one line, scrolls sideways and accepts at most 36
					// characters.
					mFolderName.setFilters(new InputFilter[] {
							new InputFilter.LengthFilter(36)
					});
					mFolderName.setSingleLine(true);
					ly.addView(mFolderName, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context, 6);
					builder.setTitle(R.string.folder_rename_title);
					builder.setView(ly);
					builder.setPositiveButton(context.getText(R.string.folder_rename_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									final String name = mFolderName
											.getText().toString().trim();
									// Names reserved for custom folders are refused with a tip
									// dialog, and the folder keeps its old title.
									if(FolderSView.isCustomFolder(name)) {

										AlertDialog.Builder my_ADialog = new AlertDialog.Builder(context);
										my_ADialog.setTitle("Tips").setMessage(name + " is a special folder, not named " +name +".\n" );
										my_ADialog.setPositiveButton("OK",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {

													}
												});
										my_ADialog.show();
									} else if(name.length()>0) {
										// Title view and folder info are updated on the GL thread,
										// and the new title is saved to the database there.
										G.autoRunOnGLThread(new Runnable() {

												@Override
												public void run() {
													//update the title of this folder, both in screen and db
													mTitle.setText(name);
													mTitle.invalidate();
													BasicInfo info = (BasicInfo)mFolder.getInfo();
													info.setTitle(name);
													info.save();
													mFolder.setInfo(info);
												}
										});
									} else {
										// An empty or all-space name leaves the title unchanged
										// and shows a warning toast.
										NavilToast
												.showMessage(R.string.folder_rename_empty_warnning);
									}
								}
							});
					builder.setNegativeButton(context
							.getText(R.string.folder_rename_cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					mRenameDialog = builder.create();
				}
			});
		}
		
		private void showRenameDialog() {
			// The current title is read before the hop to the main thread, and the cursor is then
			// placed at its end.
			final CharSequence folderName = mTitle.getText();
			G.autoRunOnMainThread(new Runnable() {
				@Override
				public void run() {
					mFolderName.setText(folderName);
					mFolderName.setSelection(folderName.length());
					mFolderName.requestFocus();
					mRenameDialog.show();
					// The keyboard request is posted to run after the dialog show has been
					// processed, on the main thread's looper where this runnable runs.
					Handler handler = new Handler();
					handler.post(new Runnable() {
						public void run() {
							InputMethodManager inputManager = (InputMethodManager) G.sNavilActivity
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.showSoftInput(mFolderName, 0);
						}
					});
				}
			});
		}
		
		public void closeRenameDialog(){
			G.autoRunOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Dismisses only a dialog that exists and is showing, so calling this before
					// the dialog is built or after it closed does nothing.
					if (mRenameDialog != null && mRenameDialog.isShowing()) {
                		mRenameDialog.dismiss();
                	}
				}
			});
			
		}
}
