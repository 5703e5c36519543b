/*
 * Refreshes launcher icons and titles when the system theme changes. onThemeChanged decides
 * whether a refresh is needed, then queues one task on an AsyncSeqTaskExecutor. That task marks a
 * theme as being applied, blocks touch input, optionally shows a toast and runs refreshUI.
 * refreshUI clears the icon caches and then refreshes the hot seat and desktop views, posting the
 * per-view redraw work to the event handler. The mbDestroyed flag is checked at every stage so
 * that onDestroy stops any pending work, and mWorkspace holds the desktop layer only while a task
 * is running.
 */
package com.obtatec.navil.ui.workspace;

import android.content.res.Configuration;
import android.widget.Toast;

import com.obtatec.navil.G;
import com.obtatec.navil.R;
import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.framework.AsyncSeqTaskExecutor;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.Utilities;

import java.util.ArrayList;

/**
 * 该类主要用于处理主题切换、刷新操作
 */
public class ThemeChangeManager {
    
    public static final String LOG_TAG = "ThemeChangeManager";
    
    /**
     * When true, an exception inside the refresh task is rethrown as a RuntimeException that
     * carries the stack trace text, instead of only being logged.
     */
    private static boolean DEBUG = true;
    
    private String mCurTheme;
    
    private Toast mToast;
    
    /**
     * Volatile because onDestroy can set it on one thread while the executor task and the posted
     * runnables read it on others.
     */
    private volatile boolean mbDestroyed;
    
    /** The container of all screens. */
    private DesktopLayer mWorkspace;
    
    private AsyncSeqTaskExecutor mThemeChangeExecutor;
    
    public static final int DURATION = 10000;
    
    public ThemeChangeManager() {
        // Capturing the theme here means a later onThemeChanged call with the same name does
        // nothing unless isInit is true.
        mCurTheme = getSystemTheme();
    }

    /** The vendor's Configuration.getTheme(); "" (no vendor theme) where the framework has none. */
    public static String getSystemTheme() {
        try {
            // getTheme is looked up by reflection and invoked with no receiver. Any failure,
            // including the method not existing, gives an empty string instead of throwing.
            return String.valueOf(Configuration.class.getMethod("getTheme").invoke(null));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 当系统主题变化时会调用该方法，若当前的主题与将要切换的主题一样则不需执行更换操作
     * @param isInit 是否为初始化调用（强制刷新且不显示提示）
     */
    public void onThemeChanged(String theme, final boolean isInit) {
        // For example, the same theme with isInit false returns at once, while isInit true forces
        // a full refresh even for the same theme.
        if (mCurTheme.equals(theme) && !isInit) {
            return;
        }
        // The theme is recorded before the layer-manager check. A change that arrives before the
        // layers exist is therefore not replayed later unless isInit is passed.
        mCurTheme = theme;
        if (G.sLayerManager == null) {
            return;
        }
        mThemeChangeExecutor = new AsyncSeqTaskExecutor();
        mThemeChangeExecutor.addTask(new AsyncSeqTaskExecutor.Task() {

            @Override
            public void run() {
                try {
                    mWorkspace = LayerManager.getDesktopLayer();
                    if (mWorkspace == null) {
                        return;
                    }
                    // The finally block below undoes the flag and the touch block on every path,
                    // including the early return when there is no desktop layer.
                    G.sIsApplyingTheme = true;
                    Utilities.disableAllTouchEvent();
                    Logit.d(LOG_TAG, "G.sIsApplyingTheme = true");
                    if (!mbDestroyed) {
                        // The toast is built on the main thread, and an initial refresh shows
                        // none.
                        G.autoRunOnMainThread(new Runnable() {

                            @Override
                            public void run() {
                                if(!isInit){
                                    mToast = Toast.makeText(G.sNavilActivity,
                                            R.string.theme_loading, Toast.LENGTH_LONG);
                                    mToast.show();
                                }
                            }
                        });
                        refreshUI();
                    }
                } catch (final Exception e) {
                    final String errs = Utilities.stackTraceToString(e);
                    if (DEBUG) {
                        throw new RuntimeException(errs);
                    }
                    Logit.d(LOG_TAG, errs);
                } finally {
                    G.sIsApplyingTheme = false;
                    mWorkspace = null;
                    Utilities.enableAllTouchEvent();
                    G.autoRunOnMainThread(new Runnable() {

                        @Override
                        public void run() {
                            if (mToast != null) {
                                mToast.cancel();
                                mToast = null;
                            }
                        }
                    });
                }
            }

            @Override
            public void cancel() {
            }

            @Override
            public void onTaskDone() {
            }
            
        });
        mThemeChangeExecutor.start();
    }

    /**
     * The caches are cleared before the views refresh so that the views pick up new icons. The
     * desktop step reads mWorkspace, which only the task in onThemeChanged sets, so calling this
     * directly at any other time skips the desktop.
     */
    public void refreshUI() {
        //1、 清除图标缓存
        clearIconCache();
        //2、 刷新lancher图标缓存
        refreshLauncherIconCache();
        //3、 刷新Hotseat图标、title
        refreshHotSeat();
        //4、 刷新桌面中所有图标、title
        refreshDesktop();
    }

    /** 刷新lancher图标缓存 */
    private void refreshLauncherIconCache() {
        if (!mbDestroyed) {
            G.refreshLauncherIconCache();
        }
        // The invalidate is posted even after destroy, because the posted runnable checks
        // mbDestroyed again before it acts.
        invalidateAllScreen();
    }

    /** 刷新所有的屏 */
    private void invalidateAllScreen() {
        post2GL(new Runnable() {

            @Override
            public void run() {
                if (!mbDestroyed && G.sEventHandler != null) {
                    G.sEventHandler.invalidateAllScreen();
                }
            }
        }, 0);
    }
    
    /** 清除图标缓存 */
    private void clearIconCache() {
        G.clearIconCache();
    }
    
    /** 刷新Hotseat下面的图标*/
    private void refreshHotSeat() {
        if (G.sLayerManager == null){
             return;
        }
        HotSeatLayer hsLayer = LayerManager.getHotSeatLayer();
        if (hsLayer != null) {
            ArrayList<SView> children = hsLayer.getChildren();
            runRefreshSViewTask(children);
        }
    }
    
    public void runRefreshSViewTask(ArrayList<SView> mSViews2Refresh) {
        final int size = mSViews2Refresh.size();
        // mbDestroyed is checked before each view, so a destroy in mid-loop leaves the remaining
        // views untouched.
        for (int i = 0; i < size; i++) {
            if (mbDestroyed){
                break;
            }
            SView sv = mSViews2Refresh.get(i);
            freshSView(sv);
        }
    }
    
    private void refreshDesktop() {
        final DesktopLayer dsLayer = mWorkspace;
        if (dsLayer != null) {
            // adds all.
            ArrayList<SView> dsLayerSViews = new ArrayList<SView>();
            // 刷新所有应用的图标和标题
            dsLayerSViews.addAll(G.sAppManager.getAllApplication());
            runRefreshSViewTask(dsLayerSViews);
        }
    }
    
    /** 刷新CellUnitSView或者FolderSView */
    private void freshSView(SView sv) {
        final Object infoObj = sv.getInfo();
        // Views whose info is missing or is not a BasicInfo are skipped.
        if (infoObj == null || !(infoObj instanceof BasicInfo)) {
            return;
        }
        final BasicInfo info = (BasicInfo) infoObj;
        Cell cell = info.getCell();
        final DesktopLayer ws = mWorkspace;
        SGridSView page = ws != null ? (SGridSView) ws.getPage(cell.mScreenId) : null;
        if (1 == info.getItemType()) {
            // The title and icon are recomputed on the calling thread before posting, so the
            // posted runnable only applies the result.
            info.setTitleAndIcon();
        }
        post2GL(new Runnable() {

            @Override
            public void run() {
                if (mbDestroyed) {
                    return;
                }
                // Type 2 is treated as a FolderSView and type 1 as a CellUnitSView. Any other type
                // gets no redraw.
                if (2 == info.getItemType()) {
                    ((FolderSView) sv).refreshFolderIcon();
                } else if (1 == info.getItemType()) {
                    ((CellUnitSView) sv).onInfoChange();
                }
            }
        }, 0);
    }
    
    private static void post2GL(Runnable action, long delayMills) {
        // Without an event handler the action is dropped and never run.
        if (G.sEventHandler != null) {
            G.sEventHandler.post(action, delayMills);
        }
    }

    public void onDestroy() {
        mbDestroyed = true;
        mWorkspace = null;
    }
}
