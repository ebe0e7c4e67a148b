package org.welvovan.mangawatchman.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;

/**
 * Watches the connection: downloads pause while it is lost or not allowed (Wi-Fi only, roaming)
 * and go on when it comes back.
 */
public class NetworkMonitorService extends BroadcastReceiver {
	public static boolean PrefAllowAutoPauseDownloading = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		DownloadService.DownloadingPause = PrefAllowAutoPauseDownloading && !ApplicationEx.getCanDownload(context);
	}
}
