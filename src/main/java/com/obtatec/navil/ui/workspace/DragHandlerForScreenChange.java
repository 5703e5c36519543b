/*
 * Turns the workspace page while a dragged item is held near a screen edge. onDragIn and onDrag
 * call screenChangeDeter, which tests the main pointer's x against a strip at each edge, asks the
 * Callback to show or hide edge tips, and arms a one-second ScreenChangeRunnable on the shared
 * event handler. When it fires, dragToOtherScreenIfPossible pages using the edge flags as they
 * stand at that moment. Leaving a strip, dropping, dragging out or cancel() disarms the timer.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.Point;

import com.obtatec.navil.G;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.EasyGestureDetector;
import com.obtatec.navil.ui.EventHandler;
import com.obtatec.navil.ui.framework.SView;

/** 关于拖动过程中翻页 */
public class DragHandlerForScreenChange {
	/** 记录前一个拖动状态是否是正在某个区域，是否有必要切换是靠这两个状态比较 */
	protected boolean mbInDragLeftArea = false;
	protected boolean mbInDragRightArea = false;
	/**
	 * Width of each edge strip is three sixteenths of a cell, e.g. a 160 px cell gives 160*3/16 =
	 * 30 px.
	 */
	final int PAGE_CHANGE_OFFSET_LIMIT = 
		NavilSettings.getInteger("CELL_WIDTH") * 3 / 16; 
	public interface Callback{
		void 	prevPage();
		void 	nextPage();
		
		boolean hasPrevPage();
		boolean hasNextPage();
		/** 当拖动在翻页区域，进行相应的显示提示 */
		void 	onDragInCriticArea(boolean bToLeft, boolean bToRight);
	}
	protected final Callback mCallback;
	public DragHandlerForScreenChange(Callback cb){
		mCallback = cb;
	}
	
	/**
	 * The pointer position decides, not the draggee's bounds; e.g. x = 12 with a 30 px strip is
	 * inside.
	 */
	public boolean isInLeftCriticArea(SView draggee){
        Point pressOffset = EasyGestureDetector.getMainPointerXY();
        int dl = pressOffset.x;
        return dl < PAGE_CHANGE_OFFSET_LIMIT;
	}
    /**
     * With a 1080 px display and a 30 px strip, any x above 1050 is inside.
     */
    public boolean isInRightCriticArea(SView draggee){
        Point pressOffset = EasyGestureDetector.getMainPointerXY();
        int dl = pressOffset.x;
        return dl > G.sDisplayWidth - PAGE_CHANGE_OFFSET_LIMIT;
	}
    
	/**
	 * Always returns false, since both branches set bFilted. Leaving a strip updates the tips and
	 * removes the pending page turn. Otherwise the tips are refreshed and the timer armed; post
	 * ignores this while a turn is already pending, so holding at an edge turns about one page per
	 * second while drag moves keep arriving.
	 */
	boolean screenChangeDeter(SView draggee) {
        boolean bFilted = false;
        boolean bInDragLeftArea = isInLeftCriticArea(draggee);
        boolean bInDragRightArea = isInRightCriticArea(draggee);
        //此处根据是否在指定区域中,用两个重要的bool值，来改变通知翻页状态的改变
        if((mbInDragLeftArea && !bInDragLeftArea) ||
            (mbInDragRightArea && !bInDragRightArea)) {
            mbInDragRightArea = bInDragRightArea;
            mbInDragLeftArea = bInDragLeftArea;
            
            bFilted = true;
            boolean showNextWorkspaceTip = mCallback.hasNextPage() && bInDragRightArea;
            boolean showPrevWorkspaceTip = mCallback.hasPrevPage() && bInDragLeftArea;
            
            mCallback.onDragInCriticArea(showPrevWorkspaceTip, showNextWorkspaceTip);
            // Passing true removes the queued callback as well as clearing the flag.
            mScreenChanger.cancel(true);
        }else {
            boolean showNextWorkspaceTip = mCallback.hasNextPage() && bInDragRightArea;
            boolean showPrevWorkspaceTip = mCallback.hasPrevPage() && bInDragLeftArea;
            mCallback.onDragInCriticArea(showPrevWorkspaceTip, showNextWorkspaceTip);
            
            bFilted = true;
            /** seek time : 1sec */
            mScreenChanger.post(draggee);
            mbInDragRightArea = bInDragRightArea;
            mbInDragLeftArea = bInDragLeftArea;
        }
        
        return !bFilted;
    }
	
	/** 自拖动到经过一定时间之后 切换为其他页面 */
	class ScreenChangeRunnable implements Runnable{
		SView mDraggee;
		boolean mbPosting = false;
		public boolean isPosting() {
			return mbPosting;
		}

		/**
		 * 终止当前未完成的切换屏动作
		 * @param reScheduleOnNextPost 是否在终止当前动作之后，下一次post时重排
		 * @return 如果当前没有切换屏动作，则返回false
		 */
		public boolean cancel(boolean reScheduleOnNextPost) {
			// With false, only the flag is cleared; a queued run that fires before the next post
			// sees the flag false and does nothing.
			boolean ret = mbPosting;
			if(mbPosting && reScheduleOnNextPost){
				EventHandler evtHandler = G.sEventHandler;
				if(null != evtHandler){
					evtHandler.removeCallbacks(this);
				}
			}
			mbPosting = false;
			return ret;
		}
		
		/**
		 * 如果没有切换屏动作，则post它；否则，不做任何处理
		 * @param draggee 
		 */
		public void post(SView draggee) {
			if(mbPosting)return;
			EventHandler evtHandler = G.sEventHandler;
			if(null == evtHandler)return;
			mDraggee = draggee;
			mbPosting = true;
			evtHandler.postDelayed(this, 1000L, this);
		}

		@Override
        public void run() {
			if(mbPosting){
				// The flag is cleared before paging so the next drag move can arm a fresh timer.
				mbPosting = false;
				dragToOtherScreenIfPossible(mDraggee);
			}
        }
	};
	
	protected ScreenChangeRunnable mScreenChanger = new ScreenChangeRunnable(); 
	/**
	 * Each direction is checked on its own and needs a neighbour page; the result is always true.
	 */
	public boolean dragToOtherScreenIfPossible(SView draggee) {
		Callback cb = mCallback;
        /** 之前发现进入指定拖动区域了，换屏幕成功 */
        if (mbInDragLeftArea && cb.hasPrevPage()) {
        	cb.prevPage();
        }
        if (mbInDragRightArea && cb.hasNextPage()) {
        	cb.nextPage();
        }
		return true;
	}

	/**
	 * Resets both flags and clears the timer flag without removing the queued callback; onDragDrop
	 * does the same.
	 */
	public boolean onDragOut(SView draggee, final int centerX, final int centerY) {
        mbInDragLeftArea = false;
        mbInDragRightArea = false;
        mScreenChanger.cancel(false);
		return false;
	}
	public boolean onDragDrop(SView draggee, final int centerX, final int centerY) {
		mbInDragLeftArea = false;
		mbInDragRightArea = false;
		mScreenChanger.cancel(false);
		return false;
	}
	public boolean onDragIn(SView draggee, final int centerX, final int centerY) {
		return screenChangeDeter(draggee);
	}
	public boolean onDrag(SView draggee, final int centerX, final int centerY) {
		return screenChangeDeter(draggee);
	}
	/**
	 * Removes any pending page turn but keeps the edge flags.
	 */
	public void cancel() {
		mScreenChanger.cancel(true);
	}



}
