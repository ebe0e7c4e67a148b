package org.welvovan.mangawatchman.stat;

/**
 * Notification options: the result notifications of downloads and updates sound when
 * PrefUseSoundNotification is set (sys.OldNotification).
 */
public class NotificationCenter {
	public static boolean PrefUseSoundNotification = true;
}
