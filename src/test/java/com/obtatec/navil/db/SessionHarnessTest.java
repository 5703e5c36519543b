package com.obtatec.navil.db;

import static org.junit.Assert.assertEquals;

import com.obtatec.navil.HeavyLiftingThread;
import com.obtatec.navil.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import test.TestRunner;
import test.db.SessionTest;

/** The in-app harness runs SessionTest, whose testWrite stores three rows. */
@RunWith(RobolectricTestRunner.class)
public class SessionHarnessTest {
	/** The harness runs without the activity, whose end would drop Session's cache and thread. */
	@After
	public void tearDown() {
		Session.reset();
		HeavyLiftingThread.getHandler();
		HeavyLiftingThread.reset();
	}

	@Test
	public void runnerRunsBothSessionTests() {
		Phone.boot();
		TestRunner.run(SessionTest.class);
		Phone.waitUntil(() -> Db.rows(Db.ROW, "container<>-1").size() == 5);
		assertEquals(Arrays.asList("购物 2 55 0 3 3", "QQ2013 1 55 0 3 3", "QQ2013 1 65 0 4 4"),
				Db.rows(Db.ROW, "container IN (55, 65)"));
	}
}
