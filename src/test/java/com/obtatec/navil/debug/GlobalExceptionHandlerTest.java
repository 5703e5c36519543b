/*
 * Starts the launcher, swaps the handler's mOldHandler for a recorder and captures System.out,
 * then throws from a runnable queued on the GL view's thread and waits until Robolectric's
 * ShadowProcess reports the process killed. The test then checks that the same exception was
 * handed on once and that the crash line was printed. tearDown restores stdout and mOldHandler and
 * clears the private mCrashing flag by reflection. It then stops the phone and clears textures,
 * meshes and shader programs on a new thread that sets G.sbGLThread before the clears.
 */
package com.obtatec.navil.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obtatec.glview.GLTextureView;
import com.obtatec.navil.G;
import com.obtatec.navil.Phone;
import com.obtatec.navil.ui.framework.Mesh;
import com.obtatec.navil.ui.framework.ShaderProgram;
import com.obtatec.navil.ui.framework.Texture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** A crash on the launcher's GL thread reaches the launcher's handler, which ends the process. */
@RunWith(RobolectricTestRunner.class)
public class GlobalExceptionHandlerTest {
	private Phone phone;
	/**
	 * The handler chained before the test replaced it, put back in tearDown.
	 */
	private Thread.UncaughtExceptionHandler earlier;
	/**
	 * Taken at construction, before the test redirects System.out.
	 */
	private PrintStream out = System.out;

	@After
	public void tearDown() throws Exception {
		System.setOut(out);
		GlobalExceptionHandler handler = GlobalExceptionHandler.getInstance();
		handler.mOldHandler = earlier;
		// The handler hands on once a process; the next test's process is a new one.
		Field crashing = GlobalExceptionHandler.class.getDeclaredField("mCrashing");
		crashing.setAccessible(true);
		crashing.setBoolean(handler, false);
		phone.stop();
		// The dead GL thread left the graphics it would have freed; a real crash ends the process.
		Thread gl = new Thread(() -> {
			G.sbGLThread.set(true);
			Texture.clearAllTextures(null);
			Mesh.clearAllMeshes(null);
			ShaderProgram.clearAllShaderPrograms(null);
		});
		gl.start();
		gl.join();
	}

	@Test
	public void aCrashOnTheGLThreadIsHandedOnOnceAndEndsTheProcess() {
		phone = Phone.boot().start();
		GlobalExceptionHandler handler = GlobalExceptionHandler.getInstance();
		// Starting the launcher has made its handler the process default.
		assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

		earlier = handler.mOldHandler;
		List<Throwable> handedOn = new ArrayList<Throwable>();
		// Records what the handler passes on instead of reaching the earlier handler.
		handler.mOldHandler = (thread, e) -> handedOn.add(e);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		RuntimeException crash = new RuntimeException("crash");
		Phone.find(G.sRootView, GLTextureView.class).queueEvent(() -> {
			throw crash;
		});
		Phone.waitUntil(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));

		// Exactly one throwable, the very exception thrown on the GL thread.
		assertEquals(List.of(crash), handedOn);
		// The captured output is the failure message, so a mismatch shows what was printed.
		assertTrue(printed.toString(), printed.toString().contains("Our Launcher died with honor,v="));
	}
}
