package com.obtatec.navil.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.obtatec.navil.G;

/**
 * SIM state of a slot as a stock framework reports it. A stock framework has one SIM, so slot 0
 * is that SIM and any other slot reads as empty.
 */
public class SimCardUtils {

    private static int getSimState(int slotId) {
        if (slotId != 0) {
            return TelephonyManager.SIM_STATE_ABSENT;
        }
        TelephonyManager tm = (TelephonyManager) G.sNavilApp
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimState();
    }

    public static boolean isSimPukRequest(int slotId) {
        return getSimState(slotId) == TelephonyManager.SIM_STATE_PUK_REQUIRED;
    }

    public static boolean isSimPinRequest(int slotId) {
        return getSimState(slotId) == TelephonyManager.SIM_STATE_PIN_REQUIRED;
    }

    /**
     * UNKNOWN (state in transition) does not count as inserted.
     */
    public static boolean isSimInserted(int slotId) {
        int state = getSimState(slotId);
        return state != TelephonyManager.SIM_STATE_ABSENT
                && state != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /**
     * The one radio is on unless airplane mode is.
     */
    public static boolean isSetRadioOn(ContentResolver cr, int slotId) {
        return Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0) == 0;
    }

    /**
     * A stock framework does not expose the fixed-dialing state to apps, so it never reads as on.
     */
    public static boolean isFdnEnabed(int slotId) {
        return false;
    }

    /**
     * The SIM's records are loaded once its state is READY.
     */
    public static boolean isSimInfoReady() {
        return getSimState(0) == TelephonyManager.SIM_STATE_READY;
    }
}
