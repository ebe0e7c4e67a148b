/*
 * Holds one ongoing notification under a fixed id: subclasses build notification with builder, and
 * NotificationUtils posts it under id.
 */
package org.welvovan.mangawatchman.sys;

import android.app.Notification;

import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;

/**
 * An ongoing notification of a running service, kept in NotificationUtils under its id.
 */
public class BaseNotification {
	public final int id;
	public Notification notification;
	protected final ApplicationEx app;

	public BaseNotification(ApplicationEx app, int id) {
		this.app = app;
		this.id = id;
	}

	/**
	 * Uses the silent channel and marks the notification ongoing, so it can't be swiped away.
	 */
	protected Notification.Builder builder(String text) {
		return NotificationUtils.newBuilder(app, false)
				.setSmallIcon(R.drawable.ic_stat_mw)
				.setContentTitle(app.getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true);
	}
}
