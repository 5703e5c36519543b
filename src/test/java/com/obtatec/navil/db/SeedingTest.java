package com.obtatec.navil.db;

import static org.junit.Assert.assertEquals;

import com.obtatec.navil.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The provider's first run writes the default dock and desktop into a new database. */
@RunWith(RobolectricTestRunner.class)
public class SeedingTest {
	/**
	 * Dock entries take seats 0.. with cellY 0 on screen -100; desktop items fill the page in
	 * document order from the top row, which has the highest cellY; folder children get their
	 * own grid and the folder's _id as container.
	 */
	@Test
	public void firstRunWritesDockDesktopAndFolder() {
		Phone.boot();
		String tools = String.valueOf(Db.id("Tools"));
		assertEquals(Arrays.asList(
				"Phone 1 -1 -100 0 0", "Messaging 1 -1 -100 1 0", "Browser 1 -1 -100 2 0",
				"Camera 1 -1 -100 3 0",
				"Gallery 1 -1 0 0 3", "Music 1 -1 0 1 3", "Email 1 -1 0 2 3", "Settings 1 -1 0 3 3",
				"Tools 2 -1 0 0 2",
				"Calculator 1 " + tools + " 0 0 0", "Clock 1 " + tools + " 0 1 0"),
				Db.rows(Db.ROW, null));
		assertEquals(Arrays.asList("#Intent;action=android.intent.action.MAIN;"
				+ "category=android.intent.category.LAUNCHER;launchFlags=0x10200000;"
				+ "component=com.android.gallery3d/.app.Gallery;end"),
				Db.rows(new String[] {"intent"}, "title=?", "Gallery"));
	}

	/**
	 * An app the phone lacks writes no row but keeps its seat or cell empty, so the entries after
	 * it stay where the file puts them; a missing folder child leaves no gap in the folder.
	 */
	@Test
	public void missingAppsLeaveTheirCellsEmpty() {
		for (String[] app : Phone.APPS) {
			if (!Arrays.asList("Browser", "Music", "Calculator").contains(app[2])) {
				Phone.install(app[0], app[1], app[2]);
			}
		}
		Phone.app().deleteDatabase("navilauncher.db");
		Robolectric.setupContentProvider(LauncherProvider.class, LauncherProvider.AUTHORITY);
		String tools = String.valueOf(Db.id("Tools"));
		assertEquals(Arrays.asList(
				"Phone 1 -1 -100 0 0", "Messaging 1 -1 -100 1 0", "Camera 1 -1 -100 3 0",
				"Gallery 1 -1 0 0 3", "Email 1 -1 0 2 3", "Settings 1 -1 0 3 3",
				"Tools 2 -1 0 0 2", "Clock 1 " + tools + " 0 0 0"),
				Db.rows(Db.ROW, null));
	}
}
