/*
 * Hosts a strip of app widgets for either the lock screen or the launcher, made of four parts: a
 * fixed panel whose widget is bound at construction, a ViewFlipper message panel meant to show one
 * widget at a time, a missed-info panel and an indicator. showMessage admits a widget only if its
 * package is on the current mode's list and, for missed-info packages, only if the settings
 * switches allow it; it then binds a new widget id and swaps the widget into the flipper. Music
 * state comes from a bound playback service: both service connection and checkMusicStat post
 * MSG_MUSIC_STAT to mHandler, which shows, re-reveals or drops the music widget. Callers set the
 * mode, drive onResume and onPause, which dispatch per mode, and finish with cleanUp, which frees
 * widget ids, unbinds the service and clears pending messages.
 */
package com.obtatec.navil.ui.workspace;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.android.internal.policy.impl.keyguard.KeyguardUpdateMonitor;
import com.android.music.IMediaPlaybackService;
import com.obtatec.navil.G;
import com.obtatec.navil.R;
import com.obtatec.navil.utils.Logit;

import java.lang.reflect.Method;

public class NavilInfoZoneView extends LinearLayout {

    public static final String EXTRA_PKG = "package";
    public static final String EXTRA_CLS = "wgt_cls";
    public static final String ACTION_NEW_EVENT = "gionee.infozone.action.NEW_EVENT";
    private static final String TAG = "NavilInfoZoneView";
	/**
	 * Provider of the widget bound into the fixed panel by loadFixedWidget.
	 */
	private final String FIXED_PKG = "com.coolwind.weather";
	private final String FIXED_CLS = "com.coolwind.weather.widget.NewEffectWidget41";
	/**
	 * Matched against the simple names of interfaces that a view's class declares directly, in
	 * isGnWidget.
	 */
	private final String GN_WIDGET_INTF = "IGnWidget";
	/**
	 * Method names looked up by reflection on the fixed widget's view; each takes one boolean.
	 */
	private final String MD_NAME_SHOW_TIME = "showTimeInfo";
	private final String MD_NAME_SHOW_WEATHER = "showWeatherCondition";
	private Mode mMode = Mode.LOCK_SCREEN;
	private int mMissedSmsCnt = 0;

	private static final String MUSIC_PKG = "com.android.music";
	private static final String MUSIC_WGT = "com.android.music.MediaAppWidgetProvider";
	
	/**
	 * Packages whose widgets showMessage admits in LOCK_SCREEN mode; any other package is refused
	 * there.
	 */
	private final String[] VIP_MODE_LOCK_SCRN = {
	            "com.android.mms"
	};
	
	/**
	 * Packages admitted in LAUNCHER mode, so in that mode only the music widget can reach the
	 * message panel.
	 */
	private final String[] VIP_MODE_LAUNCHER = {
            "com.android.music"
	};

	/**
	 * Packages whose messages are also gated by the missed-info settings switches in showMessage.
	 */
	private final String[] MISSED_INFO_PKG = { "com.android.mms"};

	private static enum STAT {
        RESUME, PAUSE, DESTROY
    };

	private static final int MSG_MUSIC_STAT = 0;
	private static final int MSG_SHOW_MSG_PANEL = 1;

	private View mMissedInfoPanel;
	private ViewFlipper mNewMsgPanel;
	private ViewGroup mFixedPanel;
	private View mFixedWidget;
	private Context mCtx;
	private AppWidgetHost mAWH;
	private AppWidgetManager mAWM;
	private View mIndicator;

	IMediaPlaybackService mMusicService;
	private boolean mMusicBound = false;
	
	private static final String MISSED_INFO_MASTER_SWITCH = "incoming_indicator_on_lockscreen"; 
	
	private static final String MISSED_INFO_SMS_SWITCH = "show_mms_info_navil_lock_screeen";
	
	/**
	 * Fallback for both settings reads when the key is absent, so a missing setting counts as
	 * switched on.
	 */
	private static final int MISSED_INFO_DEF_STAT = 1;
	
	private ServiceConnection mMusicSrvConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v(TAG, "Music service onServiceConnected");
            // The connection is kept for the life of the binding; onServiceDisconnected clears it
            // so later checks rebind instead of calling a dead proxy.
            mMusicService = IMediaPlaybackService.Stub.asInterface(service);
            if (mMusicService != null) {
                try {
                    boolean playing = mMusicService.isPlaying();
                    Log.v(TAG, "music playing: " + playing);
                    Message msg = mHandler.obtainMessage(MSG_MUSIC_STAT);
                    msg.arg1 = playing ? 1 : 0;
                    // whether need delay
                    long delay = mMode == Mode.LAUNCHER ? 0 : 500;
                    mHandler.sendMessageDelayed(msg, delay);
                } catch (RemoteException e) {
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v(TAG, "Music service onServiceDisconnected");
            mMusicService = null;
        }
    };

	/**
	 * Bound to the looper of the thread that constructs the view, so both messages run there and
	 * can touch the views.
	 */
	private Handler mHandler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_MUSIC_STAT:
				boolean playing = msg.arg1 == 1;
				
				if (playing) {
					// Only the class name of the flipper's current child is compared, so an
					// existing music widget is re-revealed rather than bound a second time.
					boolean displaying = isWidgetDisplaying(MUSIC_PKG,
							MUSIC_WGT);
					Log.v(TAG, "wgt is displaying: " + displaying);
                    if (displaying) {
                        View child = mNewMsgPanel.getCurrentView();
                        if (child.getVisibility() != View.VISIBLE) {
                            child.setVisibility(View.VISIBLE);
                        }
                    } else {
						// Goes through the full admission checks; in lock-screen mode the music
						// package is not on VIP_MODE_LOCK_SCRN, so nothing is added there.
						showMessage(MUSIC_PKG, MUSIC_WGT);
					}
				} else { // not playing
				    // Only the launcher drops the music widget when playback stops; on the lock
				    // screen it stays until hideMessage or cleanUp.
				    if (mMode == Mode.LAUNCHER) {
				        boolean displaying = isWidgetDisplaying(MUSIC_PKG,
                                MUSIC_WGT);
						if (displaying) {
							releaseWidget(mNewMsgPanel);
						}
					}
				}
				break;
			case MSG_SHOW_MSG_PANEL:
				// Sent by addToMsgPanel after the first widget is added to an empty panel, so the
				// panel becomes visible on a later pass with its child already in place.
				mNewMsgPanel.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	public NavilInfoZoneView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mCtx = context;
		View v = LayoutInflater.from(mCtx).inflate(
				R.layout.zzzzz_gn_navil_ly_info_zone, this, true);
		mMissedInfoPanel = v
				.findViewById(R.id.zzzzz_gn_navil_missed_info_panel);
		mNewMsgPanel = (ViewFlipper) v
				.findViewById(R.id.zzzzz_gn_navil_new_msg_panel);

		mIndicator = v.findViewById(R.id.zzzzz_gn_navil_id_indicator);

		mFixedPanel = (ViewGroup) findViewById(R.id.zzzzz_gn_navil_fixed_panel);
		// The new host is started before any widget id is bound, so views created in
		// loadFixedWidget receive updates.
		mAWH = new AppWidgetHost(mCtx, 1024);
		// Deletes host records left over for this package so stale widget ids do not pile up
		// across instances.
		AppWidgetHost.deleteAllHosts();
		mAWH.startListening();
		mAWM = AppWidgetManager.getInstance(mCtx);
		// Runs before any setMode call, so the fixed widget is always bound with the keyguard
		// category here.
		loadFixedWidget();
	}

	public NavilInfoZoneView(Context context) {
		this(context, null);
	}

	public NavilInfoZoneView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Replaces the host after construction; the fixed widget keeps the constructor's host, while
	 * later ids are allocated and deleted through the new one.
	 */
	public void setAppWidgetHost(AppWidgetHost awh) {
		mAWH = awh;
	}

	public void setAppWidgetManager(AppWidgetManager awm) {
		mAWM = awm;
	}

	/**
	 * Allocates an id, binds it to the fixed provider and, when provider info comes back, adds its
	 * view with zero top and bottom padding. The first view in that tree implementing the marker
	 * interface is kept in mFixedWidget and told, by reflection, not to show the weather
	 * condition. On null info or any exception the id is deleted so it is not left allocated.
	 */
	public void loadFixedWidget() {
		int id = mAWH.allocateAppWidgetId();
		try {
			ComponentName c = new ComponentName(FIXED_PKG, FIXED_CLS);

			Bundle options = new Bundle();
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY,
			        mMode == Mode.LAUNCHER
					? AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN
					: AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);

			mAWM.bindAppWidgetId(id, c, options);
			AppWidgetProviderInfo api = mAWM.getAppWidgetInfo(id);
			if (api != null) {
				AppWidgetHostView awhv = mAWH.createView(mCtx, id, api);
				awhv.setPadding(awhv.getPaddingLeft(), 0,
						awhv.getPaddingRight(), 0);
				mFixedPanel.addView(awhv);
	            mFixedWidget = getGnWidget(awhv);
				invokeObjMethod(mFixedWidget, MD_NAME_SHOW_WEATHER, false);
			} else {
				mAWH.deleteAppWidgetId(id);
			}
		} catch (Exception e) {
			Logit.d(TAG, "loadFixedWidget", e);
			mAWH.deleteAppWidgetId(id);
		}
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	private void registMissedCallback() {
		Logit.d(TAG, "registMissedCallback");
		KeyguardUpdateMonitor kgum = KeyguardUpdateMonitor.getInstance(mCtx);
		kgum.activeQueryCallMmsCount();
		kgum.activeQueryMissMmsCount();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Appearing children slide from their current translationY to 0, using the transition's
		// default appearing duration; hideMessage borrows the matching disappearing duration.
		LayoutTransition lt = new LayoutTransition();
		ObjectAnimator anim = ObjectAnimator.ofFloat(null, "translationY",
				new float[] { 0.0f });
		anim.setDuration(lt.getDuration(LayoutTransition.APPEARING));
		lt.setAnimator(LayoutTransition.APPEARING, anim);
		setLayoutTransition(lt);
	}

	/**
	 * Checks run in order: the launcher veto, the mode list, the missed-info switches, then a
	 * duplicate check. For example, an mms message on the lock screen with the SMS switch set to 0
	 * stops at the switch check.
	 */
	public void showMessage(String ownerPkg, String newWgtPlgCls) {
	    if (!G.sNavilActivity.allowInfoZoneShowMsg()) {
	        Log.v(TAG, "launcher denied showing !!!");
	        return;
	    }
		boolean allowed = isInRightMode(ownerPkg, newWgtPlgCls);
		Log.v(TAG, "new msg " + newWgtPlgCls + " allowed:" + allowed
				+ " in mode: " + mMode.name());
		if (allowed) {
            if (isMissedInfoApp(ownerPkg) && !infoDetailSwitchEnabled()) {
                // don't show this msg
                Log.v(TAG, "missed info disabled,abort showing this msg!!");
                return;
            }
			boolean displaying = isWidgetDisplaying(ownerPkg, newWgtPlgCls);
			Log.v(TAG, "wgt is displaying: " + displaying);
			if (!displaying) {
				addNewWidget(ownerPkg, newWgtPlgCls);
			}
		}
	}

	/**
	 * Returns true only if both the master switch and the SMS switch read 1. For example, master 1
	 * and SMS 0 gives false; master 0 gives false without reading the SMS setting.
	 */
	private boolean infoDetailSwitchEnabled() {
        ContentResolver resolver = mCtx.getContentResolver();
        boolean masterSwitch = 1 == Settings.System.getInt(resolver,
                MISSED_INFO_MASTER_SWITCH, MISSED_INFO_DEF_STAT);

        if (masterSwitch) {
            int smsSwitch = Settings.System.getInt(resolver,
                    MISSED_INFO_SMS_SWITCH, MISSED_INFO_DEF_STAT);
            return smsSwitch == 1;
        }
        return false;
    }

    /**
     * Used on lock-screen resume to show or hide the missed-info panel, independent of the SMS
     * switch.
     */
    private boolean infoMasterSwitchEnabled() {
        return 1 == Settings.System.getInt(mCtx.getContentResolver(),
                MISSED_INFO_MASTER_SWITCH, MISSED_INFO_DEF_STAT);
    }
    
    private void updateMissedPanelVisibility(String ownerPkg, String newWgtPlgCls) {
        boolean missedInfoApp = isMissedInfoApp(ownerPkg);
        boolean gone = missedInfoApp && mMissedSmsCnt <= 1;
        Log.v(TAG, "isMissedInfoApp : " + missedInfoApp + " missed sms: " + mMissedSmsCnt);
        mMissedInfoPanel.setVisibility(gone ? View.INVISIBLE : View.VISIBLE);
    }

	private boolean isMissedInfoApp(String ownerPkg) {
		boolean contain = false;
		for (String pkg : MISSED_INFO_PKG) {
			if (pkg.equals(ownerPkg)) {
				contain = true;
				break;
			}
		}
		return contain;
	}

	/**
	 * Picks the list by mode, where anything other than LOCK_SCREEN counts as the launcher, then
	 * does an exact package match; the class argument plays no part.
	 */
	private boolean isInRightMode(String ownerPkg, String newWgtPlgCls) {
	    String[] pkgList;
	    if (mMode == Mode.LOCK_SCREEN) {
	        pkgList = VIP_MODE_LOCK_SCRN;
	    } else { // desktop
	        pkgList = VIP_MODE_LAUNCHER;
	    }
		boolean inList = false;
        for (String pkg : pkgList) {
		    if (pkg.equals(ownerPkg)) {
				inList = true;
				break;
			}
		}
		return inList;
	}

	/**
	 * A GONE panel counts as empty. Otherwise only the current child's provider class is compared;
	 * the package argument is not consulted. An emptied but still visible panel has no current
	 * child, so the result is false.
	 */
	private boolean isWidgetDisplaying(String ownerPkg, String newWgtPlgCls) {
		boolean displaying = false;
		boolean empty = mNewMsgPanel.getVisibility() == View.GONE;
		if (!empty) {
			View v = mNewMsgPanel.getCurrentView();
			if (v instanceof AppWidgetHostView) {
				AppWidgetHostView awhv = (AppWidgetHostView) v;
				AppWidgetProviderInfo api = awhv.getAppWidgetInfo();
				String curCls = api.provider.getClassName();
				Log.v(TAG, "cur cls: " + curCls + " new cls: " + newWgtPlgCls);
				if (curCls.equals(newWgtPlgCls)) {
					displaying = true;
				}
			}
		}
		return displaying;
	}

	private void addNewWidget(String ownerPkg, String newWgtPlgCls) {
		// Binds the new widget with the host category chosen by the current mode; the id is
		// deleted again if info is missing or anything throws.
		int id = mAWH.allocateAppWidgetId();
		try {
			ComponentName c = new ComponentName(ownerPkg, newWgtPlgCls);
			Bundle options = new Bundle();
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY,
			        mMode == Mode.LAUNCHER
					? AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN
					: AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
			mAWM.bindAppWidgetId(id, c, options);
			AppWidgetProviderInfo api = mAWM.getAppWidgetInfo(id);

			if (api != null) {
				AppWidgetHostView awhv = mAWH.createView(mCtx, id, api);
				// Top padding is zeroed but bottom padding kept, unlike the fixed widget, which
				// has both zeroed.
				awhv.setPadding(awhv.getPaddingLeft(), 0,
						awhv.getPaddingRight(), awhv.getPaddingBottom());

				addToMsgPanel(awhv);
			} else {
				Log.v(TAG, "failed to get app widget info for " + newWgtPlgCls);
				mAWH.deleteAppWidgetId(id);
			}

		} catch (Exception e) {
			Logit.d(TAG, "addNewWidget", e);
			mAWH.deleteAppWidgetId(id);
		}
	}

	private void addToMsgPanel(View newWgt) {
		// A visible panel already holds a widget: the new one is appended, flipped to, and then
		// older hosted widgets are removed with their ids deleted, so the flipper keeps holding a
		// single message.
		if (mNewMsgPanel.getVisibility() != View.GONE) {
			mNewMsgPanel.addView(newWgt);
			mNewMsgPanel.showNext();
			int count = mNewMsgPanel.getChildCount();
			// delete others
			for (int i = 0; i < count; i++) {
				View child = mNewMsgPanel.getChildAt(i);
				if (child == newWgt) {
					continue;
				}
				if (child instanceof AppWidgetHostView) {
					AppWidgetHostView awhv = (AppWidgetHostView) child;
					int appId = awhv.getAppWidgetId();
					Log.v(TAG,
							"delete id "
									+ appId
									+ " for "
									+ awhv.getAppWidgetInfo().provider
											.getClassName());
					mAWH.deleteAppWidgetId(appId);
					mNewMsgPanel.removeView(child);
				}
			}
		} else { // empty before
			// An empty panel shows child 0 directly; visibility is deferred through the handler
			// rather than set here.
			mNewMsgPanel.addView(newWgt);

			mNewMsgPanel.setDisplayedChild(0);
			newWgt.invalidate();
			mHandler.obtainMessage(MSG_SHOW_MSG_PANEL).sendToTarget();
		}
	}

	public void hideMessage() {
		if (mNewMsgPanel.getVisibility() != View.GONE) {
			// Slides the whole view down by the panel's measured height. For example, top 100 and
			// height 80 animate 100 to 180, and only the frame reaching exactly 180 hides the
			// panel, frees its widgets and restores the missed-info panel.
			final int orgTop = getTop();
			final int height = mNewMsgPanel.getMeasuredHeight();
			LayoutTransition tran = new LayoutTransition();
			long duration = tran.getDuration(LayoutTransition.DISAPPEARING);
			ValueAnimator anim = ValueAnimator.ofInt(orgTop, orgTop + height);
			anim.setDuration(duration);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					Integer topInt = (Integer) (animation.getAnimatedValue());
					if (topInt != null) {
						int top = topInt;
						setTop(top);
						if (top == orgTop + height) {
							// hide View Flipper now
							mNewMsgPanel.setVisibility(GONE);
							// release widget
							releaseWidget(mNewMsgPanel);

							// show missed call/msg panel
							if (mMissedInfoPanel.getVisibility() != View.VISIBLE) {
								mMissedInfoPanel.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			});
			anim.start();
		}
	}

	/**
	 * Deletes the id of each hosted widget before removing all children; a null parent is ignored,
	 * and the parent's visibility is left unchanged.
	 */
	private void releaseWidget(ViewGroup parent) {
		if (parent != null) {
			int N = parent.getChildCount();
			for (int i = 0; i < N; i++) {
				View child = parent.getChildAt(i);
				if (child instanceof AppWidgetHostView) {
					AppWidgetHostView awhv = (AppWidgetHostView) child;
					int appId = awhv.getAppWidgetId();
					mAWH.deleteAppWidgetId(appId);
				}
			}
			parent.removeAllViews();
		}
	}

	/**
	 * True only for VISIBLE; an INVISIBLE panel also reads false here.
	 */
	public boolean isMessageShowing() {
		return mNewMsgPanel.getVisibility() == View.VISIBLE;
	}

	public View getIndicator() {
		return mIndicator;
	}

	/**
	 * Dispatches on the current mode, so setMode must come first; the default mode is LOCK_SCREEN.
	 */
	public void onResume() {
		if (mMode == Mode.LOCK_SCREEN) {
			procLockModeStatChange(STAT.RESUME);
		} else if (mMode == Mode.LAUNCHER) {
			procDeskModeStatChange(STAT.RESUME);
		}
	}

	private void procLockModeStatChange(STAT stat) {
		switch (stat) {
		case RESUME:
			mIndicator.setVisibility(View.VISIBLE);
			boolean enabled = infoMasterSwitchEnabled();
            // INVISIBLE keeps the panel's space in the layout when the master switch is off.
            mMissedInfoPanel.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
			checkMusicStat();
			break;
		case PAUSE:
			hideMessage();
			break;
		// Releases both panels and unbinds the service; it is reached from cleanUp in lock-screen
		// mode.
		case DESTROY:
			removeMissedCallback();
			releaseWidget(mNewMsgPanel);
			
			releaseWidget(mFixedPanel);

			unbindMusicService();
			break;
		}
	}

	/**
	 * With a live service it posts the state just as onServiceConnected does; otherwise it binds,
	 * and the state arrives through the connection callback.
	 */
	private void checkMusicStat() {
		if (mMusicService != null) {
            try {
                boolean playing = mMusicService.isPlaying();
                Log.v(TAG, "music playing: " + playing);
                Message msg = mHandler.obtainMessage(MSG_MUSIC_STAT);
                msg.arg1 = playing ? 1 : 0;
                // whether need delay
                long delay = mMode == Mode.LAUNCHER ? 0 : 500;
                mHandler.sendMessageDelayed(msg, delay);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
		} else {
			bindMusicService();
		}
	}

	private void bindMusicService() {
		try {
			Intent bindMusic = new Intent();
			bindMusic.setClassName(MUSIC_PKG, "com.android.music.MediaPlaybackService");
			mContext.bindService(bindMusic, mMusicSrvConn, Context.BIND_AUTO_CREATE);
			// Set after the bind call so unbindMusicService unbinds only once, then clears the
			// flag.
			mMusicBound = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unbindMusicService() {
		Log.v(TAG, "unbindMusicService");
		if (mMusicBound) {
			mContext.unbindService(mMusicSrvConn);
			mMusicBound = false;
		}
		mMusicService = null;
	}

	private void procDeskModeStatChange(STAT stat) {
		switch (stat) {
		case RESUME:
			// The launcher never shows the missed-info panel; GONE also gives up its space.
			if (mMissedInfoPanel.getVisibility() != View.GONE) {
				mMissedInfoPanel.setVisibility(View.GONE);
			}
			if (G.sNavilActivity.allowInfoZoneShowMsg()) {
			    checkMusicStat();
			}
			break;
		case PAUSE:
			// Keeps the music widget across a pause only while playback is confirmed; with no
			// service yet, isMusicPlaying returns false, so the panel is released.
			if (!isMusicPlaying()) {
				releaseWidget(mNewMsgPanel);
			}
			break;
		case DESTROY:
			releaseWidget(mFixedPanel);
			releaseWidget(mNewMsgPanel);
			unbindMusicService();
			break;
		}
	}

	/**
	 * Looks up a public method taking one boolean on the object's runtime class; a null object
	 * does nothing and any lookup or call failure is only logged.
	 */
	private void invokeObjMethod(Object ob, String methodName, boolean value) {
		if (ob != null) {
			try {
				Method m = ob.getClass()
						.getMethod(methodName, new Class[] { boolean.class });
				m.invoke(ob, new Object[] { value });
			} catch (Exception e) {
				Logit.d(TAG, "GnWidgetReflector " + methodName + " error ob="
						+ ob, e);
			}
		}
	}

	private void invokeObjMethod(Object ob, String methodName) {
		Logit.d(TAG, "invokeObjMethod start 2");
		if (ob != null) {
			try {
				Method m = ob.getClass().getMethod(methodName);
				m.invoke(ob);
			} catch (Exception e) {
				Logit.d(TAG, "invokeObjMethod", e);
				Log.e(TAG, "failed to invoke method: " + methodName);
			}
		}
		Logit.d(TAG, "invokeObjMethod end");
	}

	/**
	 * Searches depth first, but only down the first child at each level. For example, a host view
	 * whose first child is a frame whose first child is the marker view returns that marker view;
	 * a match under a second child is never found, and null comes back.
	 */
	private View getGnWidget(View v) {
		View vv = null;
		if (isGnWidget(v)) {
			vv = v;
		} else {
			if (v instanceof ViewGroup) {
				ViewGroup vp = (ViewGroup) v;
				int N = vp.getChildCount();
				// only the first child is searched
				if (N > 0) {
					View vc = vp.getChildAt(0);
					if (isGnWidget(vc)) {
						vv = vc;
					} else {
						vv = getGnWidget(vc);
					}
				}
			}
		}
		return vv;
	}

	private boolean isGnWidget(View v) {
		boolean isGnWidget = false;
		// getInterfaces lists only interfaces declared by this exact class, so a view that
		// inherits the marker from a superclass is not matched.
		Class<?>[] cc = v.getClass().getInterfaces();
		for (Class<?> c : cc) {
			Log.v(TAG, "interface name : " + c.getSimpleName());
			if (GN_WIDGET_INTF.equals(c.getSimpleName())) {
				isGnWidget = true;
				Log.v(TAG, "gn widget founded,its name: "
						+ v.getClass().getName());
				break;
			}
		}
		return isGnWidget;
	}

	/**
	 * The per-mode DESTROY work runs before mAWH is nulled, because it deletes widget ids through
	 * the host. Removing pending messages stops a delayed MSG_MUSIC_STAT from touching released
	 * panels.
	 */
	public void cleanUp() {
		Logit.d(TAG, "cleanUp");
		if (mMode == Mode.LOCK_SCREEN) {
			procLockModeStatChange(STAT.DESTROY);
		} else if (mMode == Mode.LAUNCHER) {
			procDeskModeStatChange(STAT.DESTROY);
		}
		setLayoutTransition(null);
		mHandler.removeCallbacksAndMessages(null);
		mAWH = null;
		mAWM = null;
		mFixedWidget = null;
	}

	private void removeMissedCallback() {
		KeyguardUpdateMonitor.getInstance(mCtx);
		Logit.d(TAG, "removeMissedCallback");
	}

	public void onPause() {
		if (mMode == Mode.LOCK_SCREEN) {
			procLockModeStatChange(STAT.PAUSE);
		} else if (mMode == Mode.LAUNCHER) {
			procDeskModeStatChange(STAT.PAUSE);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Logit.d(TAG, "finalize");
	}

	/**
	 * Reads the fixed panel's on-screen rectangle and returns its top edge in window coordinates.
	 */
	public int getFixePanelTop() {
	    View fixedPanel = findViewById(R.id.zzzzz_gn_navil_fixed_panel);
	    Rect r = new Rect();
	    fixedPanel.getGlobalVisibleRect(r);
        Logit.d(TAG, "r.top=" + r.top + ",r.bottom=" + r.bottom + ",r.left=" + r.left + ",r.right=" + r.right);
	    return r.top;
	}
	
	/**
	 * Both calls are no-arg reflective calls on the fixed widget and do nothing if no marker view
	 * was found.
	 */
	public void showAllWeatherCondition() {
		Logit.d(TAG, "showWeather");
		invokeObjMethod(mFixedWidget, "showAllWeatherCondition");
    }

    public void showAllTimeInfo() {
        Logit.d(TAG, "showWeather");
        invokeObjMethod(mFixedWidget, "showAllTimeInfo");
    }
    
    /**
     * Only acts in launcher mode. Passing true re-reveals, adds or drops the music widget based on
     * live playback state, and binds the service if it is missing. Passing false only makes the
     * music widget INVISIBLE, so its id stays bound.
     */
    public void setMusicWgtVisibility(boolean visibility) {
        // only change in desktop mode
        if (mMode == Mode.LAUNCHER) {
            if (visibility) {
                if (mMusicService != null) {
                    try {
                        boolean playing = mMusicService.isPlaying();
                        Log.v(TAG, "playing: " + playing);
                        if (playing) {
                            boolean displaying = isWidgetDisplaying(MUSIC_PKG,
                                    MUSIC_WGT);
                            if (displaying) {
                                mNewMsgPanel.getCurrentView().setVisibility(
                                        View.VISIBLE);
                            } else {
                                showMessage(MUSIC_PKG, MUSIC_WGT);
                            }
                        } else {
                            releaseWidget(mNewMsgPanel);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        releaseWidget(mNewMsgPanel);
                    }
                } else {
                    Log.v(TAG, "service is null");
                    releaseWidget(mNewMsgPanel);
                    checkMusicStat();
                }
            } else {
                boolean displaying = isWidgetDisplaying(MUSIC_PKG,
                        MUSIC_WGT);
                if (displaying) {
                    mNewMsgPanel.getCurrentView().setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    
    /**
     * Returns false on a remote failure or when no service is connected; in that case it also
     * starts a bind, so a later check can succeed.
     */
    private boolean isMusicPlaying() {
        boolean playing = false;
        if (mMusicService != null) {
            try {
                playing = mMusicService.isPlaying();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.v(TAG, "service is null");
            bindMusicService();
        }
        return playing;
    }

    public static enum Mode {
        LOCK_SCREEN, LAUNCHER
    }
}
