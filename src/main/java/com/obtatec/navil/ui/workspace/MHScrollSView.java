/*
 * Pages its children horizontally, one per step of mStepWidth, and shows step n by translating
 * itself to -n times that width. Touch handling set up in the constructor drags the translation
 * with the finger; on release, click or long click it picks a step from offset and velocity and
 * animates there. setStep jumps or animates directly. Step listeners hear of page-count changes
 * from add and remove, and of step changes from setStep and the snap logic.
 */
package com.obtatec.navil.ui.workspace;

import com.obtatec.navil.ui.animation.GnAnimator;
import com.obtatec.navil.ui.framework.Layer;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.Logit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MHScrollSView extends Layer {
	public static final String LOG_TAG = "MHScrollSView";
	/**
	 * The default indicator ignores every call, so hotspot updates need no null check until
	 * setIndicator replaces it.
	 */
	private Indicator mIndicator = new Indicator() {

		@Override
		public void setPageCount(int pageCount) {
		}

		@Override
		public void setHotspot(int left, int right, int scrollPos) {
		}

		@Override
		public void flash(int time) {
		}
	};
	public void setIndicator(Indicator indicator) {
		mIndicator = indicator;
	}
	/**
	 * Each translation set through here, including the reset in delSView, is reported to the
	 * offset listener.
	 */
	@Override
	public void setTranslationX(float translationX) {
		super.setTranslationX(translationX);
		if (mOffsetChangeListener != null) {
			mOffsetChangeListener.onOffsetChanged(translationX);
		}
	}

	private int mStepWidth;
	private int mCurStep;

	public int getCurStep() {
		return mCurStep;
	}

	@Override
	public SView copy() {
		return null;
	}

	public void setStepWidth(int width) {
		mStepWidth = width;
	}

	public int getTotalSteps() {
		return getChildCount();
	}

	public boolean delSView(SView view) {
		boolean result = false;
		if (mChildren == null) {
			return result;
		}
		result = false;
		// If the current step is the last one and others remain, step back first so mCurStep still
		// names a child after removal; the translation is then reset to that step.
		int last = getChildCount() - 1;
		if (mCurStep == last && last > 0) {
			mCurStep--;
		}
		remove(view);
		setTranslationX(-mCurStep * mStepWidth);
		result = true;
		return result;
	}
	
	@Override
	public void add(SView sv) {
		// Listeners are told after super.add, so the count they get already includes the new
		// child.
		super.add(sv);
		if(mStepChangeListener != null){
			mStepChangeListener.onPageCountChanged(getChildCount());
		}
	}
	
	@Override
	public void remove(SView sv) {
		super.remove(sv);
		if(mStepChangeListener != null){
			mStepChangeListener.onPageCountChanged(getChildCount());
		}
	}
	private static void logDebug(String msg) {
		Logit.d(LOG_TAG, msg);
	}

	public void setStep(int step, boolean isAnim, boolean force) {
		// force lets the same step be applied again, re-setting the translation and hotspot.
		if (step == mCurStep && !force) {
			logDebug("setStep,step=" + step + "curStep:" + mCurStep);
			logDebug("set step but step not changed!");
			return;
		}
		if (step < 0 || step >= getTotalSteps()) {
			throw new RuntimeException("Step out of range [0, "
					+ (getTotalSteps() - 1) + "]");
		}

		// mCurStep and the listener change before any movement; the touch snap instead sets
		// mCurStep when its animation ends.
		mCurStep = step;
		if (mStepChangeListener != null) {
			mStepChangeListener.onStepChanged(step);
		}
		logDebug("Current step set to:" + mCurStep);
		float targetX = -step * mStepWidth;
		GnAnimator anim = getAnimator();
		anim.cancel(false);
		if (isAnim) {
			anim.x(anim.xEnd(), targetX,
					new GnAnimator.AnimatorListenerAdapter() {

						@Override
						public void onFrame(GnAnimator anim, float value) {
							int val = (int) Math.abs(value);
							mIndicator.setHotspot(0, mPos[2], val);
						}

						@Override
						public boolean onEnd(GnAnimator anim, float value) {
							int val = (int) Math.abs(value);
							mIndicator.setHotspot(0, mPos[2], val);
							return true;
						}
					}).start();
		} else {
			setTranslationX(targetX);
			mIndicator.setHotspot(0, mPos[2], (int)Math.abs(targetX));
		}
	}
	public void setStep(int step){
		setStep(step, true, false);
	}

	@Override
	public void layout() {
		super.layout();
		final int size = getChildCount();
		// Children sit side by side at multiples of mStepWidth, matching the -step*mStepWidth
		// translations; height comes from mPos[3].
		for (int i = 0; i < size; i++) {
			SView sv = getChildAt(i);
			sv.setSize(mStepWidth, mPos[3]);
			sv.setPos(mStepWidth * i, 0);
		}
	}
	
	public boolean hasAdjusted(){
		// True when the translation lies exactly on a step boundary, such as -600 with width 300.
		boolean isAligned = getTranslationX() % mStepWidth == 0;
		logDebug("hasAdjusted:" + isAligned);
		return isAligned;
	}
	
	public void sortByPos() {
		if (mChildren == null) {
			return;
		}

		final Comparator<SView> comparator = new Comparator<SView>() {
			@Override
			public int compare(SView sv1, SView sv2) {
				int x1 = sv1.getX();
				int x2 = sv2.getX();
				return x1 - x2;
			}
		};
		Collections.sort(mChildren, comparator);
	}

	public void delAll() {
		removeAllChildren();
	}

	public ArrayList<SView> getSViews() {
		// With no children a new empty list is returned, so changes to it do not reach this view;
		// otherwise the live child list is returned.
		return mChildren == null ? new ArrayList<SView>() : mChildren;
	}

	public MHScrollSView() {

		enable(new TriggerListenerAdapter() {

			@Override
			public void onScrollStart(final SView sv, final float totalDX,
					final float totalDY) {
				logDebug("EH/HScrollSView:onScrollStart");
				// Passing the totals as dx and dy applies the distance already moved at once.
				onScroll(sv, totalDX, totalDY, totalDX, totalDY);
			}

			@Override
			public boolean onScrollEnd(final SView sv, final float totalDX,
					final float totalDY, final int vx, final int vy) {
				logDebug("EH/HScrollSView:onScrollEnd;");
				judgeCurStepAndAdjustPos(vx);
				logDebug("vx:" + vx);
				return true;
			}

			// Decides which step to snap to from the current offset and the fling velocity.
			private int judgeCurStep(MHScrollSView sv, float v) {
				float lastTX = mCurStep * mStepWidth;
				float tX = -getTranslationX();
				int curStep = (int) (tX / mStepWidth);
				float mod = Math.abs(tX) % mStepWidth;
				float factor;
				// Moving past the current step advances when more than a third of the next page
				// shows, or on a leftward fling scaled by that fraction above 100. Example: width
				// 300, tX 400 from step 1 gives curStep 1, mod 100, factor 0.333, so step 2.
				if (tX > lastTX) {
					factor = mod * 1.0f / mStepWidth;
					if (factor > 0.33 || factor > 0 && -v * factor > 100) {
						curStep++;
					}
				} else if (tX < lastTX) {
					factor = 1 - mod / mStepWidth;
					logDebug("factor:" + factor);
					logDebug("factor*v:" + factor * v);
					// Moving back keeps the lower step when at most two thirds of the gap remains
					// or scaled velocity exceeds 100; otherwise it returns to the upper one.
					// Example: width 300, tX 250 from step 1 gives curStep 0, mod 250, 750 > 600,
					// velocity 0, so step 1.
					if (3 * mod <= mStepWidth * 2 || factor * v > 100) {
						logDebug("Step backward");
					} else {
						logDebug("Step unchanged");
						if (tX > 0) {
							curStep++;
						}
					}
				}
				// Clamping covers overscroll past either end, where the truncated division can
				// give a step below 0 or beyond the last child.
				if (curStep < 0)
					curStep = 0;
				if (curStep >= sv.getTotalSteps())
					curStep = sv.getTotalSteps() - 1;
				return curStep;
			}

			private void adjustPos(MHScrollSView sv, float v) {
				final int curStep = judgeCurStep(sv, v);
				logDebug("Current step:" + curStep);
				// Listeners hear the new step at once, but mCurStep changes when the snap
				// animation ends, or at once when no snap is needed.
				if (curStep != mCurStep && mStepChangeListener != null) {
					mStepChangeListener.onStepChanged(curStep);
				}
				GnAnimator anim = getAnimator();
				float sx = getTranslationX();
				final float ex = -curStep * mStepWidth;
				if (sx != ex) {
					logDebug("AnimStartX:" + sx + ",AnimEndx:" + ex);
					anim.x(sx, ex,
							new GnAnimator.AnimatorListenerAdapter() {

								@Override
								public boolean onEnd(GnAnimator anim,
										float value) {
									super.onEnd(anim, value);
									int val = (int) Math.abs(value);
									mIndicator.setHotspot(0, mPos[2], val);
									mCurStep = curStep;
									return true;
								}

								@Override
								public void onFrame(GnAnimator anim, float value) {
									super.onFrame(anim, value);
									int val = (int) Math.abs(value);
									mIndicator.setHotspot(0, mPos[2], val);
								}
							}).start();
				} else {
					mCurStep = curStep;
				}
					
			}
			private void judgeCurStepAndAdjustPos(float v) {
				final MHScrollSView hSView = MHScrollSView.this;
				adjustPos(hSView, v);
			}

			@Override
			public boolean onPress(SView sView, final int x, final int y) {
				logDebug("\n\nEH/HScrollSView:onPress");
				// Cancelling a snap in progress lets the finger take the page from its current
				// offset.
				getAnimator().cancel(false);
				return true;
			}

			@Override
			public boolean onLongClick(SView sView, int x, int y) {
				logDebug("EH/HScrollSView:onLongClick");
				// A tap or long press snaps with zero velocity, so only the offset decides the
				// step.
				judgeCurStepAndAdjustPos(0);
				return true;
			}

			@Override
			public boolean onClick(SView sView, int x, int y) {
				logDebug("EH/HScrollSView:onClick");
				judgeCurStepAndAdjustPos(0);
				return true;
			}

			@Override
			public boolean onScroll(SView sv, float totalDX, float totalDY,
					float dx, float dy) {
				float transX = getTranslationX() + dx;
				setTranslationX(transX);
				// Past the first page the translation is positive and the hotspot is held at 0.
				final float lp = transX > 0 ? 0 : Math.abs(transX);
				mIndicator.setHotspot(0, mPos[2], (int) lp);
				return true;
			}
		}, 3);

	}
	public interface StepChangeListener {
		void onStepChanged(int curStep);
		void onPageCountChanged(int pageCount);
	}

	public interface OffsetChangeListener {
		void onOffsetChanged(float offset);
	}

	public OffsetChangeListener mOffsetChangeListener;

	public void setStepChangeListener(StepChangeListener listener) {
		mStepChangeListener = listener;
	}

	public void setOffsetChangeListener(OffsetChangeListener listener) {
		mOffsetChangeListener = listener;
	}

	public StepChangeListener mStepChangeListener;
}
