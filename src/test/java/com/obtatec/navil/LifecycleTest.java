/*
 * Drives the launcher through pause, stop, restart, a configuration change and a full stop with a
 * new start, checking the static state in G and the visible layers after each step. setUp boots a
 * fresh phone and tearDown stops whichever phone the field holds at the end, which here is the one
 * the test starts itself. item finds a page-0 icon on the GL thread, and sorted puts home-screen
 * lines in order so that comparisons ignore the order in which they were read.
 */
package com.obtatec.navil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.MotionEvent;

import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.framework.SView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/** Pause, stop, destroy and a new start; a configuration change. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
	private Phone phone;

	@Before
	public void setUp() {
		phone = Phone.boot().start();
	}

	@After
	public void tearDown() {
		phone.stop();
	}

	@Test
	public void pauseLeavesEditModeAndTheFolderAndANewStartShowsTheSameHome() {
		// A long press puts the desktop in edit mode; the folder opens in it.
		int[] notes = Phone.center(item("Notes"));
		phone.touch(MotionEvent.ACTION_DOWN, notes[0], notes[1]);
		// Holding the finger still for a full second before lifting lets the long press fire,
		// which puts the desktop in edit mode.
		long end = System.currentTimeMillis() + 1000;
		Phone.waitUntil(() -> System.currentTimeMillis() > end);
		phone.touch(MotionEvent.ACTION_UP, notes[0], notes[1]);
		Phone.settle();
		phone.tap(Phone.center(item("Tools")));
		assertTrue(G.sEditMode);
		assertTrue(LayerManager.getFolderLayer().isVisible());

		// Pause alone must drop edit mode and close the folder; stop is checked separately,
		// through the event handler's paused flag.
		phone.controller.pause();
		Phone.settle();
		assertFalse(G.sEditMode);
		assertFalse(LayerManager.getFolderLayer().isVisible());
		phone.controller.stop();
		Phone.settle();
		assertTrue(G.sEventHandler.isPaused());
		phone.controller.restart().resume();
		Phone.settle();
		assertFalse(G.sEventHandler.isPaused());

		// A stock phone has no vendor theme: a configuration change the launcher handles itself
		// loads no theme and leaves the icons as they are.
		ArrayList<String> home = sorted(Phone.homeScreen());
		int toasts = ShadowToast.shownToastCount();
		Configuration night = new Configuration(phone.activity.getResources().getConfiguration());
		night.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
		phone.controller.configurationChange(night);
		Phone.settle();
		// The same activity instance after the change shows the launcher handled it without being
		// recreated.
		assertSame(phone.activity, phone.controller.get());
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(home, sorted(Phone.homeScreen()));

		// After destroy the globals are cleared; the next Phone is built without boot, so the
		// database and apps from before are kept and the same home must come back.
		phone.stop();
		assertFalse(G.sInited);
		assertNull(G.sNavilActivity);
		phone = new Phone().start();
		assertEquals(home, sorted(Phone.homeScreen()));
		phone.tap(Phone.center(item("Gallery")));
		assertEquals("com.android.gallery3d.app.Gallery",
				shadowOf(phone.activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Sorts in place and returns the same list, so the caller's list is changed too.
	 */
	private static ArrayList<String> sorted(ArrayList<String> lines) {
		Collections.sort(lines);
		return lines;
	}

	/**
	 * Null when no page-0 item has that title; passing that to Phone.center makes the GL work
	 * throw.
	 */
	private static SView item(String title) {
		return Phone.onGL(() -> {
			for (SView sv : LayerManager.getDesktopLayer().getPageContent(0)) {
				if (title.equals(((BasicInfo) sv.getInfo()).getTitle())) {
					return sv;
				}
			}
			return null;
		});
	}
}
