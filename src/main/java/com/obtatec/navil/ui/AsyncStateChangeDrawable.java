/*
 * Wraps another drawable, forwarding drawing, bounds, alpha, color filter and opacity calls to it,
 * while state changes go to a StateChangeRunnable that records the latest child and state set and
 * schedules itself on the global event handler. The runnable's posting flag is set after each post
 * and cleared only in run, so one instance has at most one delayed post pending.
 */
package com.obtatec.navil.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.obtatec.navil.G;
import com.obtatec.navil.debug.Debug;

import java.util.Arrays;

/**
 * A Drawable wrapper that forwards drawing to its child and hands state changes
 * to a delayed runnable posted on the global event handler instead of applying them at once.
 */
public class AsyncStateChangeDrawable extends Drawable {

	@Override
	public void draw(Canvas canvas) {
		mChild.draw(canvas);
	}

	public AsyncStateChangeDrawable(Drawable child) {
		Debug.asserts(child != null);
		mChild = child;
	}

	public Drawable getChild() {
		return mChild;
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom){
		mChild.setBounds(left, top, right, bottom);
	}

	@Override
	public void setBounds(Rect bounds){
		mChild.setBounds(bounds);
	}

	@Override
	public int getOpacity() {
		return mChild.getOpacity();
	}

	@Override
	public void setAlpha(int alpha) {
		mChild.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mChild.setColorFilter(cf);
	}
	
	@Override
	public boolean setState(final int[] stateSet) {
		// Always reports true, even when the runnable finds the state unchanged and schedules
		// nothing.
		mscRunnable.post(mChild, stateSet);
		return true;
	}

	StateChangeRunnable mscRunnable = new StateChangeRunnable();
	Drawable mChild = null;
	
	static class StateChangeRunnable implements Runnable
	{
		boolean mbPosting = false;
		boolean mbCanceled = false;
		int[] mState = null;
		Drawable mChild = null;
		
		/**
		 * Records and schedules only when the child differs or the state contents differ, compared
		 * element by element, so a new array {1,2} after {1,2} changes nothing; a pending post is
		 * reused, and with no global handler nothing is scheduled and mbPosting stays false.
		 */
		public void post(Drawable child, int[] state){
			final long DELAY_MS = 100L;
			
			if(child != mChild || !Arrays.equals(mState, state )){
				mState = state;
				mChild = child;
				if(!mbPosting) {
					EventHandler handler = G.sEventHandler;
		    		if(handler != null){
		    			Debug.asserts(child != null);
		    			handler.postDelayed(this, DELAY_MS, this);
		    			mbPosting = true;
		    		}
		    	}
			}
			// Every post call clears a cancel, even when nothing new was scheduled.
			mbCanceled = false;
		}
		
		public void cancel(){
			mbCanceled = true;
		}
		
		public boolean isPosting(){
			return mbPosting && (!mbCanceled);
		}
		
		@Override
		public void run() {
			// A canceled run leaves the posting flag untouched.
			if(mbPosting && !mbCanceled){
				mbPosting = false;
			}
			// Since a canceled run leaves mbPosting set, isPosting reports true again after this
			// reset.
			mbCanceled = false;
		}
	}
}
