package com.obtatec.navil.recent;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityTaskManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtatec.navil.NavilToast;
import com.obtatec.navil.R;
import com.obtatec.navil.recent.RecentTasksLoader.TaskItem;

/**
 * Full-screen panel of recent task cards, shown over the blurred desktop. Show state: 0 hidden,
 * 1 fading in, 2 shown, 3 fading out. A card tap launches its task; a swipe removes it, and removing
 * the last card of a showing panel hides the panel and tells the callback.
 */
public class RecentsPanelView extends FrameLayout implements RecentsCallback {

	public static final int STATE_HIDDEN = 0;
	public static final int STATE_SHOWING = 1;
	public static final int STATE_SHOWN = 2;
	public static final int STATE_HIDING = 3;

	private final Activity mActivity;
	private final RecentsPanelViewCallback mCallback;
	private final RecentTasksLoader mLoader;
	private final AnimationLayout mAnimationLayout;
	private final RecentsHorizontalScrollView mRecentsContainer;
	private final LinearLayout mLinearLayout;

	private int mShowState = STATE_HIDDEN;
	private ObjectAnimator mAnimator = null;
	/** Set while a launch plays over the panel; the launcher's next resume hides the panel. */
	private boolean mLaunching = false;

	public RecentsPanelView(Activity activity, RecentsPanelViewCallback callback) {
		super(activity);
		mActivity = activity;
		mCallback = callback;
		mLoader = RecentTasksLoader.getInstance(activity);
		mAnimationLayout = (AnimationLayout) LayoutInflater.from(activity).inflate(
				R.layout.recent_panel, this, false);
		addView(mAnimationLayout);
		mRecentsContainer = (RecentsHorizontalScrollView) mAnimationLayout
				.findViewById(R.id.recents_container);
		mRecentsContainer.setCallback(this);
		mLinearLayout = (LinearLayout) mAnimationLayout.findViewById(R.id.recents_linear_layout);
	}

	public int getShowState() {
		return mShowState;
	}

	public int getTasksCount() {
		return mLinearLayout.getChildCount();
	}

	public void forceHide() {
		cancelAnimator();
		mShowState = STATE_HIDDEN;
		setVisibility(GONE);
	}

	public void animatingShow(long duration, IOnceAnimListener listener) {
		mShowState = STATE_SHOWING;
		setVisibility(VISIBLE);
		animatingAlpha(0f, 1f, duration, STATE_SHOWN, listener);
	}

	public void animatingHide(long duration, IOnceAnimListener listener) {
		mShowState = STATE_HIDING;
		animatingAlpha(1f, 0f, duration, STATE_HIDDEN, listener);
	}

	private void animatingAlpha(float from, float to, long duration, final int endState,
			final IOnceAnimListener listener) {
		cancelAnimator();
		mAnimator = ObjectAnimator.ofFloat(this, View.ALPHA, from, to);
		mAnimator.setDuration(duration);
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mShowState = endState;
				if (endState == STATE_HIDDEN) {
					setVisibility(GONE);
				}
				if (listener != null) {
					listener.onEnd();
				}
			}
		});
		mAnimator.start();
	}

	/**
	 * A replaced animation ends without its listener, so no state or callback of it is applied.
	 */
	private void cancelAnimator() {
		if (mAnimator != null) {
			mAnimator.removeAllListeners();
			mAnimator.cancel();
			mAnimator = null;
		}
	}

	/**
	 * Restores the list after a launch animation of the animation layout.
	 */
	public void onResume() {
		mAnimationLayout.onResume();
		if (mLaunching) {
			mLaunching = false;
			forceHide();
		}
	}

	/**
	 * Rebuilds the cards from the activity manager's recent tasks, newest first and scrolled to.
	 */
	public void refreshRecentTasks() {
		mLinearLayout.removeAllViews();
		for (TaskItem task : mLoader.loadTasks()) {
			addCard(task, -1);
		}
		mRecentsContainer.scrollTo(0, 0);
		checkAllCleared();
	}

	private void addCard(TaskItem task, int index) {
		View item = LayoutInflater.from(mActivity).inflate(R.layout.recent_item, mLinearLayout, false);
		((TextView) item.findViewById(R.id.app_title)).setText(task.title);
		((ImageView) item.findViewById(R.id.app_thumbnail_image)).setImageDrawable(task.icon);
		((ImageView) item.findViewById(R.id.app_icon)).setImageDrawable(task.icon);
		item.setTag(task);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleOnClick(v);
			}
		});
		mLinearLayout.addView(item, index);
	}

	/**
	 * The launch animation: the panel shows, the app's card goes in after the current card, the
	 * animation layout splits the list there and slides the card up, and the end of the slide
	 * clicks it. An intent that resolves to nothing throws to the caller.
	 */
	public void startActivity(Intent intent) {
		PackageManager pm = mActivity.getPackageManager();
		ResolveInfo ri = pm.resolveActivity(intent, 0);
		final TaskItem task = new TaskItem(-1, ri.activityInfo.packageName, intent,
				ri.loadLabel(pm), ri.loadIcon(pm));
		mLaunching = true;
		animatingShow(200L, new IOnceAnimListener() {
			@Override
			public void onEnd() {
				addCard(task, mRecentsContainer.getCurChildPosition() + 1);
				mAnimationLayout.startInsertAnimation();
			}
		});
	}

	/**
	 * Drops the cards of an uninstalled package.
	 */
	public void removeTask(String packageName) {
		for (int i = mLinearLayout.getChildCount() - 1; i >= 0; i--) {
			TaskItem task = (TaskItem) mLinearLayout.getChildAt(i).getTag();
			if (task.packageName.equals(packageName)) {
				mLinearLayout.removeViewAt(i);
			}
		}
		checkAllCleared();
	}

	private void checkAllCleared() {
		if (getTasksCount() == 0 && mShowState == STATE_SHOWN) {
			animatingHide(300L, null);
			mCallback.onAllRecentTasksCleared();
		}
	}

	@Override
	public void handleOnClick(View selectedView) {
		try {
			mActivity.startActivity(((TaskItem) selectedView.getTag()).intent);
		} catch (Exception e) {
			NavilToast.showMessage(R.string.not_find_app);
		}
	}

	/**
	 * The swiped card's task is removed from the system's recents as well.
	 */
	@Override
	public void handleSwipe(View selectedView) {
		mLinearLayout.removeView(selectedView);
		ActivityTaskManager.getInstance().removeTask(((TaskItem) selectedView.getTag()).taskId);
		checkAllCleared();
	}
}
