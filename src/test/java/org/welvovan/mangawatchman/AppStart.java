// The app's start (not a test; see README): under Robolectric it first gives the device what a phone has
// before an app starts (an ANDROID_ID, mounted external storage) and serves every stand-in of stubs/ that the
// app's URLs reach (the manga site with the YQL proxy, the sync server, Dropbox/Yandex Disk storage, the update
// server), then creates ApplicationEx and the launcher activity named by the manifest, and prints what the
// screen shows.
// Run: mvn -B -q test -Dtest=AppStart
package org.welvovan.mangawatchman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.site.MangaSite;
import stubs.storage.StorageServer;
import stubs.sync.SyncServer;
import stubs.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppStart {
	/** The running manga site: a caller may publish chapters on it (MangaSite.addChapter). */
	public static final MangaSite site = new MangaSite();
	/** The folders that the storage stand-in serves as the app's Dropbox and Yandex Disk folder, and the update server offers apks from. */
	public static final File storage = new File(System.getProperty("java.io.tmpdir"), "mangawatchman-storage"),
			updates = new File(System.getProperty("java.io.tmpdir"), "mangawatchman-updates");
	/** The one token that the storage stand-in takes: its sign-in stand-in. */
	public static final String STORAGE_TOKEN = "stand-in";
	private static String updateServerUrl;

	/** What a phone gives before the app starts: a device id and mounted external storage. */
	public static void device() {
		Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "stand-in-device");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * One address for every stand-in server: the sync server answers its host, the storage and update servers
	 * requests made to this address itself (under /update/ for the updates), the manga site the others.
	 */
	public static HttpServer startStandIns() throws IOException {
		storage.mkdirs();
		updates.mkdirs();
		final HttpHandler sync = new SyncServer(), files = new StorageServer(storage, STORAGE_TOKEN), update = new UpdateServer(updates);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String host = ex.getRequestURI().getHost() != null ? ex.getRequestURI().getHost() : ex.getRequestHeaders().getFirst("Host");
				host = host == null ? "" : host.replaceFirst(":\\d+$", "");
				if (SyncServer.HOST.equals(host))
					sync.handle(ex);
				else if (!"127.0.0.1".equals(host))
					site.handle(ex);
				else
					(ex.getRequestURI().getPath().startsWith("/update/") ? update : files).handle(ex);
			}
		});
		server.start();
		String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// read when the storage sources load, in ApplicationEx.onCreate
		System.setProperty("mangawatchman.dropbox", address + "2/");
		System.setProperty("mangawatchman.yandexdisk", address + "v1/disk/");
		updateServerUrl = address + "update/";
		return server;
	}

	/** The app created as a phone starts it, with the storage token and update server in its preferences. */
	public static Context startApp() {
		device();
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dropbox_token", STORAGE_TOKEN)
				.putString("yandex_disk_token", STORAGE_TOKEN)
				.putString("prefUpdateServerUrl", updateServerUrl).commit();
		return app;
	}

	@Test
	public void start() throws Exception {
		HttpServer server = startStandIns();
		try {
			Context app = startApp();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
			System.out.println("App: " + app.getClass().getName() + ", screen: " + launcher.getName());
			System.out.println("Title: " + activity.getTitle());
			printTexts(activity.getWindow().getDecorView());
		} finally {
			server.stop(0);
		}
	}

	static void printTexts(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		// The pager's page titles are drawn by its indicator, not held in text views.
		if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
			PagerAdapter pages = ((ViewPager) view).getAdapter();
			StringBuilder titles = new StringBuilder("  Pages:");
			for (int i = 0; i < pages.getCount(); i++)
				titles.append(i == ((ViewPager) view).getCurrentItem() ? " [" : " ").append(pages.getPageTitle(i)).append(i == ((ViewPager) view).getCurrentItem() ? "]" : "");
			System.out.println(titles);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
