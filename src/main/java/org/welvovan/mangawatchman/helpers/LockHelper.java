package org.welvovan.mangawatchman.helpers;

import android.content.Context;
import android.os.PowerManager;

import org.welvovan.mangawatchman.full.ApplicationEx;

/**
 * Keeps the CPU awake while a service works. The lock counts, so the download and the update
 * service may hold it at once.
 */
public class LockHelper {
	private static PowerManager.WakeLock wakeLock;

	public static synchronized void lockDevice(ApplicationEx app) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MangaWatcher:service");
			wakeLock.setReferenceCounted(true);
		}
		wakeLock.acquire();
	}

	public static synchronized void unlockDevice(ApplicationEx app) {
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}
}
