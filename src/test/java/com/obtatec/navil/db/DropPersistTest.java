package com.obtatec.navil.db;

import static org.junit.Assert.assertEquals;

import com.obtatec.navil.Phone;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.framework.SView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TreeMap;

/** PosPersister: a dropped icon's new cell is written and holds after a restart. */
@RunWith(RobolectricTestRunner.class)
public class DropPersistTest {
	private Phone phone;

	@After
	public void tearDown() {
		phone.stop();
	}

	private static SView icon(String title) {
		return Phone.onGL(() -> {
			for (SView sv : LayerManager.getDesktopLayer().getPageContent(0)) {
				if (title.equals(((BasicInfo) sv.getInfo()).getTitle())) {
					return sv;
				}
			}
			return null;
		});
	}

	/**
	 * Gallery, first of the page, dropped on the empty bottom-right cell goes to the end of the
	 * page's order, after Notes, and the others move up one place.
	 */
	@Test
	public void droppedIconKeepsItsNewCellAfterRestart() {
		phone = Phone.boot();
		phone.start();
		int[] gallery = Phone.center(icon("Gallery"));
		int[] music = Phone.center(icon("Music"));
		int[] tools = Phone.center(icon("Tools"));
		int cellW = music[0] - gallery[0];
		int cellH = tools[1] - gallery[1];
		phone.drag(gallery, new int[] {gallery[0] + 3 * cellW, gallery[1] + 3 * cellH});
		Phone.waitUntil(() -> Db.rowsOf("com.android.gallery3d").equals(Arrays.asList("1 -1 0 1 2")));
		assertEquals(Arrays.asList("1 -1 0 0 3"), Db.rowsOf("com.android.music"));

		phone.stop();
		phone.start();
		TreeMap<String, String> shown = Db.shown();
		assertEquals("0:1,2", shown.get("Gallery"));
		assertEquals("0:0,3", shown.get("Music"));
		assertEquals("0:0,2", shown.get("Notes"));
	}
}
