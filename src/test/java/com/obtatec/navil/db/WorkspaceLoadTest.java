package com.obtatec.navil.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obtatec.navil.G;
import com.obtatec.navil.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeMap;

/** The application and the activity start, and the desktop loads from the database. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceLoadTest {
	private static final String STK = "com.android.stk";
	private static final String STK_CLASS = "com.android.stk.StkLauncherActivity";

	private Phone phone;

	@After
	public void tearDown() {
		if (phone != null && phone.controller != null) {
			phone.stop();
		}
	}

	/**
	 * The desktop and the dock show the seeded rows, an installed app without a row gets the next
	 * free cell and a row, and an app listed in apps_hide_from_mainmenu appears nowhere.
	 */
	@Test
	public void startShowsTheSeededLayoutAndEveryOtherApp() {
		Phone.install(STK, STK_CLASS, "SIM Toolkit");
		phone = Phone.boot();
		phone.start();
		assertSame(Phone.app(), G.sNavilApp);
		assertSame(phone.activity, G.sNavilActivity);
		TreeMap<String, String> expected = new TreeMap<String, String>();
		String[][] places = {{"Gallery", "0:0,3"}, {"Music", "0:1,3"}, {"Email", "0:2,3"},
				{"Settings", "0:3,3"}, {"Tools", "0:0,2"}, {"Calculator", "Tools:0,0"},
				{"Clock", "Tools:1,0"}, {"Notes", "0:1,2"}, {"Phone", "dock:0,0"},
				{"Messaging", "dock:1,0"}, {"Browser", "dock:2,0"}, {"Camera", "dock:3,0"}};
		for (String[] p : places) {
			expected.put(p[0], p[1]);
		}
		assertEquals(expected, Db.shown());
		assertEquals(Arrays.asList("1 -1 0 1 2"), Db.rowsOf("com.example.notes"));
		assertEquals(Collections.emptyList(), Db.rowsOf(STK));
	}

	/**
	 * Rows of an app not on the phone or hidden are deleted; two rows on one cell both
	 * show, on cells of their own.
	 */
	@Test
	public void loadDropsMissingAndHiddenAppsAndSeparatesOverlaps() {
		Phone.install(STK, STK_CLASS, "SIM Toolkit");
		phone = Phone.boot();
		Db.insert(STK, STK_CLASS, 0, 3, 2);
		Db.insert("com.example.gone", "com.example.gone.Main", 0, 2, 2);
		Db.insert("com.example.notes", "com.example.notes.NotesActivity", 0, 0, 3);
		phone.start();
		TreeMap<String, String> shown = Db.shown();
		assertFalse(shown.containsKey("SIM Toolkit") || shown.containsKey("com.example.gone.Main"));
		assertEquals(Collections.emptyList(), Db.rowsOf("com.example.gone"));
		assertEquals(Collections.emptyList(), Db.rowsOf(STK));
		assertTrue(shown.containsKey("Gallery") && shown.containsKey("Notes"));
		assertEquals(shown.size(), new HashSet<String>(shown.values()).size());
	}

	/**
	 * A start after a stop, with only the dock left in the table: the desktop still gets a page,
	 * and every other app a cell there and a row.
	 */
	@Test
	public void restartWithOnlyTheDockInTheTable() {
		phone = Phone.boot();
		phone.start();
		phone.stop();
		Phone.app().getContentResolver().delete(LauncherProvider.Favorite.CONTENT_URI, "screen<>?",
				new String[] {"-100"});
		phone.start();
		TreeMap<String, String> shown = Db.shown();
		assertEquals(Phone.APPS.length, shown.size());
		assertEquals("dock:3,0", shown.get("Camera"));
		for (String[] app : Phone.APPS) {
			String[] cell = shown.get(app[2]).split("[:,]");
			String screen = cell[0].equals("dock") ? "-100" : cell[0];
			assertEquals(app[2], Arrays.asList("1 -1 " + screen + " " + cell[1] + " " + cell[2]),
					Db.rowsOf(app[0]));
		}
	}
}
