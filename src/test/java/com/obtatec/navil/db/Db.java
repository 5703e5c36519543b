package com.obtatec.navil.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.obtatec.navil.Phone;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** Reads the launcher's table through its provider, and what the home screen shows. */
final class Db {
	private Db() {
	}

	static final String[] ROW = {"title", "itemType", "container", "screen", "cellX", "cellY"};
	static final String[] CELL = {"itemType", "container", "screen", "cellX", "cellY"};

	/** The columns of the rows matching the selection, one string a row, by _id. */
	static List<String> rows(String[] columns, String selection, String... args) {
		ArrayList<String> rows = new ArrayList<String>();
		Cursor c = Phone.app().getContentResolver().query(LauncherProvider.Favorite.CONTENT_URI,
				columns, selection, args, "_id");
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < columns.length; i++) {
				row.append(i == 0 ? "" : " ").append(c.getString(i));
			}
			rows.add(row.toString());
		}
		c.close();
		return rows;
	}

	/** "itemType container screen cellX cellY" of each row of the package. */
	static List<String> rowsOf(String pkg) {
		return rows(CELL, "packageName=?", pkg);
	}

	static long id(String title) {
		Cursor c = Phone.app().getContentResolver().query(LauncherProvider.Favorite.CONTENT_URI,
				new String[] {"_id"}, "title=?", new String[] {title}, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	static void insert(String pkg, String cls, int screen, int cellX, int cellY) {
		ContentValues cv = new ContentValues();
		cv.put("packageName", pkg);
		cv.put("className", cls);
		cv.put("title", cls);
		cv.put("intent", "#Intent;action=android.intent.action.MAIN;component=" + pkg + "/" + cls + ";end");
		cv.put("itemType", 1);
		cv.put("screen", screen);
		cv.put("cellX", cellX);
		cv.put("cellY", cellY);
		Phone.app().getContentResolver().insert(LauncherProvider.Favorite.CONTENT_URI, cv);
	}

	/**
	 * Where the home screen shows each item, by title: "page:x,y", "dock:x,y" or
	 * "folder title:x,y" for a folder's child.
	 */
	static TreeMap<String, String> shown() {
		TreeMap<String, String> shown = new TreeMap<String, String>();
		String place = null;
		String folder = null;
		for (String line : Phone.homeScreen()) {
			if (!line.startsWith(" ")) {
				place = line.startsWith("page ") ? line.substring(5) : line;
				continue;
			}
			String item = line.trim();
			String title = item.substring(0, item.lastIndexOf(" ("));
			String cell = item.substring(item.lastIndexOf(" (") + 2, item.length() - 1);
			if (line.startsWith("      ")) {
				shown.put(title, folder + ":" + cell);
			} else {
				shown.put(title, place + ":" + cell);
				folder = title;
			}
		}
		return shown;
	}
}
