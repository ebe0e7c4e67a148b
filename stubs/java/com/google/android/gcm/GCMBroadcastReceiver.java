// Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm, gcm.jar), which no
// registry serves: the manifest's receiver of the push service's RECEIVE and REGISTRATION intents; it hands
// each one to the app's <package>.GCMIntentService, as the library does by default.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClassName(context, context.getPackageName() + ".GCMIntentService"));
	}
}
