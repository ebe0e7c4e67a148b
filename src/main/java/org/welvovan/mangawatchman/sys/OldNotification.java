/*
 * Shows a one-shot notification: subclasses give its icon, content and tap intent, and show builds
 * the PendingIntent, lets setContent fill the notification, then posts it under id.
 */
package org.welvovan.mangawatchman.sys;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.stat.NotificationCenter;

/**
 * A one-shot notification that opens getIntent(id) when tapped.
 */
public abstract class OldNotification {
	protected final ApplicationEx app;
	public final int id;
	protected String title;
	protected String text;
	protected boolean flagAutoCancel = false;
	/**
	 * Starts as an empty Notification; setLatestEventInfo replaces it with a built one.
	 */
	protected Notification notification = new Notification();

	public OldNotification(ApplicationEx app, int id, String title, String text) {
		this.app = app;
		this.id = id;
		this.title = title;
		this.text = text;
	}

	protected abstract int getIconId();

	protected abstract void setContent();

	protected abstract Intent getIntent(int id);

	public void show() {
		// Using id as the request code keeps the PendingIntents of different notifications apart,
		// as FLAG_UPDATE_CURRENT would otherwise overwrite the extras of a matching one.
		notification.contentIntent = PendingIntent.getActivity(app, id, getIntent(id),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// setContent runs after contentIntent is set, so it can read that intent.
		setContent();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}

	/** Builds the notification as Notification.setLatestEventInfo did before the SDK dropped it. */
	protected void setLatestEventInfo(Context context, CharSequence title, CharSequence text, PendingIntent intent) {
		// Sound follows NotificationCenter.PrefUseSoundNotification; BigTextStyle shows multi-line
		// text in full, and flagAutoCancel must be set before this call to have effect.
		notification = NotificationUtils.newBuilder(context, NotificationCenter.PrefUseSoundNotification)
				.setSmallIcon(getIconId())
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new Notification.BigTextStyle().bigText(text))
				.setContentIntent(intent)
				.setAutoCancel(flagAutoCancel)
				.build();
	}
}
