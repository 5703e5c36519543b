/*
 * Holds the launcher's process-wide state in static fields and offers static helpers around it.
 * initAtApplication reads resources, display metrics and the icon DPI, builds both icon caches and
 * marks the calling thread as the main thread. initAtActivity then fetches the handler, event
 * handler, layer manager, data model, controller, final screen and application manager, asserting
 * each is still null. reset tears the per-activity part down again, so initAtActivity can run for
 * a new activity. The other methods send icon lookups to the two caches, read page data from the
 * desktop layer, and run work on the main or GL thread depending on which thread-local flag the
 * caller carries.
 */
package com.obtatec.navil;

import android.content.ComponentName;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Window;

import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.db.DataModel;
import com.obtatec.navil.db.Session;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.recent.RecentTasksLoader;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.Controller;
import com.obtatec.navil.ui.EventHandler;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.MainThreadHandler;
import com.obtatec.navil.ui.WallpaperProxy;
import com.obtatec.navil.ui.animation.SValueAnimatorManager;
import com.obtatec.navil.ui.framework.CDrawable;
import com.obtatec.navil.ui.framework.EasySurfaceViewH;
import com.obtatec.navil.ui.framework.GLHarbor;
import com.obtatec.navil.ui.framework.GnPageView;
import com.obtatec.navil.ui.framework.IconCache;
import com.obtatec.navil.ui.framework.LauncherIconCache;
import com.obtatec.navil.ui.framework.Texture;
import com.obtatec.navil.ui.workspace.ApplicationManager;
import com.obtatec.navil.ui.workspace.AttentionProvider;
import com.obtatec.navil.ui.workspace.DesktopLayer;
import com.obtatec.navil.ui.workspace.FinalScreen;
import com.obtatec.navil.ui.workspace.StartActivityUtils;
import com.obtatec.navil.utils.LinearVibrator;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.MemoryUsageStatistics;
import com.obtatec.navil.utils.Utilities;
import com.google.common.eventbus.EventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class G {
	public static boolean sIsThemeOpen;
	public static int sIconDpi;
	public static final int SCREEN_CAPACITY = 65536;
	public static final int MAX_SCREEN_NUM = 9;
	public static final int SCREENID_RESERVE_COUNT = 16;
	/**
	 * getCurScreenIndex and getScreenCount assert this is true; reset sets it back to false.
	 */
	public static volatile boolean sInited = false;
	// blur and dim params
	public static volatile float sMaxBlur = 3.0f;
	public static volatile float sMaxDim = 0.18f;

	/**
	 * Placeholders until initAtApplication overwrites them with the real display metrics.
	 */
	public static float sDensity = 1.0f;
	public static int sDisplayWidth = 1080;
	public static int sDisplayHeight = 1920;
	public static NavilLauncherApplication sNavilApp = null;
	public static NavilLauncherActivity sNavilActivity = null;
	public static Resources sRes = null;
	/**
	 * A thread counts as main or GL only after it sets its own value to true; any other thread
	 * reads null, which the checks below treat as false.
	 */
	public static final ThreadLocal<Boolean> sbMainThread = new ThreadLocal<Boolean>();
	public static final ThreadLocal<Boolean> sbGLThread = new ThreadLocal<Boolean>();
	public static ApplicationManager sAppManager = null;
	public static LayerManager sLayerManager = null;
	// 呼叫数.
	public static int sMissCallCount = 0;
	public static LinearVibrator sLinearVibrator;
	// 短信数
	public static int sMissMmsCount = 0;

	public static GnPageView sRootView = null;
	public static Object sAttachInfo = null;
	public static MemoryUsageStatistics sMemUsageStatictics = null;
	public static volatile boolean sMemoryDirty = false;
	public static RectF sScreenRect = null;
	public static volatile boolean sEditMode = false;
	public static MainThreadHandler sMainThreadHandler = null;
	/**
	 * Created once when the class loads and never replaced, so reset only unregisters listeners
	 * from it.
	 */
	public static EventBus sEventBus = new EventBus();

	public static int sApiLevel;
	// is large device(tablet) or not
	public static boolean sIsScreenLarge;
	public static Controller sController;
	public static int sMaxScreenIndex = 0;
	public static final boolean sbEnableHA = true;

	public static FinalScreen sFinalScreen;

	public static EventHandler sEventHandler;

	public static DataModel sDataModel;
	/**
	 * These four listeners are unregistered from sEventBus and nulled by reset.
	 */
	public static DesktopLayer.SettingPreferenceListener sPreferenceListener;
	public static ApplicationManager.ApplicationDataListener sAppcationDataListener;
	public static AttentionProvider sAttentionProviderView;
	public static boolean sSystemThemeWhite = true;
	public static volatile boolean sIsApplyingTheme = false;
	public static ApplicationManager.AttentionDataListener sAttentionListener;
	public static ApplicationManager.RefreshTitleAndIconListener sRefreshListener;
	public static volatile boolean sSystemLinearVibrator = false;
	public static volatile boolean sVibrationOpen = false;
	public static final int BLUR_ANIM_DURATION_SHOWING = 200;
	public static final int BLUR_ANIM_DURATION_HIDING = 300;
	protected static final int SHOW_TASK_DURATION = 200;
	protected static final int SHOW_TASK_DELAY = 0;
	public static final long HIDE_TASK_DURATION = 300;

	public static CDrawable sWaitIcon;
	public static boolean sGioneeGuestModeEnabled = false;//add for guest
	/**
	 * Must run on the main thread after sNavilApp is set, because it marks the calling thread as
	 * main and reads resources from the application.
	 */
	public static void initAtApplication() {

		sRes = sNavilApp.getResources();
		// sRes has to be assigned first because initIconDpi reads the screen layout from it, and
		// the icon cache below is built with the DPI it computes.
		initIconDpi();
		sIconCache = new IconCache(sNavilApp, sIconDpi);
		sLauncherIconCache = new LauncherIconCache();
		sbMainThread.set(true);
		DisplayMetrics dm = sRes.getDisplayMetrics();
		sDisplayWidth = dm.widthPixels;
		sDisplayHeight = dm.heightPixels;
		sDensity = dm.density;
		GLHarbor.mWidth = dm.widthPixels;
		GLHarbor.mHeight = dm.heightPixels;
		NavilSettings.loadSettings();
		DataModel.prepareAppsHideFromMainMenu();
		G.sIsThemeOpen = Utilities.isThemeOpen();
	}

	/**
	 * Runs once per activity; the asserts require reset to have cleared every object left by a
	 * previous activity.
	 */
	public static void initAtActivity() {
		Debug.asserts(sMainThreadHandler == null);
		Debug.asserts(sLayerManager == null);
		Debug.asserts(sEventHandler == null);
		Debug.asserts(sDataModel == null);
		Debug.asserts(sController == null);
		Debug.asserts(sFinalScreen == null);
		Debug.asserts(sAppManager == null);

		sMainThreadHandler = new MainThreadHandler();
		sEventHandler = EventHandler.getInstance();
		sLayerManager = LayerManager.getInstance();
		sDataModel = DataModel.getInstance();
		sController = Controller.getInstance();
		sApiLevel = Build.VERSION.SDK_INT;
		sFinalScreen = FinalScreen.getInstance();
		sAppManager = ApplicationManager.getInstance();
	}

	/**
	 * Drops per-activity state in order: a showing start dialog, animators, the background thread,
	 * layers, controller, caches, pending main-thread messages and event bus listeners. Display
	 * metrics, resources and the cache objects themselves remain, so only initAtActivity has to
	 * run again afterwards.
	 */
	public static void reset() {
		if (StartActivityUtils.mDialog != null
				&& StartActivityUtils.mDialog.isShowing()) {
			StartActivityUtils.mDialog.dismiss();
		}
		StartActivityUtils.mDialog = null;
		SValueAnimatorManager.reset();
		// Quits the background thread; the next HeavyLiftingThread.getHandler call starts a new
		// one.
		HeavyLiftingThread.reset();
		if (sLayerManager != null) {
			sLayerManager.reset();
			sLayerManager = null;
		}
		if (sController != null) {
			sController.dispose();
			sController = null;
		}
		if (sAttentionProviderView != null) {
			sAttentionProviderView.reset();
			sAttentionProviderView = null;
		}
		WallpaperProxy.reset();
		sDataModel = null;
		sInited = false;
		sNavilActivity = null;
		if (null != sIconCache) {
			sIconCache.clear();
		}
		if (null != sLauncherIconCache) {
			sLauncherIconCache.clear();
		}
		if (sEventHandler != null) {
			sEventHandler.reset();
			sEventHandler = null;
		}
		// Zero makes getIconHeightWithDefaultValue measure the icon again.
		sIconHeight = 0;
		EasySurfaceViewH.staticReset();
		Utilities.staticReset();
		RecentTasksLoader.staticReset();
		if (sMainThreadHandler != null) {
			// Passing null removes every pending callback and message on this handler.
			sMainThreadHandler.removeCallbacksAndMessages(null);
			sMainThreadHandler = null;
		}
		sAttachInfo = null;
		if (sRootView != null) {
			sRootView.removeAllViews();
		}
		sRootView = null;
		if (sMemUsageStatictics != null) {
			sMemUsageStatictics = null;
		}

		if (sFinalScreen != null) {
			FinalScreen.reset();
			sFinalScreen = null;
		}

		if (sAppManager != null) {
			sAppManager = null;
		}
		// Listeners are unregistered before their fields are nulled, since unregistering needs the
		// same instances that were registered.
		sEventBus.unregister(sAppcationDataListener);
		sEventBus.unregister(sPreferenceListener);
		sEventBus.unregister(sAttentionListener);
		sEventBus.unregister(sRefreshListener);
		sRefreshListener = null;
		sAttentionListener = null;
		sPreferenceListener = null;
		sAppcationDataListener = null;

		sIsApplyingTheme = false;
		sMaxScreenIndex = 0;
		sEditMode = false;
		sLinearVibrator = null;
		Session.reset();

	}

	private static int sIconHeight;
	private static IconCache sIconCache;
	private static LauncherIconCache sLauncherIconCache;

	/**
	 * Uses the smaller side of the launcher's own icon drawable, e.g. 144 wide by 136 high gives
	 * 136.
	 */
	private static int getIconHeightFromLauncherIcon() {
		CDrawable mCheckDrawable = G
				.getDrawable(R.drawable.icon);

		int iHeight = mCheckDrawable.getIntrinsicHeight();
		int iWidth = mCheckDrawable.getIntrinsicWidth();
		iHeight = Math.min(iHeight, iWidth);

		return iHeight;
	}

	/**
	 * A positive result is cached; if the drawable reports no size, the ICON_SIZE setting is used.
	 * A setting of zero or less is not cached either, so the next call measures again.
	 */
	public static int getIconHeightWithDefaultValue() {
		if (sIconHeight > 0) {
			return sIconHeight;
		} else {
			sIconHeight = getIconHeightFromLauncherIcon();
			Logit.d("getIconHeight", "sIconHeight = " + sIconHeight);
			if (sIconHeight <= 0) {
				sIconHeight = NavilSettings.getInteger("ICON_SIZE");
			}
			return sIconHeight;
		}
	}

	public static Drawable getIconFromCache(ResolveInfo info) {
		Drawable d = sIconCache.getFullResIcon(info);
		return d;
	}

	public static Drawable getIcon(ResolveInfo info) {
		Drawable d = sIconCache.getResolveInfoIcon(info);
		return d;
	}

	public static CDrawable getDrawable(int resId) {
		return sLauncherIconCache.getDrawable(resId);
	}

	public static LauncherIconCache getLauncherIconCache() {
		return sLauncherIconCache;
	}

	/**
	 * Compares by identity, so only the exact shared default instance counts, not an equal copy.
	 */
	public static boolean isDefaultIcon(CDrawable d) {
		return d == Utilities.getSysDefaultIcon();
	}

	/**
	 * Loaded once on first use; reset does not clear it, so it survives across activities.
	 */
	public static CDrawable getWaitIcon() {
		if (null == sWaitIcon) {
			sWaitIcon = G
					.getDrawable(R.drawable.gn_default_icon);
		}
		return sWaitIcon;
	}

	public static void refreshLauncherIconCache() {
		sLauncherIconCache.refreshCache();
	}

	public static void removeIconCache(ComponentName cn) {
		if (cn != null)
			sIconCache.remove(cn);
	}

	public static void clearIconCache() {
		if (null != sIconCache) {
			sIconCache.clear();
		}
	}

	public static void clearLauncherIconCache() {
		if (null != sLauncherIconCache) {
			sLauncherIconCache.clear();
		}
	}

	public static CDrawable getDrawableByFullRes(Resources resources, int iconId) {
		CDrawable dr = sIconCache.getFullResIcon(resources, iconId);
		return dr;
	}

	public static CDrawable getDrawableByFullRes(String packageName, int iconId) {
		CDrawable dr = sIconCache.getFullResIcon(packageName, iconId);
		return dr;
	}

	/**
	 * Both page getters assert initialization and read from the desktop layer; setCurScreen does
	 * not assert.
	 */
	public static int getCurScreenIndex() {
		Debug.asserts(sInited);
		return LayerManager.getDesktopLayer().getCurPageIndex();
	}

	public static void setCurScreen(int pageIndex) {
		LayerManager.getDesktopLayer().setPageIndex(pageIndex);
	}

	public static int getScreenCount() {
		Debug.asserts(sInited);
		return LayerManager.getDesktopLayer().getPageCount();
	}

	/**
	 * Built once from the display size at the first call; neither a later size change nor reset
	 * rebuilds it.
	 */
	public static RectF getScreenRect() {
		if (sScreenRect == null) {
			sScreenRect = new RectF(0, 0, sDisplayWidth, sDisplayHeight);
		}
		return sScreenRect;
	}

	/**
	 * Large and extra-large screens take icons one density step up: 120 dpi gives 160, 160 gives
	 * 240, and 240 or 320 give 320; any other density there leaves sIconDpi as it was. Smaller
	 * screens use the device density unchanged, e.g. 480 stays 480.
	 */
	private static int initIconDpi() {
		Resources res = sNavilApp.getResources();
		int density = res.getDisplayMetrics().densityDpi;
		int screenSize = sRes.getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		sIsScreenLarge = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
				|| screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;

		if (sIsScreenLarge) {
			if (density == DisplayMetrics.DENSITY_LOW) {
				sIconDpi = DisplayMetrics.DENSITY_DEFAULT;
			} else if (density == DisplayMetrics.DENSITY_DEFAULT) {
				sIconDpi = 240;
			} else if (density == DisplayMetrics.DENSITY_HIGH) {
				sIconDpi = 320;
			} else if (density == 320) {
				sIconDpi = 320;
			}
		} else {
			sIconDpi = res.getDisplayMetrics().densityDpi;
		}

		return sIconDpi;
	}

	/**
	 * Always posts, even from the main thread, so the flag is applied later and the activity must
	 * still be set when the runnable runs.
	 */
	public static void addWindowFlag(final int nFlag) {
		sMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				Window win = sNavilActivity.getWindow();
				win.addFlags(nFlag);
			}
		});
	}

	/**
	 * Follows the same posting rule as addWindowFlag.
	 */
	public static void clearWindowFlag(final int nFlag) {
		sMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				Window win = sNavilActivity.getWindow();
				win.clearFlags(nFlag);
			}
		});
	}

	public static boolean isRunningOnMainThread() {
		Boolean bMain = sbMainThread.get();
		return (bMain != null && bMain);
	}

	public static boolean isRunningOnGLThread() {
		Boolean bGL = sbGLThread.get();
		return (bGL != null && bGL);
	}

	/**
	 * Runs inline on a marked main thread, otherwise queues on the main handler, so an off-thread
	 * caller cannot rely on the work being done on return.
	 */
	public static void autoRunOnMainThread(Runnable run) {
		if (isRunningOnMainThread()) {
			run.run();
		} else {
			sMainThreadHandler.post(run);
		}
	}

	/**
	 * Same pattern for the GL thread; off it, the runnable goes to the event handler and is passed
	 * as both arguments.
	 */
	public static void autoRunOnGLThread(Runnable run) {
		if (isRunningOnGLThread()) {
			run.run();
		} else {
			sEventHandler.post(run, run);
		}
	}

	/**
	 * Disposes scrap textures and clears the flag that marks memory for cleanup.
	 */
	public static void cleanMemory() {
		Texture.disposeScrapTexture();
		sMemoryDirty = false;
	}

	/**
	 * Reads a system property by reflection on the hidden SystemProperties class, keeps the text
	 * after the last underscore and drops its first character. The default T0 yields 0, and a
	 * value X_V5 yields 5. Any exception is printed and the result stays 0.
	 */
	public static String getRomVersionNum() {
		String verNum = "0";
		try {
			final Class<?> clazz = Class.forName("android.os.SystemProperties");
			final Method method = clazz.getMethod("get", String.class,
					String.class);
			String version = (String) method.invoke(null, "ro.gn.gnznvernumber",
					"T0");
			String[] splitStr = version.split("_");
			verNum = splitStr[splitStr.length - 1].substring(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return verNum;
	}

	public static void updateTitleAndIcon(BasicInfo appData,
			final ResolveInfo resolveInfo) {
		// The fresh exception is only logged so the debug output shows the calling stack.
		Logit.d("icon", "updateTitleAndIcon", new Exception());
		sIconCache.getTitleAndIcon(appData, resolveInfo, null);
	}

	private static HashSet<String> sNet3G2GRequiredApps = null;

	/**
	 * The set is created before loading, so a failed load caches an empty set and later calls
	 * never retry. A missing need_list entry makes addAll throw on null, and the catch swallows
	 * that.
	 */
	public static HashSet<String> getNet3G2GRequiredApps() {
		if (sNet3G2GRequiredApps != null) {
			return sNet3G2GRequiredApps;
		}

		sNet3G2GRequiredApps = new HashSet<String>();
		try {
			List<String> tags = new ArrayList<String>();
			tags.add("need_list");
			HashMap<String, ArrayList<String>> rs = Utilities.loadStringArray(
					"need", tags);
			sNet3G2GRequiredApps.addAll(rs.get("need_list"));
		} catch (Exception e) {
		}

		return sNet3G2GRequiredApps;
	}
}
