/*
 * Checks AutoUpdater.checkNewVersion against UpdateServer serving apk files from a temporary
 * folder. A file named with the running version is not offered, while a newer one is downloaded
 * into the app's external update folder. It is then offered through a notification whose intent
 * opens it as a package archive.
 */
package org.welvovan.common.autoupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdaterTest {

	@Test
	public void newerVersionIsDownloadedAndOffered() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File folder = Files.createTempDirectory("apks").toFile();
		Files.write(new File(folder, "MangaWatcher-0.7.0.apk").toPath(), new byte[] { 1 });
		HttpServer server = UpdateServer.start(folder, 0);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/mangawatcher";
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			AutoUpdater updater = new AutoUpdater(app);
			assertFalse("the running version (manifest 0.7.0)", updater.checkNewVersion(url));
			// The current version raises no notification.
			assertEquals(0, shadowOf(nm).size());

			byte[] apk = new byte[5000];
			apk[4999] = 7;
			// 5000 bytes whose last one is 7, so a save cut short fails the array comparison.
			Files.write(new File(folder, "MangaWatcher-0.7.10.apk").toPath(), apk);
			// The file is saved before this returns, since the next lines read it at once.
			assertTrue(updater.checkNewVersion(url));
			File saved = new File(app.getExternalFilesDir("update"), "MangaWatcher-0.7.10.apk");
			assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
			// installed only when the user opens the notification
			Intent install = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
			assertEquals(Uri.fromFile(saved), install.getData());
			assertEquals("application/vnd.android.package-archive", install.getType());
		} finally {
			server.stop(0);
		}
	}
}
