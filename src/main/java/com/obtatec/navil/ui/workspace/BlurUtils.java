/*
 * Drives the transitions between the plain desktop and a blurred, dimmed overlay by animating
 * three layers together. animatingBlurAndDimGT ignores NONE and repeats of the last action. Show
 * fades blur in and dim up to G.sMaxDim while the desktop fades out over 200 ms, then hides the
 * desktop. Hide runs the reverse over 300 ms and then frees the blur. One animator set is shared
 * and cleared when each run ends or is cancelled.
 */
package com.obtatec.navil.ui.workspace;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.obtatec.navil.G;
import com.obtatec.navil.ui.animation.GnAnimator;
import com.obtatec.navil.ui.animation.GnAnimatorSet;
import com.obtatec.navil.utils.Logit;

public class BlurUtils {
	private static final String TAG = "BlurUtils";
	public static final int BLURDIM_ACTION_NONE = 0;
	public static final int BLURDIM_ACTION_SHOW = 1;
	public static final int BLURDIM_ACTION_HIDE = 2;

	DesktopLayer mDtLayer = null;
	BlurLayer mBlurLayer = null;
	DimLayer mDimLayer = null;
	GnAnimatorSet mAnimSet = null;

	/**
	 * Starting at HIDE means a first HIDE request is ignored, while a first SHOW request runs.
	 */
	private int mLastAction = BLURDIM_ACTION_HIDE;

	public BlurUtils(DesktopLayer dtLayer, BlurLayer blurLayer, DimLayer dimLayer) {

		mDtLayer = dtLayer;
		mBlurLayer = blurLayer;
		mDimLayer = dimLayer;
		mAnimSet = new GnAnimatorSet(G.sEventHandler);
	}

	public boolean isBluring() {
		return mBlurLayer.isBluring();
	}

	private void startBlur(boolean bShow) {
		// A new snapshot is blurred only when the blur layer is not already visible. The desktop
		// is made visible in both cases so that it can take part in the fade.
		if (!mBlurLayer.isBluring()) {
			long startBlurTime = System.currentTimeMillis();
			mBlurLayer.startBlur(G.sMaxBlur);
			long endBlurTime = System.currentTimeMillis();
			Logit.d(TAG,"(endBlurTime - startBlurTime)="+(endBlurTime - startBlurTime));
		}
		mDtLayer.setVisible(true);
	}

	private void hideBlur() {
		mDtLayer.setVisible(true);
		mDtLayer.setAlpha(1.0f);
		mBlurLayer.endBlur();
		mDimLayer.setAlpha(0.f);
	}

	public void animatingBlurAndDimGT(int action) {
		// For example, the sequence SHOW, SHOW, HIDE runs one show and then one hide. The last
		// action is recorded immediately, not when the animation finishes.
		if (action != mLastAction && action != BLURDIM_ACTION_NONE) {
			if (action == BLURDIM_ACTION_HIDE) {
				animatingHideBlurAndDimGT();
			}
			if (action == BLURDIM_ACTION_SHOW) {
				animatingShowBlurAndDimGT();
			}
			mLastAction = action;
		}
	}

	private void animatingShowBlurAndDimGT() {
		// Alphas are set to their starting values before startBlur makes the blur layer visible,
		// so it appears at zero alpha rather than at a leftover value.
		mBlurLayer.setAlpha(0.0f);
		mDimLayer.setAlpha(0.0f);
		GnAnimator blurAnim = mBlurLayer.getAnimator().alpha(0, 1.0f,
				new DecelerateInterpolator());
		GnAnimator dimAnim = mDimLayer.getAnimator().alpha(0,
				G.sMaxDim, new DecelerateInterpolator());
		GnAnimator dtAim = mDtLayer.getAnimator().alpha(1.0f, 0,
				new DecelerateInterpolator());
		mAnimSet.duration(200);
		mAnimSet.add(blurAnim);
		mAnimSet.add(dimAnim);
		mAnimSet.add(dtAim);

		startBlur(true);
		mDtLayer.setAlpha(1.0f);
		mAnimSet.start(new GnAnimatorSet.AnimatorSetStatusListener() {
			@Override
			public void onStart(GnAnimatorSet anim) {
			}

			@Override
			public void onEnd(GnAnimatorSet anim) {
				// Cancel takes the same path as end, so the desktop is hidden and the set cleared
				// in both cases.
				mDtLayer.setVisible(false);
				mAnimSet.clear();
			}

			@Override
			public void onCancel(GnAnimatorSet anim) {
				onEnd(anim);
			}
		});
	}

	private void animatingHideBlurAndDimGT() {
		// The hide run starts from the fully blurred and dimmed state and creates a blur first if
		// none is showing.
		mBlurLayer.setAlpha(1.0f);
		mDimLayer.setAlpha(G.sMaxDim);
		GnAnimator blurAnim = mBlurLayer.getAnimator().alpha(1.0f, 0.0f,
				new AccelerateInterpolator());
		GnAnimator dimAnim = mDimLayer.getAnimator().alpha(
				G.sMaxDim, 0.0f, new AccelerateInterpolator());
		GnAnimator dtAim = mDtLayer.getAnimator().alpha(0.0f, 1.0f,
				new AccelerateInterpolator());

		mAnimSet.duration(300);
		mAnimSet.add(blurAnim);
		mAnimSet.add(dimAnim);
		mAnimSet.add(dtAim);
		startBlur(false);
		mDtLayer.setAlpha(0.0f);
		mAnimSet.start(new GnAnimatorSet.AnimatorSetStatusListener() {
			@Override
			public void onStart(GnAnimatorSet anim) {
			}

			@Override
			public void onEnd(GnAnimatorSet anim) {
				// Leaves the desktop fully visible and opaque, releases the blur bitmap, and sets
				// the dim to zero.
				hideBlur();
				mAnimSet.clear();
			}

			@Override
			public void onCancel(GnAnimatorSet anim) {
				onEnd(anim);
			}
		});
	}

}
