/*
 * Implements Graphics on an OpenGL surface view that renders only on request. Work from any thread
 * goes through post into one of two ActionDispatchers. While a frame is pending, actions join the
 * render dispatcher and run at the start of that frame; otherwise they join the event dispatcher,
 * which is queued onto the GL thread with queueEvent. Each frame runs the pending render actions,
 * asks the ApplicationListener to draw into an LCanvasH and then drains GL errors. The constructor
 * needs G.sRootView to exist, and it publishes itself and the GL binding through GLHarbor's static
 * fields.
 */
package com.obtatec.navil.ui.framework;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Debug;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Window;
import android.view.WindowManager;

import com.badlogic.gdx.backends.android.AndroidGL20;
import com.badlogic.gdx.utils.Array;
import com.obtatec.navil.ApplicationListener;
import com.obtatec.navil.G;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.Utilities;

public class GraphicsH implements Graphics {
    
    private static final String TAG = "GraphicsH";

    static {
        // Loads the native gdx library once, when the class is first used and before any
        // AndroidGL20 binding is created.
        System.loadLibrary("gdx");
    }
    
    EasySurfaceViewH mView;
    Activity mActivity;

    int width;
    int height;

    private LCanvasH mCanvas = null;
    private RectF mCurDirty = new RectF();
    private ActionDispatcher mDispatcherOnEvent = new ActionDispatcher();
    private ActionDispatcher mDispatcherOnRender = new ActionDispatcher();
    /**
     * This flag is true from requestRender until the frame starts; post reads it to choose a
     * dispatcher, and the frame clears it.
     */
    private volatile boolean mbRenderPending = false;
    /**
     * abandonAndWait spins while this flag is true.
     */
    private volatile boolean mbIsRendering = false;
    
    private Runnable mReqRenderRender = new Runnable() {
        @Override
        public void run() {
            requestRender();
        }
    };
    
    private Runnable mInvalidateAllScreenRunnable = new Runnable() {
        @Override
        public void run() {
            // The whole screen is marked dirty only after G is initialized; a frame is requested
            // either way.
            if (G.sInited) {
                mCurDirty.set(G.getScreenRect());
            }
            postInvalidate(null);
        }
    };
    
    private Runnable mPauseRunnable = new Runnable() {
        @Override
        public void run() {
            mAppListener.pause();
        }
    };
    
    private Runnable mResumeRunnable = new Runnable() {
        @Override
        public void run() {
            mAppListener.resume();
        }
    };
    
    private Runnable mCreateRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards create so it runs once per instance, while each later resume only calls
            // resume.
            if (!created) {
                mAppListener.create();
                created = true;
            }
        }
    };
    
    private Runnable mBackRunnable = new Runnable() {
        @Override
        public void run() {
            mAppListener.back();
        }
    };
    
    /**
     * This is queued with queueEvent, so the canvas and GL objects are released on the GL thread.
     */
    private Runnable mDisposeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCanvas != null) {
                mCanvas.dispose();
                mCanvas = null;
            }
            Texture.clearAllTextures(GLHarbor.mGrahpics);
            Mesh.clearAllMeshes(GLHarbor.mGrahpics);
            ShaderProgram.clearAllShaderPrograms(GLHarbor.mGrahpics);
        }
    };
    private volatile boolean mGraphicsAbandoned = false;
    private volatile boolean mbPaused = false;

    GLLauncherRenderer render;

    /**
     * Collects actions under its own lock and runs them in batches. run moves the pending list
     * into a second list while holding the lock, then runs the actions outside it, so an action
     * may post further actions; those land in mActions for the next batch. mbQueued is cleared at
     * the start of run, so an action added after that point causes a new queueEvent. After
     * abandon, new actions are dropped.
     */
    private static class ActionDispatcher implements Runnable {
        private volatile boolean mbQueued = false;
        private final Array<Runnable> mActions = new Array<Runnable>(64);
        private final Array<Runnable> mExecutingActions = new Array<Runnable>(64);
        private boolean mbAbandoned = false;
        private volatile boolean mbIsDispatching = false;

        public synchronized void addAction(Runnable action) {
            if (!mbAbandoned) {
                mActions.add(action);    
            }
        }

        public void run() {
            synchronized (this) {
                mExecutingActions.addAll(mActions);
                mActions.clear();
                mbQueued = false;
            }
            mbIsDispatching = true;
            for (Runnable r : mExecutingActions) {
                r.run();
            }
            mbIsDispatching = false;
            mExecutingActions.clear();
        }

        public boolean isQueued() {
            return mbQueued;
        }

        public void setQueued(boolean bQueue) {
            mbQueued = bQueue;
        }

        public synchronized void abandon() {
            mbAbandoned = true;
            mActions.clear();
        }

        public boolean isDispatching() {
            return mbIsDispatching;
        }
    }

    private boolean created;
    private ApplicationListener mAppListener;
    private AndroidGL20 gl20;

    public GraphicsH(Activity activity) {
        mActivity = activity;
        mCanvas = new LCanvasH();
        
        try {
            // requestWindowFeature throws once the content view has been set; the exception is
            // ignored and only the flags below then take effect.
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
           //do nothing.
        }

        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        
        mView = new EasySurfaceViewH(activity);

        render = new GLLauncherRenderer(activity);
        render.addGraphicsListener(new GraphicsListener() {

            @Override
            public void surfaceCreated() {
                mView.useController(G.sController);
                mCanvas.init();
            }
            
            @Override
            public void surfaceChanged(int width, int height) {
               // Once G is ready, the whole screen is marked dirty and a frame is requested so the
               // new size is fully redrawn; the listener is resized in every case.
               if (G.sInited) {
                   mCurDirty.set(G.getScreenRect());   
                   mView.requestRender();
               }           
               mAppListener.resize(width, height);
            }

            @Override
            public void render() {
                // After abandon, frames draw nothing, even when one was already requested.
                if (mGraphicsAbandoned) {
                    return;
                }
                long start = SystemClock.uptimeMillis();
                if (G.sMemoryDirty) {
                    G.cleanMemory();
                }
                mbIsRendering = true;
                // The flag is cleared before the render batch is taken, so posts made from then on
                // go to the event dispatcher rather than into a batch already being run.
                mbRenderPending = false;
                mDispatcherOnRender.run();
                doDrawAll();
                mbIsRendering = false;
                long end = SystemClock.uptimeMillis();
            }
            
        });

        mView.setRenderer(render);
        // 0: render only when requested
        mView.setRenderMode(0);
        G.sRootView.addView(mView);
        setupGL();
        // Mesh, Texture and ShaderProgram calls elsewhere in this framework receive this instance
        // through GLHarbor.mGrahpics.
        GLHarbor.mGrahpics = this;
    }
    
    public void invalidateWorld(float left, float top, float right ,float bottom){
    	// Grows the pending dirty region to cover the rectangle; it does not request a frame.
    	mCurDirty.union(left, top, right, bottom);
    }
	
    public void setupGL () {
        // The binding is created once per instance and shared through GLHarbor.
        if (gl20 == null) {
            gl20 = new AndroidGL20();
            GLHarbor.gl = gl20;
            GLHarbor.gl20 = gl20;
        }
    }
    
    public LCanvas beginDraw(Rect dirtyRect) {
        mCanvas.begin(dirtyRect);
        return mCanvas;
    }

    public void endDraw(LCanvas canvas) {
        mCanvas.end();
    }
    
    @Override
    public void addApplicationListener(ApplicationListener l) {
        mAppListener = l;
    }

    public int getVersion() {
        // Build.VERSION.SDK holds the API level as a string, so the string "19" becomes 19.
        return Integer.parseInt(Build.VERSION.SDK);
    }

    public long getJavaHeap() {
        // Bytes in use on the Java heap: the allocated total minus its free part.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    public long getNativeHeap() {
        return Debug.getNativeHeapAllocatedSize();
    }

    public void post(Runnable action) {
        boolean addToRenderDispatch = false;
        // The pending check and the add share the render dispatcher's monitor, the same lock its
        // addAction uses. If a frame is already requested, the action runs just before that frame
        // draws.
        synchronized (mDispatcherOnRender) {
            if (mbRenderPending) {
                mDispatcherOnRender.addAction(action);
                addToRenderDispatch = true;
            }
        }

        if (!addToRenderDispatch) {
            synchronized (mDispatcherOnEvent) {
                mDispatcherOnEvent.addAction(action);
                // Many posts cost only one queueEvent: three posts with no frame pending are
                // queued once and run in order within one batch.
                if (!mDispatcherOnEvent.isQueued()) {
                    mDispatcherOnEvent.setQueued(true);
                    mView.queueEvent(mDispatcherOnEvent);
                }
            }
        } 
    }

    public void exit() {
        mActivity.finish();
    }

    @Override
    public int getWidth() {
        return render.getWidth();
    }

    @Override
    public int getHeight() {
        return render.getHeight();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public IBinder getWindowToken() {
        return mView.getWindowToken();
    }

    public void postInvalidate(SView sv) {
        postInvalidate(sv, null);
    }

    @Override
    public void postInvalidate(SView sv, RectF dirty) {
        com.obtatec.navil.debug.Debug.asserts(G.isRunningOnGLThread());

        // Frames are requested only from the GL thread and only when none is pending. The request
        // is posted, so it runs in the next event batch rather than inline.
        if (G.isRunningOnGLThread() && !mbRenderPending){
            post(mReqRenderRender);    
        }
    }
    
    @Override
    public void invalidateAllScreen() {
        post(mInvalidateAllScreenRunnable);
    }
    
    public void doDrawAll(){
    	Rect dirtyArea = sDirtyRect;
        // A union with the full display means each frame draws the whole display, and this static
        // rectangle is never reset, so it only grows.
        dirtyArea.union(0, 0, G.sDisplayWidth, G.sDisplayHeight);

        drawToScreen(dirtyArea);
    }
    private static Rect sDirtyRect = new Rect();
    /**
     * Drains every queued GL error, logging each one and calling Utilities.restart for each.
     */
    private void checkGlError() {      
        while (true) {
            int error = GLES20.glGetError();
            if (error == GLES20.GL_NO_ERROR) {
                break;
            }
            Logit.e(TAG, ": glError " + error);
            Utilities.restart(G.sNavilApp);
        }
    }

    /**
     * Frame statistics shared by all instances: used is the time since the previous drawn frame
     * ended, so frames ending 16 ms apart average 16 in the log printed every 100 frames.
     */
    static int times = 0;
    static int usedTime = 0;
    static long lastTime = 0;

    private void drawToScreen(Rect dirtyArea){
            LCanvas lcanvas = beginDraw(dirtyArea);
            Logit.d(TAG, "lcanvas = " + lcanvas);
            if (lcanvas != null) {
                mAppListener.render(lcanvas);
                endDraw(lcanvas);
                checkGlError();
                long curTime = SystemClock.uptimeMillis();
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
  
    private void requestRender() {
        // Coalesces requests, so while a frame is pending, further calls do nothing.
        if (!mbRenderPending) {
            mbRenderPending = true;
            mView.requestRender();    
        }
    }

    @Override
    public void postPause() {
        post(mPauseRunnable);
        // The listener's pause is queued, but mbPaused becomes true at once, so isPaused reports
        // true before pause has run.
        pauseImm();
    }
    
    @Override
    public void postResume() {
        mbPaused = false;
        // Create is posted before resume so that, when both land in the same dispatcher, the
        // listener is created before its first resume.
        post(mCreateRunnable);
        post(mResumeRunnable);
    }

    @Override
    public void postBack() {
        post(mBackRunnable);
    }

    @Override
    public void reset() {

    }

    @Override
    public void abandon() {
        // The dispose runnable goes straight to the view, bypassing the dispatchers that are about
        // to drop their queued actions, so it still runs. The flag turns later calls into no-ops.
        if (!mGraphicsAbandoned) {
            mView.queueEvent(mDisposeRunnable);
            mDispatcherOnEvent.abandon();
            mDispatcherOnRender.abandon();
            mGraphicsAbandoned = true;
        }
    }
    
    @Override
    public void abandonAndWait() {
        // Only batches and a frame already in progress are waited for; the queued dispose runnable
        // is not tracked.
        abandon();
        // busy-wait until all dispatching and rendering has finished
        while (mDispatcherOnEvent.isDispatching() || mDispatcherOnRender.isDispatching()
                || mbIsRendering) {
            
        }
    }

    @Override
    public void pauseImm() {
        mbPaused = true;

    }
    
    @Override
    public boolean isPaused() {
        return mbPaused;
    }
}
