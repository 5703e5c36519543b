/*
 * Singleton that drives the system WallpaperManager for the launcher desktop: it turns the desktop
 * scroll position into wallpaper offsets and steps, sends tap, drop and blur commands, and
 * suggests a wallpaper size. Callers set the page count and then the hotspot; initHotSpot computes
 * step and offset and posts mConstUpdWorker once on the EventHandler, and the worker applies the
 * latest values and clears mUpdateWorker so a later update can post again. Offset calls are
 * skipped while the window token from G.sEventHandler is null. mbSingleScreenWallpaper, set by
 * suggestWallpaperDimension, pins the offset at 0.
 */
package com.obtatec.navil.ui;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;

import com.obtatec.navil.G;
import com.obtatec.navil.NavilLauncherApplication;
import com.obtatec.navil.ui.workspace.DesktopLayer;
import com.obtatec.navil.ui.workspace.Indicator;
import com.obtatec.navil.utils.Logit;

public class WallpaperProxy implements Indicator {
    private WallpaperManager mWallpaperManager;
    public static final String LOG_TAG = "WallPaperProxy";
    private static WallpaperProxy sWallpaperProxy = new WallpaperProxy();
    private static final String ACTION_BLUR = "android.wallpaper.blur";
    private static final String ACTION_NO_BLUR = "android.wallpaper.no_blur";
    private float mCurXStep;
    private float mCurXOffset;
    private int mSteps;
    public boolean mbSingleScreenWallpaper = false;
    private Runnable mUpdateWorker;
    /**
     * Reads mCurXStep and mCurXOffset when it runs, so several updates made before it runs apply
     * only the latest values; mUpdateWorker stays non-null while it is pending.
     */
    private final Runnable mConstUpdWorker = new Runnable() {
        @Override
        public void run() {
            doUpdateWallpaperOffset();
            mUpdateWorker = null;
        }
    };

    private WallpaperProxy() {
        init();
    }

    public void doUpdateWallpaperOffset() {
        IBinder token = getToken();
        if (token != null) {
            // Negative offsets are clamped to 0; a single-screen wallpaper stays pinned at 0.
            float xOffset = mbSingleScreenWallpaper ? 0.0f : Math.max(0.0f, mCurXOffset);
            // The horizontal step is the fraction of the wallpaper per page; the vertical step and
            // offset are always 0.
            mWallpaperManager.setWallpaperOffsetSteps(mCurXStep, 0.0f);
            mWallpaperManager.setWallpaperOffsets(token, xOffset, 0.0f);
        }
    }
    private void updateWallpaperOffset() {
        if (mUpdateWorker == null) {
            mUpdateWorker = mConstUpdWorker;
            EventHandler.getInstance().post(mUpdateWorker, mUpdateWorker);
        }
    }
    /**
     * Acts only when the page count is 1: the step is 1/(1+1) = 0.5 and the offset is 0.5 +
     * index*0.5, so index 0 gives 0.5, the middle of the wallpaper.
     */
    public void setPageIndex(int index) {
        if (getPageCount() == 1) {
            float xStep = calcXStep();
            float xOffset = xStep;
            int cnt = getPageCount() + 2;
            if (cnt > 1) {
                xOffset = xStep + index * xStep;
            }
            IBinder token = getToken();
            if (token != null) {
                mWallpaperManager.setWallpaperOffsetSteps(xStep, 0.0f);
                mWallpaperManager.setWallpaperOffsets(token, xOffset, 0.0f);
            }
        }
    }
    public static WallpaperProxy getInstance() {
        // Recreates the instance after reset() has cleared the static field.
        if (sWallpaperProxy == null) {
            sWallpaperProxy = new WallpaperProxy();
        }
        return sWallpaperProxy;
    }

    public void tapOn(int x, int y) {
        IBinder token = getToken();
        mWallpaperManager.sendWallpaperCommand(token, WallpaperManager.COMMAND_TAP, x, y,
                0, null);
    }

    public void dropOn(int x, int y) {
        IBinder token = getToken();
        mWallpaperManager.sendWallpaperCommand(token, WallpaperManager.COMMAND_DROP, x, y,
                0, null);
    }

    public void sendBlurCommand(float v) {
        Bundle extras = new Bundle();
        extras.clear();
        extras.putFloat("degree", v);
        extras.putString("blur", "true");
        IBinder token = getToken();
        if (token != null) {
            // A degree of exactly 0 sends the no-blur action without extras; any other value sends
            // the blur action carrying "degree" and "blur".
            if (v == 0) {
                mWallpaperManager.sendWallpaperCommand(token, ACTION_NO_BLUR, 0, 0, 0, null);
            } else {
                mWallpaperManager.sendWallpaperCommand(token, ACTION_BLUR, 0, 0, 0, extras);
            }
        }
    }

    public int getPageCount() {
        return mSteps;
    }
    public void init() {
        NavilLauncherApplication launcher = G.sNavilApp;
        mWallpaperManager = WallpaperManager.getInstance(launcher);
    }
    @Override
    public void flash(int index) {
    }

    @Override
    public void setPageCount(int pageCount) {
        // Rejecting 0 here keeps calcXOffset and calcXStep from dividing by a zero page count.
        if (pageCount <= 0) {
            throw new IllegalArgumentException("pageCount should gt 0");
        }
        mSteps = pageCount;
    }
    /**
     * Adds one virtual page on each side of the desktop and maps the current left edge onto that
     * wider range. Example: 3 pages from 0 to 1440 give pageWidth 480 and a virtual width of 4*480
     * = 1920; curLeftPos 480 becomes 960, so the offset is 0.5. Results above 1 are clamped here,
     * and negative ones later in doUpdateWallpaperOffset.
     */
    private float calcXOffset(float leftPos, float rightPos, float curLeftPos) {
        float cnt = getPageCount();
        float pageWidth = (rightPos - leftPos) / cnt;
        float virtualCnt = cnt + 2;
        float virtualTotalWidth = (virtualCnt - 1) * pageWidth; // = (cnt + 1 )*
                                                                // pageWidth
        float virtualLeftPos = curLeftPos + pageWidth;
        float xOffset = virtualLeftPos / virtualTotalWidth;
        return Math.min(xOffset, 1.0f);
    }
    /**
     * With n pages the step is 1/(n+1), so 3 pages give 0.25, matching the offsets calcXOffset
     * produces for each page.
     */
    private float calcXStep() {
        int cnt = getPageCount() + 1;
        return cnt > 0 ? 1.0f / cnt : 1.0f;
    }
    /**
     * Uses the screen count from G instead of mSteps, which initHotSpot resets to 0.
     */
    private float calcXStepForce() {
        int cnt = G.getScreenCount() + 1;
        return cnt > 0 ? 1.0f / cnt : 1.0f;
    }

    public void initHotSpot(float leftPos, float rightPos, float curLeftPos) {
        if (mSteps <= 0) {
            throw new IllegalStateException("Invoke setPageCount() first");
        }
        mCurXStep = calcXStep();
        mCurXOffset = calcXOffset(leftPos, rightPos, curLeftPos);
        // Because the page count is cleared here, setPageCount must be called again before each
        // initHotSpot or it throws.
        mSteps = 0; // reset
        updateWallpaperOffset();
    }
    @Override
    public void setHotspot(int leftPos, int rightPos, int curLeftPos) {
        initHotSpot(leftPos, rightPos, curLeftPos);
    }
    /**
     * Does nothing when no wallpaper drawable is available. A live wallpaper or an image at least
     * as wide as it is tall gets twice the display width so it can scroll; a taller image gets one
     * display width, is pinned at offset 0 and marks the wallpaper single-screen. Exceptions in
     * the image branch are swallowed.
     */
    public void suggestWallpaperDimension() {
        Drawable drawable = mWallpaperManager.getFastDrawable();
        if (drawable != null) {
            int width = G.sDisplayWidth;
            int height = G.sDisplayHeight;
            if (mWallpaperManager.getWallpaperInfo() != null) {//live wallpaper
                Logit.d("suggest", "found live wallpaper");
                mbSingleScreenWallpaper = false;
                mWallpaperManager.suggestDesiredDimensions(width * 2, height);
            } else {
                int wallpaperWidth = drawable.getIntrinsicWidth();
                int wallpaperHeight = drawable.getIntrinsicHeight();
                Logit.d("suggest", "wallpaper.w=" + wallpaperWidth + ";.h=" + wallpaperHeight
                        + ";screen.w=" + width + ";.h=" + height + ";single="
                        + mbSingleScreenWallpaper);
                try {
                    if (wallpaperWidth >= wallpaperHeight) {// horizontal
                        mbSingleScreenWallpaper = false;
                        mWallpaperManager.suggestDesiredDimensions(width * 2, height);
                    } else {
                        mbSingleScreenWallpaper = true;
                        mWallpaperManager.suggestDesiredDimensions(width, height);
                        IBinder token = getToken();
                        mWallpaperManager.setWallpaperOffsets(token, 0, 0);
                    }
                } catch (Exception e) {
                }
            }
        }
    }
    public static void reset() {
        sWallpaperProxy = null;
    }
    private static IBinder getToken() {
        return G.sEventHandler.getWindowToken();
    }

    /**
     * Only runs once the desktop layer has finished initialising. The left edge is the display
     * width times the current screen index minus factor; for example width 480, index 2 and factor
     * 0.5 give 720. The page count is set on each call because initHotSpot clears it.
     */
    public static void updateWallpaperOffsetIfPossible(float factor) {
        if (G.sLayerManager != null) {
            DesktopLayer dsLayer = LayerManager.getDesktopLayer();
            if (dsLayer != null && dsLayer.desktopInitFinish()) {
                int w = G.sDisplayWidth;
                int screenCount = G.getScreenCount();
                int desktopWidth = w * screenCount;
                WallpaperProxy proxy = WallpaperProxy.getInstance();
                proxy.setPageCount(screenCount);
                proxy.setHotspot(0, desktopWidth, (int)(w * (G.getCurScreenIndex() - factor)));
           }
        }
    }
    /**
     * Converts a recorded pixel offset into a fraction of the display width (240 of 480 gives 0.5)
     * and applies it right away instead of posting the worker.
     */
    public static void updateWallpaperOffset(int lastRecordedOffset) {
        WallpaperProxy proxy = WallpaperProxy.getInstance();
        boolean mbSingleScreenWallpaper = proxy.mbSingleScreenWallpaper;
        if (G.sLayerManager != null) {
            DesktopLayer dsLayer = LayerManager.getDesktopLayer();
            if (dsLayer != null && dsLayer.desktopInitFinish()) {
                int halfWallpaperWidth = G.sDisplayWidth;
                proxy.mCurXStep = proxy.calcXStepForce();
                proxy.mCurXOffset = lastRecordedOffset * 1.0f / halfWallpaperWidth;
                proxy.doUpdateWallpaperOffset();
                Logit.d("wallpaper", "onResume3,update.step=" + proxy.mCurXStep
                        + ";mCurXOffset=" + proxy.mCurXOffset);
            } else {
                Logit.d("wallpaper", "desktop is null so skip this update");
            }
            
        }
    }
}
