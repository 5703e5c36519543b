/*
 * Creates a GraphicsH for the given activity and forwards application listeners to it. Delayed
 * work is scheduled through a Handler tied to the looper of the constructing thread.
 */
package com.obtatec.navil.ui.framework;

import android.app.Activity;
import android.os.Handler;

import com.obtatec.navil.ApplicationListener;

public class GdxEventHandler  {
	
	private Handler mHandler = null;
	private GraphicsH mGraphics;
	public GdxEventHandler(Activity a){
		// A no-argument Handler binds to the current thread's looper, so the constructor must run
		// on a thread that has one.
		mHandler = new Handler();
		mGraphics = new GraphicsH(a);
	}
	
	public void post(Runnable runnable) {
	}
	
	public void postDelayed(final Runnable runnable , long delayedMillis){
		mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	post(runnable);
            }
		}, delayedMillis);
	}
	
	public void removeActions(Runnable runnable) {
		
	}
	
	public void addApplicationListener(ApplicationListener listener) {
		mGraphics.addApplicationListener(listener);
	}
}
