/*
 * Schedules the periodic library update. refreshUpdateRepeating cancels any pending alarm for
 * UpdateService, sets a new inexact repeating one from PrefUpdateFrequency, and starts the service
 * at once only when called for start-up with PrefUpdateOnStartup set.
 */
package org.welvovan.mangawatchman.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.welvovan.common.GlobalTypeUtils;

/**
 * Starts UpdateService every PrefUpdateFrequency hours ("0": never), and at start-up when
 * PrefUpdateOnStartup; after a reboot it sets the alarm again.
 */
public class UpdatingAlarmService extends BroadcastReceiver {
	public static boolean PrefUpdateOnStartup = false;
	/** Only ongoing manga series are updated. */
	public static boolean PrefUpdateOngoing = false;
	public static String PrefUpdateFrequency = "12";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A received broadcast only resets the alarm and never starts an update itself.
		refreshUpdateRepeating(context, false);
	}

	public static void refreshUpdateRepeating(Context context, boolean startup) {
		Intent intent = new Intent(context, UpdateService.class);
		PendingIntent pending = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The same intent and request code 0 match the earlier PendingIntent, so cancelling first
		// leaves one alarm at most.
		alarms.cancel(pending);

		// A value of "0", or one that can't be read as a number, gives 0, and no alarm is set.
		long hours = GlobalTypeUtils.getLongDef(PrefUpdateFrequency, 0);
		if (hours > 0) {
			// For "12" the interval is 12 × 3,600,000 = 43,200,000 ms, and the first run comes one
			// interval from now.
			long interval = hours * AlarmManager.INTERVAL_HOUR;
			alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pending);
		}
		if (startup && PrefUpdateOnStartup)
			context.startService(intent);
	}
}
