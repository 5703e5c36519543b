package com.obtatec.navil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: boots the phone, starts the launcher and prints its home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {
	@Test
	public void start() {
		Phone phone = Phone.boot().start();
		for (String line : Phone.homeScreen()) {
			System.out.println(line);
		}
		phone.stop();
	}
}
