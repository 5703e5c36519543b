/*
 * Prefixes each message with NavilSettings.getVersion() and "|-->|" before writing it with
 * android.util.Log, at error level from e and w and debug level from t; the d and i overloads have
 * empty bodies and log nothing.
 */
package com.obtatec.navil.utils;

import android.util.Log;

import com.obtatec.navil.settings.NavilSettings;

public class Logit {

	public static void d(String tag, String msg) {
	}

	public static void d(String tag, Exception e) {

	}

	public static void d(String tag, String msg, Exception e) {

	}

	public static void e(String tag, String msg) {
		Log.e(tag, NavilSettings.getVersion() + "|-->|" + msg);
	}
	public static void w(String tag, String msg) {
		Log.e(tag, NavilSettings.getVersion() + "|-->|" + msg);
	}

	public static void i(String tag, String msg) {
	}

	public static void e(String tag, String msg, Exception e) {
		// The exception goes to Log.e as well, so its stack trace is logged after the message.
		Log.e(tag, NavilSettings.getVersion() + "|-->|" + msg, e);
	}
	
	public static void t(String tag, String msg) {
		Log.d(tag, NavilSettings.getVersion() + "|-->|" + msg);
	}

	public static void t(String tag, String msg, Exception e) {
		Log.d(tag, NavilSettings.getVersion() + "|-->|" + msg, e);
	}
}
