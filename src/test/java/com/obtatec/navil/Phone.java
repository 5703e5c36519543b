package com.obtatec.navil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.db.LauncherProvider;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.workspace.FolderSView;
import com.obtatec.navil.utils.Utilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.Callable;

/**
 * The phone the launcher runs on in tests: apps installed in Robolectric's package manager, the
 * launcher started as Android starts it, and the GL view handed its surface.
 */
public final class Phone {
	public static final String[][] APPS = {
			{"com.android.contacts", "com.android.contacts.activities.DialtactsActivity", "Phone"},
			{"com.android.mms", "com.android.mms.ui.BootActivity", "Messaging"},
			{"com.android.browser", "com.android.browser.BrowserActivity", "Browser"},
			{"com.android.camera", "com.android.camera.Camera", "Camera"},
			{"com.android.gallery3d", "com.android.gallery3d.app.Gallery", "Gallery"},
			{"com.android.music", "com.android.music.MusicBrowserActivity", "Music"},
			{"com.android.email", "com.android.email.activity.Welcome", "Email"},
			{"com.android.settings", "com.android.settings.Settings", "Settings"},
			{"com.android.calculator2", "com.android.calculator2.Calculator", "Calculator"},
			{"com.android.deskclock", "com.android.deskclock.DeskClock", "Clock"},
			{"com.example.notes", "com.example.notes.NotesActivity", "Notes"},
	};

	public ActivityController<NavilLauncherActivity> controller;
	public NavilLauncherActivity activity;

	/** Installs a launcher activity with its label. */
	public static void install(String pkg, String cls, String label) {
		ShadowPackageManager spm = shadowOf(app().getPackageManager());
		ComponentName cn = new ComponentName(pkg, cls);
		ActivityInfo ai = spm.addActivityIfNotPresent(cn);
		ai.nonLocalizedLabel = label;
		ai.applicationInfo.nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		spm.addIntentFilterForActivity(cn, filter);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The phone's apps are there before the launcher's provider first runs, as on a new phone:
	 * the provider Robolectric made at boot is replaced by one that seeds a new database.
	 */
	public static Phone boot() {
		for (String[] a : APPS) {
			install(a[0], a[1], a[2]);
		}
		app().deleteDatabase("navilauncher.db");
		Robolectric.setupContentProvider(LauncherProvider.class, "com.obtatec.navil.provider");
		return new Phone();
	}

	/** Starts the launcher activity and hands its GL view a surface, then waits for the desktop. */
	public Phone start() {
		controller = Robolectric.buildActivity(NavilLauncherActivity.class).setup();
		activity = controller.get();
		TextureView gl = find(G.sRootView, TextureView.class);
		gl.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
				G.sDisplayWidth, G.sDisplayHeight);
		waitUntil(() -> G.sInited && LayerManager.getDesktopLayer() != null
				&& LayerManager.getDesktopLayer().desktopInitFinish() && Utilities.isTouchEnabled());
		settle();
		return this;
	}

	/** Lets the GL thread, the background threads and the main looper finish what is queued. */
	public static void settle() {
		for (int i = 0; i < 3; i++) {
			waitUntil(() -> !G.sIsApplyingTheme && Utilities.isTouchEnabled());
			onGL(() -> null);
			long end = System.currentTimeMillis() + 150;
			waitUntil(() -> System.currentTimeMillis() > end);
		}
	}

	/** The centre of an item on the screen, read on the GL thread. */
	public static int[] center(SView sv) {
		return onGL(() -> {
			int[] loc = new int[2];
			sv.getLocationInWindow(loc);
			return new int[] {loc[0] + sv.getW() / 2, loc[1] + sv.getH() / 2};
		});
	}

	/** Sends a touch event to the GL view, as the window does. */
	public void touch(int action, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		android.view.MotionEvent ev = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
		find(G.sRootView, TextureView.class).dispatchTouchEvent(ev);
		ev.recycle();
		onGL(() -> null);
	}

	public void tap(int[] p) {
		touch(android.view.MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(android.view.MotionEvent.ACTION_UP, p[0], p[1]);
		settle();
	}

	/** Presses at from past the long-press timeout, moves to to in steps, waits there and lifts. */
	public void drag(int[] from, int[] to) {
		touch(android.view.MotionEvent.ACTION_DOWN, from[0], from[1]);
		long end = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > end);
		for (int i = 1; i <= 10; i++) {
			touch(android.view.MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 10f,
					from[1] + (to[1] - from[1]) * i / 10f);
		}
		long hold = System.currentTimeMillis() + 800;
		waitUntil(() -> System.currentTimeMillis() > hold);
		touch(android.view.MotionEvent.ACTION_MOVE, to[0], to[1]);
		touch(android.view.MotionEvent.ACTION_UP, to[0], to[1]);
		settle();
	}

	public void stop() {
		controller.pause().stop().destroy();
		idle();
	}

	/** Runs the main looper's due work and lets the GL thread catch up until cond holds. */
	public static void waitUntil(Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!cond.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out");
				}
				idle();
				Thread.sleep(5);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the main looper's work for the next few milliseconds. The clock moves with it, so the
	 * animations, which end by the clock, end.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** Runs work on the GL thread, idling the main looper meanwhile, and returns its result. */
	public static <T> T onGL(Callable<T> work) {
		AtomicReference<Object> result = new AtomicReference<Object>();
		CountDownLatch done = new CountDownLatch(1);
		G.sEventHandler.post(() -> {
			try {
				result.set(work.call());
			} catch (Throwable t) {
				result.set(t);
			}
			done.countDown();
		}, work);
		waitUntil(() -> done.await(1, TimeUnit.MILLISECONDS));
		if (result.get() instanceof Throwable) {
			throw new RuntimeException((Throwable) result.get());
		}
		@SuppressWarnings("unchecked")
		T t = (T) result.get();
		return t;
	}

	/** What the home screen holds, one line each: pages, dock and folders. */
	public static ArrayList<String> homeScreen() {
		return onGL(() -> {
			ArrayList<String> lines = new ArrayList<String>();
			for (int i = 0; i < LayerManager.getDesktopLayer().getPageCount(); i++) {
				lines.add("page " + i);
				for (SView sv : LayerManager.getDesktopLayer().getPageContent(i)) {
					describe(lines, "  ", sv);
				}
			}
			lines.add("dock");
			for (SView sv : LayerManager.getHotSeatLayer().getChildren()) {
				describe(lines, "  ", sv);
			}
			return lines;
		});
	}

	private static void describe(ArrayList<String> lines, String indent, SView sv) {
		BasicInfo info = (BasicInfo) sv.getInfo();
		lines.add(indent + info.getTitle() + " (" + info.getCellX() + "," + info.getCellY() + ")");
		if (sv instanceof FolderSView) {
			for (SView child : ((FolderSView) sv).getFolderChildren()) {
				describe(lines, indent + "    ", child);
			}
		}
	}

	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
