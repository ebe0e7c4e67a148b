/*
 * Tests the application's start and its preference backup, and checks that the app's own links
 * resolve to its activities. The start test first stores preferences, a manga in the database and
 * stale files in the cache and zip folders, and clears the scheduled alarms; then it runs
 * AppTestSupport.startWithStorage. After the start it checks the created folders and .nomedia
 * markers, the emptied folders, preferences loaded into static fields, the loaded library and the
 * update alarm. The backup test writes every preference to a file and checks its keys and some
 * values.
 */
package org.welvovan.mangawatchman.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.welvovan.mangawatchman.AppTestSupport;
import org.welvovan.mangawatchman.activity.MangaHostActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.backup.BackUpCommandsWriter;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.service.UpdateService;
import org.welvovan.mangawatchman.sys.UriHelper;

/** The app's start and its preference backup. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationExTest {

	@Test
	public void startPreparesStorageAndLoadsLibraryPreferencesAndAlarm() throws Exception {
		ApplicationEx app = AppTestSupport.app();
		File extra = Files.createTempDirectory("store").toFile();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("prefUseOnlyWiFi", true)
				.putString("prefStoreDirectories", "[" + extra.getPath() + "]")
				.putString("prefUpdateFrequency", "6").commit();
		MangaItem stored = MangaItem.CreateMangaItem();
		stored.Title = "Stored";
		stored.setMangaLink("http://www.mangaeden.com/en-manga/stored/");
		app.DBAdapter.insertManga(stored);
		File cached = new File(ApplicationEx.CacheDir, "old.png"), zipped = new File(ApplicationEx.ZipDir, "a/1.png");
		cached.getParentFile().mkdirs();
		zipped.getParentFile().mkdirs();
		// createNewFile returns false when the file already exists, so both stale files must be
		// created fresh here.
		assertTrue(cached.createNewFile() && zipped.createNewFile());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Cleared so that getNextScheduledAlarm below returns the alarm set by the start and not
		// one left from earlier.
		alarms.getScheduledAlarms().clear();

		AppTestSupport.startWithStorage();
		try {
			for (String dir : new String[] { ApplicationEx.AppDir, ApplicationEx.CacheDir, ApplicationEx.CharsDir,
					ApplicationEx.BackupDir, ApplicationEx.SyncDir, ApplicationEx.ZipDir })
				assertTrue(dir, new File(dir).isDirectory());
			assertTrue(new File(ApplicationEx.AppDir, ".nomedia").exists());
			assertTrue(new File(extra, ".nomedia").exists());
			assertEquals(0, new File(ApplicationEx.CacheDir).list().length);
			assertEquals(0, new File(ApplicationEx.ZipDir).list().length);

			assertTrue(ApplicationEx.PrefUseWiFiConnectionOnly);
			assertEquals(Arrays.asList(extra.getPath()), ApplicationEx.AdditionalDirs);
			assertEquals("Stored", app.globalData.getMangaById(stored.id).Title);

			ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
			assertNotNull("the update alarm is set", alarm);
			assertEquals(6 * AlarmManager.INTERVAL_HOUR, alarm.interval);
			Intent service = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		} finally {
			// The static fields loaded from preferences are reset in finally so they don't leak
			// into other tests.
			ApplicationEx.PrefUseWiFiConnectionOnly = false;
			ApplicationEx.AdditionalDirs.clear();
		}
	}

	@Test
	public void preferenceBackupHoldsEachKey() throws Exception {
		ApplicationEx app = AppTestSupport.app();
		// Adds one extra folder so the prefStoreDirectories line has a known value,
		// [/sdcard/more].
		ApplicationEx.AdditionalDirs.add("/sdcard/more");
		BackUpCommandsWriter writer = new BackUpCommandsWriter("preferences.txt");
		try {
			app.SavePreferenceInBackUp(writer);
		} finally {
			writer.close();
			ApplicationEx.AdditionalDirs.clear();
		}
		assertEquals(new File(ApplicationEx.BackupDir, "preferences.txt"), writer.file);
		List<String> lines = Files.readAllLines(writer.file.toPath());
		List<String> keys = new ArrayList<String>();
		for (String line : lines)
			keys.add(line.substring(0, line.indexOf('=')));
		assertEquals(40, keys.size());
		// A set of the same 40 keys that still has 40 entries proves that no key is written twice.
		assertEquals(40, new java.util.HashSet<String>(keys).size());
		assertTrue(lines.contains("prefUseOnlyWiFi=0"));
		// With nothing stored, the defaults are expected: WiFi-only 0, update frequency 12, and
		// the pagination reader.
		assertTrue(lines.contains("prefUpdateFrequency=12"));
		assertTrue(lines.contains("prefReaderKind=pagination"));
		assertTrue(lines.contains("prefStoreDirectories=[/sdcard/more]"));
		assertTrue(keys.containsAll(Arrays.asList("prefInvisibleArrows", "prefUseNatureSort", "PrefAllowAutoPauseDownloading")));
	}

	@Test
	public void ownLinksOpenTheMangaAndTheReader() {
		Context app = AppTestSupport.app();
		// The title "A & B" checks that the ampersand survives the query encoding and comes back
		// unchanged.
		Uri show = UriHelper.makeShowMangaUri(12, "A & B"), read = UriHelper.makeReadMangaUri(12, 34, "Ch 1");
		assertEquals(MangaHostActivity.class.getName(), resolve(app, show));
		assertEquals(WatchActivity.class.getName(), resolve(app, read));
		assertEquals(12, UriHelper.getMangaId(read));
		assertEquals(34, UriHelper.getChapterId(read));
		assertEquals("A & B", show.getQueryParameter("title"));
		// A show-manga URI names no chapter, and getChapterId gives Long.MAX_VALUE for it.
		assertEquals(Long.MAX_VALUE, UriHelper.getChapterId(show));
	}

	static String resolve(Context context, Uri uri) {
		// Resolution goes through the manifest's intent filters; if nothing matches,
		// resolveActivity returns null and this throws.
		return context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, uri), 0).activityInfo.name;
	}
}
