/*
 * Checks how vertical swipes on the desktop are recognised and what they open. setUp replaces the
 * "statusbar" binder with a proxy that records the name of every method called on it, then boots
 * the launcher. swipe() feeds a touch track through the phone; an open options menu shows up as a
 * second view in the window manager, and an opened notification shade shows up as a recorded call.
 * detectorRules drives Gesture.Detector directly, collecting the gesture codes it reports.
 */
package com.obtatec.navil.ui.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.IInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.internal.statusbar.IStatusBarService;
import com.obtatec.navil.Phone;
import com.obtatec.navil.ui.Gesture;
import com.obtatec.navil.ui.LayerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** A swipe up on the desktop opens the options menu, a swipe down the notification shade. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {
	private Phone phone;
	/** What the launcher asks of the status bar service. */
	private final List<String> statusBar = new ArrayList<String>();

	@Before
	public void setUp() {
		// Registered before Phone.boot(), so the recording service is already in place when the
		// launcher starts.
		ShadowServiceManager.addBinderService("statusbar", IStatusBarService.class,
				(IInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] {IStatusBarService.class}, (proxy, method, args) -> {
							statusBar.add(method.getName());
							// Every call on the service returns null, which is enough for void
							// methods such as expandNotificationsPanel.
							return null;
						}));
		phone = Phone.boot().start();
	}

	@After
	public void tearDown() {
		phone.stop();
	}

	@Test
	public void swipeUpOpensTheOptionsMenuAndSwipeDownTheShade() {
		swipe(280, 250, 280, 100);
		List<View> windows = windows();
		// The activity's own window plus the options menu window.
		assertEquals(2, windows.size());
		ArrayList<String> items = new ArrayList<String>();
		texts(windows.get(1), items);
		// The visible texts of the menu window, read depth first in tree order.
		assertEquals(List.of("Wallpaper", "Search", "Desktop settings", "System settings"), items);
		assertTrue(statusBar.isEmpty());

		phone.activity.closeOptionsMenu();
		Phone.settle();
		swipe(280, 100, 280, 250);
		assertEquals(1, windows().size());
		// The downward swipe makes exactly one call on the status bar service and opens no window.
		assertEquals(List.of("expandNotificationsPanel"), statusBar);
	}

	@Test
	public void swipesThatAreNotVerticalOrStartInAnOpenFolderOpenNothing() {
		// The whole track counts: up by 150 and across by 80 is more across than half the way up.
		swipe(280, 250, 200, 100);
		assertEquals(1, windows().size());

		phone.tap(Phone.center(FolderTest.item("Tools")));
		// This swipe starts inside the open folder's panel, so the folder stays open and nothing
		// else opens.
		swipe(280, 200, 280, 130);
		assertTrue(LayerManager.getFolderLayer().isVisible());
		assertEquals(1, windows().size());
		assertTrue(statusBar.isEmpty());
	}

	@Test
	public void detectorRules() {
		ArrayList<Integer> seen = new ArrayList<Integer>();
		Gesture.Detector detector = Gesture.detect(seen::add);
		// The first two arguments of detect() are the whole movement and the last two are the
		// latest step.
		detector.setTouchSlop(60);
		// Not past the slop: nothing.
		detector.detect(30, -60, 30, -60);
		assertTrue(seen.isEmpty());
		// Up twice as far as across is vertical; the last step gives the sign.
		detector.detect(31, -62, 1, -2);
		// Told once until reset.
		detector.detect(0, 200, 0, 200);
		assertEquals(List.of(Gesture.TOUCH_SWIPE_UP_GESTURE), seen);
		detector.reset();
		// 62 is less than twice 32, so this counts as sideways, and the step's +1 in x makes it a
		// swipe right.
		detector.detect(32, 62, 1, 2);
		detector.reset();
		detector.detect(-100, 0, -100, 0);
		assertEquals(List.of(Gesture.TOUCH_SWIPE_UP_GESTURE, Gesture.TOUCH_SWIPE_RIGHT_GESTURE,
				Gesture.TOUCH_SWIPE_LEFT_GESTURE), seen);
	}

	private void swipe(int x0, int y0, int x1, int y1) {
		phone.touch(MotionEvent.ACTION_DOWN, x0, y0);
		// Five equal steps from start to end, using float coordinates so the points in between are
		// not rounded.
		for (int i = 1; i <= 5; i++) {
			phone.touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5f, y0 + (y1 - y0) * i / 5f);
		}
		phone.touch(MotionEvent.ACTION_UP, x1, y1);
		Phone.settle();
	}

	private List<View> windows() {
		// All views the shadow window manager holds for the activity.
		return ((ShadowWindowManagerImpl) Shadow.extract(phone.activity.getWindowManager())).getViews();
	}

	private static void texts(View v, List<String> out) {
		// Only the TextView's own visibility is checked, and the walk does not look inside a
		// TextView.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				texts(((android.view.ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
