/*
 * Hosts the launcher's GL-drawn home screen and sets it up in two stages. onCreate picks a light
 * or dark theme from system properties, builds a GnPageView root holding the info-zone container
 * and the recents panel, and registers an ApplicationListener with the shared EventHandler. That
 * listener's create() posts init(), which runs only once behind G.sInited and wires the layer
 * manager, event-bus listeners, controller, data model and BlurUtils. Layer work goes to the GL
 * thread through G.autoRunOnGLThread, and view changes go back to the main thread. The recents
 * panel's show state, together with ActivityShownJudger, decides when the blur and dim layers
 * animate in or out. Content observers registered in onCreate are unregistered in onDestroy before
 * G.reset().
 */
package com.obtatec.navil;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ThemeManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.obtatec.navil.recent.IOnceAnimListener;
import com.obtatec.navil.recent.RecentsPanelView;
import com.obtatec.navil.recent.RecentsPanelViewCallback;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.EventHandler;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.framework.GnPageView;
import com.obtatec.navil.ui.framework.LCanvas;
import com.obtatec.navil.ui.search.SearchActivity;
import com.obtatec.navil.ui.workspace.BlurUtils;
import com.obtatec.navil.ui.workspace.FolderLayer;
import com.obtatec.navil.ui.workspace.HotSeatLayer;
import com.obtatec.navil.ui.workspace.NavilInfoZoneContainerView;
import com.obtatec.navil.ui.workspace.NavilInfoZoneView;
import com.obtatec.navil.ui.workspace.StartActivityUtils;
import com.obtatec.navil.ui.workspace.ThemeChangeManager;
import com.obtatec.navil.ui.workspace.WorkspaceLayer;
import com.obtatec.navil.utils.Logit;

import java.lang.reflect.Field;

/**
 * Implements RecentsPanelViewCallback so the panel can report through onAllRecentTasksCleared that
 * every task was removed.
 */
public class NavilLauncherActivity extends Activity implements
		RecentsPanelViewCallback {
	private final String TAG = "NavilLauncherActivity";

	private EventHandler mEventHandler = null;
	private LayerManager mLayerManager = null;
	private RecentsPanelView mRecentPanelView = null;
	private NavilInfoZoneContainerView mInfoZoneContainer = null;
	/**
	 * Set true when the show animation starts, and false when the blur starts hiding or the
	 * activity is destroyed. The options menu reads it to stay closed while the panel is up.
	 */
	private boolean mRecentsPanelShowState = false;
	private BlurUtils mBlurUtils = null;
	/**
	 * Consulted in onResume and onWindowFocusChanged to decide when to re-evaluate the blur. It is
	 * cleared on pause, on stop and before launching from recents, and nulled in onDestroy.
	 */
	private ActivityShownJudger mShownJudger = new ActivityShownJudger();
	/**
	 * Set after a Home press was redirected to another default home app, so the next press toggles
	 * the recents panel instead. onResume clears it at its end.
	 */
	private boolean mIsHomeKey = false;

	private MissMmsObserver mMissMmsObserver = null;
	private GnGuestModeObserver mGnGuestModeObserver = null;
	private VibrationOpenObserver mVibrationOpenObserver = null;
	public ThemeChangeManager mThemeChangeManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		this.getWindow().addFlags(-2146368768);

		// Only the exact value "yes" enables the linear vibrator flag.
		G.sSystemLinearVibrator = SystemProperties.get("ro.gn.haptic.vibrator.prop").equals("yes");

		// Writes the public className field of the window's LayoutParams by reflection. If the
		// field is absent, the stack trace is printed and the attributes are reapplied unchanged.
		WindowManager.LayoutParams lps = getWindow().getAttributes();
		Class cl = lps.getClass();
		try {
			Field field = cl.getField("className");
			field.set(lps, "NavilLauncherActivity");
		} catch (Exception e) {
			e.printStackTrace();
		}
		getWindow().setAttributes(lps);

		// Theme support is first read from a boolean field of a feature-option class. If the class
		// or field cannot be loaded, any exception falls back to the system property.
		boolean isThemeSupport = false;
		String themeStyle = "1";
		try {
			Class<?> forName = Class
					.forName("com.mediatek.featureoption.FeatureOption");
			Object newInstance = forName.newInstance();
			Field declaredField = forName
					.getField("GN_APP_THEME_SUPPORT");
			Boolean name = declaredField.getBoolean(newInstance);
			isThemeSupport = name;
		} catch (Exception e) {
			isThemeSupport = SystemProperties.get("ro.gn.theme.prop","no").equals("yes");
		}
		if (isThemeSupport) {
			try {
				// Takes the third character of the theme service's style string (substring(2,3)).
				// For example, a style "ab1c" yields "1". Any Throwable leaves themeStyle at its
				// initial "1".
				ThemeManager mThemeManager = (ThemeManager) G.sNavilApp
						.getSystemService("theme");
				themeStyle = mThemeManager.getAppThemeStyle(1000).substring(2,
						3);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			themeStyle = SystemProperties.get("ro.gn.theme.style", "0");
		}
		// "1" selects the light theme. Any other value, including the property default "0",
		// selects the dark one. setTheme must run before super.onCreate and setContentView so the
		// views pick it up.
		if ("1".equals(themeStyle)) {
			G.sSystemThemeWhite = true;
			setTheme(R.style.Theme_Light_Launcher);
		} else {
			G.sSystemThemeWhite = false;
			setTheme(R.style.Theme_Launcher);
		}

		super.onCreate(savedInstanceState);

		// init environment
		G.sNavilActivity = this;
		// The root view is sized to the global display size and published as G.sRootView before
		// G.initAtActivity runs.
		GnPageView rootView = new GnPageView(this, G.sDisplayWidth,
				G.sDisplayHeight);
		G.sRootView = rootView;
		G.initAtActivity();
		setContentView(rootView);
		
		mInfoZoneContainer = new NavilInfoZoneContainerView(this);
		rootView.addView(mInfoZoneContainer);

		mRecentPanelView = new RecentsPanelView(this, this);
		// Forced hidden before it is attached, so the panel starts in its hidden state.
		mRecentPanelView.forceHide();
		rootView.addView(mRecentPanelView);

		// Cached from globals that are read only after G.initAtActivity.
		mEventHandler = G.sEventHandler;
		mLayerManager = G.sLayerManager;

		initNavilContentObserver();
		navilRegisterContentObserver();

		// Drives the launcher from the event handler. create() starts initAsync(), and render()
		// delegates each frame's drawing to the layer manager. back() leaves edit mode (including
		// folder edit mode) or otherwise closes an open folder. The folder checks wait for
		// G.sInited because the layers exist only after init().
		mEventHandler.addApplicationListener(new ApplicationListener() {

			@Override
			public void create() {
				// init state
				Logit.d(TAG, "create");
				initAsync();
			}

			@Override
			public void resize(int width, int height) {
				Logit.d(TAG, "resize");
			}

			@Override
			public void render(LCanvas canvas) {
				mLayerManager.draw(canvas);
			}

			@Override
			public void back() {
				Logit.d(TAG, "back");
				// exit control state
				if (G.sEditMode) {
					G.sLayerManager.setEditMode(false);
					FolderLayer folder = LayerManager
							.getFolderLayer();
					if (G.sInited && folder.isVisible()) {
						folder.setFolderEditMode(false);
					}
				} else {
					FolderLayer folder = LayerManager
							.getFolderLayer();
					if (G.sInited && folder.isVisible()) {
						folder.close();
					}
				}
			}

			@Override
			public void pause() {
				Logit.d(TAG, "pause");
			}

			@Override
			public void resume() {
				Logit.d(TAG, "resume");
			}
		});
		// Created last. onConfigurationChanged and onDestroy both use it.
		this.mThemeChangeManager = new ThemeChangeManager();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logit.t("theme", "onConfigurationChanged");
		String currentTheme = ThemeChangeManager.getSystemTheme();
		this.mThemeChangeManager.onThemeChanged(currentTheme, false);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * init() is posted through the event handler rather than called directly.
	 */
	protected void initAsync() {
		mEventHandler.post(new Runnable() {

			@Override
			public void run() {
				init();
			}
		}, this);
	}

	/**
	 * Sets G.sInited first, so any later post returns immediately. The four listeners are
	 * inner-class instances of the app manager and desktop layer, and they are registered on the
	 * event bus before the controller and data model initialise. mBlurUtils stays null until this
	 * point, which is why onWindowFocusChanged returns early on null.
	 */
	private void init() {
		Logit.d(TAG, "init");
		if (!G.sInited) {

			G.sInited = true;
			mLayerManager.init();
			// init all the activity listener, register
			G.sAppcationDataListener = G.sAppManager.new ApplicationDataListener();
			G.sAttentionListener = G.sAppManager.new AttentionDataListener();
			G.sPreferenceListener = LayerManager.getDesktopLayer().new SettingPreferenceListener();
			G.sRefreshListener = G.sAppManager.new RefreshTitleAndIconListener();
			G.sEventBus.register(G.sAppcationDataListener);
			G.sEventBus.register(G.sAttentionListener);
			G.sEventBus.register(G.sPreferenceListener);
			G.sEventBus.register(G.sRefreshListener);
			G.sController.init();
			G.sDataModel.init();
			WorkspaceLayer workspace = LayerManager.getWorkspaceLayer();
			mBlurUtils = new BlurUtils(LayerManager
					.getDesktopLayer(), workspace.getBlurLayer(), workspace.getDimLayer());
		}
	}

	@Override
	protected void onStart() {
		Logit.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Logit.d(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (G.sInited) {
			Logit.d(TAG, "event=" + event);
			handlerHomeKeyEvent(event);
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Acts only on ACTION_UP of KEYCODE_HOME. A press with repeat count 0 never counts as long,
	 * however long it was held. A short press goes to the GL thread: it leaves edit mode, or
	 * closes a visible folder, or, with no folder visible, returns to the main thread to toggle
	 * recents or redirect Home. The click sound plays for each short press.
	 */
	private void handlerHomeKeyEvent(KeyEvent event) {
		if (event.getKeyCode() != KeyEvent.KEYCODE_HOME) {
			return;
		}
		switch (event.getAction()) {

		case KeyEvent.ACTION_UP:
			// a repeated press held past the long-press timeout is ignored
			boolean longPress = event.getRepeatCount() != 0
					&& event.getEventTime() - event.getDownTime() >= ViewConfiguration
							.getLongPressTimeout();

			if (!longPress) {
				G.autoRunOnGLThread(new Runnable() {
					@Override
					public void run() {
						FolderLayer folder = LayerManager
								.getFolderLayer();
						if (G.sEditMode) {
							G.sLayerManager
									.setEditMode(false);
							if (folder != null && folder.isVisible()) {
								folder.setFolderEditMode(false);
							}
						} else {
							if (folder == null
									|| !folder.isVisible()) {
								G
										.autoRunOnMainThread(new Runnable() {
											@Override
											public void run() {
												showTaskViewOrHomeSelectorMT();
											}
										});
							} else {
								folder.close();
							}
						}
					}
				});

				AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				if (audioManager != null) {
					audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
				}
			}
			break;
		}
	}

	/**
	 * Resolves the default Home activity. If it belongs to this package, or the previous press was
	 * already redirected (mIsHomeKey), the recents panel is toggled. Otherwise the Home intent is
	 * started for the current user and the flag is set, so a second press toggles.
	 */
	private void showTaskViewOrHomeSelectorMT() {
		Intent home = new Intent(Intent.ACTION_MAIN, null);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		ResolveInfo result = getPackageManager().resolveActivity(home,
				PackageManager.MATCH_DEFAULT_ONLY);
		String string = result.activityInfo.packageName;
		if (getPackageName().equals(string) || mIsHomeKey) {
			toggleTaskViewMT();
		} else {
			startActivityAsUser(home, UserHandle.CURRENT);
			mIsHomeKey = true;
		}

	}

	/**
	 * Only states 0 and 2 act; any other value returned by getShowState is ignored.
	 */
	private void toggleTaskViewMT() {
		switch (mRecentPanelView.getShowState()) {
		case 0: // hidden
			animatingShowTaskViewMT();
			break;
		case 2: // showing
			animatingHideTaskViewMT();
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing when the panel has no tasks. Otherwise it marks the panel shown and hides the
	 * music widget. On the GL thread it leaves edit mode, closes a folder and blurs in with
	 * direction 1. The 200 ms show animation is posted with zero delay, so it runs after the
	 * current main-thread message.
	 */
	private void animatingShowTaskViewMT() {
		if(mRecentPanelView.getTasksCount()<=0){
			Logit.d(TAG,"task count less then 0, don't showTaskview");
			return;
		}
		setRecentsPanelShowState(true);

		NavilInfoZoneView infoZone = mInfoZoneContainer.getInfoZoneView();
		if (infoZone != null) {
			infoZone.setMusicWgtVisibility(false);
		}
		G.autoRunOnGLThread(new Runnable() {

			@Override
			public void run() {
				if (G.sEditMode) {
					G.sLayerManager.setEditMode(false);
				}
				FolderLayer folderlayer = LayerManager
						.getFolderLayer();
				if (null != folderlayer && folderlayer.isVisible()) {
					Logit.d("closeFolder", "closeFolder-->");
					folderlayer.close();
				}
				mBlurUtils.animatingBlurAndDimGT(1);
			}
		});
		G.sMainThreadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mRecentPanelView.animatingShow(200L, null);
			}
		}, 0L);
	}

	/**
	 * When the panel is showing (state 2), it plays a 300 ms hide that restores the music widget
	 * on end and starts the blur-out, which also clears the show flag.
	 */
	private void animatingHideTaskViewMT() {
		if (mRecentPanelView.getShowState() == 2) {
			mRecentPanelView.animatingHide(300L,
					new IOnceAnimListener() {
						@Override
						public void onEnd() {
							NavilInfoZoneView infoZone = mInfoZoneContainer.getInfoZoneView();
							if (infoZone != null) {
								infoZone.setMusicWgtVisibility(true);
							}
						}
					});
			doBlurHidingAnimation();
		} else {
			// the panel is not showing; hide any blur that is still visible
			G.autoRunOnGLThread(new Runnable() {
				@Override
				public void run() {
					if (mBlurUtils != null && mBlurUtils.isBluring()) {
						mBlurUtils.animatingBlurAndDimGT(2);
					}
				}
			});
		}

	}

	@Override
	public boolean onKeyDown(int arg0, KeyEvent arg1) {
		return super.onKeyDown(arg0, arg1);
	}

	/**
	 * If the judger reports the activity as shown, the blur is recomputed on the GL thread and the
	 * judger is cleared for the next cycle.
	 */
	@Override
	protected void onResume() {

		Logit.d(TAG, "onResume-->");

		if (mShownJudger.onResume()) {
			G.autoRunOnGLThread(new Runnable() {
				@Override
				public void run() {
					showOrHideBlurOnActivityShown();
				}
			});
			mShownJudger.clearForNewJudgement();
		}

		mRecentPanelView.onResume();
		mRecentPanelView.refreshRecentTasks();
		mInfoZoneContainer.onResume();
		// With no folder visible, the info zone (on the main thread) and the hotseat (on the GL
		// thread) are restored to full alpha.
		if (G.sInited) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					FolderLayer folder = LayerManager
							.getFolderLayer();
					if (folder == null
							|| !folder.isVisible()) {
						G
								.autoRunOnMainThread(new Runnable() {
									@Override
									public void run() {
										mInfoZoneContainer.setAlpha(1f);
									}
								});
						HotSeatLayer hotseat = LayerManager
								.getHotSeatLayer();
						if (null != hotseat) {
							hotseat.setAlpha(1f);
						}
					}
				}
			};
			G.autoRunOnGLThread(run);
		}

		// The exit animation depends on whether recents is showing. It is chosen before
		// super.onResume().
		switch (mRecentPanelView.getShowState()) {
		case 2:
			overridePendingTransition(R.anim.keep, R.anim.app_to_recentstask_exit);
			break;
		default:
			overridePendingTransition(R.anim.keep, R.anim.app_to_launcher_exit);
			break;
		}
		super.onResume();
		G.sEventHandler.postResume();
		// Clearing the flag here means a redirect counts only until this activity resumes.
		if (mIsHomeKey) {
			mIsHomeKey = false;
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		Logit.d(TAG, "onPostResume-->" + isFinishing());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Logit.d("NavilLauncherActivity", "onWindowFocusChanged--> hasFocus="
				+ hasFocus + ";task state=" + mRecentPanelView.getShowState());
		Intent intent = new Intent();
		if (hasFocus) {
			intent.setAction("android.intent.action.NAVIL_FOCUS");
		} else {
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			boolean vaule = km.isKeyguardLocked();
			if (!vaule) {
				intent.setAction("android.intent.action.NAVIL_LOSE_FOCUS");
			}
		}
		sendBroadcast(intent);
		if (mBlurUtils == null) {
			return;
		}
		if (mShownJudger.onWindowFocusChange(hasFocus)) {
			G.autoRunOnGLThread(new Runnable() {
				@Override
				public void run() {
					showOrHideBlurOnActivityShown();
				}
			});
			mShownJudger.clearForNewJudgement();
		}
	}

	public boolean isShowingRecentsPanel() {
		return mRecentsPanelShowState;
	}

	/**
	 * Uses the first activity that resolves the intent. With none, get(0) throws, and the menu
	 * callers catch this and show a toast. If bit 0x20 of the activity flags is set, the intent is
	 * started directly. Otherwise the screen blurs in and the panel performs the launch after the
	 * judger is cleared.
	 */
	public void startActivityFromRecents(final Intent intent) {
		final PackageManager pm = this.getPackageManager();
		ResolveInfo resolveInfo = pm.queryIntentActivities(intent, 0).get(0);

		if ((resolveInfo.activityInfo.flags & 0x20) == 0x20) {
			startActivity(intent);
		} else {
			G.autoRunOnGLThread(new Runnable() {
				@Override
				public void run() {
					mBlurUtils.animatingBlurAndDimGT(1);
				}
			});
			G.autoRunOnMainThread(new Runnable() {
				@Override
				public void run() {
					mShownJudger.clearForNewJudgement();
					mRecentPanelView.startActivity(intent);
				}
			});
		}
	}

	@Override
	public void startActivity(Intent intent) {
		Logit.d(TAG, "startActivity-->");
		super.startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logit.d(TAG, "onNewIntent-->");
		Logit.d("homeEvent", "onNewIntent-->");
		if (StartActivityUtils.mDialog != null && StartActivityUtils.mDialog.isShowing()) {
			StartActivityUtils.mDialog.dismiss();
		}
		G.autoRunOnGLThread(new Runnable() {
			@Override
			public void run() {
				FolderLayer folder = LayerManager
						.getFolderLayer();
				if (G.sInited && folder != null
						&& folder.isVisible()) {
					folder.closeRenameDialog();
				}
			}
		});
		super.onNewIntent(intent);
	}

	@Override
	public void recreate() {
		Logit.d(TAG, "recreate-->");
		super.recreate();
	}

	@Override
	public void onBackPressed() {
		Logit.d(TAG, "onBackPressed-->");
		G.sEventHandler.postBack();
		animatingHideTaskViewMT();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		Logit.d(TAG, "onStop-->");
		mShownJudger.clearForNewJudgement();
		super.onStop();
		if (!isFinishing()) {
			G.sEventHandler.postPause();
		}
	}

	@Override
	protected void onPause() {
		Logit.d(TAG, "onPause-->" + isFinishing());

		super.onPause();
		overridePendingTransition(0, 0);

		mInfoZoneContainer.onPause();
		mShownJudger.clearForNewJudgement();
		G.autoRunOnGLThread(new Runnable() {
			@Override
			public void run() {
				G.sController.cancelCurState();
				if (G.sEditMode) {
					G.sLayerManager.setEditMode(false);
				}
				FolderLayer folder = LayerManager
						.getFolderLayer();
				if (null != folder && folder.isVisible()) {
					folder.close();
				}
			}
		});
		
		if (isFinishing()) {
			G.sEventHandler.pauseImm();
			G.sEventHandler.abandonGraphics();
		}
	}

	@Override
	public void finish() {
		Logit.d(TAG, "finish-->");
		super.finish();
	}

	@Override
	protected void onDestroy() {
		Logit.d(TAG, "onDestroy-->");
		
		setRecentsPanelShowState(false);
		super.onDestroy();
		mInfoZoneContainer.onDestory();
		mThemeChangeManager.onDestroy();
		
		G.sEventHandler.abandonGraphicsAndWait();
		navilUnregisterContentObserver();
		G.reset();

		// release the resource that can be released
		mRecentPanelView = null;
		mInfoZoneContainer = null;
		mEventHandler = null;
		mLayerManager = null;
		mBlurUtils = null;
		mShownJudger = null;
	}

	@Override
	public void onAllRecentTasksCleared() {
		doBlurHidingAnimation();
		NavilInfoZoneView infoZone = mInfoZoneContainer.getInfoZoneView();
		if (infoZone != null) {
			infoZone.setMusicWgtVisibility(true);
		}
	}

	private void doBlurHidingAnimation() {
		setRecentsPanelShowState(false);
		G.autoRunOnGLThread(new Runnable() {
			@Override
			public void run() {
				mBlurUtils.animatingBlurAndDimGT(2);
			}
		});
	}

	public RecentsPanelView getRecentPanelView() {
		return mRecentPanelView;
	}

	public NavilInfoZoneView getInfoZoneView() {
		return mInfoZoneContainer.getInfoZoneView();
	}

	public View getInfoZoneContainerView(){
		return mInfoZoneContainer;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logit.d(TAG, "onCreateOptionsMenu-->");
		boolean returnValue = false;
		if (G.sInited) {
			getMenuInflater().inflate(R.menu.main, menu);
			returnValue = true;
		}
		return returnValue;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Logit.d(TAG, "onPrepareOptionsMenu-->");

		boolean handled = true;
		if (!G.sInited || G.sEditMode
				|| getRecentsPanelShowState()) {
			handled = false;
		} else {
			MenuItem wallpaper = menu.findItem(R.id.option_menu_wallpaper_id);
			if (G.sGioneeGuestModeEnabled) {
				wallpaper.setEnabled(false);
			} else {
				wallpaper.setEnabled(true);
			}

			MenuItem theme = menu.findItem(R.id.option_menu_theme_id);
			if (!isGNThemeInstalled()) {
				menu.removeItem(R.id.option_menu_theme_id);
			}
			// Hidden when NavilSettings.gnQMflag is false; once removed, the kept menu has none.
			if (theme != null && !NavilSettings.gnQMflag) {
				theme.setVisible(false);
			}
		}
		return handled;
	}

	public boolean isGNThemeInstalled() {
		return NavilSettings.isGnThemeSupport;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Logit.d(TAG, "onMenuItemSelected-->");
		int menuId = item.getItemId();
		switch (menuId) {

		case R.id.option_menu_wallpaper_id: // change wallpaper
			Logit.d(TAG, "onMenuItemSelected-->wallpaper");
			try {
				Intent wallpaperintent = new Intent(
						"com.obtatec.change.wallpaper");
				startActivity(wallpaperintent);
			} catch (Exception e) {
				NavilToast.showMessage(R.string.not_find_app);
			}
			break;

		case R.id.option_menu_theme_id: // change theme
			Logit.d(TAG, "onMenuItemSelected-->theme");
			try {
				String packageName = "gn.com.android.theme";
				String pageName = "gn.com.android.theme.ThemeGridActivity";
				ComponentName componet = new ComponentName(packageName,
						pageName);
				Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(componet);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(intent);
			} catch (Exception e) {
				NavilToast.showMessage(R.string.not_find_app);
			}
			break;
		case R.id.option_menu_search_id: // goto search
			Logit.d(TAG, "onMenuItemSelected-->search");
			if (G.sInited) {
				Intent intent = new Intent(NavilLauncherActivity.this,
						SearchActivity.class);
				try {
					startActivityFromRecents(intent);
				} catch (Exception e) {
					NavilToast.showMessage(R.string.not_find_app);
				}
			}
			break;
		case R.id.option_menu_desktop_setting_id: // desktop association setting
			Logit.d(TAG, "onMenuItemSelected-->desktop settings");
			if (G.sInited) {
				Intent desktopSettingsIntent = new Intent(
						NavilLauncherActivity.this,
						NavilPreferenceActivity.class);
				try {
					startActivityFromRecents(desktopSettingsIntent);
				} catch (Exception e) {
					NavilToast.showMessage(R.string.not_find_app);
				}
			}
			break;
		case R.id.option_menu_system_setting_id: // open system setting activity
			Logit.d(TAG, "onMenuItemSelected-->system settings");
			Intent sysSettingIntent = new Intent(Settings.ACTION_SETTINGS);
			sysSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			try {
				startActivityFromRecents(sysSettingIntent);
			} catch (Exception e) {
				NavilToast.showMessage(R.string.not_find_app);
			}
			break;
		default:
			break;
		}
		return true;
	}

	public boolean getRecentsPanelShowState() {
		return mRecentsPanelShowState;
	}

	private void setRecentsPanelShowState(boolean showed) {
		mRecentsPanelShowState = showed;
	}

	/**
	 * Direction 1 (blur in) when the panel is showing, and 2 (blur out) when it is hidden but
	 * still blurred. Otherwise 0 is passed, for example with state 0 and no blur.
	 */
	private void showOrHideBlurOnActivityShown() {
		int direction = 0;

		int showState = mRecentPanelView.getShowState();
		if (showState == 2) {
			direction = 1;
		} else if (showState == 0
				&& mBlurUtils.isBluring()) {
			direction = 2;
		}
		mBlurUtils.animatingBlurAndDimGT(direction);
	}

	/**
	 * True when the panel is gone (after onDestroy) or hidden (state 0).
	 */
	public boolean allowInfoZoneShowMsg() {
		return mRecentPanelView == null
				|| mRecentPanelView.getShowState() == 0;
	}
	
	/**
	 * All three observers are built on the application object. A missed-call query is started
	 * asynchronously.
	 */
	private void initNavilContentObserver() {
		mMissMmsObserver = new MissMmsObserver(G.sNavilApp);
		mGnGuestModeObserver = new GnGuestModeObserver(G.sNavilApp);
		mVibrationOpenObserver = new VibrationOpenObserver(G.sNavilApp);
		new AsynQueryMissCalls().execute();
	}

	/**
	 * The MMS/SMS URI is watched with descendants, while the guest-mode and vibration setting keys
	 * are watched exactly.
	 */
	private void navilRegisterContentObserver() {
		ContentResolver contentResolver = G.sNavilApp
				.getContentResolver();
		contentResolver.registerContentObserver(Telephony.MmsSms.CONTENT_URI,
				true, mMissMmsObserver);

		// register for guest mode
		contentResolver.registerContentObserver(Settings.Secure
				.getUriFor("gionee_guest_mode"), false,
				mGnGuestModeObserver);

		contentResolver.registerContentObserver(Settings.System
				.getUriFor("selectapp_vibration_enabled"), false, mVibrationOpenObserver);

	}

	/**
	 * Each observer is reset, unregistered and nulled. The null checks make a repeated call do
	 * nothing.
	 */
	private void navilUnregisterContentObserver() {
		ContentResolver resolver = G.sNavilApp.getContentResolver();

		if (null != mMissMmsObserver) {
			mMissMmsObserver.reset();
			resolver.unregisterContentObserver(mMissMmsObserver);
			mMissMmsObserver = null;
		}
		
		if (null != mGnGuestModeObserver) {
			mGnGuestModeObserver.reset();
			resolver.unregisterContentObserver(mGnGuestModeObserver);
			mGnGuestModeObserver = null;
		}
		
		if (null != mVibrationOpenObserver) {
			mVibrationOpenObserver.reset();
			resolver.unregisterContentObserver(mVibrationOpenObserver);
			mVibrationOpenObserver = null;
		}
	}

	/**
	 * Parcelable holder for a request code, a result code and an optional Intent. writeToParcel
	 * and readFromParcel use the same field order, and the Intent is read with Intent's class
	 * loader.
	 */
	private static class LauncherResult implements Parcelable {
		public static final Parcelable.Creator<LauncherResult> CREATOR = new Parcelable.Creator<LauncherResult>() {
			@Override
			public LauncherResult createFromParcel(Parcel in) {
				LauncherResult r = new LauncherResult();
				r.readFromParcel(in);
				return r;
			}

			@Override
			public LauncherResult[] newArray(int size) {
				return new LauncherResult[size];
			}
		};
		public int mRequestCode;
		public int mResultCode;
		public Intent mData = null;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flag) {
			parcel.writeInt(mRequestCode);
			parcel.writeInt(mResultCode);
			parcel.writeParcelable(mData, flag);
		}

		public void readFromParcel(Parcel in) {
			mRequestCode = in.readInt();
			mResultCode = in.readInt();
			mData = in.readParcelable(Intent.class.getClassLoader());
		}
	}
}
