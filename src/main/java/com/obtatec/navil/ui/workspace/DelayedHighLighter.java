/*
 * Adds and removes a blurred outline on one SView at a time by pushing a BitmapDrawDelegate onto
 * it and popping it off again. set and cancel post light or delight to the shared event handler
 * after the delay, tagged with this object, while setImm and cancelImm act at once and remove
 * pending callbacks. mLighted stops the outline from being added twice, and delight also forgets
 * the target.
 */
package com.obtatec.navil.ui.workspace;

import com.obtatec.navil.G;
import com.obtatec.navil.ui.framework.SView;

/**
 * DelayedHighLighter highlight the specific SView with delay time.
 *
 */
public class DelayedHighLighter {
	private static final String TAG = "DelayLight";
	private long mDelayMillis;
	private SView mLightee;
	private boolean mLighted = false;

	private Runnable mLightRunnable = new Runnable() {
		public void run() {
			light();
		}
	};

	private Runnable mDelightRunnable = new Runnable() {
		public void run() {
			delight();
		}
	};

	public DelayedHighLighter(long delayMillis) {
		mDelayMillis = delayMillis;
	}

	public void cancelImm() {
		delight();
		G.sEventHandler.removeCallbacks(this);
	}

	public void cancel() {
		G.sEventHandler.postDelayed(mDelightRunnable, mDelayMillis, this);
	}

	public void setImm(SView lightee) {
		if (mLighted) {
			delight();
		}
		mLightee = lightee;
		light();
		G.sEventHandler.removeCallbacks(this);
	}

	public void set(SView lightee) {
		// Re-highlighting the view that already glows keeps its existing delegate instead of
		// replacing it.
		if (mLighted && mLightee != lightee) {
			delight();
		}
		mLightee = lightee;
		G.sEventHandler.postDelayed(mLightRunnable, mDelayMillis, this);
	}

	private void delight() {
		SView lightee = mLightee;
		if (lightee != null && mLighted) {
			// Only a delegate that could be popped is reset; the view is redrawn either way.
			SView.DrawDelegate delegate = lightee.popDrawDelegateIfPossible();
			if (delegate != null) {
				delegate.reset();
			}
			lightee.invalidate();
		}
		mLighted = false;
		mLightee = null;
	}

	private void light() {
		SView lightee = mLightee;
		if (lightee != null && !mLighted) {
			mLighted = true;
			BitmapDrawDelegate delegator = new BitmapDrawDelegate(lightee, 10);
			// The blur decor is attached to the delegate before the delegate is pushed onto the
			// view.
			delegator.pushDecor(new BitmapDrawDelegate.DragOuterBlurDecor());
			lightee.pushDrawDelegate(delegator);
			lightee.invalidate();
		}
	}
}
