package com.obtatec.navil.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.obtatec.navil.G;
import com.obtatec.navil.Phone;
import com.obtatec.navil.R;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.workspace.FolderSView;
import com.obtatec.navil.ui.workspace.PageUtils;
import com.obtatec.navil.utils.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * A long press lifts an icon, the drop pushes, merges or docks it. Page 0 holds, in
 * reading order from the bottom row up, Gallery (0,3), Music (1,3), Email (2,3), Settings (3,3),
 * the folder Tools (0,2) with Calculator and Clock, and Notes (1,2); the dock Phone, Messaging,
 * Browser and Camera.
 */
@RunWith(RobolectricTestRunner.class)
public class DragDropTest {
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
	public void longPressLiftsTheIconWhichFollowsTheFinger() {
		SView notes = Desk.item("Notes");
		int[] at = Phone.center(notes);
		Desk.press(phone, at);
		assertTrue(G.sEditMode);
		assertSame(LayerManager.getDragLayer(), Phone.onGL(() -> notes.getOwner()));
		int[] lifted = Phone.center(notes);

		int[] to = {at[0] + 100, at[1] - 60};
		Desk.moveTo(phone, at, to);
		int[] moved = Phone.center(notes);
		assertArrayEquals(new int[] {lifted[0] + 100, lifted[1] - 60}, moved);

		Desk.moveTo(phone, to, at);
		Desk.release(phone, at);
		assertEquals("0 -1 1,2", Desk.place(Desk.row("com.example.notes.NotesActivity")));
	}

	@Test
	public void dropBesideAnIconPushesTheOthersAlongReadingOrder() {
		SView gallery = Desk.item("Gallery");
		int[] g = Phone.center(gallery);
		int[] s = Phone.center(Desk.item("Settings"));
		// Left of Gallery's centre by more than a fifth of its width: a push, not a merge.
		int[] to = {g[0] - 25, g[1]};
		Desk.press(phone, s);
		Desk.moveTo(phone, s, to);
		// While the finger rests, the items make room: Gallery has moved one seat on.
		assertEquals(1, Desk.info("Gallery").getCellX());
		Desk.release(phone, to);

		assertEquals("0 -1 0,3", Desk.place(Desk.row("com.android.settings.Settings")));
		assertEquals("0 -1 1,3", Desk.place(Desk.row("com.android.gallery3d.app.Gallery")));
		assertEquals("0 -1 2,3", Desk.place(Desk.row("com.android.music.MusicBrowserActivity")));
		assertEquals("0 -1 3,3", Desk.place(Desk.row("com.android.email.activity.Welcome")));
		// The icon itself moved on the screen, one cell to the right.
		assertEquals(g[0] + 80, Phone.center(gallery)[0], 1);
	}

	@Test
	public void holdingOverAnIconHighlightsItAndTheDropMakesAFolder() {
		SView gallery = Desk.item("Gallery");
		int[] g = Phone.center(gallery);
		int[] n = Phone.center(Desk.item("Notes"));
		Desk.press(phone, n);
		Desk.moveTo(phone, n, g);
		// MergeAnimator.mergeIn grows the target.
		assertEquals(1.2f, Phone.onGL(() -> gallery.getScaleX()), 0.001f);
		Desk.release(phone, g);
		assertEquals(1f, Phone.onGL(() -> gallery.getScaleX()), 0.001f);

		String title = Phone.app().getString(R.string.default_folder_title);
		FolderSView folder = (FolderSView) Desk.item(title);
		assertEquals(2, folder.getFolderChildCount());
		ArrayList<ContentValues> folders = Desk.rows("itemType=2 and title=?", title);
		assertEquals(1, folders.size());
		ContentValues row = folders.get(0);
		assertEquals("0 -1 0,3", Desk.place(row));
		long id = row.getAsLong("_id");
		assertEquals(id, (long) Desk.row("com.android.gallery3d.app.Gallery").getAsLong("container"));
		assertEquals(id, (long) Desk.row("com.example.notes.NotesActivity").getAsLong("container"));
	}

	@Test
	public void mergeRulesForFolders() {
		// An app dropped on a folder joins it.
		Desk.drag(phone, Phone.center(Desk.item("Notes")), Phone.center(Desk.item("Tools")));
		long tools = Desk.rows("title=?", "Tools").get(0).getAsLong("_id");
		assertEquals(tools, (long) Desk.row("com.example.notes.NotesActivity").getAsLong("container"));
		assertEquals(3, ((FolderSView) Desk.item("Tools")).getFolderChildCount());

		// A folder dropped on an app takes its seat instead: folders never merge.
		Desk.drag(phone, Phone.center(Desk.item("Tools")), Phone.center(Desk.item("Music")));
		assertEquals(1, Desk.rows("itemType=2").size());
		assertEquals(-1L, (long) Desk.row("com.android.music.MusicBrowserActivity").getAsLong("container"));
		assertEquals("0 -1 1,3", Desk.place(Desk.rows("title=?", "Tools").get(0)));
	}

	@Test
	public void dropOnTheDockTakesTheSeatUnderTheFinger() {
		// The dock is full; Camera leaves it first.
		Desk.drag(phone, Phone.center(Desk.item("Camera")), new int[] {200, 150});
		assertEquals(0, (int) Desk.row("com.android.camera.Camera").getAsInteger("screen"));

		int[] phoneApp = Phone.center(Desk.item("Phone"));
		int[] messaging = Phone.center(Desk.item("Messaging"));
		int[] between = {(phoneApp[0] + messaging[0]) / 2, phoneApp[1]};
		Desk.drag(phone, Phone.center(Desk.item("Email")), between);

		assertEquals("-100 -1 1", dockSeat("com.android.email.activity.Welcome"));
		assertEquals("-100 -1 0", dockSeat("com.android.contacts.activities.DialtactsActivity"));
		assertEquals("-100 -1 2", dockSeat("com.android.mms.ui.BootActivity"));
		assertEquals("-100 -1 3", dockSeat("com.android.browser.BrowserActivity"));
		assertEquals(4, Phone.onGL(() -> LayerManager.getHotSeatLayer().getChildCount()).intValue());
	}

	@Test
	public void draggingOutTheLastButOneChildReplacesTheFolderByTheOther() {
		SView tools = Desk.item("Tools");
		phone.tap(Phone.center(tools));
		assertTrue(Phone.onGL(() -> LayerManager.getFolderLayer().isVisible()));
		SView calculator = Desk.item("Calculator");
		Desk.drag(phone, Phone.center(calculator), new int[] {200, 120});

		assertNull(Desk.item("Tools"));
		assertTrue(Desk.rows("itemType=2").isEmpty());
		// Clock takes the folder's cell; Calculator is dropped after it, pushing Notes on.
		assertEquals("0 -1 0,2", Desk.place(Desk.row("com.android.deskclock.DeskClock")));
		assertEquals("0 -1 1,2", Desk.place(Desk.row("com.android.calculator2.Calculator")));
		assertEquals("0 -1 2,2", Desk.place(Desk.row("com.example.notes.NotesActivity")));
		assertSame(Phone.onGL(() -> LayerManager.getDesktopLayer().getPage(0)), Phone.onGL(() -> calculator.getOwner()));
	}

	@Test
	public void seatsCountRowsFromTheBottomAndPushFlowsTowardTheGap() {
		// 4 x 4: seat 1 (x 1, y 0) is the second seat of the bottom row.
		assertEquals(13, PageUtils.convertToNavilSeat(1, 4, 4));
		assertEquals(1, PageUtils.convertToNavilSeat(13, 4, 4));
		assertEquals(0, PageUtils.convertToNavilSeat(12, 4, 4));
		// Opening seat 0 with the gap at seat 3 moves 2 to 3, 1 to 2, 0 to 1.
		assertArrayEquals(new int[] {3, 2, 1, 0}, Utilities.flowSequence(0, 3));
		assertArrayEquals(new int[] {1, 2, 3}, Utilities.flowSequence(3, 1));
		assertArrayEquals(new int[] {2}, Utilities.flowSequence(2, 2));
	}

	private static String dockSeat(String cls) {
		ContentValues row = Desk.row(cls);
		return row.getAsInteger("screen") + " " + row.getAsLong("container") + " "
				+ row.getAsInteger("cellX");
	}
}
