/*
 * Checks how the launcher reacts to apps being installed, updated or removed while it runs. Each
 * step first changes Robolectric's package manager (install, removePackage, or an edited activity
 * label), then calls broadcast() with the matching ACTION_PACKAGE_ADDED or ACTION_PACKAGE_REMOVED
 * intent, which waits on Phone.settle() so the launcher has finished before anything is asserted.
 * Results are read both from the desktop page (Desk.item) and from the stored rows (Desk.row,
 * Desk.rows, Desk.place). Each test gets a freshly booted Phone in setUp, stopped again in
 * tearDown.
 */
package com.obtatec.navil.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.obtatec.navil.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Apps installed, updated and removed while the launcher runs. The package manager changes
 * first, then the system broadcasts the change with the package in the data, as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageChangeTest {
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
	public void anInstalledAppAppearsAndARemovedOneGoes() {
		Phone.install("com.example.game", "com.example.game.Main", "Game");
		// The package is already known to the package manager here, so the launcher can look up
		// its activity when the broadcast arrives.
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game", false);
		assertNotNull(Desk.item("Game"));
		// The next seat after Notes in reading order.
		assertEquals("0 -1 2,2", Desk.place(Desk.row("com.example.game.Main")));

		// The package leaves the package manager before the removal broadcast, in the same order
		// Android uses.
		shadowOf(Phone.app().getPackageManager()).removePackage("com.example.game");
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.game", false);
		assertNull(Desk.item("Game"));
		// Both the view and every stored row for the package must be gone.
		assertTrue(Desk.rows("packageName=?", "com.example.game").isEmpty());
	}

	@Test
	public void removingAnAppFromAFolderOfTwoOrFromTheDockTidiesUp() {
		// Clock is one of the two apps in the Tools folder, so removing it leaves Calculator alone
		// in the folder.
		shadowOf(Phone.app().getPackageManager()).removePackage("com.android.deskclock");
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.android.deskclock", false);
		// Calculator, left alone, takes the folder's place.
		assertNull(Desk.item("Tools"));
		// itemType=2 rows are folders, so no folder row may remain in the store.
		assertTrue(Desk.rows("itemType=2").isEmpty());
		assertEquals("0 -1 0,2", Desk.place(Desk.row("com.android.calculator2.Calculator")));

		shadowOf(Phone.app().getPackageManager()).removePackage("com.android.mms");
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.android.mms", false);
		assertNull(Desk.item("Messaging"));
		// With Messaging gone from the dock, the stored rows must put Browser at cellX 1 and
		// Camera at cellX 2.
		assertEquals(1, (int) Desk.row("com.android.browser.BrowserActivity").getAsInteger("cellX"));
		assertEquals(2, (int) Desk.row("com.android.camera.Camera").getAsInteger("cellX"));
	}

	@Test
	public void removingAnAppFromAFolderOfThreeMovesTheOthersUpInTheStoreToo() {
		// Dropping Notes on Tools makes a folder of three, so removing Calculator leaves two
		// children whose stored cellX must close the gap: Clock at 0, Notes at 1.
		Desk.drag(phone, Phone.center(Desk.item("Notes")), Phone.center(Desk.item("Tools")));
		shadowOf(Phone.app().getPackageManager()).removePackage("com.android.calculator2");
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.android.calculator2", false);
		assertEquals(0, (int) Desk.row("com.android.deskclock.DeskClock").getAsInteger("cellX"));
		assertEquals(1, (int) Desk.row("com.example.notes.NotesActivity").getAsInteger("cellX"));
	}

	@Test
	public void anUpdatedAppKeepsItsPlaceWithItsNewLabelAndNewActivities() {
		// An update: the old package goes with EXTRA_REPLACING, the new one comes the same way.
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes", true);
		// A removal marked as replacing must leave the item in place; the package is still in the
		// package manager at this point.
		assertNotNull(Desk.item("Notes"));
		ActivityInfo notes = shadowOf(Phone.app().getPackageManager())
				.getInternalMutablePackageInfo("com.example.notes").activities[0];
		// The label is changed directly in the shadow's package info, as an update with a new
		// label would leave it.
		notes.nonLocalizedLabel = "Notepad";
		// The update also brings a second activity, Sketch, in the same package.
		Phone.install("com.example.notes", "com.example.notes.Sketch", "Sketch");
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes", true);

		assertNull(Desk.item("Notes"));
		// The existing row keeps its seat at 1,2 and takes the new title, while Sketch gets the
		// next free seat, 2,2.
		assertEquals("0 -1 1,2", Desk.place(Desk.row("com.example.notes.NotesActivity")));
		assertEquals("Notepad", Desk.row("com.example.notes.NotesActivity").getAsString("title"));
		assertNotNull(Desk.item("Notepad"));
		assertEquals("0 -1 2,2", Desk.place(Desk.row("com.example.notes.Sketch")));
	}

	/**
	 * Builds the intent with a package: URI holding the package name, adds EXTRA_REPLACING only
	 * for updates, and waits until the launcher has handled the broadcast.
	 */
	private static void broadcast(String action, String pkg, boolean replacing) {
		Intent intent = new Intent(action, Uri.fromParts("package", pkg, null));
		if (replacing) {
			intent.putExtra(Intent.EXTRA_REPLACING, true);
		}
		Phone.app().sendBroadcast(intent);
		Phone.settle();
	}
}
