/*
 * The UI thread's listener callbacks and public setters write the shared fields under mLock and
 * notify. GLThread waits on that same lock and takes the oldest queued event first. Otherwise it
 * compares the current SurfaceTexture with the one its EGL surface was made on, tears down or
 * builds EGL to match, and then draws and swaps. A frame is drawn when a render was requested, the
 * size changed or the mode is continuous. onSurfaceTextureDestroyed blocks the UI thread until
 * GLThread has let go of the surface, and RGBA8888ConfigChooser supplies the EGL config for the
 * requested client version.
 */
package com.obtatec.glview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.obtatec.navil.G;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that renders with OpenGL ES on its own thread, as GLSurfaceView does. The thread
 * starts with setRenderer and ends when the view leaves its window, after running the events
 * still queued. Events run in order whether or not there is a surface. Each SurfaceTexture gets a
 * new EGL context: the renderer sees onSurfaceCreated and onSurfaceChanged, then onDrawFrame for
 * every requested frame (or continuously), and onPaused before the context goes away.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Draws a frame only after requestRender, a size change or a new SurfaceTexture.
     */
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    /**
     * Draws on every pass of the GL loop that finds no queued event; this is the default mode.
     */
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES_BIT = 1;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        /**
         * Called on the GL thread while the context is still current, before it is destroyed.
         */
        void onPaused();
    }

    /**
     * Guards the fields below, which the UI thread and the GL thread share.
     */
    private final Object mLock = new Object();
    /**
     * Pending events: queueEvent appends them and the GL thread takes them from index 0, so they
     * run in the order queued.
     */
    private final ArrayList<Runnable> mEvents = new ArrayList<Runnable>();
    /**
     * Latest texture from the listener; null before it becomes available and after it is
     * destroyed.
     */
    private SurfaceTexture mSurfaceTexture;
    private int mWidth;
    private int mHeight;
    /**
     * Makes the next frame call onSurfaceChanged; several size changes before that frame give one
     * call with the last size.
     */
    private boolean mbSizeChanged;
    /**
     * Starts true so that the first surface gets a frame even in RENDERMODE_WHEN_DIRTY.
     */
    private boolean mbRequestRender = true;
    private int mRenderMode = RENDERMODE_CONTINUOUSLY;

    private Renderer mRenderer;
    private GLThread mGLThread;
    /**
     * Set on detach so that a later attach starts a new GL thread; the first attach starts none,
     * because setRenderer already did.
     */
    private boolean mbDetached;
    /**
     * A value of 0 leaves the context attributes out; the GL thread reads this each time it makes
     * EGL.
     */
    private int mEGLContextClientVersion;
    private EGLConfigChooser mEGLConfigChooser = new RGBA8888ConfigChooser();

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    /**
     * Must be called before setRenderer.
     */
    public void setEGLContextClientVersion(int version) {
        mEGLContextClientVersion = version;
    }

    /**
     * The thread starts at once but only waits until a SurfaceTexture arrives or an event is
     * queued.
     */
    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
        mGLThread = new GLThread();
        mGLThread.start();
    }

    public void setRenderMode(int renderMode) {
        synchronized (mLock) {
            mRenderMode = renderMode;
            // Wakes the GL thread so that a switch to continuous mode starts drawing without
            // another signal.
            mLock.notifyAll();
        }
    }

    public void requestRender() {
        synchronized (mLock) {
            // This is a flag, not a count: several calls before the GL thread wakes give one
            // frame.
            mbRequestRender = true;
            mLock.notifyAll();
        }
    }

    public void queueEvent(Runnable r) {
        synchronized (mLock) {
            // While the queue is not empty the GL thread draws nothing, so events take priority
            // over frames.
            mEvents.add(r);
            mLock.notifyAll();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (mLock) {
            mSurfaceTexture = surface;
            mWidth = width;
            mHeight = height;
            mbSizeChanged = true;
            mLock.notifyAll();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        synchronized (mLock) {
            mWidth = width;
            mHeight = height;
            mbSizeChanged = true;
            mLock.notifyAll();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The SurfaceTexture is released when this returns, so the GL thread must have dropped its
        // EGL surface by then.
        synchronized (mLock) {
            mSurfaceTexture = null;
            mLock.notifyAll();
            // Waits while the GL thread still holds an EGL surface or is creating one.
            // mbCreatingEgl covers the gap after the thread has taken the old texture but before
            // it sets mEglSurfaceTexture. The thread check keeps the GL thread from waiting on
            // itself.
            while (mGLThread != null && mGLThread.isAlive()
                    && (mGLThread.mEglSurfaceTexture != null || mGLThread.mbCreatingEgl)
                    && Thread.currentThread() != mGLThread) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    // Keeps the interrupt status and stops waiting instead of blocking the UI
                    // thread further.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view that comes back to a window gets a new GL thread.
        if (mbDetached && mRenderer != null) {
            mGLThread = new GLThread();
            mGLThread.start();
        }
        mbDetached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mGLThread != null) {
            synchronized (mLock) {
                // The flag belongs to this thread object, so a thread started on a later attach
                // begins with it false. The exit is seen only once the event queue is empty.
                mGLThread.mbExit = true;
                mLock.notifyAll();
            }
        }
        mbDetached = true;
    }

    /**
     * Chooses an RGBA8888 config that renders the requested client version.
     */
    private class RGBA8888ConfigChooser implements EGLConfigChooser {
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] spec = {
                    EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE,
                    mEGLContextClientVersion == 2 ? EGL_OPENGL_ES2_BIT : EGL_OPENGL_ES_BIT,
                    EGL10.EGL_NONE
            };
            int[] num = new int[1];
            // The first call only counts the matching configs; the second fills an array of that
            // size. A count of 0 leaves the loop empty and ends in the exception below.
            egl.eglChooseConfig(display, spec, null, 0, num);
            EGLConfig[] configs = new EGLConfig[num[0]];
            egl.eglChooseConfig(display, spec, configs, configs.length, num);
            // EGL sorts deeper colors first, so the exact sizes are looked for.
            for (EGLConfig config : configs) {
                if (attrib(egl, display, config, EGL10.EGL_RED_SIZE) == 8
                        && attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == 8
                        && attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == 8
                        && attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == 8) {
                    return config;
                }
            }
            // Thrown on the GL thread inside createEgl; run's finally still clears mbCreatingEgl
            // and wakes any waiters before the thread dies.
            throw new IllegalArgumentException("no RGBA8888 EGL config");
        }

        private int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
            int[] value = new int[1];
            // A failed query reads as 0, so that config is skipped.
            return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
        }
    }

    private class GLThread extends Thread {
        /** Written under mLock. */
        boolean mbExit;
        /** The SurfaceTexture the EGL surface was made on; written under mLock. */
        SurfaceTexture mEglSurfaceTexture;
        /** True while EGL is being made on mSurfaceTexture; written under mLock. */
        boolean mbCreatingEgl;

        /**
         * These are used only on the GL thread, so they need no lock.
         */
        private EGL10 mEgl;
        private EGLDisplay mEglDisplay;
        private EGLConfig mEglConfig;
        private EGLContext mEglContext;
        private EGLSurface mEglSurface;
        private GL10 mGL;

        @Override
        public void run() {
            setName("GLThread " + getId());
            G.sbGLThread.set(true);
            try {
                guardedRun();
            } catch (InterruptedException e) {
                // ends the thread
            } finally {
                // Cleared here too, so a waiting onSurfaceTextureDestroyed is released even if
                // createEgl threw. Any EGL still held is then torn down, which calls onPaused.
                synchronized (mLock) {
                    mbCreatingEgl = false;
                    mLock.notifyAll();
                }
                if (mEglSurfaceTexture != null) {
                    destroyEgl();
                }
            }
        }

        private void guardedRun() throws InterruptedException {
            while (true) {
                Runnable event = null;
                SurfaceTexture surface;
                boolean sizeChanged;
                int width;
                int height;
                synchronized (mLock) {
                    while (true) {
                        // Checks run in this order: queued events, then exit, then a texture
                        // change (including a change to null), then a frame. Exit is honoured only
                        // once the queue is empty, which is how pending events still run.
                        if (!mEvents.isEmpty()) {
                            event = mEvents.remove(0);
                            break;
                        }
                        if (mbExit) {
                            return;
                        }
                        // A different texture breaks out even with no render request, so EGL is
                        // rebuilt or dropped promptly.
                        if (mSurfaceTexture != mEglSurfaceTexture) {
                            break;
                        }
                        if (mSurfaceTexture != null && (mbRequestRender || mbSizeChanged
                                || mRenderMode == RENDERMODE_CONTINUOUSLY)) {
                            break;
                        }
                        mLock.wait();
                    }
                    surface = mSurfaceTexture;
                    sizeChanged = mbSizeChanged;
                    width = mWidth;
                    height = mHeight;
                    // The flags are consumed only on a frame pass, so requests made during an
                    // event survive to the next pass. mbCreatingEgl is raised here, under the
                    // lock, before the EGL work starts outside it.
                    if (event == null) {
                        mbSizeChanged = false;
                        mbRequestRender = false;
                        mbCreatingEgl = surface != null && surface != mEglSurfaceTexture;
                    }
                }

                if (event != null) {
                    // Runs outside the lock so the UI thread can keep queueing; an exception
                    // thrown here ends the thread.
                    event.run();
                    continue;
                }

                // Example: texture A replaced by B gives onPaused, then onSurfaceCreated,
                // onSurfaceChanged with B's size, and onDrawFrame. A destroyed with no replacement
                // gives onPaused and a return to waiting.
                if (surface != mEglSurfaceTexture) {
                    if (mEglSurfaceTexture != null) {
                        destroyEgl();
                    }
                    if (surface == null) {
                        continue;
                    }
                    createEgl(surface);
                    // A new context has never seen the size, so onSurfaceChanged is forced.
                    sizeChanged = true;
                    mRenderer.onSurfaceCreated(mGL, mEglConfig);
                }
                if (sizeChanged) {
                    mRenderer.onSurfaceChanged(mGL, width, height);
                }
                mRenderer.onDrawFrame(mGL);
                // Any swap failure other than a lost context is ignored and drawing goes on.
                if (!mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)
                        && mEgl.eglGetError() == EGL11.EGL_CONTEXT_LOST) {
                    // The next pass makes a new context, and the renderer sees onSurfaceCreated.
                    destroyEgl();
                }
            }
        }

        private void createEgl(SurfaceTexture surface) {
            mEgl = (EGL10) EGLContext.getEGL();
            mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            check(mEglDisplay != EGL10.EGL_NO_DISPLAY, "eglGetDisplay");
            // The display is initialised on every creation, matching the eglTerminate in
            // destroyEgl.
            check(mEgl.eglInitialize(mEglDisplay, new int[2]), "eglInitialize");
            mEglConfig = mEGLConfigChooser.chooseConfig(mEgl, mEglDisplay);
            int[] attribs = {
                    EGL_CONTEXT_CLIENT_VERSION, mEGLContextClientVersion, EGL10.EGL_NONE
            };
            mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT,
                    mEGLContextClientVersion != 0 ? attribs : null);
            check(mEglContext != EGL10.EGL_NO_CONTEXT, "eglCreateContext");
            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, surface, null);
            check(mEglSurface != EGL10.EGL_NO_SURFACE, "eglCreateWindowSurface");
            check(mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext),
                    "eglMakeCurrent");
            mGL = (GL10) mEglContext.getGL();
            // Set only after every step has succeeded, so a failed creation leaves
            // mEglSurfaceTexture null and onSurfaceTextureDestroyed does not wait on it.
            synchronized (mLock) {
                mEglSurfaceTexture = surface;
                mbCreatingEgl = false;
            }
        }

        private void check(boolean ok, String call) {
            if (!ok) {
                throw new IllegalStateException(call + " failed: 0x"
                        + Integer.toHexString(mEgl.eglGetError()));
            }
        }

        private void destroyEgl() {
            mRenderer.onPaused();
            // The surface and context are unbound before they are destroyed.
            mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            mEgl.eglDestroyContext(mEglDisplay, mEglContext);
            mEgl.eglTerminate(mEglDisplay);
            mGL = null;
            // Clearing this under the lock with notifyAll releases a UI thread blocked in
            // onSurfaceTextureDestroyed.
            synchronized (mLock) {
                mEglSurfaceTexture = null;
                mLock.notifyAll();
            }
        }
    }
}
