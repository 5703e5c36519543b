/*
 * Exposes a binder through which another process reports lock-screen movement as a factor. Each
 * report is posted to G.sEventHandler, where the dim layer's alpha becomes the factor times
 * G.sMaxDim. This happens only while both layers exist and the blur layer is visible.
 */
package com.obtatec.navil;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.internal.policy.impl.keyguard.INavilLauncherService;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.workspace.BlurLayer;
import com.obtatec.navil.ui.workspace.DimLayer;
import com.obtatec.navil.utils.Logit;

public class NavilLauncherService extends Service {
    private final String TAG = "NavilLauncherService";

    private INavilLauncherService.Stub mBinder = new INavilLauncherService.Stub() {

        @Override
        public void onScreenLockMove(final float factor) throws RemoteException {
            Logit.d(TAG, "onScreenLockMove-->factor = " + factor);
            final float alpha = factor;
            Runnable dimRunnable = new Runnable() {

                @Override
                public void run() {
                    DimLayer dimLayer = LayerManager.getDimLayer();
                    BlurLayer blurLayer = LayerManager.getBlurLayer();
                    // The layer check runs inside the posted runnable, so it sees the layers as
                    // they are when the handler runs, not when the binder call arrived.
                    boolean canOperate = dimLayer != null && blurLayer != null
                            && blurLayer.isVisible();
                    if (canOperate) {
                        Logit.d(TAG, "onScreenLockMove-->alpha = " + alpha);
                        // For example, a factor of 0.5 sets the alpha to half of G.sMaxDim.
                        dimLayer.setAlpha(alpha * G.sMaxDim);
                    }
                }
            };
            G.sEventHandler.post(dimRunnable, null);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every client is handed the same stub instance.
        return mBinder;
    }

}
