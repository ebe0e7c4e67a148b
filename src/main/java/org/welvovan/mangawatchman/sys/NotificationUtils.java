/*
 * Posts and cancels notifications by id, keeping each posted BaseNotification so it can be shown
 * again or removed. newBuilder gives builders on one of two channels, a silent low-importance one
 * and a sounding default-importance one.
 */
package org.welvovan.mangawatchman.sys;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.SparseArray;

import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;

/**
 * The notifications a service has posted, by id, so it can update or remove them.
 */
public class NotificationUtils {
	static final String CHANNEL_SILENT = "mw", CHANNEL_SOUND = "mw_sound";

	private final NotificationManager manager;
	private final SparseArray<BaseNotification> notifications = new SparseArray<BaseNotification>();

	public NotificationUtils(ApplicationEx app) {
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** A builder on the silent channel, or on the sounding one when sound is asked for. */
	public static Notification.Builder newBuilder(Context context, boolean sound) {
		Notification.Builder builder;
		// Channels exist only from Android O; creating an existing channel again leaves its
		// importance as it was.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channel = sound ? CHANNEL_SOUND : CHANNEL_SILENT;
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(channel, context.getString(R.string.app_name),
							sound ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, channel);
		} else
			builder = new Notification.Builder(context);
		// Before Android O sound comes only from this default; on a channel it adds to the
		// channel's own setting.
		if (sound)
			builder.setDefaults(Notification.DEFAULT_SOUND);
		return builder;
	}

	public BaseNotification getNotification(int id) {
		return notifications.get(id);
	}

	public void addNotificationEx(BaseNotification notif) {
		// A second notification with the same id replaces the first, both here and on screen.
		notifications.put(notif.id, notif);
		manager.notify(notif.id, notif.notification);
	}

	/**
	 * Re-posts the notification a caller has rebuilt; unknown ids are ignored.
	 */
	public void updateNotification(int id) {
		BaseNotification notif = notifications.get(id);
		if (notif != null)
			manager.notify(id, notif.notification);
	}

	public void removeNotificationEx(int id) {
		notifications.remove(id);
		manager.cancel(id);
	}

	/**
	 * Only notifications kept here are cancelled; others of the app stay.
	 */
	public void destroy() {
		for (int i = 0; i < notifications.size(); i++)
			manager.cancel(notifications.keyAt(i));
		notifications.clear();
	}
}
