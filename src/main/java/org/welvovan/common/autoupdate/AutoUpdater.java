package org.welvovan.common.autoupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;

import org.json.JSONObject;
import org.welvovan.common.AlphanumComparator;
import org.welvovan.common.AppUtils;
import org.welvovan.common.DebugUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.sys.NotificationUtils;

/**
 * Checks at start-up, when PrefAllowCheckNewVersion is on, whether the update server offers a
 * newer version of the app. A newer one is downloaded, and a notification lets the user install
 * it: nothing is installed without the user's permission. The server's address is the
 * preference prefUpdateServerUrl (by default R.string.update_server_url); at "version" it
 * answers {"version": name, "apk": file name}, and the file lies beside it.
 */
public class AutoUpdater {
	private static final String TAG = "AutoUpdater";
	private static final int NOTIFICATION_ID = 0x7A11;

	public static boolean PrefAllowCheckNewVersion = false;

	private final Context context;

	public AutoUpdater(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		PrefAllowCheckNewVersion = prefs.getBoolean("prefAllowCheckNewVersion", PrefAllowCheckNewVersion);
		if (PrefAllowCheckNewVersion) {
			final String server = prefs.getString("prefUpdateServerUrl", this.context.getString(R.string.update_server_url));
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					checkNewVersion(server);
				}
			}, TAG);
			t.setDaemon(true);
			t.start();
		}
	}

	/** Downloads a version newer than the running one and offers to install it; true when it did. */
	public boolean checkNewVersion(String server) {
		String base = GlobalLinksUtils.addPathSlash(server);
		String answer = GlobalLinksUtils.getStringFromUri(base + "version");
		if (answer == null)
			return false;
		try {
			JSONObject json = new JSONObject(answer);
			String version = json.getString("version");
			String current = AppUtils.getVersionApp(context);
			if (AlphanumComparator.compareStrings(version, current) <= 0)
				return false;
			String apk = json.getString("apk");
			File dir = context.getExternalFilesDir("update");
			File file = new File(dir != null ? dir : context.getFilesDir(), apk);
			if (ImageDownloader.downloadAndSaveFile(base + apk, file.getPath(), null) <= 1) {
				file.delete();
				return false;
			}
			showInstallNotification(version, file);
			return true;
		} catch (Exception e) {
			DebugUtils.Logging(0, TAG, "Bad answer of the update server: " + e);
			return false;
		}
	}

	private void showInstallNotification(String version, File apk) {
		Intent install = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String text = context.getString(R.string.update_downloaded, version);
		Notification notification = NotificationUtils.newBuilder(context, false)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, install, PendingIntent.FLAG_IMMUTABLE))
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}
}
