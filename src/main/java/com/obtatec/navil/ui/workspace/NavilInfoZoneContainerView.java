/*
 * Hosts the info zone panel at the top of the launcher and turns a downward drag on it into a
 * lock-screen gesture. The constructor sizes the panel, binds to the lock screen service and
 * registers a broadcast receiver; onDestory undoes the binding and the registration. Touches go to
 * the children until the finger moves more than MAX_DIFF_Y pixels below where it went down. At
 * that point the children get a cancel and the service is told to lock. Later moves and the
 * release velocity then go to the service. Folder closing, leaving edit mode and toggling touch
 * handling run through G.autoRunOnGLThread.
 */
package com.obtatec.navil.ui.workspace;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.internal.policy.impl.keyguard.INavilLockScreenService;
import com.obtatec.navil.G;
import com.obtatec.navil.R;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.Utilities;

public class NavilInfoZoneContainerView extends LinearLayout {
    
    private final String TAG = "NavilInfoZoneContainerView";
    /**
     * Downward distance in pixels from the DOWN position that a drag must exceed before the lock
     * gesture takes over.
     */
    private final float MAX_DIFF_Y = 50f;
    private NavilInfoZoneView mInfoZoneView;

    /**
     * True from the move that starts the lock gesture until the next UP or CANCEL; while it is
     * set, moves go to the lock screen service instead of the children.
     */
    private boolean mIsLocking = false;

    /**
     * Set once a DOWN is accepted, so filterTouchEvent lets the rest of that gesture through even
     * if a folder opens or edit mode turns on meanwhile.
     */
    private boolean mIsHandlingTouchEvent = false;
    /**
     * Y of the DOWN event; mDiffY is the current Y minus this, so it is positive for a downward
     * drag.
     */
    private float mTouchPosY = 0;
    private float mOlderPosY = 0;
    private float mDiffY = 0;

    private VelocityTracker mVelocityTracker;
    /**
     * Set and cleared only by mConn, so it is null until the binding completes and after the
     * service disconnects.
     */
    private INavilLockScreenService myService;
    private Context mContext;
    private ServiceConnection mConn;

    public NavilInfoZoneContainerView(Context context) {
        this(context, null);
    }

    public NavilInfoZoneContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor with default style.
     * 
     * @param context
     *            The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     * @param defStyle
     *            The default style to apply to this view. If 0, no style will
     *            be applied (beyond what is included in the theme). This may
     *            either be an attribute resource, whose value will be retrieved
     *            from the current theme, or an explicit style resource.
     */
    public NavilInfoZoneContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // With attachToRoot true the inflater returns this container itself, so the FrameLayout
        // params below size this view: display width by the configured info zone height, with a
        // top margin of the status bar height.
        View view =LayoutInflater.from(context).inflate(R.layout.navil_info_zone, this, true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(G.sDisplayWidth,
                NavilSettings.getInteger("INFO_ZONE_HEIGHT"));
        params.topMargin = NavilSettings.getInteger("STATUS_BAR_HEIGHT");
        view.setLayoutParams(params);
        
        mInfoZoneView = (NavilInfoZoneView) view.findViewById(R.id.zzzzz_gn_navil_info_zone);
        mInfoZoneView.setMode(NavilInfoZoneView.Mode.LAUNCHER);
        mConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                myService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                myService = INavilLockScreenService.Stub.asInterface(service);
            }
        };
        // Binds with BIND_AUTO_CREATE; the proxy arrives asynchronously through mConn.
        Intent intent = new Intent(
                "com.android.internal.policy.impl.keyguard.NavilLockScreenService");
        context.bindService(intent, mConn, Context.BIND_AUTO_CREATE);
        registInfoReceiver();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logit.d(TAG, "onTouchEvent");
        return super.onTouchEvent(event);
    }

    /**
     * Returns true for every processed event so this view keeps the whole gesture; a filtered DOWN
     * returns false, and the framework then sends the rest of that gesture elsewhere.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Logit.d(TAG, "dispatchTouchEvent");
        if (filterTouchEvent(ev)) {
            return false;
        }
        int action = ev.getActionMasked();
        switch (action) {
        // A tracker is obtained only when none exists; the DOWN is forwarded so children can start
        // their own gesture.
        case MotionEvent.ACTION_DOWN:
            mTouchPosY = ev.getY();
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(ev);
            }
            super.dispatchTouchEvent(ev);
            mIsHandlingTouchEvent = true;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // The lock screen service owns the release when the drag took over, the children
            // otherwise.
            if (mIsLocking) {
                try {
                    if (myService != null) {
                        if (mVelocityTracker != null) {
                            mVelocityTracker.addMovement(ev);
                            // Units of 1000 give pixels per second; only the vertical velocity
                            // goes to actionUp, and the tracker is recycled so the next DOWN
                            // obtains a fresh one.
                            mVelocityTracker.computeCurrentVelocity(1000);
                            int mVelocityX = (int) mVelocityTracker.getXVelocity();
                            int mVelocityY = (int) mVelocityTracker.getYVelocity();
                            myService.actionUp(mVelocityY);
                            mVelocityTracker.recycle();
                            mVelocityTracker = null;
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mIsLocking = false;
                // Re-enables the touch handling disabled when the lock gesture began.
                G.autoRunOnGLThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        Utilities.enableAllTouchEvent();
                    }
                });
            } else {
                // The tracker is left in place here, and the next DOWN keeps it because it only
                // obtains one when none exists.
                super.dispatchTouchEvent(ev);
            }
            mIsHandlingTouchEvent = false;
            // Clears the gesture state so the next DOWN starts from zero.
            mTouchPosY = mOlderPosY = mDiffY = 0;
            break;
        case MotionEvent.ACTION_MOVE:
            if (mVelocityTracker != null) {
                mVelocityTracker.addMovement(ev);
            }
            float touchPosY = ev.getY();
            // Example: DOWN at y 100 and MOVE at y 160 give mDiffY 60, which is above 50, so the
            // lock gesture starts. A MOVE at y 140 gives 40 and is forwarded to the children.
            mDiffY = touchPosY - mTouchPosY;
            float tmp = touchPosY - mOlderPosY;
            mOlderPosY = touchPosY;
            if (!mIsLocking && mDiffY > MAX_DIFF_Y) {
                // Cancel the children's gesture and hand the drag over to the lock screen
                MotionEvent cancelEvent = MotionEvent.obtain(ev);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancelEvent);
                try {
                    Logit.d("123", "lockNow");
                    // Any throwable from this call is only logged, and the switch to locking still
                    // happens.
                    myService.lockNow();
                } catch (Throwable t) {
                    Log.e(TAG, "error", t);
                }
                mIsLocking = true;
                G.autoRunOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Utilities.disableAllTouchEvent();
                    }
                });
            } else {
                super.dispatchTouchEvent(ev);
            }
            // This also runs for the move that started the lock, so the service gets actionMove
            // right after lockNow.
            if (mIsLocking) {
                // Edit mode is checked again inside the task because it may change before the task
                // runs; the current state is cancelled before edit mode is switched off.
                if (G.sEditMode) {
                    G.autoRunOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if (G.sEditMode) {
                                G.sController.cancelCurState();
                                G.sLayerManager.setEditMode(false);
                            }
                        }
                    });
                }
                try {
                    if (null != myService) {
                        // Sends the total offset since DOWN, not the change since the last move.
                        myService.actionMove(mDiffY);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "error", t);
                }

            }
            break;
        }
        return true;
    }

    /**
     * Consumes the event when an open folder is being closed, or when edit mode is on and no
     * gesture is in progress; events of a gesture already accepted are never filtered.
     */
    private boolean filterTouchEvent(MotionEvent ev) {
        return closeFolderIfNeed() || G.sEditMode && !mIsHandlingTouchEvent;
    }

    /**
     * Outside a gesture, an open folder is closed on the GL thread and the touch is consumed. The
     * folder is looked up again inside the task because it may have changed by the time the task
     * runs.
     */
    private boolean closeFolderIfNeed() {
        final FolderLayer folder = LayerManager.getFolderLayer();
        if (folder != null && folder.isVisible() && !mIsHandlingTouchEvent) {
            G.autoRunOnGLThread(new Runnable() {
                @Override
                public void run() {
                    FolderLayer folder = LayerManager.getFolderLayer();
                    if (folder != null && folder.isVisible()) {
                        folder.close();
                    }
                };
            });
            return true;
        }
        return false;
    }


    /**
     * Forwards the lifecycle call to the info zone view; do not call this or onPause after
     * onDestory, which clears that view.
     */
    public void onResume() {
        Logit.d(TAG, "NavilInfoZoneContainerView-->onResume-->");
        mInfoZoneView.onResume();
    }

    public void onPause() {
        Logit.d(TAG, "NavilInfoZoneContainerView-->onPause-->");
        mInfoZoneView.onPause();
    }

    /**
     * Unbinds the service, releases the info zone view and unregisters the receiver, after which
     * getInfoZoneView returns null. Call it once, because unregistering the same receiver twice
     * throws.
     */
    public void onDestory() {
        if (mConn != null) {
            mContext.unbindService(mConn);
        }
        Logit.d(TAG, "NavilInfoZoneContainerView-->onDestory-->");
        mInfoZoneView.cleanUp();
        unregistInfoReceiver();
        mInfoZoneView = null;
    }

    public NavilInfoZoneView getInfoZoneView() {
        return mInfoZoneView;
    }

    /**
     * On the new-event broadcast, passes the package and widget class extras to the info zone
     * view.
     */
    private BroadcastReceiver mInfozoneReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("gionee.infozone.action.NEW_EVENT".equals(action)) {
                String pkg = intent.getStringExtra("package");
                String cls = intent.getStringExtra("wgt_cls");
                // Skips the display once the info zone view has been released.
                if (mInfoZoneView != null) {
                    mInfoZoneView.showMessage(pkg,cls);
                }
                Logit.d(TAG, "infozone event pkg: " + pkg + " cls: " + cls);
            }
        }
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            Logit.d(TAG, "mInfozoneReceiver finalize");
        }
    };
    private void registInfoReceiver() {
        IntentFilter pkgFilter = new IntentFilter();
        pkgFilter.addAction("gionee.infozone.action.NEW_EVENT");
        Logit.d(TAG, "registInfoReceiver");
        mContext.registerReceiver(mInfozoneReceiver, pkgFilter);
    }

    private void unregistInfoReceiver() {
        Logit.d(TAG, "unregistInfoReceiver");
        mContext.unregisterReceiver(mInfozoneReceiver);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Logit.d(TAG, "NavilInfoZoneContainerView-->onDraw-->");
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Logit.d(TAG, "NavilInfoZoneContainerView-->dispatchDraw-->");
        super.dispatchDraw(canvas);
    }
}
