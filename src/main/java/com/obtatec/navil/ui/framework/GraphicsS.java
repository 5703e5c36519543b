/*
 * Software rendering for the app's surface view: the constructor installs an EasySurfaceView as
 * the activity's content and hooks its surface callbacks, which switch drawing on and off through
 * mbCanDraw. Views report dirty areas through postInvalidate, which merges them per view into
 * mInvRecords and posts a single doDrawAll on the handler. doDrawAll unions those areas with any
 * full-screen request from invalidateAllScreen and clips the result to the screen. drawToScreen
 * then locks the surface canvas to that rectangle and lets the application listener render into
 * it. addApplicationListener must run before the surface is created, because surfaceCreated calls
 * the listener's create.
 */
package com.obtatec.navil.ui.framework;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.ViewTreeObserver;

import com.obtatec.navil.ApplicationListener;
import com.obtatec.navil.G;
import com.obtatec.navil.ui.EasySurfaceView;
import com.obtatec.navil.utils.Logit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 软件绘制
 * 
 */
public class GraphicsS implements Graphics {
    /**
     * Pairs a view with the rectangle it wants redrawn.
     */
    static class InvalData {
        SView sv;
        Rect dirty;
    }

    /**
     * Shared by every instance and reused on each frame to receive the rounded-out dirty area, so
     * no Rect is allocated per draw.
     */
    private static Rect sDirtyRect = new Rect();

    //统计时间专用变量
    static int times = 0;
    /**
     * Sum of milliseconds between consecutive finished draws since the last log line.
     */
    static int usedTime = 0;
    /**
     * Uptime of the previous finished draw, used to measure the gap to the next one.
     */
    static long lastTime = 0;

    //外部的资源监听器
    private ApplicationListener mAppListener;

    private EasySurfaceView mView = null;
    /**
     * True only after surfaceCreated finds a valid surface, and false again once it is destroyed;
     * postInvalidate and doDrawAll do nothing while it is false.
     */
    private boolean mbCanDraw = false;

    //用于记录每帧的使用
    private HashMap<SView, RectF> mInvRecords = new HashMap<SView, RectF>(100);
    /**
     * Scratch copy of the pending entries, so mInvRecords can be cleared before the views are
     * processed; it is emptied again within the same frame.
     */
    private ArrayList<Map.Entry<SView, RectF>> mSortedList = new ArrayList<Map.Entry<SView, RectF>>();
    /**
     * Screen-sized area set by invalidateAllScreen; it seeds the next frame's dirty union and is
     * then emptied.
     */
    private RectF mInitialDirty = new RectF();

    private Handler mHandler = null;
    private Runnable mDrawAction;

    private SurfaceHolder mHolder;

    public GraphicsS(Activity activity) {
        mView = new EasySurfaceView(activity);
        activity.setContentView(mView);
        // The no-argument Handler binds to the looper of the constructing thread, so every draw
        // and every post() runs on that thread.
        mHandler = new Handler();
        mDrawAction = new Runnable() {
            @Override
            public void run() {
                doDrawAll();
            }
        };
        mHolder = mView.getHolder();
        mHolder.setFormat(PixelFormat.TRANSPARENT);
        mHolder.addCallback(new SurfaceHolder.Callback2() {
            @Override
            public void surfaceRedrawNeeded(SurfaceHolder holder) {
                invalidateAllScreen();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                onSurfaceDestroyed();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                onSurfaceCreated();
                // mAppListener must already be set by addApplicationListener at this point.
                mAppListener.create();
                mView.useController(G.sController);
                mView.init();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
        });
    }

    private void onSurfaceCreated() {
        if (mHolder != null && isValid()) {
            // Redraws the whole screen, so requests that were dropped while there was no surface
            // are made up for.
            mbCanDraw = true;
            //有可能上次因为surface丢失没画出而导致无效的重绘需满足，现在做补偿
            invalidateAllScreen();
        } else {
            mbCanDraw = false;
        }
    }

    private void onSurfaceDestroyed() {
        mbCanDraw = false;
        // Drops the queued draw and the pending records; because postInvalidate posts only when
        // the map is empty, the next invalidation after a new surface will post again.
        mHandler.removeCallbacks(mDrawAction);
        mInvRecords.clear();
    }

    public void postInvalidate(SView sv) {
        postInvalidate(sv, null);
    }

    @Override
    public void postInvalidate(SView sv, RectF dirty) {
        if (!mbCanDraw) {
            return;
        }
        // A call with a null view posts but records nothing, so the map stays empty and the next
        // call posts again.
        if (mInvRecords.isEmpty()) {//没有情况下才post到UI线程，防止重复post
            mHandler.post(mDrawAction);
        }
        if (sv != null) {
            // Reuses the view's rectangle from earlier calls in the same frame, so repeated
            // invalidations grow one area: (0,0,10,10) followed by (5,5,20,20) becomes
            // (0,0,20,20).
            RectF curDirty = mInvRecords.get(sv);
            if (curDirty == null) {
                curDirty = new RectF();
            }
            if (dirty == null) {
                //刷新本组件全区
                curDirty.union(0, 0, sv.getW(), sv.getH());
            } else {
                //合并旧的脏区与新的脏区
                curDirty.union(dirty);
            }
            mInvRecords.put(sv, curDirty);
        }
    }

    @SuppressWarnings("deprecation")
    public void doDrawAll() {
        EasySurfaceView view = mView;
        if (!mbCanDraw || view == null || !G.sInited) {
            return;
        }
        ViewTreeObserver vto = view.getViewTreeObserver();
        // A true result means a pre-draw listener asked to cancel this frame, so the draw is
        // reposted; the records stay in the map for the retry.
        if (vto.dispatchOnPreDraw()) {
            mHandler.post(mDrawAction);
        } else if (mbCanDraw) {//有可能dispatchOnPreDraw()会运行一段时间Layout，期间会分发UI事件，导致画面更改、包括surface消失，
            //所以在此再判断一次
            mSortedList.addAll(mInvRecords.entrySet());
            mInvRecords.clear();
            // Starts from the full-screen area if invalidateAllScreen ran since the last frame,
            // otherwise from an empty rectangle.
            RectF dirty = new RectF(mInitialDirty);
            mInitialDirty.setEmpty();
            //mark需要重绘的组件
            RectF fsRect = G.getScreenRect();

            for (Map.Entry<SView, RectF> entry : mSortedList) {
                SView sv = entry.getKey();
                RectF tDirty = entry.getValue();
                // tDirty is read after this call, so the screen test uses whatever
                // calcInvalidateArea leaves in it.
                sv.calcInvalidateArea(tDirty);
                if (RectF.intersects(tDirty, fsRect)) {//仅相交区域才刷新，保证不画出屏幕，false多出现于这种情形:不可见情况下动画仍在运行
                    sv.markParentForceDrawRecursively();
                    dirty.union(tDirty);
                }
            }
            mSortedList.clear();
            //保证不画出屏幕外去，可能造成异常
            dirty.intersect(fsRect);
            //开始绘制
            if (!dirty.isEmpty()) {
                Rect realDirty = sDirtyRect;
                // roundOut floors left and top and ceils right and bottom, so (1.2, 3.7, 10.1,
                // 20.0) becomes (1, 3, 11, 20) and no partly covered pixel is lost.
                dirty.roundOut(realDirty);
                drawToScreen(realDirty);
                try {
                    ViewTreeObserver.class.getMethod("dispatchOnPostDraw").invoke(vto);
                } catch (Exception e) {
                    // a stock framework has no post-draw listeners to tell
                }
            }
        }
    }

    private void drawToScreen(Rect realDirty) {
        // lockCanvas treats the rectangle as in/out and may enlarge it to the area that really
        // must be repainted; begin then receives that final area.
        Canvas canvas = mHolder.lockCanvas(realDirty);
        LCanvasS lcanvas = LCanvasS.create(canvas);
        if (lcanvas != null) {
            // Adds bitmap filtering to every paint used during this render.
            lcanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
            lcanvas.begin(realDirty);
            mAppListener.render(lcanvas);
            mHolder.unlockCanvasAndPost(canvas);
            long curTime = SystemClock.uptimeMillis();
            // Measures the gap between finished draws rather than render time alone; for example,
            // 100 draws spanning 1700 ms log an average of 17.
            long used = curTime - lastTime;
            lastTime = curTime;
            usedTime += used;
            times++;
            if (times >= 100) {
                Logit.d("DRAW-STATIS", "draw use(ms)=" + (usedTime / times));
                times = 0;
                usedTime = 0;
            }
        }
    }

    @Override
    public void invalidateAllScreen() {
        if (G.sInited) {
            // getScreenRect is only read once G reports it is initialised; otherwise the posted
            // draw has no full-screen seed.
            mInitialDirty.set(G.getScreenRect());
        }
        postInvalidate(null);
    }
    
    @Override
    public LCanvas beginDraw(Rect dirtyRect) {
        // Returns null; this class draws only through drawToScreen.
        return null;
    }

    @Override
    public void endDraw(LCanvas canvas) {
    }

    @Override
    public int getVersion() {
        // This and the two heap getters report 0.
        return 0;
    }

    @Override
    public long getJavaHeap() {
        return 0;
    }

    @Override
    public long getNativeHeap() {
        return 0;
    }

    @Override
    public void exit() {
        G.sNavilActivity.finish();
    }

    @Override
    public int getWidth() {
        return G.sDisplayWidth;
    }

    @Override
    public int getHeight() {
        return G.sDisplayHeight;
    }

    @Override
    public void addApplicationListener(ApplicationListener l) {
        mAppListener = l;
    }

    @Override
    public boolean isValid() {
        // Relies on mHolder, which the constructor assigns.
        return mHolder.getSurface().isValid();
    }

    @Override
    public void reset() {
        // Removes every queued runnable, including those added through post(), and the pending
        // records; mInitialDirty is kept.
        mHandler.removeCallbacksAndMessages(null);
        mInvRecords.clear();
    }

    @Override
    public IBinder getWindowToken() {
        return mView.getWindowToken();
    }

    @Override
    public void post(Runnable action) {
        mHandler.post(action);
    }

    @Override
    public void postPause() {
        mAppListener.pause();
    }

    @Override
    public void postResume() {
        mAppListener.resume();
    }

    @Override
    public void postBack() {
        mAppListener.back();
    }
    
    @Override
    public void abandon(){
    }
    
    @Override
    public void abandonAndWait(){
    }
    
    @Override
    public void pauseImm(){
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public void invalidateWorld(float left, float top, float right, float bottom) {
    }

}
