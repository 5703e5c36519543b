/*
 * Holds back launching an app behind a confirmation dialog when its activity class is in a
 * configured set and mobile data is on for a SIM whose operator code matches one of three values.
 * isDispose must run first: it stores the intent and builds the dialog that dispose and the
 * private startActivity use. dispose then reads data state and operator per slot and either shows
 * the dialog or starts the stored intent at once.
 */
package com.obtatec.navil.ui.workspace;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.obtatec.navil.G;
import com.obtatec.navil.NavilToast;
import com.obtatec.navil.R;
import com.obtatec.navil.utils.SimCardUtils;

import java.lang.reflect.Method;
import java.util.HashSet;

public class StartActivityUtils {

	public static AlertDialog mDialog = null;
	/**
	 * The intent last passed to isDispose; the dialog's continue button and dispose both start
	 * this one, not any intent passed later.
	 */
	private static Intent mIntent;
	private static final String TAG = "Need";

	public static boolean isDispose(Intent intent) {
		boolean dispose = false;
		Context context = G.sNavilActivity;
		mIntent = intent;

		HashSet<String> sDisposeList = G.getNet3G2GRequiredApps();

		// The dialog is built on the first call for each launcher activity, with that activity;
		// G.reset drops it when the activity goes.
		if (mDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(
					context.getString(R.string.need_message).toString());
			builder.setPositiveButton(
					context.getString(R.string.need_continue).toString(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity();
						}
					});
			builder.setNegativeButton(
					context.getString(R.string.need_cancel).toString(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
		}

		// An intent with no explicit component is never held back.
		ComponentName component = intent.getComponent();
		if (component != null) {
			String className = component.getClassName();
			if (sDisposeList.contains(className)) {
				dispose = true;
			}
		}

		return dispose;
	}

	private static boolean getMobileDataEnabledGemini(int slotId) {

		Context context = G.sNavilActivity;
		boolean mobileDataEnabledGemini = false;
		// Telephony.SIMInfo and getMobileDataEnabledGemini are vendor dual-SIM members, absent
		// from a stock framework, where mobile data counts as off for every slot.
		try {
			Object simInfo = Class.forName("android.provider.Telephony$SIMInfo")
					.getMethod("getSIMInfoBySlot", Context.class, int.class).invoke(null, context, slotId);
			if (simInfo != null) {
				ConnectivityManager connManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				mobileDataEnabledGemini = (Boolean) ConnectivityManager.class
						.getMethod("getMobileDataEnabledGemini", int.class).invoke(connManager, slotId);
			}
		} catch (Exception e) {
		}

		return mobileDataEnabledGemini;
	}

	/**
	 * Reports whether data is actually connected, not merely enabled.
	 */
	private static boolean getMobileDataEnabled() {
		boolean isDataConnected = false;

		TelephonyManager manager = (TelephonyManager) G.sNavilActivity
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (TelephonyManager.DATA_CONNECTED == manager.getDataState())
			isDataConnected = true;

		return isDataConnected;
	}

	public static void dispose(Intent intent) {

		// Dual-slot devices read data per slot; otherwise slot 1 stays false and only the single
		// data state is checked.
		boolean isGemini = SystemProperties.get("ro.gn.gemini.support").equals("yes");

		boolean isDataOnSlot1 = false;
		boolean isDataOnSlot0;
		if (isGemini) {
			isDataOnSlot0 = getMobileDataEnabledGemini(0);
			isDataOnSlot1 = getMobileDataEnabledGemini(1);
		} else {
			isDataOnSlot0 = getMobileDataEnabled();
		}

		TelephonyManager telephonyManager = (TelephonyManager) G.sNavilActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getSimOperatorGemini is a vendor dual-SIM member; a stock framework has one SIM.
		String operatorSlot0 = telephonyManager.getSimOperator();
		// A null operator never matches, so slot 1 can only bring up the dialog when the per-slot
		// operator lookup works.
		String operatorSlot1 = null;
		try {
			Method simOperator = TelephonyManager.class.getMethod("getSimOperatorGemini", int.class);
			operatorSlot0 = (String) simOperator.invoke(telephonyManager, 0);
			operatorSlot1 = (String) simOperator.invoke(telephonyManager, 1);
		} catch (Exception e) {
		}

        // Either slot with data on and a matching operator shows the dialog, whose continue button
        // starts the stored intent; otherwise it starts at once.
        if ((isDataOnSlot0 && isChinaMobileSim(operatorSlot0))
                || (isDataOnSlot1 && isChinaMobileSim(operatorSlot1))) {
			mDialog.show();
		} else {
			startActivity();
		}
	}

    /**
     * Compares against three operator codes; null or any other code gives false.
     */
    private static boolean isChinaMobileSim(String operator) {
        return "46000".equals(operator) || "46002".equals(operator) || "46007".equals(operator);
	}

	private static void startActivity() {
		Context context = G.sNavilActivity;
		// Any launch failure, such as no matching activity, ends in a toast instead of an
		// exception.
		try {
			context.startActivity(mIntent);
		} catch (Exception e) {
			NavilToast.showMessage(R.string.not_find_app);
		}
	}

	/**
	 * True only when the slot has a SIM inserted, radio on, no PIN or PUK pending, FDN off and SIM
	 * info ready.
	 */
	private static boolean checkSimState(int slotId) {
		Context context = G.sNavilActivity;
		boolean isPukReq = SimCardUtils.isSimPukRequest(slotId);
		boolean isPinReq = SimCardUtils.isSimPinRequest(slotId);
		boolean isSimInserted = SimCardUtils.isSimInserted(slotId);
		boolean isRadioOn = SimCardUtils.isSetRadioOn(context.getContentResolver(), slotId);
		boolean isFDNEnabled = SimCardUtils.isFdnEnabed(slotId);
		boolean isSimInfoReady = SimCardUtils.isSimInfoReady();
		return (!isPukReq) && isRadioOn
				&& (!isFDNEnabled) && (!isPinReq)
				&& isSimInserted && isSimInfoReady;
	}
}
