/*
 * Drives the desktop settings screen and the effect picker against a booted launcher. Settings is
 * opened from the launcher's options menu and built as its own activity while the launcher is
 * paused, then stopped. Preferences are tapped with real touch events. The picker is built from
 * the intent settings started for a result, and its result is handed back to settings by hand.
 * After settings closes and the launcher resumes, PageEffectTest helpers drag the desktop to check
 * the applied effect and loop, and the navilSettingPreference file is read to check what was
 * stored.
 */
package com.obtatec.navil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.framework.SView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Desktop settings and the effect picker, reaching the desktop's page effect and loop. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Phone phone;
	private ActivityController<NavilPreferenceActivity> settings;
	private ListView prefs;
	/**
	 * The display width, captured when settings opens; drags are given as fractions of it.
	 */
	private float w;

	@After
	public void tearDown() {
		phone.stop();
	}

	private static SharedPreferences stored() {
		// Mode 0 is Context.MODE_PRIVATE.
		return Phone.app().getSharedPreferences("navilSettingPreference", 0);
	}

	/** Desktop settings, from the launcher's options menu; the launcher goes to the background. */
	private void openSettings() {
		w = G.sDisplayWidth;
		RoboMenu menu = new RoboMenu(phone.activity);
		// The options menu is built into a RoboMenu, and the desktop-settings item is selected
		// directly so the launcher starts the settings intent.
		phone.activity.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.option_menu_desktop_setting_id);
		phone.activity.onMenuItemSelected(0, item);
		Phone.settle();
		Intent intent = shadowOf(phone.activity).getNextStartedActivity();
		// The launcher is paused before settings is set up and stopped after, the order Android
		// uses when one activity covers another.
		phone.controller.pause();
		settings = Robolectric.buildActivity(NavilPreferenceActivity.class, intent).setup();
		phone.controller.stop();
		prefs = (ListView) settings.get().findViewById(android.R.id.list);
	}

	/** Leaves desktop settings: the home screen comes back. */
	private void closeSettings() {
		// The reverse order: settings pauses, the launcher comes back resumed with focus, then
		// settings stops and is destroyed.
		settings.pause();
		phone.controller.restart().start().resume().windowFocusChanged(true);
		settings.stop().destroy();
		Phone.settle();
	}

	private Preference pref(int i) {
		return (Preference) prefs.getAdapter().getItem(i);
	}

	/** A finger taps v's centre in v's window. */
	private static void tap(View v) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		float x = loc[0] + v.getWidth() / 2f;
		float y = loc[1] + v.getHeight() / 2f;
		// DOWN and UP are each sent to the root view at v's centre. After each one the main looper
		// advances 200 ms, so delayed press and click handling runs.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			long now = SystemClock.uptimeMillis();
			MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
			v.getRootView().dispatchTouchEvent(ev);
			ev.recycle();
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	/** Taps the effect preference: the picker starts for a result. */
	private ShadowActivity.IntentForResult tapEffectPreference() {
		// Row 0 is the effect preference; tapping it needs the list to be laid out.
		tap(prefs.getChildAt(0));
		return shadowOf(settings.get()).getNextStartedActivityForResult();
	}

	private static boolean checked(ListView list, int row) {
		return ((RadioButton) list.getChildAt(row).findViewById(R.id.itemRadioBtn)).isChecked();
	}

	@Test
	public void desktopSettingsShowEffectAndLoop() {
		phone = Phone.boot().start();
		openSettings();

		assertEquals(2, prefs.getAdapter().getCount());
		assertEquals("Page switch effect", pref(0).getTitle().toString());
		assertEquals("Current effect:Classic", pref(0).getSummary().toString());
		assertEquals("Loop pages", pref(1).getTitle().toString());
		assertFalse(((SwitchPreference) pref(1)).isChecked());
		// Both preferences exist as laid-out child rows, which tap() needs.
		assertEquals(2, prefs.getChildCount());
	}

	@Test
	public void pickingAnEffectAppliesItToTheDesktop() {
		phone = PageEffectTest.bootWithTwoPages();
		openSettings();
		ShadowActivity.IntentForResult forResult = tapEffectPreference();
		ActivityController<EffectListActivity> picker = Robolectric.buildActivity(EffectListActivity.class,
				forResult.intent).setup();
		ListView list = (ListView) picker.get().findViewById(R.id.EffectList);
		// Seven effects, with row 4 Shutter and row 0 the current effect, which starts checked.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("Shutter", ((TextView) list.getChildAt(4).findViewById(R.id.itemTitle)).getText().toString());
		assertTrue(checked(list, 0));
		for (int i = 0; i < list.getChildCount(); i++) {
			assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.itemImage)).getDrawable());
		}

		tap(list.getChildAt(4));
		assertTrue(checked(list, 4));
		assertFalse(checked(list, 0));
		tap(picker.get().findViewById(R.id.confirmBtn));
		assertTrue(picker.get().isFinishing());
		// Confirming stores the chosen index as a string and returns it as an int extra.
		assertEquals("4", stored().getString("desktop_effect", null));
		Intent result = shadowOf(picker.get()).getResultIntent();
		assertEquals(4, result.getIntExtra("newEffectValue", -1));

		// The picker was built apart from settings, so its result is delivered to settings by
		// hand.
		shadowOf(settings.get()).receiveResult(forResult.intent, Activity.RESULT_OK, result);
		assertEquals("Current effect:Shutter", pref(0).getSummary().toString());
		closeSettings();

		// The shutter: halfway to the next page each icon of page 0 has turned about its own axis.
		PageEffectTest.drag(phone, 0.9f * w, 0.6f * w);
		// Element 0 of each icon's matrix drops below 0.95 partway through the drag, and page 1
		// stays hidden.
		for (SView icon : Phone.onGL(() -> LayerManager.getDesktopLayer().getPageContent(0))) {
			float m00 = Phone.onGL(() -> PageEffectTest.matrix(icon))[0];
			assertTrue("M00 " + m00, m00 < 0.95f);
		}
		assertFalse(Phone.onGL(() -> LayerManager.getDesktopLayer().getPage(1).isVisible()));
		PageEffectTest.lift(phone, 0.6f * w);
	}

	@Test
	public void loopSwitchMakesThePagesWrap() {
		phone = PageEffectTest.bootWithTwoPages();
		openSettings();
		tap(prefs.getChildAt(1));
		// One tap turns the loop on; the value is stored once settings closes.
		assertTrue(((SwitchPreference) pref(1)).isChecked());
		closeSettings();
		assertTrue(stored().getBoolean("desktop_loop", false));

		// On the first page a swipe to the right brings the last page.
		PageEffectTest.swipe(phone, 0.1f * w, 0.7f * w);
		assertEquals(1, PageEffectTest.curPage());
		// A left swipe from the last page wraps back to page 0.
		PageEffectTest.swipe(phone, 0.9f * w, 0.3f * w);
		assertEquals(0, PageEffectTest.curPage());
	}

	@Test
	public void changesTakenBackLeaveTheDesktopAsItWas() {
		phone = PageEffectTest.bootWithTwoPages();
		openSettings();
		// Four taps in total, with a pause and resume after the third, leave the switch off.
		tap(prefs.getChildAt(1));
		tap(prefs.getChildAt(1));
		// Also when the screen pauses in between, which reports the switch turned on.
		tap(prefs.getChildAt(1));
		settings.pause().resume();
		tap(prefs.getChildAt(1));

		// Cancel after choosing, then confirm the current effect: no result and nothing stored.
		ActivityController<EffectListActivity> picker = Robolectric.buildActivity(EffectListActivity.class,
				tapEffectPreference().intent).setup();
		ListView list = (ListView) picker.get().findViewById(R.id.EffectList);
		// Row 5 is chosen and then cancelled, so no result is set.
		tap(list.getChildAt(5));
		tap(picker.get().findViewById(R.id.cancelBtn));
		assertTrue(picker.get().isFinishing());
		assertNull(shadowOf(picker.get()).getResultIntent());
		// A reopened picker confirmed without a change gives no result, and the stored effect
		// stays "0".
		picker = Robolectric.buildActivity(EffectListActivity.class, tapEffectPreference().intent).setup();
		tap(picker.get().findViewById(R.id.confirmBtn));
		assertNull(shadowOf(picker.get()).getResultIntent());
		assertEquals("0", stored().getString("desktop_effect", null));
		closeSettings();

		// Still the classic slide, and no wrap on the first page.
		PageEffectTest.drag(phone, 0.1f * w, 0.4f * w);
		// Element 12, the x translation, stays 0, so page 1 is not pulled in from the left.
		float[] m1 = Phone.onGL(() -> PageEffectTest.matrix(LayerManager.getDesktopLayer().getPage(1)));
		assertEquals(0f, m1[12], 0f);
		PageEffectTest.lift(phone, 0.4f * w);
		assertEquals(0, PageEffectTest.curPage());
	}

	@Test
	public void savedSettingsApplyAtTheNextStart() {
		// Written before boot: effect "5", which settings shows as Cross flip, with the loop on.
		stored().edit().putString("desktop_effect", "5").putBoolean("desktop_loop", true).commit();
		phone = PageEffectTest.bootWithTwoPages();
		openSettings();
		assertEquals("Current effect:Cross flip", pref(0).getSummary().toString());
		assertTrue(((SwitchPreference) pref(1)).isChecked());
		closeSettings();

		// Cross flip toward the last page, which lies to the left of the first.
		PageEffectTest.drag(phone, 0.1f * w, 0.4f * w);
		// Partway through, page 0 fades while page 1 shows through.
		assertTrue(Phone.onGL(() -> LayerManager.getDesktopLayer().getPage(0).getAlpha()) < 1f);
		assertTrue(Phone.onGL(() -> LayerManager.getDesktopLayer().getPage(1).getAlpha()) > 0f);
		PageEffectTest.lift(phone, 0.4f * w);
		// Lifting short of a page change stays on page 0; a full right swipe then wraps to the
		// last page.
		assertEquals(0, PageEffectTest.curPage());
		PageEffectTest.swipe(phone, 0.1f * w, 0.7f * w);
		assertEquals(1, PageEffectTest.curPage());
	}
}
