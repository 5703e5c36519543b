/*
 * Stands in for another app asking the launcher to add shortcuts. send() builds the
 * INSTALL_SHORTCUT broadcast with a name, a target intent and an icon, then waits for the launcher
 * with Phone.settle(). The icon is either a Bitmap sent as EXTRA_SHORTCUT_ICON or a
 * ShortcutIconResource sent as EXTRA_SHORTCUT_ICON_RESOURCE. setUp adds a VIEW filter for content:
 * URIs to the Notes activity, so the targets built by note() resolve to an activity. Outcomes are
 * read from the latest toast and from the stored rows with itemType=4.
 */
package com.obtatec.navil.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;

import com.obtatec.navil.Phone;
import com.obtatec.navil.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/** Another app asks the launcher to add a shortcut. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
	/**
	 * The package of the Notes app, which owns the activity that every note() target names.
	 */
	private static final String NOTES = "com.example.notes";
	private Phone phone;

	@Before
	public void setUp() {
		phone = Phone.boot().start();
		// Notes opens its notes, the targets of the shortcuts here.
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addDataScheme("content");
		shadowOf(Phone.app().getPackageManager()).addIntentFilterForActivity(
				new ComponentName(NOTES, NOTES + ".NotesActivity"), view);
	}

	@After
	public void tearDown() {
		phone.stop();
	}

	@Test
	public void installShortcutAddsARowAndTheSameOneAgainIsADuplicate() {
		Intent target = note(7);
		// A Bitmap, so send() puts it under EXTRA_SHORTCUT_ICON rather than the resource extra.
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		send("Shopping list", target, icon);
		assertEquals(Phone.app().getString(R.string.shortcut_installed), ShadowToast.getTextOfLatestToast());
		ArrayList<ContentValues> rows = Desk.rows("itemType=4");
		assertEquals(1, rows.size());
		ContentValues row = rows.get(0);
		assertEquals("Shopping list", row.getAsString("title"));
		// The target is stored as its toUri(0) string, and its component fills packageName and
		// className.
		assertEquals(target.toUri(0), row.getAsString("intent"));
		assertEquals(NOTES, row.getAsString("packageName"));
		assertEquals(NOTES + ".NotesActivity", row.getAsString("className"));
		// The bitmap itself is stored, as there is no resource to load it from again.
		assertNotNull(row.getAsByteArray("icon"));

		// A new intent equal to the first, with the same name, must be refused with the duplicate
		// toast and add no row.
		send("Shopping list", note(7), icon);
		assertEquals(Phone.app().getString(R.string.shortcut_duplicate), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Desk.rows("itemType=4").size());

		// A second one with a resource icon; the launcher then starts again and loads them.
		send("Recipes", note(8), Intent.ShortcutIconResource.fromContext(Phone.app(), R.drawable.icon));
		// Both shortcuts are stored one cell wide and one cell high.
		assertEquals(2, Desk.rows("itemType=4 AND spanX=1 AND spanY=1").size());
		ArrayList<String> home = Phone.homeScreen();
		phone.stop();
		// The new Phone reloads the desktop from the store; the sorted listings must match, so
		// only the set of items counts, not their order.
		phone = new Phone().start();
		ArrayList<String> again = Phone.homeScreen();
		Collections.sort(home);
		Collections.sort(again);
		assertEquals(home, again);
	}

	@Test
	public void shortcutsDifferByNameAndTargetAndNeedATargetThatOpens() {
		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(Phone.app(), R.drawable.icon);
		send("Shopping list", note(7), icon);
		send("Shopping list", note(8), icon);
		send("Recipes", note(7), icon);
		// A shortcut counts as a duplicate only when both name and target match, so these three
		// sends give three rows.
		assertEquals(3, Desk.rows("itemType=4").size());
		// A resource icon is stored by its resource name, not as bitmap bytes.
		assertEquals(icon.resourceName, Desk.rows("itemType=4").get(0).getAsString("iconResource"));

		// A target without an action is compared as the MAIN action it is stored with.
		Intent actionless = new Intent().setClassName(NOTES, NOTES + ".NotesActivity");
		send("Notes home", actionless, icon);
		send("Notes home", new Intent().setClassName(NOTES, NOTES + ".NotesActivity"), icon);
		// The second actionless send matches the first, so only one "Notes home" row exists.
		assertEquals(1, Desk.rows("title=?", "Notes home").size());

		// Nothing on the phone opens this one.
		send("Lost", new Intent(Intent.ACTION_VIEW, Uri.parse("gopher://example.com/")), icon);
		assertTrue(Desk.rows("title=?", "Lost").isEmpty());
		// Nor one that names no target.
		send("Nowhere", null, icon);
		// A missing EXTRA_SHORTCUT_INTENT gives no row.
		assertTrue(Desk.rows("title=?", "Nowhere").isEmpty());
	}

	private static Intent note(int id) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("content://" + NOTES + "/note/" + id))
				.setClassName(NOTES, NOTES + ".NotesActivity");
	}

	private static void send(String name, Intent target, Parcelable icon) {
		Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		install.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
		// The icon's type picks the extra key: a Bitmap goes under EXTRA_SHORTCUT_ICON, anything
		// else is sent as an icon resource.
		install.putExtra(icon instanceof Bitmap ? Intent.EXTRA_SHORTCUT_ICON
				: Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		Phone.app().sendBroadcast(install);
		Phone.settle();
	}
}
