/*
 * Tests the launcher's content provider through the app's ContentResolver, after Phone.boot in
 * setUp has given it its seeded table of 11 rows on screens -100 and 0. The first test runs
 * insert, getType, query, update, a batch and delete on the table URI and on item URIs, checking
 * each count. The second shows an item URI confining every operation to its row, caller ids being
 * kept and observers being told per change. The third shows a failing batch rolled back and
 * unknown URIs or columns refused with IllegalArgumentException.
 */
package com.obtatec.navil.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.obtatec.navil.Phone;
import com.obtatec.navil.db.LauncherProvider.Favorite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The provider of the layout table on content://com.obtatec.navil.provider/favorites. */
@RunWith(RobolectricTestRunner.class)
public class LauncherProviderTest {
	private ContentResolver cr;

	@Before
	public void setUp() {
		Phone.boot();
		cr = Phone.app().getContentResolver();
	}

	/**
	 * A negative id leaves _id out so the provider picks one; 0 and up are put. Screen 1 keeps
	 * these rows apart from the seeded ones, so "screen=1" selects only them.
	 */
	private static ContentValues row(long id, String title) {
		ContentValues cv = new ContentValues();
		if (id >= 0) {
			cv.put("_id", id);
		}
		cv.put("title", title);
		cv.put("itemType", 1);
		cv.put("screen", 1);
		cv.put("cellX", 0);
		cv.put("cellY", 3);
		return cv;
	}

	private static Uri item(long id) {
		return ContentUris.withAppendedId(Favorite.CONTENT_URI, id);
	}

	@Test
	public void answersOnTheTableAndItemUris() throws Exception {
		Uri added = cr.insert(Favorite.CONTENT_URI, row(-1, "Maps"));
		long id = ContentUris.parseId(added);
		assertEquals(item(id), added);
		assertEquals(Favorite.CONTENT_TYPE, cr.getType(Favorite.CONTENT_URI));
		assertEquals(Favorite.CONTENT_ITEM_TYPE, cr.getType(added));

		Cursor c = cr.query(added, new String[] {"title", "spanX", "container", "appWidgetId"}, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Columns the insert left unset come back as spanX 1, container -1 and appWidgetId -1.
		assertEquals("Maps 1 -1 -1", c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3));
		c.close();

		ContentValues moved = new ContentValues();
		moved.put("cellX", 2);
		assertEquals(1, cr.update(added, moved, null, null));
		// The table URI updates every row: the 11 seeded rows plus Maps gives 12.
		assertEquals(12, cr.update(Favorite.CONTENT_URI, moved, null, null));

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(Favorite.CONTENT_URI).withValues(row(100, "Notes")).build());
		ops.add(ContentProviderOperation.newDelete(added).build());
		assertEquals(2, cr.applyBatch(LauncherProvider.AUTHORITY, ops).length);
		// Notes was inserted after the update, so its cellX is still 0; Maps is gone.
		assertEquals(Arrays.asList("Notes 1 -1 1 0 3"), Db.rows(Db.ROW, "screen=1"));

		assertEquals(1, cr.delete(item(100), null, null));
		// Of 12 rows after the batch, deleting Notes leaves the 11 seeded ones.
		assertEquals(11, cr.delete(Favorite.CONTENT_URI, null, null));
	}

	/**
	 * An item URI keeps every operation to its row, whatever the selection adds; a caller's _id
	 * is kept, 0 included, and an insert, update or delete tells the observers of the table.
	 */
	@Test
	public void itemUriKeepsToItsRowAndInsertKeepsTheId() {
		ArrayList<Uri> told = new ArrayList<Uri>();
		cr.registerContentObserver(Favorite.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				told.add(uri);
			}
		});
		// An explicit _id of 0 is kept, not treated as "no id".
		assertEquals(item(0), cr.insert(Favorite.CONTENT_URI, row(0, "Zero")));
		assertEquals(item(50), cr.insert(Favorite.CONTENT_URI, row(50, "Fifty")));
		// The observer list is read only after Phone.idle has run pending work.
		Phone.idle();
		assertEquals(Arrays.asList(item(0), item(50)), told);

		ContentValues moved = new ContentValues();
		moved.put("cellX", 3);
		// "OR 1=1" alone would match every row; the count of 1 shows the item URI's id still
		// bounds the update.
		assertEquals(1, cr.update(item(50), moved, "title=? OR 1=1", new String[] {"none"}));
		assertEquals(Arrays.asList("Zero 1 -1 1 0 3", "Fifty 1 -1 1 3 3"), Db.rows(Db.ROW, "screen=1"));
		// Item 50 is titled Fifty, so the id and the selection together match nothing.
		assertEquals(0, cr.delete(item(50), "title=?", new String[] {"Zero"}));
		assertEquals(1, cr.delete(item(0), "title=? OR 1=1", new String[] {"none"}));
		Phone.idle();
		// Each insert, update and delete gave one notification carrying the item's own URI.
		assertEquals(Arrays.asList(item(0), item(50), item(50), item(0)), told);
		Cursor c = cr.query(item(50), null, "title=?", new String[] {"Gallery"}, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	/** A failing operation rolls the whole batch back; unknown URIs and columns are refused. */
	@Test
	public void refusesWhatItDoesNotServe() throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(Favorite.CONTENT_URI).withValues(row(60, "Kept?")).build());
		ops.add(ContentProviderOperation.newInsert(Favorite.CONTENT_URI).withValues(row(60, "Twice")).build());
		// The second insert reuses _id 60 and fails; the batch returns null and the first insert
		// is undone, so screen 1 stays empty.
		assertNull(cr.applyBatch(LauncherProvider.AUTHORITY, ops));
		assertEquals(Collections.emptyList(), Db.rows(Db.ROW, "screen=1"));

		// Same authority, but a path the provider does not serve.
		Uri other = Uri.parse("content://" + LauncherProvider.AUTHORITY + "/workspace");
		for (Runnable r : new Runnable[] {
				() -> cr.insert(item(70), row(-1, "Item")),
				() -> cr.insert(other, row(-1, "Other")),
				() -> cr.getType(other),
				() -> cr.query(other, null, null, null, null),
				() -> cr.update(other, row(-1, "Other"), null, null),
				() -> cr.delete(other, null, null),
				() -> cr.query(Favorite.CONTENT_URI, new String[] {"secret"}, null, null, null)}) {
			// fail() throws AssertionError, which the catch below does not take, so a call that
			// succeeds ends the test.
			try {
				r.run();
				fail();
			} catch (IllegalArgumentException expected) {
				assertTrue(true);
			}
		}
	}
}
