// Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm, gcm.jar), which no registry
// serves. Only the members the app calls: the device's registration id is kept in the app's own preferences;
// register and unregister ask the push-service stand-in (stubs.gcm.PushService), which answers with a
// REGISTRATION intent that GCMBroadcastReceiver hands to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import stubs.gcm.PushService;

public final class GCMRegistrar {
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		PushService.register(context.getApplicationContext(), senderIds);
	}

	public static void unregister(Context context) {
		PushService.unregister(context.getApplicationContext(), getRegistrationId(context));
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
