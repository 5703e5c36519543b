/*
 * Maps the horizontal centre or a touch x to a card and splits touches between scrolling and
 * per-card vertical drags. onInterceptTouchEvent records the down point and claims the gesture
 * once it turns vertical over a card; onTouchEvent then drags that card through mSwipeView, the
 * state the two share. mLinearLayout exists only after onFinishInflate, and setCallback must come
 * before any click or swipe.
 */
package com.obtatec.navil.recent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.obtatec.navil.R;

/**
 * The horizontal list of task cards. The current child is the card nearest the horizontal
 * centre. A vertical drag on a card moves and fades it; released past a third of its height it is
 * handed to the callback as a swipe, otherwise it springs back.
 */
public class RecentsHorizontalScrollView extends HorizontalScrollView {

	private LinearLayout mLinearLayout;
	private RecentsCallback mCallback;
	private final int mTouchSlop;

	private float mDownX;
	private float mDownY;
	private View mSwipeView = null;

	public RecentsHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mLinearLayout = (LinearLayout) findViewById(R.id.recents_linear_layout);
	}

	public void setCallback(RecentsCallback callback) {
		mCallback = callback;
	}

	public int getCurChildPosition() {
		// The centre is in the linear layout's coordinates: with scrollX 300, width 400 and layout
		// left 0 it is 500.
		int center = getScrollX() + getWidth() / 2 - mLinearLayout.getLeft();
		// Stays -1 when the layout has no children, which getCurChild turns into null.
		int position = -1;
		int minDistance = Integer.MAX_VALUE;
		for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
			View child = mLinearLayout.getChildAt(i);
			int distance = Math.abs((child.getLeft() + child.getRight()) / 2 - center);
			// Strict less-than keeps the earlier child when two are equally far from the centre.
			if (distance < minDistance) {
				minDistance = distance;
				position = i;
			}
		}
		return position;
	}

	public View getCurChild() {
		int position = getCurChildPosition();
		return position < 0 ? null : mLinearLayout.getChildAt(position);
	}

	/**
	 * Centres the child at position; the scroll is clamped at both ends of the list.
	 */
	public void scrollToPosition(int position) {
		View child = mLinearLayout.getChildAt(position);
		if (child != null) {
			scrollTo(mLinearLayout.getLeft() + (child.getLeft() + child.getRight()) / 2
					- getWidth() / 2, 0);
		}
	}

	public void clickCurView() {
		View child = getCurChild();
		if (child != null) {
			mCallback.handleOnClick(child);
		}
	}

	private View getChildAtX(float x) {
		// Turns a touch x into the layout's coordinates, as the centre is computed above.
		int left = (int) x + getScrollX() - mLinearLayout.getLeft();
		for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
			View child = mLinearLayout.getChildAt(i);
			if (left >= child.getLeft() && left < child.getRight()) {
				return child;
			}
		}
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSwipeView = null;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = Math.abs(ev.getY() - mDownY);
			if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX)) {
				// The card is found at the down x, so the card first touched is the one dragged.
				mSwipeView = getChildAtX(mDownX);
				if (mSwipeView != null) {
					return true;
				}
			}
			break;
		}
		// Until the move turns vertical, the scroll view keeps its own horizontal handling.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mSwipeView == null) {
			return super.onTouchEvent(ev);
		}
		float dy = ev.getY() - mDownY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mSwipeView.setTranslationY(dy);
			// Alpha falls with distance: a 300-pixel card dragged 150 shows at 0.5, and stays 0
			// past its full height.
			mSwipeView.setAlpha(Math.max(0f, 1f - Math.abs(dy) / mSwipeView.getHeight()));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (ev.getActionMasked() == MotionEvent.ACTION_UP
					&& Math.abs(dy) > mSwipeView.getHeight() / 3) {
				mCallback.handleSwipe(mSwipeView);
			} else {
				mSwipeView.animate().translationY(0f).alpha(1f);
			}
			// Cleared so later events scroll again until the next claim.
			mSwipeView = null;
			break;
		}
		return true;
	}
}
