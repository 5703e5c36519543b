package com.obtatec.navil.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.KeyEvent;

import com.obtatec.navil.G;
import com.obtatec.navil.Phone;
import com.obtatec.navil.R;
import com.obtatec.navil.ui.framework.CDrawable;
import com.obtatec.navil.ui.framework.ImageSView;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.workspace.CellUnitSView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Edit mode, its delete buttons, and the BACK and HOME keys. As on a phone, the
 * com.android apps come with the system; Notes was installed by the user.
 */
@RunWith(RobolectricTestRunner.class)
public class EditModeTest {
	private Phone phone;

	@Before
	public void setUp() {
		Phone booted = Phone.boot();
		ShadowPackageManager spm = shadowOf(Phone.app().getPackageManager());
		for (String[] app : Phone.APPS) {
			if (app[0].startsWith("com.android.")) {
				spm.getInternalMutablePackageInfo(app[0]).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
			}
		}
		phone = booted.start();
	}

	@After
	public void tearDown() {
		phone.stop();
	}

	@Test
	public void longPressTurnsOnEditModeWithDeleteButtonsOnInstalledAppsOnly() {
		enterEditMode();
		assertTrue(G.sEditMode);
		assertTrue(editMode("Notes"));
		assertFalse(editMode("Settings"));
		assertFalse(editMode("Phone"));
		// An empty page to drop on is added after the last.
		assertEquals(2, pageCount());
	}

	@Test
	public void tapOnTheDeleteButtonAsksToUninstallTheApp() {
		enterEditMode();
		phone.tap(deleteButton(Desk.item("Notes")));
		Intent started = shadowOf(phone.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, started.getAction());
		assertEquals("package:com.example.notes", started.getDataString());

		// Elsewhere on the icon, or where a system app would have the button, nothing starts.
		phone.tap(Phone.center(Desk.item("Notes")));
		phone.tap(deleteButton(Desk.item("Settings")));
		assertNull(shadowOf(phone.activity).getNextStartedActivity());
		assertTrue(G.sEditMode);
	}

	@Test
	public void backLeavesEditModeAndThenClosesAFolder() {
		enterEditMode();
		Desk.key(phone, KeyEvent.KEYCODE_BACK);
		assertFalse(G.sEditMode);
		assertFalse(editMode("Notes"));
		assertEquals(1, pageCount());

		phone.tap(Phone.center(Desk.item("Tools")));
		assertTrue(folderOpen());
		Desk.key(phone, KeyEvent.KEYCODE_BACK);
		assertFalse(folderOpen());
		assertFalse(phone.activity.isFinishing());
	}

	@Test
	public void homeLeavesEditModeAndClosesAFolder() {
		enterEditMode();
		Desk.key(phone, KeyEvent.KEYCODE_HOME);
		assertFalse(G.sEditMode);
		assertEquals(1, pageCount());

		phone.tap(Phone.center(Desk.item("Tools")));
		assertTrue(folderOpen());
		Desk.key(phone, KeyEvent.KEYCODE_HOME);
		assertFalse(folderOpen());
	}

	/** Lifts Notes with a long press and puts it back. */
	private void enterEditMode() {
		int[] notes = Phone.center(Desk.item("Notes"));
		Desk.press(phone, notes);
		Desk.release(phone, notes);
	}

	private static boolean editMode(String title) {
		return ((CellUnitSView) Desk.item(title)).getEditMode();
	}

	private static int pageCount() {
		return Phone.onGL(() -> LayerManager.getDesktopLayer().getPageCount());
	}

	private static boolean folderOpen() {
		return Phone.onGL(() -> LayerManager.getFolderLayer().isVisible());
	}

	/** The centre of the delete button, which sits on the icon's top right corner. */
	private static int[] deleteButton(SView sv) {
		return Phone.onGL(() -> {
			ImageSView icon = ((CellUnitSView) sv).getIconView();
			CDrawable button = G.getDrawable(R.drawable.gn_del_normal_btn);
			int[] loc = new int[2];
			sv.getLocationInWindow(loc);
			return new int[] {
					loc[0] + icon.getX() + icon.getDrawX() + icon.getDrawW() - button.getIntrinsicWidth() / 2,
					loc[1] + icon.getY() + icon.getDrawY() + button.getIntrinsicHeight() / 2};
		});
	}
}
