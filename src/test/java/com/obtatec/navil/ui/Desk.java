package com.obtatec.navil.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obtatec.navil.Phone;
import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.db.LauncherProvider;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.workspace.FolderSView;

import java.util.ArrayList;

/** What the tests of the home screen share: finding items, the finger held on the glass, rows. */
final class Desk {
	private Desk() {
	}

	/** The item with this title on a desktop page, in the dock or in a desktop folder. */
	static SView item(String title) {
		return Phone.onGL(() -> {
			ArrayList<SView> all = new ArrayList<SView>();
			for (int p = 0; p < LayerManager.getDesktopLayer().getPageCount(); p++) {
				for (SView sv : LayerManager.getDesktopLayer().getPageContent(p)) {
					all.add(sv);
					if (sv instanceof FolderSView) {
						all.addAll(((FolderSView) sv).getFolderChildren());
					}
				}
			}
			all.addAll(LayerManager.getHotSeatLayer().getChildren());
			for (SView sv : all) {
				if (title.equals(((BasicInfo) sv.getInfo()).getTitle())) {
					return sv;
				}
			}
			return null;
		});
	}

	static BasicInfo info(String title) {
		return (BasicInfo) item(title).getInfo();
	}

	/** Puts a finger on p and keeps it there past the long-press timeout. */
	static void press(Phone phone, int[] p) {
		phone.touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		sleep(1000);
	}

	/**
	 * Moves the finger to "to" in steps and rests there, then stirs it by a pixel and rests again,
	 * as a finger never holds still: an area that opened meanwhile (a folder closing) sees it.
	 */
	static void moveTo(Phone phone, int[] from, int[] to) {
		for (int i = 1; i <= 10; i++) {
			phone.touch(MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 10f,
					from[1] + (to[1] - from[1]) * i / 10f);
		}
		sleep(800);
		phone.touch(MotionEvent.ACTION_MOVE, to[0] + 1, to[1]);
		phone.touch(MotionEvent.ACTION_MOVE, to[0], to[1]);
		sleep(600);
	}

	static void release(Phone phone, int[] p) {
		phone.touch(MotionEvent.ACTION_UP, p[0], p[1]);
		Phone.settle();
	}

	static void drag(Phone phone, int[] from, int[] to) {
		press(phone, from);
		moveTo(phone, from, to);
		release(phone, to);
	}

	static void key(Phone phone, int code) {
		phone.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		phone.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		Phone.settle();
	}

	static void sleep(long ms) {
		long end = System.currentTimeMillis() + ms;
		Phone.waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** The favorites rows that match the selection, each as its column values. */
	static ArrayList<ContentValues> rows(String selection, String... args) {
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		Cursor c = Phone.app().getContentResolver().query(LauncherProvider.Favorite.CONTENT_URI, null,
				selection, args, null);
		while (c.moveToNext()) {
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, row);
			rows.add(row);
		}
		c.close();
		return rows;
	}

	/** The one row of the app whose activity is cls. */
	static ContentValues row(String cls) {
		ArrayList<ContentValues> rows = rows("className=?", cls);
		if (rows.size() != 1) {
			throw new AssertionError(rows.size() + " rows for " + cls);
		}
		return rows.get(0);
	}

	/** "screen container cellX,cellY" of a row. */
	static String place(ContentValues row) {
		return row.getAsInteger("screen") + " " + row.getAsLong("container") + " "
				+ row.getAsInteger("cellX") + "," + row.getAsInteger("cellY");
	}
}
