/*
 * Posts run results and keeps the running update's notification. The static methods post a
 * one-shot result; an instance posts the refresh notification on addRefreshNotification, replaces
 * it on each updateRefreshNotification, and cancels it in removeRefreshNotification.
 */
package org.welvovan.mangawatchman.sys;

import org.welvovan.mangawatchman.full.ApplicationEx;

/**
 * Posts the result of a download or update run; the instance members keep UpdaterAsyncTask's
 * refresh notification.
 */
public class NotificationHelper {
	private final ApplicationEx app;
	private final NotificationUtils notifications;
	private UpdateNotification refresh;

	public static void showDownloadingResults(ApplicationEx app, String title, StringBuilder summary) {
		show(app, title, summary, true);
	}

	public static void showUpdatingResults(ApplicationEx app, String title, StringBuilder summary) {
		show(app, title, summary, false);
	}

	static void show(ApplicationEx app, String title, StringBuilder summary, boolean download) {
		// An empty or null summary gives the title; "Done" with "Done: 3" keeps the summary;
		// "Done" with "3 new" gives "Done\n3 new".
		String text = summary == null || summary.length() == 0 ? title
				: summary.toString().startsWith(title) ? summary.toString() : title + '\n' + summary;
		new SimpleNotification(app, text.trim(), download).show();
	}

	public NotificationHelper(ApplicationEx app) {
		this.app = app;
		notifications = new NotificationUtils(app);
	}

	public void addRefreshNotification(String text) {
		refresh = new UpdateNotification(app);
		// addRefreshNotification must run first: updateRefreshNotification uses refresh without a
		// null check.
		updateRefreshNotification(text, "");
	}

	public void updateRefreshNotification(String title, String text) {
		refresh.text = text.length() == 0 ? title : title + ": " + text;
		refresh.update();
		// The id stays the same, so each call replaces the shown notification.
		notifications.addNotificationEx(refresh);
	}

	/** Removes the refresh notification and, unless msgResId is 0, posts that message and text. */
	public void removeRefreshNotification(int msgResId, String text, boolean notify) {
		// Cancels every notification this helper posted; the result is posted only when notify is
		// also set.
		notifications.destroy();
		if (msgResId != 0 && notify)
			showUpdatingResults(app, app.getString(msgResId), new StringBuilder(text));
	}
}
