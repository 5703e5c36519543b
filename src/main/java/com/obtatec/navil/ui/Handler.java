/*
 * Every lifecycle and posting method here has an empty body, and getInstance returns null. Only
 * invalidate has an effect: it asks the shared EventHandler, when one exists, to invalidate the
 * whole screen.
 */
package com.obtatec.navil.ui;

import com.obtatec.navil.G;

public class Handler {
	public static Handler getInstance() {
		return null;
	}
	
	public void postPause() {
		
	}

	public void postResume() {

	}

	public void postBack() {

	}

	public void post(Runnable action, Object ido) {

	}

	public void postDelayed(Runnable r, long delayMillis, Object ido) {

	}

	public void removeCallbacks(Object ido) {

	}

	public void removeAllCallBacks() {

	}

	public void reset() {

	}

	public void invalidate() {
		if (G.sEventHandler != null) {
			G.sEventHandler.invalidateAllScreen();
		}
	}
}
