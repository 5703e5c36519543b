/*
 * Queues touch events received by this view and hands them to a controller on the event-handler
 * thread. dispatchTouchEvent copies each event into a shared list under the view's lock, replacing
 * a trailing pending move with the newer one, and then schedules one shared runnable through a
 * SingleRunnableScheduler built on G.sEventHandler. The runnable takes a snapshot of the list,
 * clears it, feeds each copy to the controller and recycles it. init separately reads a private
 * framework field by reflection and stores it in G.sAttachInfo.
 */
package com.obtatec.navil.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.obtatec.navil.G;
import com.obtatec.navil.debug.Debug;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class EasySurfaceView extends SurfaceView {

    private Controller mController;
    private ArrayList<MotionEvent> mMeList;
    private SingleRunnableScheduler mScheduler;
    
    /**
     * The snapshot is taken under the same lock as dispatchTouchEvent, but the controller runs
     * outside it, so new touches can queue while older ones are handled. If there is no controller
     * yet or G.sInited is false, the list is left as it is and drained on a later run.
     */
    private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			ArrayList<MotionEvent> pending = null;
			synchronized (EasySurfaceView.this) {
				if (mController != null && G.sInited && !mMeList.isEmpty()) {
					pending = new ArrayList<MotionEvent>(mMeList);
					mMeList.clear();
				}
			}
			if (pending != null) {
				for (MotionEvent me : pending) {
					mController.handleTouchEvent(me);
					// The queued copies belong to this view, so each one is recycled once the
					// controller has handled it.
					me.recycle();
				}
			}
		}
	};

    public EasySurfaceView(Context context) {
        super(context);
    }

    public EasySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EasySurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void init() {
    	try {
    		// The lookup starts from the runtime class, so for EasySurfaceView itself two
    		// getSuperclass steps pass SurfaceView and land on View.
    		Field attachInfoField = this.getClass().getSuperclass().getSuperclass().getDeclaredField("mAttachInfo");
    		attachInfoField.setAccessible(true);
    		G.sAttachInfo = attachInfoField.get(this);
    		Debug.asserts(G.sAttachInfo != null);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
    }
    
    public void useController(Controller controller) {
    	mController = controller;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	synchronized (this) {
    	// The list is created here lazily; the runnable is only scheduled after this point, so it
    	// always finds the list allocated.
    	if (mMeList == null) {
    		mMeList = new ArrayList<MotionEvent>();
    	}
    	int size = mMeList.size();
    	// Consecutive moves are collapsed. Example: a queue of [DOWN, MOVE a] plus a new MOVE b
    	// becomes [DOWN, MOVE b]. If the last queued event is an UP, the move is appended instead.
    	if (event.getActionMasked() == MotionEvent.ACTION_MOVE && size != 0) {
    		int lastIndex = size - 1;
    		MotionEvent lastMe = mMeList.get(lastIndex);
    		// A pending move is replaced by the newer one
    		if (lastMe.getActionMasked() == MotionEvent.ACTION_MOVE) {
    			mMeList.remove(lastIndex);
    			lastMe.recycle();
    		}
    		// A copy is stored because the framework may reuse the original event after dispatch
    		// returns.
    		mMeList.add(event.copy());
    	} else {
    		mMeList.add(event.copy());
    	}
    	}
		// With no G.sEventHandler, nothing is scheduled and events stay queued until a later touch
		// arrives once the handler exists.
		if (G.sEventHandler != null) {
			if (mScheduler == null) {
				mScheduler = new SingleRunnableScheduler(G.sEventHandler);
			}
			mScheduler.schedule(mRunnable);
		}
		// Every event is reported as consumed, whether or not it was scheduled.
		return true;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    public void getLocationInWindow(int[] location) {
    	super.getLocationInWindow(location);
    }
    
    @Override
    public void draw(Canvas canvas) {
    	super.draw(canvas);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
    	super.dispatchDraw(canvas);
    }
}
