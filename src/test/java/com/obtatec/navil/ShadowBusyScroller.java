package com.obtatec.navil;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.Scroller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;

/**
 * Lets time pass while the main thread polls a Scroller, as it does on a phone. Robolectric's
 * clock stands still while the looper runs, so messages that poll a Scroller and post themselves
 * again until it finishes would run forever.
 */
@Implements(Scroller.class)
public class ShadowBusyScroller {
	@RealObject
	private Scroller mReal;

	@Implementation
	protected boolean computeScrollOffset() {
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		return reflector(ScrollerReflector.class, mReal).computeScrollOffset();
	}

	@ForType(Scroller.class)
	interface ScrollerReflector {
		@Direct
		boolean computeScrollOffset();
	}
}
