package com.obtatec.navil;

import android.view.MotionEvent;
import android.view.VelocityTracker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVelocityTracker;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's VelocityTracker with two rules Android's own keeps. A pointer that has not moved
 * for 40 ms when it goes up has stopped, so it leaves without speed; Robolectric's keeps the speed
 * of the last moves however long the finger rested. And clear() forgets every sample; Robolectric's
 * keeps their times and places, which a tracker used again later reads as moves of its own.
 */
@Implements(VelocityTracker.class)
public class ShadowRestingVelocityTracker extends ShadowVelocityTracker {
	private long mLastMoveTime;

	@Implementation
	@Override
	protected void addMovement(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			mLastMoveTime = event.getEventTime();
		} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
				&& event.getEventTime() - mLastMoveTime > 40) {
			clear();
		}
		super.addMovement(event);
	}

	@Implementation
	@Override
	protected void clear() {
		super.clear();
		// The next call makes the samples anew.
		ReflectionHelpers.setField(this, "initialized", false);
	}
}
