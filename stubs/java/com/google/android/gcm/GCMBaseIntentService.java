// Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm, gcm.jar), which no
// registry serves: an IntentService that turns the push service's intents into the app's callbacks. A
// REGISTRATION intent stores the id it carries (onRegistered), clears it (onUnregistered) or reports its
// error (onError); a RECEIVE intent is a message (onMessage).
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import stubs.gcm.PushService;

public abstract class GCMBaseIntentService extends IntentService {
	public static final String TAG = "GCMBaseIntentService";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + senderIds[0]);
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (PushService.ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (PushService.ACTION_REGISTRATION.equals(intent.getAction())) {
			String regId = intent.getStringExtra(PushService.EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(PushService.EXTRA_UNREGISTERED);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (unregistered != null) {
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, unregistered);
			} else {
				onError(context, intent.getStringExtra(PushService.EXTRA_ERROR));
			}
		}
	}
}
