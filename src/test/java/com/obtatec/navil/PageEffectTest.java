package com.obtatec.navil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;

import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.framework.LMatrixH;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.workspace.DesktopLayer;
import com.obtatec.navil.utils.NavilEvents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Swipes between pages, page-switch effects and loop: swipes through the GL view. */
@RunWith(RobolectricTestRunner.class)
public class PageEffectTest {
	private Phone phone;
	private DesktopLayer desktop;
	private float w;

	/** Twelve more apps than the phone has fill the first page, so the desktop gets a second. */
	static Phone bootWithTwoPages() {
		for (int i = 0; i < 12; i++) {
			Phone.install("com.extra.app" + i, "com.extra.app" + i + ".Main", "Extra" + i);
		}
		return Phone.boot().start();
	}

	@Before
	public void setUp() {
		phone = bootWithTwoPages();
		desktop = LayerManager.getDesktopLayer();
		w = G.sDisplayWidth;
		assertEquals(2, (int) Phone.onGL(() -> desktop.getPageCount()));
	}

	@After
	public void tearDown() {
		phone.stop();
	}

	/** Puts a finger down at fromX across the desktop's middle and moves it to toX in ten steps. */
	static void drag(Phone phone, float fromX, float toX) {
		float y = G.sDisplayHeight / 2f;
		phone.touch(MotionEvent.ACTION_DOWN, fromX, y);
		for (int i = 1; i <= 10; i++) {
			Phone.idle();
			phone.touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10f, y);
		}
	}

	/** Holds the finger still long enough that it leaves without speed, lifts it and lets the page settle. */
	static void lift(Phone phone, float x) {
		for (int i = 0; i < 20; i++) {
			Phone.idle();
		}
		phone.touch(MotionEvent.ACTION_UP, x, G.sDisplayHeight / 2f);
		Phone.settle();
	}

	static void swipe(Phone phone, float fromX, float toX) {
		drag(phone, fromX, toX);
		lift(phone, toX);
	}

	static int curPage() {
		return Phone.onGL(() -> LayerManager.getDesktopLayer().getCurPageIndex());
	}

	static float[] matrix(SView sv) {
		return ((LMatrixH) sv.getEffectMatrix()).getMatrix().val.clone();
	}

	/** Effect matrix (M00, M02, M03), alpha and visibility of every page and icon, read on the GL thread. */
	private String snapshot() {
		return Phone.onGL(() -> {
			StringBuilder b = new StringBuilder();
			for (int p = 0; p < desktop.getPageCount(); p++) {
				b.append(state(desktop.getPage(p)));
				for (SView sv : desktop.getPageContent(p)) {
					b.append(state(sv));
				}
			}
			return b.toString();
		});
	}

	private static String state(SView sv) {
		float[] m = matrix(sv);
		return "[" + m[0] + " " + m[8] + " " + m[12] + " a" + sv.getAlpha() + (sv.isVisible() ? "" : " hidden") + "]";
	}

	private void setEffect(int style) {
		G.sEventBus.post(new NavilEvents.UpdateSettingPreferenceEvent("desktop_effect", String.valueOf(style)));
		Phone.settle();
	}

	private static double cos(double degrees) {
		return Math.cos(Math.toRadians(degrees));
	}

	private ArrayList<SView> icons(int page, int column) {
		return Phone.onGL(() -> {
			ArrayList<SView> icons = new ArrayList<SView>();
			for (SView sv : desktop.getPageContent(page)) {
				if (((BasicInfo) sv.getInfo()).getCellX() == column) {
					icons.add(sv);
				}
			}
			return icons;
		});
	}

	@Test
	public void swipeChangesThePage() {
		swipe(phone, 0.9f * w, 0.3f * w);
		assertEquals(1, curPage());
		swipe(phone, 0.1f * w, 0.7f * w);
		assertEquals(0, curPage());

		// Without loop the first page has nothing on its left: it gives way less than half a
		// page and comes back.
		drag(phone, 0.1f * w, 0.9f * w);
		float offset = Phone.onGL(() -> matrix(desktop.getPage(0))[12]);
		assertTrue("offset " + offset, offset > 0 && offset < w / 2);
		lift(phone, 0.9f * w);
		assertEquals(0, curPage());

		// A quick flick turns the page though it moved less than a third of one: the finger still
		// moves, a step each 10 ms, when it lifts.
		TextureView gl = Phone.find(G.sRootView, TextureView.class);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 11; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent ev = MotionEvent.obtain(t, t + 10 * i, action, (0.9f - 0.01f * Math.min(i, 10)) * w,
					G.sDisplayHeight / 2f, 0);
			gl.dispatchTouchEvent(ev);
			ev.recycle();
			Phone.onGL(() -> null);
		}
		Phone.settle();
		assertEquals(1, curPage());
	}

	/**
	 * A lift that moves back against the offset, at the speed the gesture detector hands the page:
	 * a slow drift leaves the offset to decide; a fast fling back, or a small offset, returns.
	 */
	@Test
	public void aMoveBackAtTheLiftSpringsBackOnlyWhenFastOrNearThePage() {
		// Where the finger is dragged to, its speed back to the right (px/s), the page it ends on.
		float[][] cases = {{0.1f, 100, 1}, {0.1f, 3000, 0}, {0.7f, 100, 0}};
		for (float[] c : cases) {
			drag(phone, 0.9f * w, c[0] * w);
			SView page = desktop.getPage(0);
			Phone.onGL(() -> {
				page.onScrollEnd(0, 0, (int) c[1], 0);
				return null;
			});
			lift(phone, c[0] * w);
			assertEquals("dragged to " + c[0] + ", back at " + c[1], (int) c[2], curPage());
			if (curPage() == 1) {
				swipe(phone, 0.1f * w, 0.7f * w);
			}
		}
	}

	@Test
	public void eachEffectTransformsThePagesWhileScrolling() {
		String rest = snapshot();
		float d = 0;
		for (int style = 0; style <= 5; style++) {
			setEffect(style);
			drag(phone, 0.9f * w, 0.6f * w);
			SView page0 = desktop.getPage(0);
			SView page1 = desktop.getPage(1);
			float[] m0 = Phone.onGL(() -> matrix(page0));
			float[] m1 = Phone.onGL(() -> matrix(page1));
			switch (style) {
			case 0: // classic: both pages slide by the scroll
				d = m0[12] / w;
				assertTrue("factor " + d, d < -0.1f && d > -0.5f);
				assertEquals(m0[12], m1[12], 0.01f);
				assertEquals(1f, m1[0], 1e-4f);
				break;
			case 1: // fade in: page 0 slides, page 1 grows from 0.6 and fades in where it lies
				assertEquals(d * w, m0[12], 0.01f);
				assertEquals(0.6f + 0.4f * -d, m1[0], 1e-4f);
				assertEquals(-d, page1.getAlpha(), 1e-4f);
				break;
			case 2: // wave: the right column turns over first, the left one waits
				for (SView icon : icons(0, 3)) {
					assertEquals(cos(-d * 4 * 90), Phone.onGL(() -> matrix(icon))[0], 1e-3);
				}
				for (SView icon : icons(0, 0)) {
					assertTrue(Arrays.equals(new LMatrixH().getMatrix().val, Phone.onGL(() -> matrix(icon))));
				}
				for (SView icon : icons(1, 0)) {
					assertEquals(0f, icon.getAlpha(), 0f);
				}
				break;
			case 3: // cylinder: page 0 grows while its icons gather and turn; page 1 waits hidden
				assertEquals(1f + (-4 * d / 3) / 2, m0[0], 1e-4f);
				for (SView icon : icons(0, 0)) {
					assertTrue(Phone.onGL(() -> matrix(icon))[0] < 1f);
				}
				assertFalse(page1.isVisible());
				break;
			case 4: // shutter: every icon of page 0 turns about its own axis; page 1 waits hidden
				for (SView icon : Phone.onGL(() -> desktop.getPageContent(0))) {
					assertEquals(cos(-d * 2 * 90), Phone.onGL(() -> matrix(icon))[0], 1e-3);
				}
				assertFalse(page1.isVisible());
				break;
			case 5: // cross flip: the pages turn about the vertical axis and cross-fade
				assertEquals(cos(90 * d), m0[0], 1e-3);
				assertEquals(1 + d, page0.getAlpha(), 1e-4f);
				assertEquals(cos(90 * (d + 1)), m1[0], 1e-3);
				assertEquals(-d, page1.getAlpha(), 1e-4f);
				break;
			}
			lift(phone, 0.6f * w);
			assertEquals(0, curPage());
			assertEquals("style " + style, rest, snapshot());
			// Over to the next page and back: everything is at rest again each time.
			swipe(phone, 0.9f * w, 0.3f * w);
			assertEquals(1, curPage());
			assertEquals("style " + style, rest, snapshot());
			swipe(phone, 0.1f * w, 0.7f * w);
			assertEquals(0, curPage());
			assertEquals("style " + style, rest, snapshot());
		}
	}

	@Test
	public void randomEffectPlaysOneOfTheOthers() {
		ArrayList<String> effects = new ArrayList<String>();
		for (int style = 0; style <= 5; style++) {
			setEffect(style);
			drag(phone, 0.9f * w, 0.6f * w);
			effects.add(snapshot());
			lift(phone, 0.6f * w);
		}
		setEffect(6);
		for (int i = 0; i < 8; i++) {
			drag(phone, 0.9f * w, 0.6f * w);
			String s = snapshot();
			assertTrue(s, effects.contains(s));
			lift(phone, 0.6f * w);
		}
	}

	@Test
	public void loopWrapsBothWays() {
		G.sEventBus.post(new NavilEvents.UpdateSettingPreferenceEvent("desktop_loop", Boolean.TRUE));
		Phone.settle();
		// Classic: the last page comes in from the left of the first.
		drag(phone, 0.1f * w, 0.4f * w);
		float[] m0 = Phone.onGL(() -> matrix(desktop.getPage(0)));
		float[] m1 = Phone.onGL(() -> matrix(desktop.getPage(1)));
		assertEquals(m0[12] - 2 * w, m1[12], 0.01f);
		lift(phone, 0.4f * w);
		assertEquals(0, curPage());
		swipe(phone, 0.1f * w, 0.7f * w);
		assertEquals(1, curPage());

		// A 3-D effect: from the last page the first comes in on the right.
		setEffect(1);
		drag(phone, 0.9f * w, 0.6f * w);
		assertTrue(Phone.onGL(() -> desktop.getPage(0).getAlpha()) < 1f);
		lift(phone, 0.6f * w);
		swipe(phone, 0.9f * w, 0.3f * w);
		assertEquals(0, curPage());
		// With two pages the last is both neighbours of the first, and it shows as it comes in.
		drag(phone, 0.1f * w, 0.4f * w);
		assertTrue(Phone.onGL(() -> desktop.getPage(1).isVisible()));
		lift(phone, 0.4f * w);
	}
}
