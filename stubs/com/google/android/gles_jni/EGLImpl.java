/*
 * Stands in for the phone's EGL driver on the test host, where android-all's EGLImpl reaches
 * natives that do not exist. Robolectric never loads javax.microedition.khronos.* in its sandbox,
 * so EGLContext.getEGL() and EGL10's constants make this class (and EGLContextImpl) in the
 * application class loader, ahead of android-all's on the class path; a Robolectric shadow cannot
 * reach them there. It hands out one display with one RGBA8888 ES 2.0 config and keeps contexts,
 * surfaces and each thread's current ones. Nothing is drawn.
 */
package com.google.android.gles_jni;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_RENDERABLE_TYPE_ES_ES2 = 1 | 4;

    /** Attribute, value pairs of the only config. */
    private static final int[] CONFIG_ATTRIBS = {
            EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_ALPHA_SIZE, 8,
            EGL_BUFFER_SIZE, 32, EGL_DEPTH_SIZE, 16, EGL_STENCIL_SIZE, 8, EGL_CONFIG_ID, 1,
            EGL_RENDERABLE_TYPE, EGL_RENDERABLE_TYPE_ES_ES2,
            EGL_SURFACE_TYPE, EGL_WINDOW_BIT | EGL_PBUFFER_BIT, EGL_CONFIG_CAVEAT, EGL_NONE
    };

    private static final EGLDisplayImpl sDisplay = new EGLDisplayImpl(1);
    private static final EGLConfigImpl sConfig = new EGLConfigImpl(1);
    private static volatile boolean sbInitialized;
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    /** Handles of the contexts and surfaces not destroyed yet. */
    private static final Set<Long> sLive = ConcurrentHashMap.newKeySet();
    /** Display, draw surface, read surface and context current on each thread. */
    private static final ThreadLocal<Object[]> sCurrent = new ThreadLocal<Object[]>() {
        @Override
        protected Object[] initialValue() {
            return new Object[] { EGL_NO_DISPLAY, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT };
        }
    };
    private static final ThreadLocal<Integer> sError = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return EGL_SUCCESS;
        }
    };

    private static boolean fail(int error) {
        sError.set(error);
        return false;
    }

    private static boolean valid(EGLDisplay display) {
        if (!sDisplay.equals(display)) {
            return fail(EGL_BAD_DISPLAY);
        }
        return sbInitialized || fail(EGL_NOT_INITIALIZED);
    }

    private static boolean live(EGLSurface surface) {
        return surface instanceof EGLSurfaceImpl && sLive.contains(((EGLSurfaceImpl) surface).mEGLSurface);
    }

    private static boolean live(EGLContext context) {
        return context instanceof EGLContextImpl && sLive.contains(((EGLContextImpl) context).mEGLContext);
    }

    private static int configValue(int attribute) {
        for (int i = 0; i < CONFIG_ATTRIBS.length; i += 2) {
            if (CONFIG_ATTRIBS[i] == attribute) {
                return CONFIG_ATTRIBS[i + 1];
            }
        }
        return 0;
    }

    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return sDisplay;
    }

    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (!sDisplay.equals(display)) {
            return fail(EGL_BAD_DISPLAY);
        }
        sbInitialized = true;
        if (majorMinor != null) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    /**
     * Only clears the initialized flag, so every context and surface in sLive stays live and
     * usable after the next eglInitialize; EGL instead marks all contexts and surfaces of the
     * display for deletion when it is terminated.
     */
    public boolean eglTerminate(EGLDisplay display) {
        if (!sDisplay.equals(display)) {
            return fail(EGL_BAD_DISPLAY);
        }
        sbInitialized = false;
        return true;
    }

    public String eglQueryString(EGLDisplay display, int name) {
        if (!valid(display)) {
            return null;
        }
        switch (name) {
            case EGL_VENDOR: return "test host";
            case EGL_VERSION: return "1.4";
            case EGL_EXTENSIONS: return "";
            default: fail(EGL_BAD_PARAMETER); return null;
        }
    }

    /** Sizes must be at least those asked for, bit masks must hold the bits asked for. */
    public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs,
            int configSize, int[] numConfig) {
        if (!valid(display)) {
            return false;
        }
        boolean match = true;
        for (int i = 0; attribs != null && attribs[i] != EGL_NONE; i += 2) {
            int want = attribs[i + 1];
            int have = configValue(attribs[i]);
            // EGL_CONFIG_CAVEAT is skipped whatever its value, where EGL matches it exactly. An
            // attribute missing from CONFIG_ATTRIBS reads as 0, so asking EGL_SAMPLES 4 compares 0
            // >= 4 and finds no config. An attribute EGL does not know raises no EGL_BAD_ATTRIBUTE
            // here.
            if (want == EGL_DONT_CARE || attribs[i] == EGL_CONFIG_CAVEAT) {
                continue;
            }
            if (attribs[i] == EGL_RENDERABLE_TYPE || attribs[i] == EGL_SURFACE_TYPE) {
                match &= (have & want) == want;
            } else if (attribs[i] == EGL_CONFIG_ID) {
                match &= have == want;
            } else {
                match &= have >= want;
            }
        }
        return eglGetConfigs(display, match ? configs : new EGLConfig[0], match ? configSize : 0,
                numConfig);
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize,
            int[] numConfig) {
        if (!valid(display)) {
            return false;
        }
        if (configs != null && configSize > 0) {
            configs[0] = sConfig;
            numConfig[0] = 1;
        } else {
            numConfig[0] = configs == null ? 1 : 0;
        }
        return true;
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute,
            int[] value) {
        if (!valid(display)) {
            return false;
        }
        if (config != sConfig) {
            return fail(EGL_BAD_CONFIG);
        }
        // An attribute not listed gives 0 and true; EGL raises EGL_BAD_ATTRIBUTE for an attribute
        // it does not know.
        value[0] = configValue(attribute);
        return true;
    }

    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext,
            int[] attribs) {
        if (!valid(display) || (config != sConfig && fail(EGL_BAD_CONFIG))) {
            return EGL_NO_CONTEXT;
        }
        // shareContext is ignored; EGL raises EGL_BAD_CONTEXT for a share context that is neither
        // a live context nor EGL_NO_CONTEXT.
        EGLContextImpl context = new EGLContextImpl(sNextHandle.getAndIncrement());
        context.mClientVersion = 1;
        for (int i = 0; attribs != null && attribs[i] != EGL_NONE; i += 2) {
            if (attribs[i] == EGL_CONTEXT_CLIENT_VERSION) {
                context.mClientVersion = attribs[i + 1];
            }
        }
        sLive.add(context.mEGLContext);
        return context;
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        if (!valid(display)) {
            return false;
        }
        // The handle leaves sLive at once, even while the context is current on a thread, so a
        // later eglMakeCurrent with it fails with EGL_BAD_CONTEXT; EGL defers destroying a current
        // context until it is no longer current.
        return sLive.remove(((EGLContextImpl) context).mEGLContext) || fail(EGL_BAD_CONTEXT);
    }

    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute,
            int[] value) {
        if (!valid(display)) {
            return false;
        }
        if (!live(context)) {
            return fail(EGL_BAD_CONTEXT);
        }
        // Only these two attributes are answered; EGL also answers EGL_CONTEXT_CLIENT_TYPE and
        // EGL_RENDER_BUFFER, which get EGL_BAD_ATTRIBUTE here.
        switch (attribute) {
            case EGL_CONFIG_ID: value[0] = configValue(EGL_CONFIG_ID); return true;
            case EGL_CONTEXT_CLIENT_VERSION: value[0] = ((EGLContextImpl) context).mClientVersion; return true;
            default: return fail(EGL_BAD_ATTRIBUTE);
        }
    }

    private EGLSurface createSurface(EGLDisplay display, EGLConfig config, int surfaceType) {
        if (!valid(display) || (config != sConfig && fail(EGL_BAD_CONFIG))) {
            return EGL_NO_SURFACE;
        }
        if ((configValue(EGL_SURFACE_TYPE) & surfaceType) == 0) {
            fail(EGL_BAD_MATCH);
            return EGL_NO_SURFACE;
        }
        EGLSurfaceImpl surface = new EGLSurfaceImpl(sNextHandle.getAndIncrement());
        sLive.add(surface.mEGLSurface);
        return surface;
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config,
            Object nativeWindow, int[] attribs) {
        // Any non-null object is taken as the window; android-all's EGLImpl accepts only a
        // Surface, SurfaceView, SurfaceHolder or SurfaceTexture and throws on anything else.
        if (nativeWindow == null) {
            fail(EGL_BAD_NATIVE_WINDOW);
            return EGL_NO_SURFACE;
        }
        return createSurface(display, config, EGL_WINDOW_BIT);
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
        return createSurface(display, config, EGL_PBUFFER_BIT);
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config,
            Object nativePixmap, int[] attribs) {
        return createSurface(display, config, EGL10.EGL_PIXMAP_BIT);
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        if (!valid(display)) {
            return false;
        }
        // A current surface is destroyed at once here too, unlike EGL, which waits until it is no
        // longer current.
        return sLive.remove(((EGLSurfaceImpl) surface).mEGLSurface) || fail(EGL_BAD_SURFACE);
    }

    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute,
            int[] value) {
        if (!valid(display)) {
            return false;
        }
        if (!live(surface)) {
            return fail(EGL_BAD_SURFACE);
        }
        // EGL_WIDTH, EGL_HEIGHT and the other surface attributes get EGL_BAD_ATTRIBUTE instead of
        // the surface's values; a pbuffer's size in attribs is never kept.
        if (attribute != EGL_CONFIG_ID) {
            return fail(EGL_BAD_ATTRIBUTE);
        }
        value[0] = configValue(EGL_CONFIG_ID);
        return true;
    }

    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read,
            EGLContext context) {
        Object[] current = sCurrent.get();
        if (EGL_NO_CONTEXT.equals(context) && EGL_NO_SURFACE.equals(draw)
                && EGL_NO_SURFACE.equals(read)) {
            current[0] = EGL_NO_DISPLAY;
            current[1] = current[2] = EGL_NO_SURFACE;
            current[3] = EGL_NO_CONTEXT;
            return true;
        }
        if (!valid(display)) {
            return false;
        }
        // There is no check that the context is current on another thread, which EGL refuses with
        // EGL_BAD_ACCESS, so one context can be current on several threads here.
        if (!live(context)) {
            return fail(EGL_BAD_CONTEXT);
        }
        if (!live(draw) || !live(read)) {
            return fail(EGL_BAD_SURFACE);
        }
        current[0] = display;
        current[1] = draw;
        current[2] = read;
        current[3] = context;
        return true;
    }

    public boolean eglReleaseThread() {
        return eglMakeCurrent(EGL_NO_DISPLAY, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT);
    }

    public EGLContext eglGetCurrentContext() {
        return (EGLContext) sCurrent.get()[3];
    }

    public EGLDisplay eglGetCurrentDisplay() {
        return (EGLDisplay) sCurrent.get()[0];
    }

    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return (EGLSurface) sCurrent.get()[readdraw == EGL_READ ? 2 : 1];
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        if (!valid(display)) {
            return false;
        }
        return live(surface) || fail(EGL_BAD_SURFACE);
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        // Always fails; EGL copies the surface's color buffer into the pixmap.
        return fail(EGL_BAD_NATIVE_PIXMAP);
    }

    public boolean eglWaitGL() {
        return true;
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }

    public int eglGetError() {
        int error = sError.get();
        sError.set(EGL_SUCCESS);
        return error;
    }
}
