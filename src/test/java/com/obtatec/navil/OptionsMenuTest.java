/*
 * Builds the options menu the way the window does, through onCreatePanelMenu and onPreparePanel on
 * a RoboMenu, then selects items and reads the intent the activity started. Each test sets up its
 * conditions before booting: a settings intent filter, a recent task or the guest-mode secure
 * setting. The menu field keeps the menu made on the first open, so later opens only prepare it
 * again.
 */
package com.obtatec.navil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;

import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.search.SearchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The options menu, built and handled through the window's panel callbacks. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {
	/**
	 * eachItemStartsItsIntent registers this component;
	 * systemSettingsWithoutAnAppToAnswerShowsNotFound leaves it unregistered.
	 */
	private static final ComponentName SETTINGS = new ComponentName("com.android.settings",
			"com.android.settings.Settings");
	private Phone phone;
	private Menu menu;

	@After
	public void tearDown() {
		// Each test assigns phone in its body, so it is still null if the test fails before
		// booting.
		if (phone != null) {
			phone.stop();
		}
	}

	/** The settings app answers the system settings action, as on a phone. */
	private static void settingsAppAnswersSettingsAction() {
		Phone.install(SETTINGS.getPackageName(), SETTINGS.getClassName(), "Settings");
		IntentFilter filter = new IntentFilter(Settings.ACTION_SETTINGS);
		// install adds only a MAIN/LAUNCHER filter; an implicit start resolves only activities
		// with CATEGORY_DEFAULT, hence this second filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(Phone.app().getPackageManager()).addIntentFilterForActivity(SETTINGS, filter);
	}

	/**
	 * What the window does when MENU opens the options panel: it keeps the menu it made and
	 * prepares that one before each showing. False when the panel stays shut.
	 */
	private boolean openMenu() {
		// When creation is refused the menu is dropped, so the next open tries to create it again
		// instead of preparing a menu that was never filled.
		if (menu == null) {
			menu = new RoboMenu(phone.activity);
			if (!phone.activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)) {
				menu = null;
				return false;
			}
		}
		return phone.activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
	}

	private Intent select(int id) {
		phone.activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		Phone.settle();
		return shadowOf(phone.activity).getNextStartedActivity();
	}

	private ArrayList<String> titles() {
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	@Test
	public void eachItemStartsItsIntent() {
		settingsAppAnswersSettingsAction();
		phone = Phone.boot().start();

		// Opened, closed and opened again: the third showing's items work.
		for (int i = 0; i < 3; i++) {
			assertTrue(openMenu());
			// No vendor theme app (ro.gn.theme.prop is not "yes"): its item is taken out.
			assertEquals(Arrays.asList("Wallpaper", "Search", "Desktop settings", "System settings"), titles());
			assertTrue(menu.findItem(R.id.option_menu_wallpaper_id).isEnabled());
		}

		assertEquals("com.obtatec.change.wallpaper", select(R.id.option_menu_wallpaper_id).getAction());
		assertEquals(new ComponentName(phone.activity, SearchActivity.class),
				select(R.id.option_menu_search_id).getComponent());
		assertEquals(new ComponentName(phone.activity, NavilPreferenceActivity.class),
				select(R.id.option_menu_desktop_setting_id).getComponent());
		Intent settings = select(R.id.option_menu_system_setting_id);
		assertEquals(Settings.ACTION_SETTINGS, settings.getAction());
		// assertEquals needs exactly these two flags, no more.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, settings.getFlags());
	}

	@Test
	public void noMenuInEditModeOrOverTheRecentsPanel() {
		// A recent task makes HOME open the recents panel, which the end of this test needs.
		ActivityManager.RecentTaskInfo t = new ActivityManager.RecentTaskInfo();
		t.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(
				new ComponentName("com.android.gallery3d", "com.android.gallery3d.app.Gallery"));
		shadowOf((ActivityManager) Phone.app().getSystemService(Context.ACTIVITY_SERVICE))
				.setRecentTasks(Arrays.asList(t));
		phone = Phone.boot().start();

		// A long press on an icon puts the desktop in edit mode.
		SView notes = Phone.onGL(() -> {
			for (SView sv : LayerManager.getDesktopLayer().getPageContent(0)) {
				if ("Notes".equals(((BasicInfo) sv.getInfo()).getTitle())) {
					return sv;
				}
			}
			return null;
		});
		int[] p = Phone.center(notes);
		// A drag from a point to the same point is a long press with no movement.
		phone.drag(p, p);
		assertTrue(G.sEditMode);
		assertFalse(openMenu());

		phone.activity.onBackPressed();
		Phone.settle();
		assertFalse(G.sEditMode);
		assertTrue(openMenu());

		// Only the key-up of HOME is sent; the panel's show state after it is asserted as 2.
		phone.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
		Phone.settle();
		assertEquals(2, phone.activity.getRecentPanelView().getShowState());
		assertFalse(openMenu());
	}

	@Test
	public void guestModeDisablesTheWallpaperItem() {
		// Written before boot so the launcher reads guest mode when it starts.
		Settings.Secure.putInt(Phone.app().getContentResolver(), "gionee_guest_mode", 1);
		phone = Phone.boot().start();

		assertTrue(openMenu());
		assertFalse(menu.findItem(R.id.option_menu_wallpaper_id).isEnabled());
		assertTrue(menu.findItem(R.id.option_menu_search_id).isEnabled());
	}

	@Test
	public void systemSettingsWithoutAnAppToAnswerShowsNotFound() {
		phone = Phone.boot().start();

		assertTrue(openMenu());
		// With no activity for the settings action, nothing is recorded as started and the
		// not-found toast is shown.
		assertNull(select(R.id.option_menu_system_setting_id));
		assertEquals(phone.activity.getString(R.string.not_find_app), ShadowToast.getTextOfLatestToast());
	}
}
