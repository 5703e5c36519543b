/*
 * Boots and starts a Phone for the one test, finds the Gallery icon on desktop page 0 by its
 * title, taps its centre and checks that the next activity the launcher started targets the
 * Gallery class.
 */
package com.obtatec.navil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.framework.SView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap on an icon starts its app. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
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
	public void tapOnDesktopIconStartsTheApp() {
		SView gallery = Phone.onGL(() -> {
			for (SView sv : LayerManager.getDesktopLayer().getPageContent(0)) {
				if ("Gallery".equals(((BasicInfo) sv.getInfo()).getTitle())) {
					return sv;
				}
			}
			return null;
		});
		phone.tap(Phone.center(gallery));
		// Robolectric returns null here if no activity was started, so a tap that launched nothing
		// fails on the next line.
		Intent started = shadowOf(phone.activity).getNextStartedActivity();
		assertEquals("com.android.gallery3d.app.Gallery", started.getComponent().getClassName());
	}
}
