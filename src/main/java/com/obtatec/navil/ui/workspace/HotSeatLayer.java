/*
 * Manages a single row of at most HS_MAX_COLUMN_COUNT cell views, each placed by its info's cellX,
 * with the row width split evenly among the current children so spacing changes with the count
 * while icon size stays fixed. Views come in through initPackage and leave through package removal
 * or by being dragged out, which the child listener starts by resizing the view to desktop cell
 * size and handing it to the controller. During a drag, the observer and the push runnable keep an
 * open seat index, slide neighbours apart to show a gap, and on drop insert the item there, shift
 * later cellX values and persist them. mOpenedSeatIndex, mDefaultDragHandler's seat and the
 * scheduled runnable hold that shared drag state, and resetPushMerge clears it.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.Point;
import android.graphics.Rect;

import com.obtatec.navil.G;
import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.db.LauncherProvider;
import com.obtatec.navil.db.PosPersister;
import com.obtatec.navil.db.Session;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.SingleRunnableScheduler;
import com.obtatec.navil.ui.animation.GnAnimator;
import com.obtatec.navil.ui.framework.Layer;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.LinearVibrator;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class HotSeatLayer extends Layer {
	private final String TAG = "HotSeatLayer";

	private final int HS_PADDING = NavilSettings.getInteger("HOTSEAT_PADDING");
	private final int HS_SPACE_IN_ICON_TEXT = NavilSettings.getInteger("HOTSEAT_SPACE_IN_ICON_TEXT");
	private final int HS_MAX_COLUMN_COUNT = NavilSettings.getInteger("HOT_SEAT_MAX_COLUMN_NUM");
	/**
	 * Display width minus the padding on both sides; for example, a 1080 display with 20 padding
	 * gives 1040.
	 */
	private final int HS_CONTENT_WIDTH = G.sDisplayWidth - HS_PADDING * 2;
	/**
	 * Size given to every child; positions instead use content width divided by the child count,
	 * so only the spacing varies with how many icons are present.
	 */
	private final int HS_CELL_WIDTH = HS_CONTENT_WIDTH /HS_MAX_COLUMN_COUNT;
	private final int HS_CELL_HEIGHT =  NavilSettings.getInteger("HOT_SEAT_HEIGHT");

	/**
	 * Attached to every child in add(), so each hot-seat view reports presses, long presses and
	 * clicks here.
	 */
	private SView.TriggerListener mChildListener = new SView.TriggerListener() {
		// Set at press or long press and read only when mDragRunable fires, so the runnable drags
		// whichever view was captured last.
		private SView mDragtarget = null;
		private Runnable mDragRunable = new Runnable() {
			@Override
			public void run() {
				 SView target = mDragtarget;
				 startDrag(target);
			}
		};
		
		// Turns a hot-seat cell into a desktop-sized cell around the same centre: with a desktop
		// cell width of 300 and a hot-seat width of 260, spanX is 20, so x moves 20 left while the
		// width grows by 40. The view is removed from this layer before the controller takes it,
		// so the child count and the later seat calculations no longer include it.
		private void startDrag(SView target) {
			Logit.d("unistallapp", "ChildListener-->onPress--->start drag ---> target = " + target.getInfo());
			SView appView = target;

			int spanX = (NavilSettings.getInteger("CELL_WIDTH") - HS_CELL_WIDTH) / 2;
			int spanY = (NavilSettings.getInteger("CELL_HEIGHT") - HS_CELL_HEIGHT) / 2;
			int newX = appView.getX() - spanX;
			int newY = appView.getY() - spanY;
			appView.setPos(newX, newY);
			appView.setSize(NavilSettings.getInteger("CELL_WIDTH"), NavilSettings.getInteger("CELL_HEIGHT"));
			HotSeatLayer thisLayer = HotSeatLayer.this;
			thisLayer.remove(appView);
			G.sController.changeGestureTarget(appView);
			appView.stateChange(1);
			((CellUnitSView)appView).setSpace(NavilSettings.getInteger("SPACE_IN_ICON_TEXT"));
			G.sController.startDragToDesktop(thisLayer, appView);
			// Dragging anything out of the hot seat leaves the layer manager in edit mode.
			if (!G.sEditMode) {
				G.sLayerManager.setEditMode(true);
			}
		}

	@Override
	public void onScrollStart(SView sView, float x, float y) {
		Logit.d(TAG, "ChildListener-->onScrollStart");
	}

	@Override
	public boolean onScrollEnd(SView sView, float x, float y, int vx,
			int vy) {
		Logit.d(TAG, "ChildListener-->onScrollEnd");
		return false;
	}

	@Override
	public boolean onScroll(SView sv, float total_dx, float total_dy, float delta_dx,
			float delta_dy) {
		Logit.d(TAG, "ChildListener-->onScroll");
		return false;
	}

	@Override
	public void onPressCancel(SView sView, int x, int y, int cr) {
		Logit.d(TAG, "ChildListener-->onPressCancel");
		Logit.d(TAG, "ChildListener-->onPressCancel-->remove dragRunnable");
		Logit.d("unistallapp", "ChildListener-->onPressCancel--->remove dragRunnable");
		G.sEventHandler.removeCallbacks(mDragRunable);
	}

	// Returns false with no other action while the recents panel is showing. In edit mode it posts
	// mDragRunable for half the long-press timeout (250 ms if the timeout is 500 ms), and
	// onPressCancel removes that pending runnable, so releasing earlier does not start a drag.
	@Override
	public boolean onPress(SView sView, int x, int y) {
		Logit.d(TAG, "ChildListener-->onPress");
		boolean ret = true;
		Logit.d("unistallapp", "ChildListener--->onPress--->");
		if (G.sNavilActivity.getRecentsPanelShowState()) {
			ret = false;
			Logit.d(TAG, "ChildListener-->onPress---> isShowingRecentsPanel = " 
						+ G.sNavilActivity.getRecentsPanelShowState());
			return ret;
		}
		if (G.sEditMode) {
			// in edit mode a short press already starts dragging
			mDragtarget = sView;
			Logit.d(TAG, "ChildListener-->onPress--->start drag");
			Logit.d("unistallapp", "ChildListener-->onPress--->will start drag");
			G.sEventHandler.postDelayed(mDragRunable, NavilSettings.sLongPressTimeout / 2L, mDragRunable);
			ret = false;
		}

		return ret;
	}

	@Override
	public void onLongPress(SView sView, int x, int y) {
		Logit.d(TAG, "ChildListener-->onLongPress");
		if (!G.sGioneeGuestModeEnabled) {
			if (sView instanceof CellUnitSView) {
				BasicInfo info = (BasicInfo) sView.getInfo();
				if (info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_APPLICATION && info.canUninstall()) {
					((CellUnitSView)sView).setEditMode(true);
				}
			}
			mDragtarget = sView;
			Logit.d("unistallapp", "ChildListener-->onLongPress--->will start drag");
			G.autoRunOnGLThread(mDragRunable);
			LinearVibrator linearVibrator = LinearVibrator.getInstance();
			linearVibrator.vibrateForDragStart();
		}
	}

	@Override
	public boolean onLongClick(SView sv, int x, int y) {
		Logit.d(TAG, "ChildListener-->onLongClick");
		return false;
	}

	@Override
	public boolean onFiling(SView sView, int x, int y, int vx, int vy) {
		Logit.d(TAG, "ChildListener-->onFiling");
		return false;
	}

	// For item type 1, a click outside edit mode launches the item. In edit mode it uninstalls
	// only when the click lands in the delete-button area and canUninstall() is true. Every other
	// case returns false.
	@Override
	public boolean onClick(SView sv, int x, int y) {
		Logit.d(TAG, "ChildListener-->onClick");
		boolean ret = false;
		BasicInfo info = (BasicInfo) sv.getInfo();
		int type = info.getItemType();
		if (type == 1) {
			if (!G.sEditMode) {
				ApplicationManager.startActivity(info);
				ret = true;
			} else {
				if (((CellUnitSView)sv).isDelBtnArea(x, y)) {
					boolean canUninstall = info.canUninstall();
					Logit.d(TAG, "canUninstall = " + canUninstall);
					if (canUninstall) {
						ApplicationManager.uninstall(info);
						ret = true;
					}
				}
			}

		}

		return ret;
	}

	@Override
	public String getTag() {
		Logit.d(TAG, "getTag");
		return null;
	}

	};

	/**
	 * Each info is asserted to carry screen -100, the same value the drop paths write for hot-seat
	 * items. compactChildren then renumbers cellX to consecutive values before layout, so stored
	 * columns 0, 2, 5 become 0, 1, 2 and nothing is drawn in an empty slot.
	 */
	public void initPackage(ArrayList<BasicInfo> infoList) {
		int size = infoList.size();
		for (int i = 0; i < size; i++) {
			BasicInfo info = infoList.get(i);
			Debug.asserts(info.getScreen() == -100);
			Logit.d(TAG, "info = " + info);
			CellUnitSView cellUnitSView = new CellUnitSView();
			cellUnitSView.setInfo(info);
			add(cellUnitSView);
		}
		compactChildren();
		layout();
		invalidate();
	}
	
	/**
	 * For each view, the view is removed before refreshChildrenInfo runs, so the shift that closes
	 * its column moves only the remaining children. A single layout and invalidate follow the
	 * whole batch.
	 */
	public void unInsatllPackage(ArrayList<SView> viewList) {
		Logit.d(TAG, "unInsatllPackage-->");
		Logit.d("unistallapp", "unInsatllPackage--->");
		for (SView sview : viewList) {
			BasicInfo info = (BasicInfo) sview.getInfo();
			Logit.d("unistallapp", "HotSeatLayer-->unInsatllPackage-->remove sview--->sview = " + info);
			remove(sview);
			info.delete();
			refreshChildrenInfo(info, true);
		}
		layout();
		invalidate();
	}
	
	/**
	 * Status 0 collects the view for removal and status 1 saves the info and reapplies it to the
	 * view; any other status fails the assertion. All removals then go through unInsatllPackage in
	 * one batch, which also relays out the row even when the list is empty.
	 */
	public void updatePackage(ArrayList<ApplicationManager.UpdataPackageInfo> updateInfoList) {
		ArrayList<SView> removeSViews = new ArrayList<SView>();
		for (ApplicationManager.UpdataPackageInfo uInfo : updateInfoList) {
			int status = uInfo.status;
			SView view = uInfo.sview;
			Debug.asserts(status != -1 
					&& status != 2 
					&& view != null);
			switch (status) {
			case 0:
				removeSViews.add(view);
				break;
			case 1:
				BasicInfo rinfo = (BasicInfo) view.getInfo();
				Logit.d(TAG, "refrash sview and info = " + rinfo);
				rinfo.save();
				view.setInfo(rinfo);
				break;
			default:
				Debug.asserts(false);
				break;

			}
		}

		unInsatllPackage(removeSViews);

	}
	
	/**
	 * Shifts every child whose cellX is at or after the given column one step left when removing,
	 * or right otherwise, and writes all changes in one session. Removing column 1 from 0, 2, 3
	 * gives 0, 1, 2. The commit runs even when cellX is out of range and nothing was written.
	 */
	private void refreshChildrenInfo(BasicInfo info, boolean isRemove) {
		int cellX = info.getCellX();
		Session session = Session.openSession(LauncherProvider.Favorite.CONTENT_URI);
		if (cellX >= 0 && cellX < HS_MAX_COLUMN_COUNT) {
			ArrayList<SView> children = getChildren();	
			for (SView child : children) {
				BasicInfo bInfo = (BasicInfo) child.getInfo();
				int bellX = bInfo.getCellX();
				Logit.d(TAG, "refreshChildrenInfo-->cellX = " + cellX);
				Logit.d(TAG, "refreshChildrenInfo-->pre" + "-->bInfo = " + bInfo);
				if (bellX >= cellX) {
					Debug.asserts(bellX >= 0 && bellX < HS_MAX_COLUMN_COUNT, "cellX = " + bellX);
					if (isRemove) {
						bellX--;
					} else {
						bellX++;
					}
					bInfo.setCellX(bellX);
					session.write(bInfo);
				}
				Logit.d(TAG, "refreshChildrenInfo-->after"+  "-->bInfo = " + bInfo);
			}
		} 
		
		session.commit();
	}
	
	/**
	 * Sorts the children by stored cellX and assigns each its list index as the new cellX. Because
	 * Collections.sort is stable, children that share a cellX keep their insertion order and
	 * receive consecutive indices.
	 */
	private void compactChildren() {
		ArrayList<SView> children = getChildren();
		Comparator<SView> comparator =  new Comparator<SView>() {
			@Override
			public int compare(SView sview1, SView sview2) {
				BasicInfo info1 = (BasicInfo) sview1.getInfo();
				BasicInfo info2 = (BasicInfo) sview2.getInfo();
				int index1 = info1.getCellX();
				int index2 = info2.getCellX();
				int index;
				if (compare(index1, index2) == 0) {
					index = (index1) - (index2);
				} else {
					index = compare(index1, index2);
				}
				
				return index;
			}
			
			public int compare(int index1, int index2) {
				return index1 < index2 ? -1 : (index1 == index2 ? 0 : 1);
			}
		};

		Collections.sort(children, comparator);
		int childCount = children.size();
		// More children than columns would give some child a cellX beyond the row.
		Debug.asserts(childCount >= 0 && childCount <= HS_MAX_COLUMN_COUNT, "childCount = " + childCount);
		Session session = Session.openSession(LauncherProvider.Favorite.CONTENT_URI);
		for (int index = 0; index < childCount; index++) {
			SView child = children.get(index);
			BasicInfo info = (BasicInfo) child.getInfo();
			info.setCellX(index);
			session.write(info);
		}
		
		session.commit();
	}
	
	@Override
	public void init() {
	}

	public DragingLayer.DraggingObserver getDraggingObserver() {
		return mDragObserver;
	}

	/**
	 * Receives DragingLayer callbacks for the area registered in monitorDragArea. Each entry point
	 * that opens a seat also installs mDefaultDragHandler with the same index, so
	 * HSDefaultDragHandler.drop reinserts the item at the seat this layer last opened.
	 */
	private DragingLayer.DraggingObserver mDragObserver = new DragingLayer.DraggingObserver() {
		@Override
		protected boolean onDragStart(SView draggee, SView shadow, int x, int y) {
		    Logit.d(TAG, "mDragObserver-->onDragStart");
		    BasicInfo info = (BasicInfo)draggee.getInfo();
		    updateCellX(info.getCellX());
		    mOpenedSeatIndex = getSeatIndexByPoint(x, y);
		    LayerManager.getDragLayer().setDefaultDragHandler(mDefaultDragHandler);
		    mDefaultDragHandler.setOpenSeat(mOpenedSeatIndex);
			return true;
		}
		
		@Override
		protected boolean onDragOut(SView draggee, SView shadow, int x, int y) {
		    Logit.d(TAG, "mDragObserver-->onDragOut");
		    closeOpenedSeat();
		    cancelPushMergeRunnable();
			return true;
		}

		@Override
		protected boolean onDragIn(SView draggee, SView shadow, int x, int y) {
			Logit.d(TAG, "mDragObserver-->onDragIn");
			BasicInfo info = (BasicInfo) draggee .getInfo();
			int childCount = getChildCount();
			if (childCount < HS_MAX_COLUMN_COUNT && info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_APPLICATION) {
			    mOpenedSeatIndex = getSeatIndexByPoint(x, y);
			    doOpenSeatPush(mOpenedSeatIndex);
			    LayerManager.getDragLayer().setDefaultDragHandler(mDefaultDragHandler);
			    mDefaultDragHandler.setOpenSeat(mOpenedSeatIndex);
				Logit.d(TAG, "mDragObserver-->onDragIn-->tell layer which the draggee come from HotSeatLayer have an empty seat!");
				return false;
			}
			
			return false;
		}
		
		@Override
		protected boolean onDragDrop(SView draggee, SView shadow, int x, int y) {
			Logit.d(TAG, "mDragObserver-->onDragDrop-->mOpenedSeatIndex = " + mOpenedSeatIndex);
			if (mOpenedSeatIndex == -1) {
				Logit.e(TAG, "centerX = " + x + "; centerY = " + y);
			}
			draggee.setInDragMode(false);
			BasicInfo info = (BasicInfo) draggee.getInfo();
			int childCount = getChildCount();
			boolean ret = childCount < HS_MAX_COLUMN_COUNT && info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_APPLICATION&& mOpenedSeatIndex != - 1;
			if (ret) {
				Debug.asserts(mOpenedSeatIndex != -1, "mOpenedSeatIndex = " + mOpenedSeatIndex);
				doOpenSeatPush(mOpenedSeatIndex);
				refrashCellXWhenDrop(mOpenedSeatIndex);

				// The old container is read here, before it is overwritten with -1 below.
				Utilities.replaceFolderWhenDropIfNeed(info.getContainer());

				info.setContainer(-1L);
				info.setCellX(mOpenedSeatIndex);
				info.setScreen(-100);
				info.save();
				HotSeatLayer.this.add(draggee);
				// The count now includes the draggee, so the slot width matches the row after
				// insertion.
				Debug.asserts(++childCount > 0, "childCount = " + childCount);
				int hsCellW = HS_CELL_WIDTH;
				int hsCellH = HS_CELL_HEIGHT;
				int hsContentW = HS_CONTENT_WIDTH;
				int cellW = hsContentW / childCount;		
				int []pos = calculateChildPos(cellW, mOpenedSeatIndex);
				draggee.setPos(pos[0], pos[1]);
				draggee.setSize(hsCellW, hsCellH);
				putDownAnimation(draggee, x , y);
			}

			resetPushMerge();
			
			return ret;
		}
		
		@Override
		protected boolean onDrag(SView draggee, SView shadow, int x, int y) {
			Logit.d(TAG, "mDragObserver-->onDrag");
			BasicInfo info = (BasicInfo) draggee.getInfo();
			if (info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_APPLICATION) {
				delayUpdateAction(x, y);
			}
			return false;
		}
		
		@Override
		protected boolean isVisible() {
			boolean isVisible = HotSeatLayer.this.isVisible();
			Logit.d(TAG, "mDragObserver-->isVisible = " + isVisible);
			return isVisible;
		}
		
		@Override
		public String getTag() {
			Logit.d(TAG, "mDragObserver-->getTag");
			return null;
		}

	};

	
	HSDefaultDragHandler mDefaultDragHandler = new HSDefaultDragHandler();

	public void setEditModeVisible(boolean bVisible) {
		Logit.d(TAG, "setEditModeVisible-->bVisible = " + bVisible);
		setEditMode(bVisible);
	}

	/**
	 * The delete badge is turned on or off only for uninstallable applications, but the edit-mode
	 * animator is applied to every child.
	 */
	public void setEditMode(boolean mode) {
		Logit.d(TAG, "setEditMode-->mode = " + mode);
		ArrayList<SView> allChild = getChildren();
		for (SView sv : allChild) {
			setEditMode(sv, mode);
		}
	}
	
	public void setEditMode(SView sview, boolean mode) {
		BasicInfo info = (BasicInfo) sview.getInfo();
		if (info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_APPLICATION 
				&& info.canUninstall()) {
			((CellUnitSView)sview).setEditMode(mode);
		}
		Utilities.setEditModeAnimator(sview, mode);
	}
	
	/**
	 * The watched rectangle extends one display width past each side of the layer and one display
	 * height below its bottom edge, starting at the layer's top, with the layer origin as the base
	 * point.
	 */
	public void monitorDragArea(DragingLayer dl) {
		int LEFTMORE = G.sDisplayWidth;
		int HEIGHTMORE = G.sDisplayHeight;
		Point base = new Point(getX(), getY());
		Rect rect = new Rect(getX() - LEFTMORE, getY(), getRightX() + LEFTMORE, getBottomY() + HEIGHTMORE);
		mDragObserver.setObserverArea(rect, base);
		dl.registerArea(mDragObserver);
	}
	
	public void unMonitorDragArea(DragingLayer dl) {
		if (mDragObserver != null) {
			dl.unregisterArea(mDragObserver);
		}
	}
	
	public void resetDragState() {
		resetPushMerge();			
	}
	
	/**
	 * Registers the drag area when the layer is shown and unregisters it when hidden, before the
	 * base class changes visibility.
	 */
	@Override
	public void setVisible(boolean bVisible) {
		DragingLayer dragLayer = LayerManager.getDragLayer();
		if (bVisible) {
			monitorDragArea(dragLayer);
		} else {
			unMonitorDragArea(dragLayer);
		}
		
		super.setVisible(bVisible);
	}

	@Override
	public void layout() {
		ArrayList<SView> allChild = getChildren(); 
		int size = getChildCount();
		Logit.d(TAG, "layout-->size = " + size);
		if (size > 0) {
			int hsCellW = HS_CELL_WIDTH;
			int hsCellH = HS_CELL_HEIGHT;
			int hsContentW = HS_CONTENT_WIDTH;
			int bigCellW = hsContentW / size;
			for (SView child : allChild) {
				BasicInfo info = (BasicInfo) child.getInfo();
				int cellX = info.getCellX();
				int []pos = calculateChildPos(bigCellW, cellX);
				child.setPos(pos[0], pos[1]);
				child.setSize(hsCellW, hsCellH);
			}
		}
		
		super.layout();
	}


	@Override
	public void add(SView sv) {
		if (sv instanceof CellUnitSView) {
			((CellUnitSView)sv).setSpace(HS_SPACE_IN_ICON_TEXT);
			((CellUnitSView)sv).setTextGone(false);
		}
		sv.enable(mChildListener);
		super.add(sv);
	}
	
	@Override
	public SView copy() {
		return null;
	}
	
	@Override
	public void reset() {
		mChildListener = null;
		super.reset();
	}
	
	/**
	 * x is the slot start plus half the slot's spare width, which centres the fixed-width cell in
	 * its slot, and y is always 0. With a full row the slot equals HS_CELL_WIDTH and the offset is
	 * 0.
	 */
	private int[] calculateChildPos(int bigCellW,int cellX){
		Logit.d(TAG, "calculateChildPos-->bigCellW = " + bigCellW + "; cellX = " + cellX);
		int []pos = new int[2];
		int hsCellW =  HS_CELL_WIDTH;
		int posX = bigCellW * cellX + (bigCellW - hsCellW) / 2;
		int posY = 0;
		pos[0] = posX;
		pos[1] = posY;
		Logit.d(TAG, "calculateChildPos-->pos = " + Arrays.toString(pos));
		return pos;
	}
	
	// the seat index is the number of children left of x; -1 when the hot seat is full
	private int getSeatIndexByPoint(int x, int y) {
		// y is not used, and the comparison is strict: with centres at 100, 300 and 500, x = 350
		// gives seat 2, and x = 300 gives seat 1.
		int seatIndex = -1;
		
		int childCount = getChildCount();
		if (childCount < HS_MAX_COLUMN_COUNT) {
			ArrayList<SView> children = getChildren();
			int seat = 0;
			for (SView child : children) {
				int centerX = child.getCenterX();
				if (x > centerX) {
					seat++;
				}
			}

			seatIndex = seat;
		}
		Logit.d(TAG, "getSeatIndexByPoint-->seatIndex = "
				+ seatIndex);
		return seatIndex;
	}
	
	/**
	 * Children with cellX below the seat; together with getRightChildren this covers every child
	 * once, which doOpenSeatPush asserts.
	 */
	private ArrayList<SView> getLeftChildren(int seatIndex) {
		ArrayList<SView> children = getChildren();
		ArrayList<SView> leftChildren = new ArrayList<SView>();
		Iterator<SView> it = children.iterator();
		while (it.hasNext()) {
			SView child = (SView) it.next();
			BasicInfo info = (BasicInfo) child.getInfo();
			int cellIndex = info.getCellX();
			if (seatIndex > cellIndex) {
				leftChildren.add(child);
			}
		}

		return leftChildren;
	}
	
	private ArrayList<SView> getRightChildren(int seatIndex) {
		ArrayList<SView> children = getChildren();
		ArrayList<SView> rightChildren = new ArrayList<SView>();
		Iterator<SView> it = children.iterator();
		while (it.hasNext()) {
			SView child = (SView) it.next();
			BasicInfo info = (BasicInfo) child.getInfo();
			int cellIndex = info.getCellX();
			if (seatIndex <= cellIndex) {
				rightChildren.add(child);
			}
		}

		return rightChildren;
	}

	/**
	 * Lays the row out as if it held one more child: left children keep their cellX, right
	 * children move to cellX + 1, and the slot at seatIndex stays empty. Only the view positions
	 * change, not the stored cellX. Each view is set at its final x with a translation equal to
	 * the old offset, which then animates to 0, so it appears to slide. For example, three
	 * children at 346 per slot change to 260 per slot, and with seat 1 the child at cellX 2 moves
	 * to slot 3, x = 780.
	 */
	private void doOpenSeatPush(int seatIndex) {
		Logit.d(TAG, "doOpenSearPush-->");
		if (seatIndex >= 0
				&& seatIndex < HS_MAX_COLUMN_COUNT) {
			
			int childCount = getChildCount();
			int hsContentW = HS_CONTENT_WIDTH;
			int cellW = hsContentW / (childCount + 1);

			ArrayList<SView> leftChildren = getLeftChildren(seatIndex);
			int leftCount = leftChildren.size();
			ArrayList<SView> rightChildren = getRightChildren(seatIndex);
			int rightCount = rightChildren.size();

			Debug.asserts(leftCount + rightCount == childCount, "leftCount = " + leftCount + 
					"; rightCount = " + rightCount + "; childCount = " + childCount);
			
			for (SView child : leftChildren) {
				BasicInfo info = (BasicInfo) child.getInfo();
				int cellX = info.getCellX();

				int oldX = child.getX();
				int[] newPos = calculateChildPos(cellW, cellX);
				int transX = oldX - newPos[0];
				child.setPos(newPos[0], 0);
				child.setTranslationX(transX);
				Logit.d(TAG,
						"doOpenSearPush-->do left children anim-->transX = "
								+ transX);
				transAnimation(child, transX, 0);
			}

			for (SView child : rightChildren) {
				BasicInfo info = (BasicInfo) child.getInfo();
				int cellX = info.getCellX();

				int oldX = child.getX();
				int[] newPos = calculateChildPos(cellW,
						cellX + 1);
				int transX = oldX - newPos[0];
				child.setPos(newPos[0], 0);
				child.setTranslationX(transX);
				Logit.d(TAG,
						"doOpenSearPush-->do right children anim-->transX = "
								+ transX);
				transAnimation(child, transX, 0);
			}
		}

	}
	
	/**
	 * Closes the column the dragged item vacated by decrementing every later cellX, writing each
	 * change through the drag layer's PosPersister together with the cell it held before. Views
	 * are not moved here.
	 */
	private void updateCellX(int deledCellX) {
		PosPersister persister = LayerManager.getDragLayer().getPosPersister();
		ArrayList<SView> children = getChildren();
		for (SView child : children) {
			BasicInfo info = (BasicInfo)child.getInfo();
			Cell oldCell = info.getCell();
			int cellX = info.getCellX();
			if (cellX > deledCellX) {
				info.setCellX(cellX - 1);
		 		persister.write(info, oldCell);
			}
		}
	}
	
	/**
	 * The reverse of updateCellX: every cellX at or after pos moves up one to free that column.
	 * The assertion keeps each shifted value below the last column so it stays in range after the
	 * increment.
	 */
	private void refrashCellXWhenDrop(int pos) {
		Logit.d(TAG, "refrashCellXWhenDrop-->pos = " + pos);
		PosPersister persister = LayerManager.getDragLayer().getPosPersister();
		if (pos >= 0 && pos < HS_MAX_COLUMN_COUNT) {
			ArrayList<SView> children = getChildren();
			for (SView child : children) {
				BasicInfo info = (BasicInfo)child.getInfo();
				Cell oldCell = info.getCell();
				int cellX = info.getCellX();
				if (cellX  >= pos) {
					Debug.asserts(cellX >= 0 && cellX < HS_MAX_COLUMN_COUNT - 1, "cellX = " + cellX);
					Logit.d(TAG, "refrashCellXWhenDrop-->pre cellx = " + cellX);
					info.setCellX(cellX + 1);
					persister.write(info, oldCell);
				}
			}
		}
		
	}
	
	/**
	 * Animates every child back to its slot for the current count and writes each info through the
	 * persister, including those whose cell did not change. Nothing happens when the row is empty.
	 */
	public void closeOpenedSeat() {
		ArrayList<SView> children = getChildren();
		int childCount = getChildCount();
		PosPersister persister = LayerManager.getDragLayer().getPosPersister();
		if (childCount > 0) {
			int hsContentW = HS_CONTENT_WIDTH;
			int bigCellW = hsContentW / childCount;
			for (SView child : children) {
				BasicInfo info = (BasicInfo) child.getInfo();
				Cell oldCell = info.getCell();
				int cellX = info.getCellX();
				
				int oldX = child.getX();
				int[] newPos = calculateChildPos(bigCellW, cellX);
				int transX = oldX - newPos[0];
				child.setPos(newPos[0], newPos[1]);
				child.setTranslationX(transX);
				transAnimation(child, transX, 0);
			 	persister.write(info, oldCell);
			}
		}
	}
	
	/**
	 * Animates x from origX to destX and clears the translation at the end, so the view rests at
	 * the position already set with setPos.
	 */
	private void transAnimation(final SView player, float origX, float destX) {
		GnAnimator animator = player.getAnimator();
		animator.x(origX, destX, new GnAnimator.AnimatorListenerAdapter() {
			@Override
			public boolean onEnd(GnAnimator anim, float value) {
				player.setTranslationX(0);
				return true;
			}	
		}).start();
	}
	
	/**
	 * Delay between the last drag move and the recalculation of the open seat.
	 */
	public static final long PUSH_MERGE_DELAY = 500L;
	public static final int NONE_ACTION = 0;
	public static final int PUSH_ACTION = 1;
	/**
	 * -1 means no gap is open. Set on drag start or entry and by the push handler, read by
	 * onDragDrop, and cleared by resetPushMerge.
	 */
	private int mOpenedSeatIndex = -1;
	/**
	 * Remembers the last seat the shadow was placed at, so showDragShadow skips repeated calls for
	 * the same seat.
	 */
	private int mShadowPos = -1;
	
	private PushMergeActionHandler mPushMergeActionHandler = new PushMergeActionHandler();
	
	/**
	 * Holds the latest drag centre. When run, it recomputes the seat and pushes the row again only
	 * if the seat changed.
	 */
	class PushMergeActionHandler implements Runnable {
		private int mCenterX;
		private int mCenterY;
		
		@Override
		public void run() {
			int action = updatePushMergeAction(mCenterX, mCenterY);
			switch (action) {
			case PUSH_ACTION:
				doOpenSeatPush(mOpenedSeatIndex);
				break;
			default:
				break;
			}
		}
		
		public void setCenterPoint(int x, int y) {
			mCenterX = x;
			mCenterY = y;
		}
	}
	
	/**
	 * Offsets the view so its centre sits at the given point, which is relative to the layer, then
	 * animates both translations to 0. Cancelling is treated like ending so no offset is left
	 * behind. For example, x 389, width 260 and centreX 600 give tranX = 600 - 389 - 130 = 81.
	 */
	private void putDownAnimation(final SView player, int centerX, int centerY) {
		int posX = player.getX();
		int playerW = player.getW();
		int playerH = player.getH();
		GnAnimator animator = player.getAnimator();
		int tranX = centerX - posX - playerW / 2;
		int tranY = centerY - playerH / 2;
		player.setTranslationX(tranX);
		player.setTranslationY(tranY);
		GnAnimator.AnimatorListenerAdapter animatorListener = new GnAnimator.AnimatorListenerAdapter() {
			@Override
			public boolean onEnd(GnAnimator anim, float value) {
				player.setTranslationX(0);
				player.setTranslationY(0);
				return true;
			}	
			
			@Override
			public void onCancel(GnAnimator anim, float value) {
				onEnd(anim, value);
			}
		};
		
		animator.x(tranX, 0)
		.y(tranY, 0,animatorListener).start();

		LinearVibrator linearVibrator = LinearVibrator.getInstance();
		linearVibrator.vibrateForDragDrop();
	}
	
	/**
	 * Returns PUSH_ACTION only when the seat under the point differs from the open one, and keeps
	 * the default handler's seat in step.
	 */
	private int updatePushMergeAction(int centerX, int centerY) {
		int action = NONE_ACTION;
		int openSeatIndex = getSeatIndexByPoint(centerX, centerY);
		if (mOpenedSeatIndex != openSeatIndex) {
			mOpenedSeatIndex = openSeatIndex;
			mDefaultDragHandler.setOpenSeat(mOpenedSeatIndex);
			action = PUSH_ACTION;
		}
		
		return action;
	}
	
	private void delayUpdateAction(int centerX, int centerY) {
		mPushMergeActionHandler.setCenterPoint(centerX, centerY);
		mScheduler.scheduleDelayed(mPushMergeActionHandler, PUSH_MERGE_DELAY);
	}
	
	/**
	 * Clears the open seat and cancels the pending push, so the next drag starts with no gap.
	 */
	private void resetPushMerge() {
		Logit.d(TAG, "resetPushMerge-->");
		mOpenedSeatIndex = -1;
		cancelPushMergeRunnable();
	}
	
	private SingleRunnableScheduler mScheduler = new SingleRunnableScheduler(G.sEventHandler);
	
	private void cancelPushMergeRunnable() {
		mScheduler.unschedule(mPushMergeActionHandler);
	}
	
	/**
	 * Places the shadow at the seat's slot in a layout with one extra child, shifted by half the
	 * difference between desktop and hot-seat cell sizes, and by the text height vertically. It
	 * does nothing if the seat is out of range or unchanged.
	 */
	private void showDragShadow(SView shadow, int seatPos) {
		if (seatPos >= 0 && seatPos < HS_MAX_COLUMN_COUNT && mShadowPos != seatPos) {
			mShadowPos = seatPos;
			int spanX = (NavilSettings.getInteger("CELL_WIDTH") - HS_CELL_WIDTH) / 2;
			int spanY = (NavilSettings.getInteger("CELL_HEIGHT") - HS_CELL_HEIGHT + (NavilSettings.getInteger("TEXT_SIZE") 
					+ HS_SPACE_IN_ICON_TEXT)) / 2;
			
			int childCount = getChildCount();
			int hsCellW = HS_CELL_WIDTH;
			int hsCellH = HS_CELL_HEIGHT;
			int hsContentW = HS_CONTENT_WIDTH;
			int bigCellW = hsContentW;
			if (childCount > 0) {
				bigCellW = hsContentW / (childCount + 1);
			}
			int posX = calculateChildPos(bigCellW, seatPos)[0] - spanX;
			int posY = getY() - spanY;
			shadow.setPos(posX, posY);
			shadow.setSize(hsCellW, hsCellH);
		}
	}
	
	/**
	 * Keeps its own copy of the open seat, set alongside mOpenedSeatIndex and cleared after a
	 * drop.
	 */
	private class HSDefaultDragHandler implements DragingLayer.DefaultDragHandler {
		private int mOpenSeat = -1;

		public void setOpenSeat(int seat) {
			mOpenSeat = seat;
		}

		@Override
		public void drop(SView draggee) {

			childComeBack(draggee, true);
			mOpenSeat = -1;
		}

		/**
		 * Repeats the insertion steps of onDragDrop using this handler's seat. When animating, it
		 * starts from the draggee's current position converted to layer coordinates. With a full
		 * row nothing is inserted, but the drag state is still reset and the row relaid out.
		 */
		public void childComeBack(SView draggee, boolean isAnim) {
			int oX = draggee.getX();
			int oY = draggee.getY();
			int childCount = getChildCount();
			HotSeatLayer thisLayer = HotSeatLayer.this;
			if (childCount < HS_MAX_COLUMN_COUNT) {
				Logit.d(TAG, "childComeBack-->mOpenSeat = " + mOpenSeat);
				Debug.asserts(mOpenSeat != -1, "mOpenSeat = " + mOpenSeat);
				refrashCellXWhenDrop(mOpenSeat);

				BasicInfo info = (BasicInfo) draggee.getInfo();

				Utilities.replaceFolderWhenDropIfNeed(info.getContainer());

				info.setContainer(-1L);
				info.setCellX(mOpenSeat);
				info.setScreen(-100);
				info.save();
				HotSeatLayer.this.add(draggee);
				Debug.asserts(++childCount > 0, "childCount = " + childCount);
				int hsCellW =  HS_CELL_WIDTH;
				int hsCellH = HS_CELL_HEIGHT;
				int hsContentW = HS_CONTENT_WIDTH;
				int cellW = hsContentW / childCount;
				int[] pos = calculateChildPos(cellW, mOpenSeat);
				draggee.setPos(pos[0], pos[1]);
				draggee.setSize(hsCellW, hsCellH);
				
				if (isAnim) {
					putDownAnimation(draggee, oX - thisLayer.getX(), oY - thisLayer.getY());
				}
			}
			
			resetPushMerge();
			layout();
			invalidate();
		}
	}

	/**
	 * Treats cellX as a position in the list returned by getChildren().
	 */
	public SView getSView(int cellX) {
		ArrayList<SView> childrenList = getChildren();
			return childrenList.get(cellX);

	}
}
