package org.welvovan.mangawatchman;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.welvovan.mangawatchman.cloud.MangaWatcherSync;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.GCMIntentService;

/** The sync and push stand-ins as the cloud tests meet them: a device with an id, and the push service run. */
public class CloudTestSupport {
	public static final String LOGIN = "reader@example.com", PASS = "secret";
	/** Services the app started, other than the push service (which is run). */
	public static final ArrayList<Intent> startedServices = new ArrayList<Intent>();

	/** Robolectric's device has no ANDROID_ID: gives it one, a sync client that reads it, and sync switched on. */
	public static ApplicationEx device(String androidId) {
		ApplicationEx app = AppTestSupport.app();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		app.mw7sync = new MangaWatcherSync(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefAllowMangasSync", true)
				.putBoolean("prefAllowReadedSync", true).commit();
		startedServices.clear();
		return app;
	}

	/** Signs up and waits until the push service has registered the device with the sync server. */
	public static void signUp(ApplicationEx app) throws Exception {
		assertTrue(app.mw7sync.client.signUp(LOGIN, PASS));
		waitUntil("push registration", () -> !GCMRegistrar.getRegistrationId(app).isEmpty());
	}

	/** What MainActivity.SyncLibraryTask runs, then the library reloaded as it does. */
	public static void sync(ApplicationEx app) {
		app.mw7sync.doSyncMangas(null);
		app.mw7sync.doAccountSync();
		app.mw7sync.doSyncReaded();
		app.globalData.loadItems();
	}

	/** Runs the app's main looper, its background tasks and the push service it starts, until done. */
	public static void waitUntil(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			AppTestSupport.idle();
			runPushService();
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	static void runPushService() throws InterruptedException {
		ShadowApplication shadow = shadowOf(AppTestSupport.app());
		for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
			if (!GCMIntentService.class.getName().equals(intent.getComponent().getClassName())) {
				startedServices.add(intent);
				continue;
			}
			ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
			for (long end = System.currentTimeMillis() + 20000; !shadowOf(service.get()).isStoppedBySelf(); Thread.sleep(5))
				if (System.currentTimeMillis() > end)
					throw new AssertionError("push service did not finish");
			service.destroy();
		}
	}
}
