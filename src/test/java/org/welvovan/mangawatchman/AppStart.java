// The app's start (not a test; see README): under Robolectric, with the stand-ins of stubs/ serving the
// app's URLs through the JVM's proxy settings, it creates ApplicationEx and the launcher activity named by
// the manifest, and prints what the screen shows.
// Run: mvn -B -q test -Dtest=AppStart
package org.welvovan.mangawatchman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.site.MangaSite;
import stubs.sync.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/** One address for every stand-in server: the sync server answers its host, the manga site the others. */
	public static HttpServer startStandIns() throws IOException {
		final HttpHandler sync = new SyncServer(), site = new MangaSite();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String host = ex.getRequestURI().getHost() != null ? ex.getRequestURI().getHost() : ex.getRequestHeaders().getFirst("Host");
				(SyncServer.HOST.equals(host) ? sync : site).handle(ex);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	@Test
	public void start() throws Exception {
		HttpServer server = startStandIns();
		try {
			Context app = RuntimeEnvironment.getApplication();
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
