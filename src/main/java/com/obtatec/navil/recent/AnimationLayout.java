/*
 * Draws a two-step animation over a recents list. First, a snapshot of the whole layout is split
 * at the current child's right edge and the left part slides left by one child width. Then the
 * list moves to the next position, and a snapshot of the current child slides up from the bottom
 * edge to its place, after which that child is clicked. Each step runs frame by frame through
 * Handler messages driven by a Scroller, and dispatchDraw paints the snapshots over the children.
 * onResume shows the list again and frees the snapshots.
 */
package com.obtatec.navil.recent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.obtatec.navil.R;

public class AnimationLayout extends FrameLayout {

    private static final int START_SEPARATE_ANIMATION = 1;
    private static final int STOP_SEPARATE_ANIMATION = 2;
    private static final int START_OPEN_ACTIVITY_ANIMATION = 3;
    private static final int STOP_OPEN_ACTIVITY_ANIMATION = 4;

    private RecentsHorizontalScrollView mRecentsContainer;

    private Rect mLeftSRect;
    private Rect mRightSRect;
    private Rect mLeftDRect;
    private Rect mRightDRect;
    private Bitmap mSeparateBitmap;
    private Paint mPaint;
    private Scroller mSeparateScroller;
    private Scroller mOpenActivityScroller;

    private Bitmap mOpenActivityBitmap;
    private Rect mDestRect;
    private Rect mSourceRect;

	/**
	 * Each START case advances its scroller one step and reposts itself until the scroller
	 * finishes, then posts the matching STOP message; messages run on the thread that created this
	 * view.
	 */
	private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case START_SEPARATE_ANIMATION:
                // Computes the scroll offset before offsetting the rect, so each frame uses the
                // scroller's current X for this run.
                boolean more = mSeparateScroller.computeScrollOffset();
                mLeftDRect.offsetTo(mSeparateScroller.getCurrX(), 0);
                invalidate();
                if (more) {
                    mHandler.sendEmptyMessage(START_SEPARATE_ANIMATION);
                } else {
                    mHandler.sendEmptyMessageDelayed(STOP_SEPARATE_ANIMATION, 0);
                }
                break;
            case STOP_SEPARATE_ANIMATION: {
                 // After the split, the list moves on to the next child, which then slides in.
                 mRecentsContainer.scrollToPosition(mRecentsContainer.getCurChildPosition() + 1);
                 invalidate();
                 startOpenActivityAnimation();
            }
                break;
         case START_OPEN_ACTIVITY_ANIMATION: {
                if (mOpenActivityScroller.computeScrollOffset()) {
                    mDestRect.offsetTo(mDestRect.left, mOpenActivityScroller.getCurrY());
                    invalidate();
                    mHandler.sendEmptyMessage(START_OPEN_ACTIVITY_ANIMATION);
                }else{
                     mHandler.sendEmptyMessageDelayed(STOP_OPEN_ACTIVITY_ANIMATION, 0);
                }
         }
                break;
         case STOP_OPEN_ACTIVITY_ANIMATION: {
              // Last step; the snapshots stay drawn until onResume recycles them.
              mRecentsContainer.clickCurView();
         }
         break;
            default:
                break;
            }
        }
    };

    public AnimationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mPaint = new Paint();
        mSeparateScroller = new Scroller(context);
        mOpenActivityScroller = new Scroller(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mRecentsContainer = (RecentsHorizontalScrollView) findViewById(R.id.recents_container);
    }

    /**
     * 启动动画第一步，左右分离
     */
	public void startInsertAnimation() {
        if (mRecentsContainer == null) {
            return;
        }
		View curView = mRecentsContainer.getCurChild();
		if (curView == null) {
			return;
		}

        // Child bounds shifted by the list's scroll; e.g. a child spanning 200 to 400 with scrollX
        // 100 gives startX 300 and endX 100, a scroll distance of -200.
        int startX = curView.getRight()
				- mRecentsContainer.getScrollX();
        int endX = curView.getLeft() - mRecentsContainer.getScrollX();

        // Source and destination rects start equal, so the first frame matches the live layout;
        // only mLeftDRect moves afterwards.
        mLeftSRect = new Rect(0, 0, startX, getHeight());
        mRightSRect = new Rect(startX, 0, getWidth(), getHeight());

        mLeftDRect = new Rect(0, 0, startX, getHeight());
        mRightDRect = new Rect(startX, 0, getWidth(), getHeight());

        mSeparateBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(mSeparateBitmap);
        draw(canvas);

        mSeparateScroller.startScroll(0, 0,
        		endX - startX, 0, 300);

        mHandler.sendEmptyMessage(START_SEPARATE_ANIMATION);
        // Hiding the list leaves only the snapshot pieces visible while they move.
        mRecentsContainer.setVisibility(INVISIBLE);
 	}

	/**
	 * 启动动画第二步，从底部滑入
	 */
	public void startOpenActivityAnimation() {
        if (mRecentsContainer == null) {
            return;
        }
		View curView = mRecentsContainer.getCurChild();
		if (curView == null) {
			return;
		}
        // Starts just below this layout's bottom edge, one child height tall, lined up
        // horizontally with the child.
        mDestRect  = new Rect(
        		curView.getLeft() - mRecentsContainer.getScrollX(), 
        		getHeight(), 
        		curView.getRight() - mRecentsContainer.getScrollX(), 
        		getHeight() + curView.getHeight()
        		);
	    
        mOpenActivityBitmap = Bitmap.createBitmap(curView.getWidth(), curView.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(mOpenActivityBitmap);
        curView.draw(canvas);
        
        // Y ends at the child's top within this layout; e.g. height 800, list top 100 and child
        // top 50 give dy -650, so Y runs from 800 to 150 in 300 ms.
        mOpenActivityScroller.startScroll(0, getHeight(), 0, mRecentsContainer.getTop() + curView.getTop() - getHeight(), 300);

       mHandler.sendEmptyMessage(START_OPEN_ACTIVITY_ANIMATION);
       mRecentsContainer.setVisibility(INVISIBLE);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Snapshots are painted after the children so they cover the hidden list.
		super.dispatchDraw(canvas);
		if (mSeparateBitmap != null) {
			canvas.drawBitmap(mSeparateBitmap, mLeftSRect, mLeftDRect, mPaint);
			canvas.drawBitmap(mSeparateBitmap, mRightSRect, mRightDRect, mPaint);
		}
		if (mOpenActivityBitmap != null) {
			canvas.drawBitmap(mOpenActivityBitmap, null, mDestRect, mPaint);
		}
	}

	public void onResume() {
		mRecentsContainer.setVisibility(VISIBLE);
		// Recycled bitmaps are set to null so dispatchDraw stops drawing them, and invalidate
		// repaints the live list.
		if (mOpenActivityBitmap != null && !mOpenActivityBitmap.isRecycled()) {
			mOpenActivityBitmap.recycle();
			mOpenActivityBitmap = null;
		}
		if (mSeparateBitmap != null && !mSeparateBitmap.isRecycled()) {
			mSeparateBitmap.recycle();
			mSeparateBitmap = null;
		}

		invalidate();
	}

 }
