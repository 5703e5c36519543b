/*
 * GL texture view, set to OpenGL ES 2, that hands touch handling to the event thread. Once
 * G.sInited is set, each incoming event is copied into a lock-guarded list, and a scheduler on
 * G.sEventHandler is asked to run the drain runnable. That runnable passes the copies in order to
 * the Controller and recycles them. Before initialisation, events take the normal view dispatch.
 */
package com.obtatec.navil.ui.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.obtatec.glview.GLTextureView;
import com.obtatec.navil.G;
import com.obtatec.navil.ui.Controller;
import com.obtatec.navil.ui.SingleRunnableScheduler;

import java.util.ArrayList;

public class EasySurfaceViewH extends GLTextureView {
    private Controller mController;
    private ArrayList<MotionEvent> mMeList;
    /**
     * Static, so every instance shares one scheduler; staticReset clears it, and the next queued
     * event creates a new one.
     */
    private static SingleRunnableScheduler mScheduler;
    private boolean mbSuccessiveMotionEvent = true;

    private Runnable mRunnable = new Runnable() {
        public void run() {
            synchronized (mMeList) {
                if (mController != null) {
                    // Without a controller, or before initialisation, queued events are left for a
                    // later run.
                    if (G.sInited && !mMeList.isEmpty()) {
                        for (MotionEvent me : mMeList) {
                            mController.handleTouchEvent(me);
                            me.recycle();
                        }
                        mMeList.clear();
                    }
                }
            }
        }
    };

    public EasySurfaceViewH(Context context) {
        super(context);
        setEGLContextClientVersion(2);
    }

    public void useController(Controller controller) {
        mController = controller;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean shouldPara = true;
        if (G.sInited) {
            if (mMeList == null) {
                mMeList = new ArrayList<MotionEvent>();
            }

            if (mbSuccessiveMotionEvent) {
                synchronized (mMeList) {
                    int maxIndex = mMeList.size() - 1;
                    // consecutive move events are coalesced into the latest one
                    if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && maxIndex >= 0) {
                        // For example, DOWN, MOVE, then MOVE leaves DOWN and the second MOVE; the
                        // newer copy replaces the older one, which is recycled.
                        MotionEvent last = mMeList.get(maxIndex);

                        if (last.getActionMasked() == MotionEvent.ACTION_MOVE) {
                            mMeList.remove(maxIndex);
                            last.recycle();
                            mMeList.add(ev.copy());
                        } else {
                            mMeList.add(ev.copy());
                        }
                    } else {
                        // A copy is kept because the list outlives this call, and the drain
                        // runnable recycles it.
                        mMeList.add(ev.copy());
                    }
                }

                // With no event handler yet, events stay queued until a touch arrives after the
                // handler exists.
                if (G.sEventHandler != null) {
                    if (mScheduler == null) {
                        mScheduler = new SingleRunnableScheduler(G.sEventHandler);
                    }
                    mScheduler.schedule(mRunnable);
                }
            }
        } else {
            shouldPara = super.dispatchTouchEvent(ev);
        }
        // Queued events report true, so the view consumes them at once.
        return shouldPara;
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
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    static Object attachInfo;

    public static void staticReset() {
        mScheduler = null;
    }

    public static SingleRunnableScheduler getScheduler() {
        return mScheduler;
    }
}
