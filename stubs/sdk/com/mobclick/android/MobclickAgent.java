// Stand-in for the Umeng analytics SDK's MobclickAgent: no network, nothing is
// sent anywhere; reported errors are only written to the log.
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	private MobclickAgent() {
	}

	/** Would install a crash reporter; the stand-in does nothing. */
	public static void onError(Context context) {
	}

	/** Would check for a newer app version; the stand-in does nothing. */
	public static void update(Context context) {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	/** Logs the message; msg may be null. */
	public static void reportError(Context context, String msg) {
		Log.w(TAG, "reportError: " + msg);
	}

	/**
	 * The Umeng SDK counts sessions from these calls; here they are ignored.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
