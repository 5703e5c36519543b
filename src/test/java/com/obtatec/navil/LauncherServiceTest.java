package com.obtatec.navil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.android.internal.policy.impl.keyguard.INavilLauncherService;
import com.obtatec.navil.ui.LayerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The lock screen's drag dims the blurred desktop through NavilLauncherService. */
@RunWith(RobolectricTestRunner.class)
public class LauncherServiceTest {
	private Phone phone;

	/** A gallery task is in the recents, so HOME shows the recents panel. */
	@Before
	public void setUp() {
		Phone.boot();
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.taskId = 7;
		task.baseIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName("com.android.gallery3d", "com.android.gallery3d.app.Gallery"));
		shadowOf((ActivityManager) Phone.app().getSystemService(Context.ACTIVITY_SERVICE))
				.setRecentTasks(Collections.singletonList(task));
		phone = new Phone().start();
	}

	@After
	public void tearDown() {
		phone.stop();
	}

	@Test
	public void lockScreenDragDimsTheBlurredDesktop() throws Exception {
		pressHome();
		assertTrue(Phone.onGL(() -> LayerManager.getBlurLayer().isVisible()));
		lockScreenBinding().onScreenLockMove(0.5f);
		Phone.settle();
		assertEquals(0.09f, Phone.onGL(() -> LayerManager.getDimLayer().getAlpha()), 1e-6f);
	}

	/** Without the blur (recents panel closed) the drag leaves the desktop undimmed. */
	@Test
	public void lockScreenDragWithoutBlurLeavesTheDim() throws Exception {
		lockScreenBinding().onScreenLockMove(0.5f);
		Phone.settle();
		assertEquals(0f, Phone.onGL(() -> LayerManager.getDimLayer().getAlpha()), 0f);
	}

	/** HOME on the home screen shows the recents panel over the blurred desktop. */
	private void pressHome() {
		phone.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
		phone.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
		Phone.settle();
	}

	/** The lock screen's side of the binding: calls cross a process, so they go through the proxy. */
	private static INavilLauncherService lockScreenBinding() {
		final IBinder local = Robolectric.buildService(NavilLauncherService.class).create().get()
				.onBind(new Intent());
		IBinder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return local.transact(code, data, reply, flags);
			}
		};
		return INavilLauncherService.Stub.asInterface(remote);
	}
}
