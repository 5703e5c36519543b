package com.obtatec.navil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.framework.SView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The browser (listed in raw need) asks first while China Mobile data is on. */
@RunWith(RobolectricTestRunner.class)
public class NeedWarningTest {
	private static final String BROWSER = "com.android.browser.BrowserActivity";

	private Phone phone;

	@Before
	public void setUp() {
		phone = Phone.boot().start();
	}

	@After
	public void tearDown() {
		phone.stop();
	}

	/** The warning belongs to the launcher activity that shows it, also after a new one is started. */
	@Test
	public void browserOnChinaMobileDataWarnsAndContinueLaunches() {
		sim("46000", TelephonyManager.DATA_CONNECTED);
		for (int i = 0; i < 2; i++) {
			tapBrowser();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(phone.activity.getString(R.string.need_message), shadowOf(dialog).getMessage().toString());
			assertTrue(dialog.isShowing());
			assertSame(phone.activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
			assertNull(shadowOf(phone.activity).getNextStartedActivity());

			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Phone.settle();
			assertEquals(BROWSER, shadowOf(phone.activity).getNextStartedActivity().getComponent().getClassName());

			phone.stop();
			phone = new Phone().start();
		}
	}

	/** Data off, or data on through another operator's SIM: the browser starts at once. */
	@Test
	public void browserWithoutChinaMobileDataLaunchesDirectly() {
		sim("46000", TelephonyManager.DATA_DISCONNECTED);
		tapBrowser();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(BROWSER, shadowOf(phone.activity).getNextStartedActivity().getComponent().getClassName());

		sim("46001", TelephonyManager.DATA_CONNECTED);
		tapBrowser();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(BROWSER, shadowOf(phone.activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** A stock single-SIM phone: the SIM's operator and the mobile data connection state. */
	private static void sim(String operator, int dataState) {
		TelephonyManager tm = (TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimOperator(operator);
		shadowOf(tm).setDataState(dataState);
	}

	/** The browser sits in the dock. */
	private void tapBrowser() {
		SView browser = Phone.onGL(() -> {
			for (SView sv : LayerManager.getHotSeatLayer().getChildren()) {
				if ("Browser".equals(((BasicInfo) sv.getInfo()).getTitle())) {
					return sv;
				}
			}
			return null;
		});
		phone.tap(Phone.center(browser));
	}
}
