/*
 * Defines the drawing backend. It reports the API level, heap use and screen size, and it
 * schedules work and lifecycle events such as pause, resume, back and exit. Drawing is bracketed
 * by beginDraw and endDraw around a dirty rectangle. It also accepts invalidation requests for
 * views, the whole screen or world regions.
 */
package com.obtatec.navil.ui.framework;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.IBinder;

import com.obtatec.navil.ApplicationListener;

public interface Graphics {
	int getVersion();

	long getJavaHeap();

	long getNativeHeap();

	int getWidth();

	int getHeight();
	
	boolean isValid();

	boolean isPaused();

	IBinder getWindowToken();

	void post(Runnable runnable);

	void exit();

	void invalidateAllScreen();

	void postPause();

	void postResume();

	void postBack();

	void reset();

	void abandon();

	void abandonAndWait();

	void pauseImm();

	LCanvas beginDraw(Rect dirty);

	void endDraw(LCanvas canvas);

	void postInvalidate(SView sv, RectF dirty);
	
	void addApplicationListener(ApplicationListener l);
	
	void invalidateWorld(float left,float top,float right, float bottom);
}
