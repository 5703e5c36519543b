/*
 * Tests the info zone at the top of the home screen. A downward pull is handed to a stub
 * lock-screen service, and a ViewFlipper message panel shows the music app's widget depending on
 * playback, the recents panel and new-event broadcasts. setUp only boots and registers stubs for
 * the two bound services, the widget provider and one recent task. Each test then creates and
 * starts its own Phone, so state such as playing can be set before the launcher starts. pull feeds
 * raw MotionEvents to G.sRootView and records whether desktop touch was enabled while the finger
 * was still down.
 */
package com.obtatec.navil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.android.internal.policy.impl.keyguard.INavilLockScreenService;
import com.android.music.IMediaPlaybackService;
import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The info zone at the top of the home screen: pull down to lock, the music widget, messages. */
@RunWith(RobolectricTestRunner.class)
public class InfoZoneTest {
	private static final String MUSIC = "com.android.music";
	private static final String MUSIC_WIDGET = "com.android.music.MediaAppWidgetProvider";

	/**
	 * Calls made to the lock-screen stub, in order, each stored as text so a test can compare the
	 * whole sequence at once.
	 */
	private final List<String> lockScreen = new ArrayList<String>();
	/**
	 * Volatile, so a value the test writes is seen by whichever thread calls the stub's isPlaying.
	 */
	private volatile boolean playing;
	/**
	 * Set by pull just before the finger lifts, while the drag is still in progress.
	 */
	private boolean desktopTouchableWhileHeld;
	private Phone phone;

	/**
	 * The phone's lock screen serves the drag, the music app its playback state and its widget; a
	 * gallery task is in the recents, so HOME shows the recents panel.
	 */
	@Before
	public void setUp() {
		// The returned Phone is not kept, since every test constructs its own Phone after this
		// set-up.
		Phone.boot();
		shadowOf(Phone.app()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.internal.policy.impl.keyguard.NavilLockScreenService"),
				new ComponentName("android", "com.android.internal.policy.impl.keyguard.NavilLockScreenService"),
				new INavilLockScreenService.Stub() {
					public void lockNow() {
						lockScreen.add("lockNow");
					}

					public void actionMove(float distanceY) {
						lockScreen.add("move " + distanceY);
					}

					public void actionUp(int velocityY) {
						// Any downward velocity is recorded as the same text, so the assertions do
						// not depend on the exact velocity measured.
						lockScreen.add(velocityY > 0 ? "up downwards" : "up " + velocityY);
					}
				});
		ComponentName service = new ComponentName(MUSIC, "com.android.music.MediaPlaybackService");
		shadowOf(Phone.app()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent().setComponent(service), service, new IMediaPlaybackService.Stub() {
					public boolean isPlaying() {
						return playing;
					}
				});
		// Installs the music widget provider so the music widget can be shown, unlike the unknown
		// widget class sent in a later test.
		AppWidgetProviderInfo widget = new AppWidgetProviderInfo();
		widget.provider = new ComponentName(MUSIC, MUSIC_WIDGET);
		shadowOf(AppWidgetManager.getInstance(Phone.app())).addInstalledProvider(widget);
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.taskId = 7;
		task.baseIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName("com.android.gallery3d", "com.android.gallery3d.app.Gallery"));
		shadowOf((ActivityManager) Phone.app().getSystemService(Context.ACTIVITY_SERVICE))
				.setRecentTasks(Collections.singletonList(task));
	}

	@After
	public void tearDown() {
		phone.stop();
	}

	@Test
	public void pullDownHandsTheDragToTheLockScreen() {
		phone = new Phone().start();
		// Expected sequence: at 20 px the drag stays with the zone. At 60 px, past 50, the stub
		// gets lockNow and then that move, followed by the 120 px move and the lift. Desktop touch
		// is off during the drag and back on afterwards.
		pull(20, 60, 120);
		assertEquals(Arrays.asList("lockNow", "move 60.0", "move 120.0", "up downwards"), lockScreen);
		assertFalse(desktopTouchableWhileHeld);
		assertTrue(Phone.onGL(() -> Utilities.isTouchEnabled()));
	}

	/** Up to 50 px the touch stays with the info zone; with a folder open a pull only closes it. */
	@Test
	public void shortPullOrPullOverOpenFolderDoesNotLock() {
		phone = new Phone().start();
		// Neither move goes past 50 px, so nothing reaches the lock screen and the desktop stays
		// touchable.
		pull(30, 50);
		assertEquals(Arrays.asList(), lockScreen);
		assertTrue(desktopTouchableWhileHeld);

		SView tools = Phone.onGL(() -> {
			for (SView sv : LayerManager.getDesktopLayer().getPageContent(0)) {
				if ("Tools".equals(((BasicInfo) sv.getInfo()).getTitle())) {
					return sv;
				}
			}
			return null;
		});
		phone.tap(Phone.center(tools));
		assertTrue(Phone.onGL(() -> LayerManager.getFolderLayer().isVisible()));
		// With the folder open, the same kind of long pull only closes the folder and still sends
		// nothing to the lock screen.
		pull(60, 120);
		Phone.settle();
		assertEquals(Arrays.asList(), lockScreen);
		assertFalse(Phone.onGL(() -> LayerManager.getFolderLayer().isVisible()));
	}

	@Test
	public void playingMusicShowsItsWidgetOnResume() {
		// Playback must be set before start so that the resume finds music playing.
		playing = true;
		phone = new Phone().start();
		assertEquals(MUSIC_WIDGET, shownWidget());
	}

	/** The recents panel hides the widget until it closes; once music stops, leaving home drops it. */
	@Test
	public void musicWidgetFollowsRecentsPanelAndPlayback() {
		playing = true;
		phone = new Phone().start();
		// The first HOME opens the recents panel, which hides the widget. The second HOME closes
		// it, and the widget shows again.
		pressHome();
		assertEquals(View.INVISIBLE, panel().getCurrentView().getVisibility());
		pressHome();
		assertEquals(View.VISIBLE, panel().getCurrentView().getVisibility());

		playing = false;
		// Running through the whole pause, stop, restart, start and resume cycle with music
		// stopped must leave the panel empty.
		phone.controller.pause().stop();
		Phone.settle();
		phone.controller.restart().start().resume();
		Phone.settle();
		assertEquals(0, panel().getChildCount());
	}

	@Test
	public void newEventBroadcastShowsTheWidget() {
		phone = new Phone().start();
		// Without playback nothing is shown until an event arrives.
		assertEquals(null, shownWidget());
		newEvent(MUSIC, MUSIC_WIDGET);
		assertEquals(MUSIC_WIDGET, shownWidget());
	}

	/**
	 * Only the music app may show a message on the home screen, only a widget it has, once, and
	 * not while the recents panel shows.
	 */
	@Test
	public void newEventsFromOthersForMissingWidgetsRepeatedOrUnderRecentsAreNotShown() {
		phone = new Phone().start();
		// Events arriving while recents shows are dropped and not shown later either. The second
		// HOME closes the panel before the next checks.
		pressHome();
		newEvent(MUSIC, MUSIC_WIDGET);
		assertEquals(null, shownWidget());
		pressHome();

		// One event comes from another package and one names a widget class that is not installed,
		// so neither is shown.
		newEvent("com.android.mms", MUSIC_WIDGET);
		newEvent(MUSIC, "com.android.music.NoSuchWidget");
		assertEquals(null, shownWidget());

		// Sending the same event twice must still add only one child to the panel.
		newEvent(MUSIC, MUSIC_WIDGET);
		newEvent(MUSIC, MUSIC_WIDGET);
		assertEquals(MUSIC_WIDGET, shownWidget());
		assertEquals(1, panel().getChildCount());
	}

	private ViewFlipper panel() {
		return phone.activity.findViewById(R.id.zzzzz_gn_navil_new_msg_panel);
	}

	/** The provider class of the widget the message panel shows, or null. */
	private String shownWidget() {
		ViewFlipper panel = panel();
		// Returns null when the panel is hidden or its current child is not a widget host view.
		if (panel.getVisibility() != View.VISIBLE || !(panel.getCurrentView() instanceof AppWidgetHostView)) {
			return null;
		}
		return ((AppWidgetHostView) panel.getCurrentView()).getAppWidgetInfo().provider.getClassName();
	}

	private void newEvent(String pkg, String widget) {
		// The sender's package and the widget class travel in the package and wgt_cls extras.
		Phone.app().sendBroadcast(new Intent("gionee.infozone.action.NEW_EVENT").putExtra("package", pkg)
				.putExtra("wgt_cls", widget));
		Phone.settle();
	}

	private void pressHome() {
		phone.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
		phone.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
		Phone.settle();
	}

	/** A finger on the middle of the info zone, moved down by each distance in turn, then lifted. */
	private void pull(float... distances) {
		View zone = phone.activity.getInfoZoneContainerView();
		int[] loc = new int[2];
		zone.getLocationInWindow(loc);
		// The starting point is the centre of the zone in window coordinates, read from
		// getLocationInWindow.
		float x = loc[0] + zone.getWidth() / 2f;
		float y = loc[1] + zone.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(down, 0, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 0; i < distances.length; i++) {
			touch(down, 16 * (i + 1), MotionEvent.ACTION_MOVE, x, y + distances[i]);
		}
		// Sampled after the last move but before the lift, so it shows whether desktop touch was
		// off while the drag was held.
		desktopTouchableWhileHeld = Phone.onGL(() -> Utilities.isTouchEnabled());
		touch(down, 16 * (distances.length + 1), MotionEvent.ACTION_UP, x, y + distances[distances.length - 1]);
		Phone.onGL(() -> null);
	}

	/**
	 * The event comes from MotionEvent's pool with meta state 0 and is recycled once dispatched.
	 * The phone idles after each event, so every step is handled before the next one.
	 */
	private void touch(long down, long dt, int action, float x, float y) {
		MotionEvent ev = MotionEvent.obtain(down, down + dt, action, x, y, 0);
		G.sRootView.dispatchTouchEvent(ev);
		ev.recycle();
		Phone.idle();
	}
}
