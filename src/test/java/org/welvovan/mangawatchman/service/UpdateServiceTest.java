/*
 * Runs the update chain inside Robolectric. UpdateService finds a chapter added to the test site,
 * stores it, reports it in a notification and a report file, and queues its download.
 * UpdatingAlarmService sets or skips the repeating alarm from its preference fields. A
 * connectivity broadcast switches DownloadService.DownloadingPause by the Wi-Fi-only and
 * auto-pause settings. These settings, the download queue and the busy flag are static, so each
 * test changes them inside try and puts them back in finally.
 */
package org.welvovan.mangawatchman.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.welvovan.mangawatchman.AppTestSupport;
import org.welvovan.mangawatchman.activity.ReportLogActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.ServiceTask;
import org.welvovan.mangawatchman.sys.SimpleNotification;

/** The library update, its alarm and the connection watch. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

	@Test
	public void updateFindsTheNewChapterSavesReportsAndQueuesItsDownload() throws Exception {
		AppTestSupport.startSite();
		ApplicationEx app = AppTestSupport.startWithStorage();
		// The stored manga starts with 3 chapters. After one is added on the site, the update must
		// find exactly one new chapter, giving 4.
		MangaItem manga = AppTestSupport.addManga(1);
		assertEquals(3, manga.Chapters.size());
		AppTestSupport.site.addChapter("paper-moon-cafe", 2);
		// With this on, a found chapter is also queued in DownloadService.taskQueue; being static,
		// it is reset in finally.
		ApplicationEx.PrefDownloadNewChapter = true;
		try {
			ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
			// The intent handler is called directly on the created service, so the update runs on
			// the test thread before the checks.
			service.get().onHandleIntent(null);
			service.destroy();
			AppTestSupport.idle();

			// Both the copy held in globalData and the database row must have the new chapter, and
			// it must head recentChapters.
			MangaItem held = app.globalData.getMangaById(manga.id);
			assertEquals(4, held.Chapters.size());
			ChapterItem added = AppTestSupport.chapter(held, "Paper Moon Cafe 4");
			assertEquals("Paper Moon Cafe 4", app.DBAdapter.getChapterById(added.id).title);
			assertEquals(1, held.newChapterCount);
			assertTrue(app.globalData.recentChapters.get(0).id.equals(added.id));

			Notification result = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
					.getNotification(SimpleNotification.UPDATE_RESULT_ID);
			assertTrue(shadowOf(result).getBigText().toString().startsWith("Found a new chapter"));
			// Tapping the result notification opens ReportLogActivity with the report file's path
			// under the extra "fn". That file must name the manga and the new chapter.
			Intent open = shadowOf(result.contentIntent).getSavedIntent();
			assertEquals(ReportLogActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(UpdateService.REPORT_FILE, open.getStringExtra("fn"));
			String report = new String(Files.readAllBytes(new File(UpdateService.REPORT_FILE).toPath()), "UTF-8");
			assertTrue(report.contains("Paper Moon Cafe") && report.contains("new chapter"));

			// The single queued task must point at the new chapter by id.
			ServiceTask queued = DownloadService.taskQueue.get(0);
			assertEquals(1, DownloadService.sizeTasks());
			assertEquals(added.id.longValue(), queued.chapterId);
			// After the run the manga is no longer marked as updating, and the updater's task list
			// is empty again.
			assertFalse(UpdateService.isMangaUpdating(manga.id));
			assertTrue("the queue screen was told and is empty again", UpdaterAsyncTask.UpdateTasks.isEmpty()
					&& told(app, "MANGA_DATA_CHANGE"));
		} finally {
			ApplicationEx.PrefDownloadNewChapter = false;
			DownloadService.taskQueue.clear();
		}
	}

	@Test
	public void aMangaOfAnUnregisteredParserLeavesTheUpdaterFree() throws Exception {
		ApplicationEx app = AppTestSupport.app();
		MangaItem manga = MangaItem.CreateMangaItem();
		manga.Title = "Orphan";
		// An id under which no parser is registered, so the updater finds no parser for this
		// manga.
		manga.parserId = 987654L;
		manga.setMangaLink("http://site.example/manga/orphan");
		app.DBAdapter.insertManga(manga);
		UpdaterAsyncTask updater = new UpdaterAsyncTask();
		updater.mApp = app;
		try {
			// A TimeoutException after 30 seconds fails the test. isBusy is cleared in finally so
			// a failure here does not leave it set for other tests.
			updater.execute().get(30, TimeUnit.SECONDS);
			AppTestSupport.idle();
			assertFalse(UpdaterAsyncTask.isBusy);
		} finally {
			UpdaterAsyncTask.isBusy = false;
		}
	}

	/**
	 * Searches every broadcast the app has sent for one with this action.
	 */
	static boolean told(ApplicationEx app, String action) {
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				return true;
		return false;
	}

	@Test
	public void alarmFollowsFrequencyAndStartupOption() {
		ApplicationEx app = AppTestSupport.app();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		String frequency = UpdatingAlarmService.PrefUpdateFrequency;
		try {
			// A frequency of "0" sets no alarm and starts no service, even with true passed.
			UpdatingAlarmService.PrefUpdateFrequency = "0";
			UpdatingAlarmService.refreshUpdateRepeating(app, true);
			assertNull("never", alarms.peekNextScheduledAlarm());
			assertNull(shadowOf(app).getNextStartedService());

			UpdatingAlarmService.PrefUpdateOnStartup = true;
			UpdatingAlarmService.PrefUpdateFrequency = "24";
			// At boot, frequency "24" gives one alarm repeating daily. Boot does not start
			// UpdateService even with the startup option on.
			new UpdatingAlarmService().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
			assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);
			assertEquals(1, alarms.getScheduledAlarms().size());
			assertNull("only the app's start updates at once", shadowOf(app).getNextStartedService());
			// A second refresh leaves one alarm rather than adding another. With true and the
			// startup option on, it also starts UpdateService at once.
			UpdatingAlarmService.refreshUpdateRepeating(app, true);
			assertEquals(1, alarms.getScheduledAlarms().size());
			assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		} finally {
			UpdatingAlarmService.PrefUpdateFrequency = frequency;
			UpdatingAlarmService.PrefUpdateOnStartup = false;
		}
	}

	@Test
	public void downloadsPauseOnMobileDataWhenWifiOnlyUnlessAutoPauseIsOff() {
		ApplicationEx app = AppTestSupport.app();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		try {
			ApplicationEx.PrefUseWiFiConnectionOnly = true;
			// With Wi-Fi only set, this connectivity change pauses downloads.
			app.sendBroadcast(change);
			AppTestSupport.idle();
			assertTrue(DownloadService.DownloadingPause);
			// With auto-pause off, the same broadcast clears the pause flag again.
			NetworkMonitorService.PrefAllowAutoPauseDownloading = false;
			app.sendBroadcast(change);
			AppTestSupport.idle();
			assertFalse(DownloadService.DownloadingPause);
		} finally {
			ApplicationEx.PrefUseWiFiConnectionOnly = false;
			NetworkMonitorService.PrefAllowAutoPauseDownloading = true;
			DownloadService.DownloadingPause = false;
		}
	}
}
