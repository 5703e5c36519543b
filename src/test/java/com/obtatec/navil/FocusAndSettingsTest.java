/*
 * Tests that window focus changes send broadcasts and that the guest-mode and vibration settings
 * reach the static flags in G and change how touches behave. Each test boots and starts a fresh
 * Phone and stops it afterwards. Helpers find a desktop icon on page 0 by its title, hold a touch
 * on it for about a second, and read the newest broadcast the application sent.
 */
package com.obtatec.navil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;

import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.framework.TextSView;
import com.obtatec.navil.ui.workspace.FolderCenterLayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Focus broadcasts; the guest-mode and vibration settings. */
@RunWith(RobolectricTestRunner.class)
public class FocusAndSettingsTest {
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
	public void focusChangesAreBroadcast() {
		phone.controller.windowFocusChanged(true);
		assertEquals("android.intent.action.NAVIL_FOCUS", lastBroadcast().getAction());
		phone.controller.windowFocusChanged(false);
		assertEquals("android.intent.action.NAVIL_LOSE_FOCUS", lastBroadcast().getAction());

		// Behind a locked keyguard the broadcast on losing focus carries no action.
		shadowOf((KeyguardManager) phone.activity.getSystemService(Context.KEYGUARD_SERVICE))
				.setKeyguardLocked(true);
		phone.controller.windowFocusChanged(true);
		phone.controller.windowFocusChanged(false);
		assertNull(lastBroadcast().getAction());
		// Four focus changes were made, two of them behind the keyguard, and each one must have
		// sent exactly one broadcast.
		assertEquals(4, shadowOf(Phone.app()).getBroadcastIntents().size());
	}

	@Test
	public void guestModeStopsLongPressDragsAndTheVibrationSwitchIsFollowed() {
		// Writing the settings does not set the flags in G by itself, so the test polls until both
		// flags read true before it goes on.
		Settings.Secure.putInt(Phone.app().getContentResolver(), "gionee_guest_mode", 1);
		Settings.System.putInt(Phone.app().getContentResolver(), "selectapp_vibration_enabled", 1);
		Phone.waitUntil(() -> G.sGioneeGuestModeEnabled && G.sVibrationOpen);

		// With guest mode on, a long press on an icon must neither start a drag nor enter edit
		// mode.
		longPress(Phone.center(item("Notes")));
		assertFalse(LayerManager.getDragLayer().isDragging());
		assertFalse(G.sEditMode);

		// The vibration flag must also follow the setting back to off, not just on.
		Settings.System.putInt(Phone.app().getContentResolver(), "selectapp_vibration_enabled", 0);
		Phone.waitUntil(() -> !G.sVibrationOpen);
	}

	@Test
	public void enteringGuestModeLeavesEditModeAndClosesAndBlocksTheRenameDialog() {
		// The long press enters edit mode and the tap opens the Tools folder, so tapping the
		// folder's title below opens the rename dialog.
		longPress(Phone.center(item("Notes")));
		phone.tap(Phone.center(item("Tools")));
		assertTrue(G.sEditMode);
		// The folder's title is the first TextSView inside the FolderCenterLayer among the folder
		// layer's children. It is null if there is none.
		TextSView title = Phone.onGL(() -> {
			for (SView sv : LayerManager.getFolderLayer().getChildren()) {
				if (sv instanceof FolderCenterLayer) {
					for (SView child : ((FolderCenterLayer) sv).getChildren()) {
						if (child instanceof TextSView) {
							return (TextSView) child;
						}
					}
				}
			}
			return null;
		});
		phone.tap(Phone.center(title));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());

		// Settling after the flag flips lets the launcher finish leaving edit mode and dismissing
		// the dialog before the asserts run.
		Settings.Secure.putInt(Phone.app().getContentResolver(), "gionee_guest_mode", 1);
		Phone.waitUntil(() -> G.sGioneeGuestModeEnabled);
		Phone.settle();
		assertFalse(G.sEditMode);
		assertFalse(dialog.isShowing());
		// A second tap on the title must not create a new dialog. The latest dialog stays the same
		// hidden instance.
		phone.tap(Phone.center(title));
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(dialog.isShowing());
	}

	/**
	 * Holds the finger down for one second of wall-clock time by polling, then lifts it and
	 * settles, so the press lasts well past a single tap.
	 */
	private void longPress(int[] p) {
		phone.touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		long end = System.currentTimeMillis() + 1000;
		Phone.waitUntil(() -> System.currentTimeMillis() > end);
		phone.touch(MotionEvent.ACTION_UP, p[0], p[1]);
		Phone.settle();
	}

	/**
	 * Returns the newest intent the application has broadcast. With none sent, sent.get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	private static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(Phone.app()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	/**
	 * Searches only desktop page 0 and returns null when no title matches. Each item's info is
	 * cast to BasicInfo.
	 */
	private static SView item(String title) {
		return Phone.onGL(() -> {
			for (SView sv : LayerManager.getDesktopLayer().getPageContent(0)) {
				if (title.equals(((BasicInfo) sv.getInfo()).getTitle())) {
					return sv;
				}
			}
			return null;
		});
	}
}
