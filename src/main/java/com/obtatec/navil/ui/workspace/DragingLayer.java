/*
 * Holds the item being dragged and its shadow while a drag runs, and routes the drag to registered
 * drop areas. startDrag enlarges and fades the item, adds it and a hidden DragShadow, and lets the
 * first accepting DraggingObserver take the start. Each scroll moves the item and feeds the
 * observers, which turn entering, moving inside and leaving their area into doDragIn, doDrag and
 * doDragOut. Click, long click, scroll end or a cancel removes both views, hands the item to an
 * observer or the DefaultDragHandler, hides the layer and persists positions.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.Point;
import android.graphics.Rect;

import com.obtatec.navil.G;
import com.obtatec.navil.db.PosPersister;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.Controller;
import com.obtatec.navil.ui.EasyGestureDetector;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.framework.Layer;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.LinearVibrator;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.Utilities;

import java.util.ArrayList;

public class DragingLayer extends Layer{
	public static final String LOG_TAG = "DragingLayer";

	private 	final	 float     SCALE_MULTIPLE_WHEN_DRAG = 1.1f;
	private 	final	 float     ALPHA_MULTIPLE_WHEN_DRAG = 0.8f;
	
	public static final Point 	sEmptyPoint = new Point();
	public static void d(String msg){
	}
	public static void w(String msg, Exception e){
	}
	
	/**
	 * Static, so it is shared by every layer; set by addShadow, nulled by remove, and passed to
	 * observers as their shadow argument.
	 */
	public static SView mDragShadow = null;
	ArrayList<DraggingObserver> mDragObservers = new ArrayList<DraggingObserver>();
	
	/** 获当拖动的唯一child */
	public SView getChild(){
		Debug.asserts(1 == getChildCount());
		return getChildAt(0);
	}
	
	private void setDragObserverDragInToFalse(){
		for (DraggingObserver dragObserver : mDragObservers) {
			dragObserver.setDragInToFalse();
		}
	}
	
	/**
	 * Stops at the first observer returning true; the base updateDragStatus always returns false,
	 * so each observer is told unless a subclass override returns true.
	 */
	protected void notifyDragObservers(SView sv) {
		// A copy: an observer may unregister itself while told, as the open folder does when the
		// item is dragged out of it and it closes.
		for (DraggingObserver dragObserver : new ArrayList<DraggingObserver>(mDragObservers)) {
			if(dragObserver.updateDragStatus(sv))break;
		}
	}

	/**
	 * @see #notifyDragDrop(SView)
	 * @category 
	 * 		桌面带布局拖动需求之一：如果不能被任何容器接受，则自己找位置落。
	 */
	public interface DefaultDragHandler{
		void drop(SView sv);
	}
	private DefaultDragHandler mDefaultDragHandler = null;
	public void setDefaultDragHandler(DefaultDragHandler h){
		mDefaultDragHandler = h;
	}

	/**
	 * Restores the scale and alpha that startDrag changed, then offers the drop in registration
	 * order to observers whose visible area holds the item's center. The first doDragDrop
	 * returning true ends the search. If none takes it, the default handler must already be set,
	 * or the call dereferences null.
	 */
	protected void notifyDragDrop(SView sv) {
		Logit.d("DragingLayer", "notifyDragDrop sv=" + sv + ",mDragObservers.size=" + mDragObservers.size());
		sv.setScaleX(1);
		sv.setScaleY(1);
		sv.setAlpha(1);
		boolean bTaken = false;
		for (DraggingObserver dragObserver : mDragObservers) {
			if(!dragObserver.receives(sv))continue;
			if((bTaken = dragObserver.doDragDrop(sv)))break;
		}
		if(!bTaken){
			mDefaultDragHandler.drop(sv);
		}
	}

	/**
	 * Same search as a drop, but a start nobody takes only trips the assertion.
	 */
	protected void notifyDragStart(SView sv) {
		boolean bTaken = false;
		Logit.d("DragingLayer", "mDragObservers.size=" + mDragObservers.size());
		for (DraggingObserver dragObserver : mDragObservers) {
			Logit.d("DragingLayer", "dragObserver=" + dragObserver);
			if(!dragObserver.receives(sv))continue;
			if((bTaken = dragObserver.doDragStart(sv)))break;
		}
		Debug.asserts(bTaken);
	}

	/**
	 * @category Dragging Observer ：
	 * 		桌面带布局拖动需求之一：被拖入的区域能不能接受这个 draggee ,这需要观察者
	 * @see     DragingLayer#notifyDragStart
	 *			此区域被通知拖动开始
	 * @see  DraggingObserver#receives
	 * 		 	判断是否能被拖入
	 */
	public static abstract class DraggingObserver {
		protected static final long SEEK_TIME = 1000L;
		/**
		 * Whether the last status update found the item inside this area; it chooses between
		 * doDragIn, doDrag and doDragOut.
		 */
		private boolean mbDragIn = false;
		/**
		 * Both are set by setObserverArea, which must run before receives or any do method, since
		 * these are dereferenced there.
		 */
		private Rect mArea;
		private Point mBasePoint;

		/**@category 
		 * 桌面带布局拖动需求之一：
		 * 被拖入的区域能不能接受这个 draggee ,这需要观看者自己ovverride 
		 * @param sv
		 *@param centerX 
		 *@param centerY 
		 */
		protected boolean onReceives(SView sv, int centerX, int centerY) {
			// The default test uses Rect.contains, whose right and bottom edges are exclusive.
			return mArea.contains(centerX, centerY);
		}
		/**
		 * An invisible area never receives, whatever the position.
		 */
		public boolean receives(SView sv) {
			boolean ret = false;
			boolean bVisible = isVisible();
			if( bVisible ){
				int centerX = sv.getCenterX();
				int centerY = sv.getCenterY();
				ret = onReceives(sv, centerX, centerY);
			}
			return ret;
		}
		public void setDragInToFalse() {
			mbDragIn = false;
		}
		
		public boolean doDragDrop(SView appView) {
			int x, y;
			{
				Point basePt = mBasePoint;
				// The item's center is passed on relative to the base point, e.g. center (300,
				// 500) with base (100, 400) gives (200, 100). The other do methods compute it the
				// same way.
				x = appView.getCenterX() - basePt.x;
				y = appView.getCenterY() - basePt.y;
			} 
			// Cleared before delegating, so a later drag starts from outside.
			mbDragIn = false;
			Logit.d("DragingLayer", "doDragDrop");
			return onDragDrop(appView, mDragShadow,x, y);
		}
		protected abstract boolean onDragDrop(SView sv,SView shadow, final int centerX, final int centerY);
		
		public boolean doDragIn(SView sv) {
			int x, y;
			{
				Point basePt = mBasePoint;
				x = sv.getCenterX() - basePt.x;
				y = sv.getCenterY() - basePt.y;
			}
			return onDragIn(sv, mDragShadow, x, y);
		}
		protected abstract boolean onDragIn(SView sv,SView shadow, final int centerX, final int centerY);
		
		public boolean doDragOut(SView sv) {
			int x, y;
			{
				Point basePt = mBasePoint;
				x = sv.getCenterX() - basePt.x;
				y = sv.getCenterY() - basePt.y;
			}
			return onDragOut(sv,mDragShadow,x, y);
		}
		protected abstract boolean onDragOut(SView sv, SView shadow,final int centerX, final int centerY);
		
		public boolean doDrag(SView sv) {
			int x, y;
			{
				Point basePt = mBasePoint;
				x = sv.getCenterX() - basePt.x;
				y = sv.getCenterY() - basePt.y;
			}
			return onDrag(sv, mDragShadow,x, y);
		}
		protected abstract boolean onDrag(SView sv,SView shadow, final int centerX, final int centerY);
		
		public boolean doDragStart(SView sv) {
			// Set first, so the next status update for this observer goes to doDrag rather than
			// doDragIn.
			mbDragIn = true;
			int x, y;
			{
				Point basePt = mBasePoint;
				x = sv.getCenterX() - basePt.x;
				y = sv.getCenterY() - basePt.y;
			}
			return onDragStart(sv,mDragShadow, x, y);
		}
		protected abstract boolean onDragStart(SView sv,SView shadow,  final int centerX, final int centerY);
		

		public abstract String getTag();
		
		/** 被监视的区域是否可见 */
		protected abstract boolean isVisible();
		
		public void setObserverArea(Rect rect, Point basePt) {
			mArea = rect;
			mBasePoint = basePt;
		}

		
		/**
		 * @category 桌面带布局拖动需求之一：
		 * 更新上次拖过的区域，此处只更新个状态
		 */
		public boolean updateDragStatus(SView sv) {
			// Outside to inside calls doDragIn, inside to inside calls doDrag, inside to outside
			// calls doDragOut, and outside to outside does nothing; the do results are ignored.
			if(receives(sv))
			{
				if(!mbDragIn){
					doDragIn(sv);
					mbDragIn = true;
				}
				else{
					Debug.asserts(mbDragIn);
					doDrag(sv);
				}
			}
			else{
				if(mbDragIn){
					doDragOut(sv);
					mbDragIn = false;
				}
			}
			return false;
		}
	}
	
	public PosPersister getPosPersister() {
		return mPosPersister;
	}
	
	private PosPersister mPosPersister;
	public DragingLayer(){
		// This persister is written after each drop in dropChild.
		mPosPersister = PosPersister.getInstance();
	}
	
	@Override
	public String getTag(){
		return LOG_TAG;
	}
	
	/**
	 * True from startDrag until dropChild completes.
	 */
	private boolean mbDragging;
	SView.TriggerListener mChildListener = new SView.TriggerListener() {
		static final String TAG = "DragingLayer-ChildListener";
		@Override
		public String getTag() {
			return TAG;
		}
		@Override
		public boolean onPress(SView sv, int clickX, int clickY) {
			Logit.d(TAG, "DrgingLayer-->mChildListener-->onPress-->is Visible = " + DragingLayer.this.isVisible());
			//onPress 从没出现过
			Debug.asserts(false);
			return false;
		}
		@Override
		public void onLongPress(SView sv, int clickX, int clickY) {
			Logit.d(TAG, "DrgingLayer-->mChildListener-->onLongPress");
			Debug.asserts(false);
		}
		@Override
		public boolean onClick(SView sv, int clickX, int clickY) {
			Logit.d(TAG, "DrgingLayer-->mChildListener-->onClick");
			dropChild(sv);
			return false;
		}
		
		@Override
		public void onPressCancel(SView sv,int offsetX, int offsetY, int cancelReason) {
			Logit.d(TAG, "DrgingLayer-->mChildListener-->onPressCancel");
			// Reason 1 first cancels the desktop's pending page turn, then drops with canceling
			// set. Reason 2 leaves the drag in place. Any other reason drops normally.
			boolean bCanceling = 1 == cancelReason;
			if(bCanceling){
				DesktopLayer dl = LayerManager.getDesktopLayer();
				if(dl.isVisible()){
					dl.getDraggingObserver().getScreenChangeHandler().cancel();
				}
				dropChild(sv, true);
			} else if (2 != cancelReason) {
				dropChild(sv, false);
			}
		}
		@Override
        public void onScrollStart(SView sv, float offsetX, float offsetY) {
			Logit.d(TAG, "DrgingLayer-->mChildListener-->onScrollStart");
			// Movement is measured from where the item stood at scroll start, and the first offset
			// is applied as a scroll step.
			mOrigX = sv.getX();
			mOrigY = sv.getY();
			onScroll(sv, offsetX, offsetY, offsetX, offsetY);
        }
		
		private int mOrigX = 0;
		private int mOrigY = 0;
		@Override
		public boolean onScroll(SView sv, float totalXMove, float totalYMove, float xMove, float yMove) {
			Logit.d(TAG, "DrgingLayer-->mChildListener-->onScroll");
			// Total movement is added to the start position, e.g. start (100, 200) with total (30,
			// -10) puts the item at (130, 190).
			int x = (int)(mOrigX + totalXMove) ;
			int y = (int)(mOrigY + totalYMove);
			
			sv.setPos(x,y);
			
			// 内部会持有具体数据 和 具体持有人，投递出去
			if(0 != xMove || 0 != yMove){
				notifyDragObservers(sv);
			}
			
			LinearVibrator linearV = LinearVibrator.getInstance();
			if(linearV.isVibrateAvaliable()){
				float[] vels = new float[2];
				final EasyGestureDetector gestureDetector = Controller.getEasyGestureDetector();
				gestureDetector.getCurrentVelocity(vels, 0.0f, 255, 0, -255);
				float vX = vels[0];
				float vY = vels[1];
				// The speed magnitude, capped at 255, sets the vibration; e.g. (300, 400) gives
				// 500, which is clamped to 255.
				int   vel = (int) ( Math.sqrt(vX * vX + vY * vY) );
				vel = vel > 255 ? 255 : vel;
				linearV.vibrateForDragging(vel);
			}
			return true;
		}
		@Override
        public boolean onFiling(SView sv, int clickX, int clickY, int initVX, int initVY) {
			Logit.d(TAG, "DrgingLayer-->mChildListener-->onFiling");
	        return false;
        }
		@Override
        public boolean onLongClick(SView sView, int clickX, int clickY) {
			Logit.d(TAG, "DrgingLayer-->mChildListener-->onLongClick");
			dropChild(sView);
	        return false;
        }
		@Override
        public boolean onScrollEnd(SView sv, float dx, float dy, int velX, int velY) {
			Logit.d(TAG, "DrgingLayer-->mChildListener-->onScrollEnd");
			// The final step dx, dy is added to the current position before dropping.
			int x = (int)(sv.getX() + dx ) ;
			int y = (int)(sv.getY() + dy);
			sv.setPos(x, y);
			dropChild(sv);
			return true;
        }
		
		private void dropChild(SView sv){
			dropChild(sv, false);
		}
		private void dropChild(SView sv, boolean canceling){
			Logit.d(TAG, "DrgingLayer-->mChildListener-->dropChild");
			Logit.d("unistallapp","DragingLayer--->dropChild--->");
			DragingLayer layout = DragingLayer.this;
			// Removal comes first. It disables the listener, takes out the shadow and nulls
			// mDragShadow, so observers receive a null shadow in onDragDrop.
			layout.remove(sv);
			
			layout.notifyDragDrop(sv);
			if(G.sEditMode){
				Logit.d(TAG, "DrgingLayer-->mChildListener-->setEditModeAnimator " + true);
				Utilities.setEditModeAnimator(sv, true);
			}
			sv.setInDragMode(false);
			// The layer is hidden and positions are persisted only after the drop has been placed.
			layout.setVisible(false);
			mPosPersister.persist();
			Debug.asserts(0 == layout.getChildCount());
			mbDragging = false;
		}
		private void resetPageDraggingObserver(){
			// When the desktop is visible, resets drag state on its current page and on the hot
			// seat; any exception is swallowed.
			DesktopLayer desktop = LayerManager.getDesktopLayer();
			try{
				if(desktop.isVisible()){
					int curScrIndex = desktop.getCurPageIndex();
					desktop.resetPageDraggingState(curScrIndex);
					HotSeatLayer hotSeatLayer = LayerManager.getHotSeatLayer();
					hotSeatLayer.resetDragState();
				}
			}catch(Exception e){
				
			}
		}
    };
	
	/**
	 * Requires an empty layer. The item and its shadow are added before observers hear of the
	 * start, so they see the item already scaled to 1.1 and at alpha 0.8.
	 */
	public void startDrag(SView sv, int x, int y) {
		mbDragging = true;
		sv.setPos(x, y);
		sv.setScaleX(SCALE_MULTIPLE_WHEN_DRAG);
		sv.setScaleY(SCALE_MULTIPLE_WHEN_DRAG);
		sv.setAlpha(ALPHA_MULTIPLE_WHEN_DRAG);
		Debug.asserts(0 ==getChildCount(), "child num = " + getChildCount());
		add(sv);
		addShadow(sv);
		Debug.asserts(2 ==getChildCount(), "child num = " + getChildCount());
		notifyDragStart(sv);
	}
	
	public void addShadow(SView child) {
		mDragShadow = new DragShadow(child);
		// Placed 20 px above the item at the same size, and starts hidden.
		mDragShadow.setPos(child.getX(), child.getY()-20);
		mDragShadow.setSize(child.getW(),child.getH());
		mDragShadow.setVisible(false);
		add(mDragShadow);
	}
	
	@Override
	public void add(SView sv){
		// Every added view, the shadow included, gets the child listener.
		sv.enable(mChildListener);
		super.add(sv);
	}
	
	/**
	 * 注册一个拖拽区域到DragingLayer
	 */
	public void registerArea(DraggingObserver dragObserver) {
		// Registration order is the order in which starts and drops are offered.
		if(!mDragObservers.contains(dragObserver)){
			mDragObservers.add(dragObserver);
		}
	}
	/**
	 * 反注册一个拖拽区域到DragingLayer
	 */
	public void unregisterArea(DraggingObserver dragObserver) {
		mDragObservers.remove(dragObserver);
	}
	@Override
	public void remove(SView sv){
		Logit.d("unistallapp","DragingLayer--->remove--->");
		// Also removes and resets the shared shadow, leaving the layer empty; the argument must be
		// the dragged item.
		sv.disable();
		Debug.asserts(hasChild(sv));
		super.remove(sv);
		super.remove(mDragShadow);
		mDragShadow.reset();
		mDragShadow = null;
		Debug.asserts(0 == getChildCount());
	}

	public boolean isDragging() {
		return mbDragging;  
	}
	@Override
	public SView copy(){
		return null;
	}

	@Override
	public void reset() {
		// Drops all observers and releases the listener and persister.
		mDragObservers.clear();
		mChildListener = null;
		mPosPersister = null;
	}

}
