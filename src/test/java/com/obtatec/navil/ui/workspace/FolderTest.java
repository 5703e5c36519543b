/*
 * Exercises desktop folders through the Phone harness: taps and drags land on screen points from
 * Phone.center, then the GL-side view tree is inspected inside Phone.onGL and the stored
 * favourites through LauncherProvider queries. The helpers item, panel, title and grid walk child
 * lists to find a view, returning null when none matches; item is also used from GestureTest.
 * draw() replays a folder icon onto a proxy canvas that only records where each bitmap goes. Every
 * test boots a fresh Phone, and one stops it partway to install eight more apps before booting
 * again.
 */
package com.obtatec.navil.ui.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.obtatec.navil.G;
import com.obtatec.navil.Phone;
import com.obtatec.navil.R;
import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.db.LauncherProvider;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.framework.CDrawable;
import com.obtatec.navil.ui.framework.LCanvas;
import com.obtatec.navil.ui.framework.PortableBitmap;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.framework.TextSView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * Folders on the desktop. The first page holds the folder Tools (0,2) with Calculator
 * and Clock, Notes (1,2), and Gallery, Music, Email, Settings on row 3.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {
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
	public void tapOpensTheFolderAndAPressOutsideClosesIt() {
		FolderSView tools = (FolderSView) item("Tools");
		phone.tap(Phone.center(tools));

		// The panel only exists once the tap has opened the folder; panel() returns null before
		// that.
		FolderCenterLayer panel = panel();
		assertTrue(LayerManager.getFolderLayer().isVisible());
		assertTrue(panel.isVisible());
		assertFalse(LayerManager.getWorkspaceLayer().isVisible());
		assertEquals("Tools", title(panel).getText().toString());
		ArrayList<String> shown = new ArrayList<String>();
		SGridSView grid = grid(panel);
		// The children are copied on the GL thread so the list can be read safely from the test
		// thread.
		for (SView child : Phone.onGL(() -> new ArrayList<SView>(grid.getChildren()))) {
			shown.add(((BasicInfo) child.getInfo()).getTitle());
		}
		assertEquals(2, shown.size());
		assertTrue(shown.contains("Calculator") && shown.contains("Clock"));

		// A press on the panel's empty cell leaves it open; one outside closes it.
		phone.tap(new int[] {280, Phone.center(grid)[1]});
		assertTrue(LayerManager.getFolderLayer().isVisible());
		// The point (280, 440) lies outside the panel, so this press closes the folder.
		phone.tap(new int[] {280, 440});
		assertFalse(LayerManager.getFolderLayer().isVisible());
		// Closing removes the panel from the folder layer, not just hides it.
		assertNull(panel());
		assertTrue(LayerManager.getWorkspaceLayer().isVisible());
		assertTrue(tools.isVisible());
		// After closing, the info zone must be fully opaque again and back at its resting offset.
		View infoZone = phone.activity.getInfoZoneContainerView();
		assertEquals(1f, infoZone.getAlpha(), 0f);
		assertEquals(0f, infoZone.getTranslationY(), 0f);
	}

	@Test
	public void draggingAChildOutClosesTheFolder() {
		FolderSView tools = (FolderSView) item("Tools");
		phone.tap(Phone.center(tools));
		SView calculator = Phone.onGL(() -> tools.getFolderChildren().get(0));
		int[] from = Phone.center(calculator);
		int[] to = {200, 120};
		// A one-second hold makes the press a long press that lifts Calculator; after the move, an
		// 800 ms wait gives the folder time to close while the drag is still in progress.
		phone.touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
		sleep(1000);
		phone.touch(MotionEvent.ACTION_MOVE, to[0], to[1]);
		sleep(800);
		assertFalse(LayerManager.getFolderLayer().isVisible());
		// The desktop under the finger sees it when it stirs, and takes the drop.
		phone.touch(MotionEvent.ACTION_MOVE, to[0] + 1, to[1]);
		phone.touch(MotionEvent.ACTION_MOVE, to[0], to[1]);
		sleep(600);
		phone.touch(MotionEvent.ACTION_UP, to[0], to[1]);
		Phone.settle();
		assertTrue(LayerManager.getWorkspaceLayer().isVisible());
		// Once the desktop has taken the drop, the app's stored container must be -1.
		assertEquals(-1, rowContainer(((BasicInfo) calculator.getInfo()).getClassName()));
	}

	@Test
	public void panelSitsOnTheFolderOrJustBelowTheStatusBar() {
		// Tools holds two apps, which fit in one row, so the panel should be the title height plus
		// one cell height.
		int height = NavilSettings.getInteger("FOLDER_TITLE_HEIGHT")
				+ NavilSettings.getInteger("FOLDER_CELL_HEIGHT");
		FolderSView tools = (FolderSView) item("Tools");
		phone.tap(Phone.center(tools));
		int[] pos = panel().getPos();
		assertEquals(height, pos[3]);
		// The panel's top plus its height equals the folder's top in window coordinates, so its
		// bottom edge meets the folder.
		assertEquals(location(tools)[1], pos[1] + pos[3]);
		phone.tap(new int[] {280, 440});

		// With eight more apps the page is full; the folder dropped on the app in the top row's
		// first seat takes that seat, where there is no room above it.
		phone.stop();
		for (int i = 0; i < 8; i++) {
			Phone.install("com.example.a" + i, "com.example.a" + i + ".Main", "A" + i);
		}
		phone = Phone.boot().start();
		tools = (FolderSView) item("Tools");
		// Finds the app in seat 0,0, the top row's first seat.
		SView topLeft = Phone.onGL(() -> {
			for (SView sv : LayerManager.getDesktopLayer().getPageContent(0)) {
				BasicInfo info = (BasicInfo) sv.getInfo();
				if (info.getCellX() == 0 && info.getCellY() == 0) {
					return sv;
				}
			}
			return null;
		});
		phone.drag(Phone.center(tools), Phone.center(topLeft));
		int statusBar = NavilSettings.getInteger("STATUS_BAR_HEIGHT");
		// Confirms there is now less room above the folder than the panel needs, so the panel
		// cannot sit on top of it.
		assertTrue(location(tools)[1] - height < statusBar);
		phone.tap(Phone.center(tools));
		pos = panel().getPos();
		// The panel is pushed down to start right at the status bar's bottom edge, with its height
		// unchanged.
		assertEquals(statusBar, pos[1]);
		assertEquals(height, pos[3]);
	}

	@Test
	public void tapOnTheTitleRenamesTheFolder() {
		phone.tap(Phone.center(item("Tools")));
		AlertDialog dialog = openRenameDialog();
		// The name field is found by walking the dialog's view tree, and it starts with the
		// current name.
		EditText name = Phone.find(dialog.getWindow().getDecorView(), EditText.class);
		assertEquals("Tools", name.getText().toString());

		name.setText("Utilities");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();

		assertFalse(dialog.isShowing());
		assertEquals("Utilities", title(panel()).getText().toString());
		// The new name reaches the folder row in the store and the desktop item, as well as the
		// panel title.
		assertEquals("Utilities", folderRowTitle());
		assertNotNull(item("Utilities"));
	}

	@Test
	public void renameRules() {
		phone.tap(Phone.center(item("Tools")));

		// Blanks only: a toast, the name stays.
		AlertDialog dialog = openRenameDialog();
		Phone.find(dialog.getWindow().getDecorView(), EditText.class).setText("   ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
		assertEquals(Phone.app().getString(R.string.folder_rename_empty_warnning),
				ShadowToast.getTextOfLatestToast());
		assertEquals("Tools", folderRowTitle());

		// Cancel keeps the name; the typed text is cut to 36 characters and trimmed.
		dialog = openRenameDialog();
		Phone.find(dialog.getWindow().getDecorView(), EditText.class).setText("Games");
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.settle();
		assertEquals("Tools", folderRowTitle());
		dialog = openRenameDialog();
		Phone.find(dialog.getWindow().getDecorView(), EditText.class)
				.setText(" 123456789 123456789 123456789 12345 789");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
		assertEquals("123456789 123456789 123456789 12345", folderRowTitle());

		// Closing the folder dismisses a dialog still showing.
		dialog = openRenameDialog();
		// Back closes the open folder while the rename dialog is still on screen.
		phone.activity.onBackPressed();
		Phone.settle();
		assertFalse(LayerManager.getFolderLayer().isVisible());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void appsDroppedOnTheFolderJoinItsIconInReadingOrder() {
		FolderSView tools = (FolderSView) item("Tools");
		for (String title : new String[] {"Notes", "Music", "Email"}) {
			phone.drag(Phone.center(item(title)), Phone.center(tools));
		}
		// The fifth child opens a second row: the first four move up a row, the new one is the
		// bottom row's first.
		assertEquals(5, tools.getFolderChildCount());
		assertEquals("0,1", rowCell("com.android.calculator2.Calculator"));
		assertEquals("1,1", rowCell("com.android.deskclock.DeskClock"));
		assertEquals("3,1", rowCell("com.android.music.MusicBrowserActivity"));
		assertEquals("0,0", rowCell("com.android.email.activity.Welcome"));

		// The icon is the folder background with one snap per child, three to a snap row.
		CDrawable bg = G.getDrawable(R.drawable.navil_folder_bg);
		int pad = NavilSettings.getInteger("FOLDER_ICON_SNAP_OUT_PADDING");
		int snapW = NavilSettings.getInteger("FOLDER_ICON_SNAP_WIDTH");
		int snapH = NavilSettings.getInteger("FOLDER_ICON_SNAP_HEIGHTE");
		// The icon area inside the padding is split into a three-by-three grid of cells; each snap
		// is centred in its cell.
		int cellW = (bg.getIntrinsicWidth() - 2 * pad) / 3;
		int cellH = (bg.getIntrinsicHeight() - 2 * pad) / 3;
		// The icon is drawn on the GL thread.
		ArrayList<Rect> drawn = Phone.onGL(() -> draw(((BasicInfo) tools.getInfo()).getIcon()));
		// One background plus one snap for each of the five children.
		assertEquals(6, drawn.size());
		assertEquals(new Rect(0, 0, bg.getIntrinsicWidth(), bg.getIntrinsicHeight()), drawn.get(0));
		for (int i = 0; i < 5; i++) {
			// For example, child 4 sits in column 1 of row 1, so left = cellW + pad + (cellW -
			// snapW) / 2.
			int left = (i % 3) * cellW + pad + (cellW - snapW) / 2;
			int top = (i / 3) * cellH + pad + (cellH - snapH) / 2;
			assertTrue("snap " + i + " " + drawn,
					drawn.contains(new Rect(left, top, left + snapW, top + snapH)));
		}
	}

	/** Where the drawable puts each bitmap, read through a canvas that only records. */
	private static ArrayList<Rect> draw(CDrawable icon) {
		// LCanvas is proxied as an interface. For drawBitmap, a Rect in the third argument is
		// taken as the destination; otherwise the second and third arguments are the x, y of the
		// top-left corner and the bitmap's own size gives the rest. Every other call returns
		// false, 0 or null, so the drawable runs without a real canvas.
		ArrayList<Rect> drawn = new ArrayList<Rect>();
		LCanvas canvas = (LCanvas) Proxy.newProxyInstance(LCanvas.class.getClassLoader(),
				new Class<?>[] {LCanvas.class}, (proxy, method, args) -> {
					if (method.getName().equals("drawBitmap")) {
						PortableBitmap bmp = (PortableBitmap) args[0];
						drawn.add(args[2] instanceof Rect ? new Rect((Rect) args[2])
								: new Rect((Integer) args[1], (Integer) args[2],
										(Integer) args[1] + bmp.getWidth(),
										(Integer) args[2] + bmp.getHeight()));
					}
					return method.getReturnType() == boolean.class ? false
							: method.getReturnType() == int.class ? 0 : null;
				});
		icon.draw(canvas);
		return drawn;
	}

	private AlertDialog openRenameDialog() {
		// Tapping the panel title opens the rename dialog, which is taken as the latest one the
		// shadow has seen.
		phone.tap(Phone.center(title(panel())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * Searches only page 0 of the desktop and matches the stored title exactly.
	 */
	static SView item(String title) {
		return Phone.onGL(() -> {
			for (SView sv : LayerManager.getDesktopLayer().getPageContent(0)) {
				if (title.equals(((BasicInfo) sv.getInfo()).getTitle())) {
					return sv;
				}
			}
			return null;
		});
	}

	static FolderCenterLayer panel() {
		return Phone.onGL(() -> {
			for (SView sv : LayerManager.getFolderLayer().getChildren()) {
				if (sv instanceof FolderCenterLayer) {
					return (FolderCenterLayer) sv;
				}
			}
			return null;
		});
	}

	static TextSView title(FolderCenterLayer panel) {
		return Phone.onGL(() -> {
			for (SView sv : panel.getChildren()) {
				if (sv instanceof TextSView) {
					return (TextSView) sv;
				}
			}
			return null;
		});
	}

	private static SGridSView grid(FolderCenterLayer panel) {
		return Phone.onGL(() -> {
			for (SView sv : panel.getChildren()) {
				if (sv instanceof SGridSView) {
					return (SGridSView) sv;
				}
			}
			return null;
		});
	}

	private static int[] location(SView sv) {
		return Phone.onGL(() -> {
			int[] loc = new int[2];
			sv.getLocationInWindow(loc);
			return loc;
		});
	}

	private static String folderRowTitle() {
		try (Cursor c = Phone.app().getContentResolver().query(LauncherProvider.Favorite.CONTENT_URI,
				new String[] {"title"}, "itemType=2", null, null)) {
			// Exactly one folder row is expected in the store.
			assertEquals(1, c.getCount());
			c.moveToFirst();
			return c.getString(0);
		}
	}

	private static void sleep(long ms) {
		// Waits out the given wall-clock time by polling through Phone.waitUntil.
		long end = System.currentTimeMillis() + ms;
		Phone.waitUntil(() -> System.currentTimeMillis() > end);
	}

	private static long rowContainer(String className) {
		try (Cursor c = Phone.app().getContentResolver().query(LauncherProvider.Favorite.CONTENT_URI,
				new String[] {"container"}, "className=?", new String[] {className}, null)) {
			c.moveToFirst();
			// Reads the container of the first row stored for the class name.
			return c.getLong(0);
		}
	}

	private static String rowCell(String className) {
		try (Cursor c = Phone.app().getContentResolver().query(LauncherProvider.Favorite.CONTENT_URI,
				new String[] {"cellX", "cellY"}, "className=?", new String[] {className}, null)) {
			c.moveToFirst();
			// Returns the stored cell as "cellX,cellY".
			return c.getInt(0) + "," + c.getInt(1);
		}
	}
}
