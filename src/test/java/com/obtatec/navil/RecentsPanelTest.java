/*
 * Drives the launcher under Robolectric to check the recent-tasks panel. The shadow
 * ActivityManager is seeded with recent tasks, usually before boot. HOME key events and synthetic
 * touches are sent to the activity. The tests then read back the panel's show state, its card
 * titles, the workspace dim alpha and whether the desktop layer is visible. Reads of GL-side
 * layers go through Phone.onGL, and each input is followed by Phone.idle or Phone.settle so posted
 * work has run before any assertion. Launch tests swap the scroll view's callback for a recorder
 * that notes, at click time, which animation snapshots exist and whether an app has started.
 */
package com.obtatec.navil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.recent.AnimationLayout;
import com.obtatec.navil.recent.RecentsCallback;
import com.obtatec.navil.recent.RecentsHorizontalScrollView;
import com.obtatec.navil.recent.RecentsPanelView;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.workspace.FolderSView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** HOME on the home screen shows the recent tasks over the blurred desktop; apps launch through it. */
@RunWith(RobolectricTestRunner.class)
public class RecentsPanelTest {
	private static final String GALLERY = "com.android.gallery3d";
	private static final String MUSIC = "com.android.music";
	/**
	 * The booted launcher for the current test; it stays null if a test fails before boot, and
	 * tearDown allows for that.
	 */
	private Phone phone;

	@After
	public void tearDown() {
		if (phone != null) {
			phone.stop();
		}
	}

	/**
	 * The id, persistentId and taskId all get the same number, so whichever id the launcher reads,
	 * it sees one value.
	 */
	private static ActivityManager.RecentTaskInfo task(int id, String pkg, String cls) {
		ActivityManager.RecentTaskInfo t = new ActivityManager.RecentTaskInfo();
		t.id = id;
		t.persistentId = id;
		t.taskId = id;
		t.baseIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(pkg, cls));
		return t;
	}

	/**
	 * Replaces the whole recent list on the shadow ActivityManager. Tests call it before boot so
	 * the first HOME sees it, or call it again before the launcher resumes to change what the next
	 * HOME shows.
	 */
	private static void setRecentTasks(ActivityManager.RecentTaskInfo... tasks) {
		ActivityManager am = (ActivityManager) Phone.app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setRecentTasks(Arrays.asList(tasks));
	}

	private void home() {
		// Only an ACTION_UP is dispatched for the HOME press; no ACTION_DOWN comes before it.
		phone.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
		Phone.settle();
	}

	private RecentsPanelView panel() {
		return phone.activity.getRecentPanelView();
	}

	/**
	 * Returns the titles in the list's child order, and an empty list when the panel has no cards.
	 */
	private ArrayList<String> cards() {
		ViewGroup list = (ViewGroup) panel().findViewById(R.id.recents_linear_layout);
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.app_title)).getText().toString());
		}
		return titles;
	}

	private View card(int i) {
		return ((ViewGroup) panel().findViewById(R.id.recents_linear_layout)).getChildAt(i);
	}

	/**
	 * Read on the GL thread. Tests compare it with 0 when nothing is shown and with a fixed
	 * nonzero value while the panel is up.
	 */
	private static float dim() {
		return Phone.onGL(() -> LayerManager.getWorkspaceLayer().getDimLayer().getAlpha());
	}

	/** Touches the window at v's centre, then moves up by dy in ten steps and lifts (dy 0: a tap). */
	private void touchView(View v, int dy) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		// For a 100x200 view at window position (40, 300), the touch lands at (90, 400).
		float x = loc[0] + v.getWidth() / 2f;
		float y = loc[1] + v.getHeight() / 2f;
		send(MotionEvent.ACTION_DOWN, x, y);
		// With dy 150 the moves go to y-15, y-30, and so on up to y-150, and UP lands at y-150.
		// With dy 0 the loop is skipped, so DOWN and UP at one point make a tap.
		for (int i = 1; dy != 0 && i <= 10; i++) {
			send(MotionEvent.ACTION_MOVE, x, y - dy * i / 10f);
		}
		send(MotionEvent.ACTION_UP, x, y - dy);
		Phone.settle();
	}

	private void send(int action, float x, float y) {
		// Down time and event time are both the current uptime. The event goes to the decor view
		// so it reaches whatever view is on top, and it is recycled after dispatch.
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		phone.activity.getWindow().getDecorView().dispatchTouchEvent(ev);
		ev.recycle();
		// Idling after each event lets work posted by the touch run before the next event arrives.
		Phone.idle();
	}

	/**
	 * Searches only page 0 of the desktop layer, on the GL thread, for the first item whose
	 * BasicInfo title matches. It returns null when no item matches, and the cast throws if an
	 * item's info is not a BasicInfo.
	 */
	private SView desktopIcon(String title) {
		return Phone.onGL(() -> {
			for (SView sv : LayerManager.getDesktopLayer().getPageContent(0)) {
				if (title.equals(((BasicInfo) sv.getInfo()).getTitle())) {
					return sv;
				}
			}
			return null;
		});
	}

	@Test
	public void homeShowsTheRecentTasksAndASecondHomeHidesThem() {
		setRecentTasks(task(5, GALLERY, "com.android.gallery3d.app.Gallery"),
				task(6, MUSIC, "com.android.music.MusicBrowserActivity"));
		phone = Phone.boot().start();

		home();
		// Show state 2 is what these tests treat as fully shown, and 0 as hidden; the cards keep
		// the recent list's order.
		assertEquals(2, panel().getShowState());
		assertEquals(Arrays.asList("Gallery", "Music"), cards());
		assertEquals(G.sMaxDim, dim(), 1e-6f);
		assertFalse(Phone.onGL(() -> LayerManager.getDesktopLayer().isVisible()));
		assertTrue(phone.activity.getRecentsPanelShowState());

		home();
		assertEquals(0, panel().getShowState());
		assertEquals(View.GONE, panel().getVisibility());
		assertEquals(0f, dim(), 0f);
		assertTrue(Phone.onGL(() -> LayerManager.getDesktopLayer().isVisible()));
		// Closing the panel with HOME starts no activity.
		assertNull(shadowOf(phone.activity).getNextStartedActivity());
	}

	@Test
	public void tapOnACardStartsItsTask() {
		setRecentTasks(task(5, GALLERY, "com.android.gallery3d.app.Gallery"),
				task(6, MUSIC, "com.android.music.MusicBrowserActivity"));
		phone = Phone.boot().start();
		home();

		// Card 1 belongs to the second task, Music.
		touchView(card(1), 0);
		Intent started = shadowOf(phone.activity).getNextStartedActivity();
		assertEquals(new ComponentName(MUSIC, "com.android.music.MusicBrowserActivity"), started.getComponent());
		// It comes back as from history, with home behind it.
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
				| Intent.FLAG_ACTIVITY_TASK_ON_HOME;
		// The mask includes RESET_TASK_IF_NEEDED while the expected value leaves it out, so this
		// also checks that flag is not set.
		assertEquals(flags, started.getFlags() & (flags | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));

		// The gallery has gone from the phone when its card is tapped: the launcher says so.
		shadowOf(Phone.app()).checkActivities(true);
		// checkActivities(true) makes the shadow refuse to start components the package manager
		// cannot resolve. Removing the gallery activity therefore turns its start into a failure
		// the launcher has to handle.
		shadowOf(Phone.app().getPackageManager()).removeActivity(
				new ComponentName(GALLERY, "com.android.gallery3d.app.Gallery"));
		touchView(card(0), 0);
		// No intent is recorded; the launcher shows its not-found toast instead.
		assertNull(shadowOf(phone.activity).getNextStartedActivity());
		assertEquals(phone.activity.getString(R.string.not_find_app), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Taps p and follows the launch animation: the panel shows over the blur, the list splits
	 * (step 1), the app's card slides up (step 2), and the end of the slide clicks the current card,
	 * which starts the app. Returns what was started.
	 */
	private Intent launch(int[] p) {
		RecentsHorizontalScrollView list = (RecentsHorizontalScrollView) panel().findViewById(R.id.recents_container);
		ArrayList<String> clicks = new ArrayList<String>();
		// The recorder forwards every click to the panel, so the launch runs as usual while the
		// click is observed.
		list.setCallback(new RecentsCallback() {
			@Override
			public void handleOnClick(View card) {
				// The record is built at the moment of the click. Both snapshots must exist and no
				// app may have started yet, which places the click after the slide and before the
				// start.
				clicks.add(((TextView) card.findViewById(R.id.app_title)).getText() + " after split "
						+ (step("mSeparateBitmap") != null) + ", slide " + (step("mOpenActivityBitmap") != null)
						+ ", started " + (shadowOf(phone.activity).peekNextStartedActivity() != null));
				panel().handleOnClick(card);
			}

			@Override
			public void handleSwipe(View card) {
			}
		});
		phone.tap(p);
		// The panel is put back as the callback so later touches reach it directly.
		list.setCallback(panel());
		assertEquals(2, panel().getShowState());
		assertEquals(G.sMaxDim, dim(), 1e-6f);
		// After the tap the list view itself is INVISIBLE even though the panel counts as shown.
		assertEquals(View.INVISIBLE, list.getVisibility());
		Intent started = shadowOf(phone.activity).getNextStartedActivity();
		// The expected record is built from the label the started intent resolves to. This proves
		// there was exactly one click, on the launched app's card.
		assertEquals(Arrays.asList(Phone.app().getPackageManager().resolveActivity(started, 0)
				.loadLabel(Phone.app().getPackageManager()) + " after split true, slide true, started false"), clicks);
		return started;
	}

	/** A snapshot the animation layout draws while its steps run. */
	private Object step(String name) {
		// Reads a private field of the panel's first child. If that child is not an
		// AnimationLayout, Field.get throws IllegalArgumentException. A missing field becomes an
		// AssertionError, so the test fails instead of erroring.
		try {
			Field field = AnimationLayout.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(panel().getChildAt(0));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The user leaves the app and the launcher is back: the panel and the blur are gone. */
	private void backToTheLauncher() {
		// The lifecycle an activity goes through when it returns to the front after another app
		// covered it, ending with window focus.
		phone.controller.pause().stop().restart().start().resume().windowFocusChanged(true);
		Phone.settle();
		assertEquals(0, panel().getShowState());
		assertEquals(View.GONE, panel().getVisibility());
		assertEquals(0f, dim(), 0f);
		assertTrue(Phone.onGL(() -> LayerManager.getDesktopLayer().isVisible()));
		// The split snapshot is gone once the launcher is back.
		assertNull(step("mSeparateBitmap"));
	}

	@Test
	public void launchGetsItsCardAfterTheCurrentOneAndStartsAtTheEndOfTheSlide() {
		setRecentTasks(task(5, GALLERY, "com.android.gallery3d.app.Gallery"),
				task(6, MUSIC, "com.android.music.MusicBrowserActivity"));
		phone = Phone.boot().start();

		// Notes is not among the recent tasks, yet during launch its card is placed after the
		// first card, Gallery.
		assertEquals(new ComponentName("com.example.notes", "com.example.notes.NotesActivity"),
				launch(Phone.center(desktopIcon("Notes"))).getComponent());
		assertEquals(Arrays.asList("Gallery", "Notes", "Music"), cards());
		backToTheLauncher();
		// Once back, the cards are rebuilt from the recent tasks alone, which still hold only
		// Gallery and Music.
		assertEquals(Arrays.asList("Gallery", "Music"), cards());

		// The current card is the last one: the list still moves on to the app's card.
		setRecentTasks(task(7, "com.example.notes", "com.example.notes.NotesActivity"));
		// The launcher resumes with Notes as the only recent task, so the next launch starts from
		// a single card.
		backToTheLauncher();
		assertEquals("com.android.music.MusicBrowserActivity",
				launch(Phone.center(desktopIcon("Music"))).getComponent().getClassName());
		assertEquals(Arrays.asList("Notes", "Music"), cards());
	}

	/** With no recent tasks the steps play on the app's card alone, from the desktop and from a folder. */
	@Test
	public void launchWithoutRecentTasksFromTheDesktopAndAFolder() {
		// No recent tasks are set here, so the shadow's list is empty.
		phone = Phone.boot().start();
		assertEquals("com.android.gallery3d.app.Gallery",
				launch(Phone.center(desktopIcon("Gallery"))).getComponent().getClassName());
		assertEquals(Arrays.asList("Gallery"), cards());
		backToTheLauncher();

		FolderSView tools = (FolderSView) desktopIcon("Tools");
		// Tapping the folder opens it so a child can be tapped next.
		phone.tap(Phone.center(tools));
		// Same search as desktopIcon, but over the folder's children.
		SView clock = Phone.onGL(() -> {
			for (SView sv : tools.getFolderChildren()) {
				if ("Clock".equals(((BasicInfo) sv.getInfo()).getTitle())) {
					return sv;
				}
			}
			return null;
		});
		assertEquals("com.android.deskclock.DeskClock", launch(Phone.center(clock)).getComponent().getClassName());
		assertEquals(Arrays.asList("Clock"), cards());
		backToTheLauncher();
	}

	@Test
	public void appExcludedFromRecentsStartsWithoutBlur() {
		Phone.install("com.example.torch", "com.example.torch.Torch", "Torch");
		ActivityInfo torch = shadowOf(Phone.app().getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.example.torch", "com.example.torch.Torch"));
		// The flag is set on the package manager's ActivityInfo before boot, so the launcher sees
		// it from the start.
		torch.flags |= ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS;
		phone = Phone.boot().start();

		phone.tap(Phone.center(desktopIcon("Torch")));
		assertEquals("com.example.torch.Torch",
				shadowOf(phone.activity).getNextStartedActivity().getComponent().getClassName());
		// The app starts directly and the dim stays at 0.
		assertEquals(0f, dim(), 0f);
	}

	@Test
	public void onlyTasksThatCanComeBackGetACard() {
		ActivityInfo torch = shadowOf(Phone.app().getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.example.torch", "com.example.torch.Torch"));
		torch.flags |= ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS;
		// Three tasks that must get no card: the launcher itself, an excluded activity, and a
		// package that was never installed and so cannot resolve.
		ActivityManager.RecentTaskInfo own = task(1, "com.obtatec.navil", NavilLauncherActivity.class.getName());
		ActivityManager.RecentTaskInfo excluded = task(2, "com.example.torch", "com.example.torch.Torch");
		ActivityManager.RecentTaskInfo gone = task(3, "com.example.gone", "com.example.gone.Main");
		setRecentTasks(own, excluded, gone);
		phone = Phone.boot().start();

		// Nothing to show: HOME leaves the desktop as it is.
		home();
		// HOME leaves the panel hidden and the dim at 0.
		assertEquals(0, panel().getShowState());
		assertEquals(0f, dim(), 0f);

		// The user opens the gallery and comes back.
		setRecentTasks(task(4, GALLERY, "com.android.gallery3d.app.Gallery"), own, excluded, gone);
		phone.controller.pause().stop().restart().start().resume().windowFocusChanged(true);
		Phone.settle();
		home();
		assertEquals(2, panel().getShowState());
		assertEquals(Arrays.asList("Gallery"), cards());
	}

	@Test
	public void homeWhenAnotherAppIsTheDefaultHomeAsksFirst() {
		ComponentName other = new ComponentName("com.other.home", "com.other.home.Home");
		Phone.install(other.getPackageName(), other.getClassName(), "Other home");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The other home is declared as a HOME/DEFAULT activity and then made the preferred home
		// over this launcher.
		shadowOf(Phone.app().getPackageManager()).addIntentFilterForActivity(other, filter);
		Phone.app().getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY,
				new ComponentName[] {other, new ComponentName(Phone.app(), NavilLauncherActivity.class)}, other);
		setRecentTasks(task(5, GALLERY, "com.android.gallery3d.app.Gallery"));
		phone = Phone.boot().start();

		home();
		// The first HOME starts a MAIN intent with the HOME category instead of opening the panel.
		Intent started = shadowOf(phone.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, started.getAction());
		assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(0, panel().getShowState());

		// Still on top: the next HOME opens the panel.
		home();
		assertEquals(2, panel().getShowState());
	}

	@Test
	public void swipingAwayTheLastCardHidesThePanel() {
		setRecentTasks(task(5, GALLERY, "com.android.gallery3d.app.Gallery"),
				task(6, MUSIC, "com.android.music.MusicBrowserActivity"));
		phone = Phone.boot().start();
		home();

		// An upward drag of 150 px on a card removes it. With one card left, the panel stays
		// shown.
		touchView(card(0), 150);
		assertEquals(Arrays.asList("Music"), cards());
		assertEquals(2, panel().getShowState());

		touchView(card(0), 150);
		// Removing the last card empties the task list and closes the panel, which also clears the
		// dim and the activity's shown flag.
		assertEquals(0, panel().getTasksCount());
		assertEquals(0, panel().getShowState());
		assertEquals(0f, dim(), 0f);
		assertFalse(phone.activity.getRecentsPanelShowState());
	}
}
