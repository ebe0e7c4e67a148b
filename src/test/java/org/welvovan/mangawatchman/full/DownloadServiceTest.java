package org.welvovan.mangawatchman.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.welvovan.mangawatchman.AppTestSupport;
import org.welvovan.mangawatchman.activity.ReportLogActivity;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.ServiceTask;
import org.welvovan.mangawatchman.service.NetworkMonitorService;
import org.welvovan.mangawatchman.sys.SimpleNotification;
import org.welvovan.mangawatchman.sys.UriHelper;

/** Chapter downloads, as the chapter menus queue them, against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	ApplicationEx app;
	MangaItem manga;
	ChapterItem chapter;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startSite();
		app = AppTestSupport.startWithStorage();
		manga = AppTestSupport.addManga(0);
		chapter = AppTestSupport.chapter(manga, "Lantern Keeper 1");
	}

	@After
	public void tearDown() {
		AppTestSupport.failPath = null;
		DownloadService.DownloadingPause = false;
		NetworkMonitorService.PrefAllowAutoPauseDownloading = true;
	}

	/** Queues the chapter and runs the service that the queue starts on a worker thread. */
	void download() throws InterruptedException {
		// Robolectric records the service start but does not run it, so the service is built from
		// the recorded intent.
		DownloadService.startDownloading(app, new ServiceTask(manga, chapter));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, started).create();
		// A separate worker thread lets join put a 30-second limit on a download that might hang.
		Thread worker = new Thread(() -> service.get().onHandleIntent(started));
		worker.start();
		worker.join(30000);
		// join returns after the timeout even if the worker is still running; this assertion is
		// what catches a hang.
		assertFalse("the download ended", worker.isAlive());
		service.destroy();
		// Runs the main-thread work posted during the download, such as broadcasts and
		// notifications, before the test inspects them.
		AppTestSupport.idle();
	}

	/** Runs the queue as download() does, doing action while the service waits, paused, at the first page of first. */
	void downloadPaused(ServiceTask first, Runnable action) throws InterruptedException {
		// The pause is set before the worker starts, so the service stops early and waits.
		DownloadService.DownloadingPause = true;
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		Thread worker = new Thread(() -> service.get().onHandleIntent(null));
		worker.start();
		// Polls for up to 600 times 50 ms, or 30 s, until first.maxProgress reads 6, the figure
		// the finished progress broadcast carries; if it never does, action still runs after the
		// loop.
		for (int i = 0; i < 600 && first.maxProgress != 6; i++)
			Thread.sleep(50);
		action.run();
		// Clearing the pause lets the waiting service carry on with whatever tasks are left in the
		// queue after action.
		DownloadService.DownloadingPause = false;
		worker.join(30000);
		assertFalse("the download ended", worker.isAlive());
		service.destroy();
		AppTestSupport.idle();
	}

	File[] pages() {
		File dir = new File(chapter.storeDir);
		// A missing folder counts as zero pages instead of making listFiles return null.
		return dir.exists() ? dir.listFiles() : new File[0];
	}

	ChapterItem held() {
		// Reads the chapter from the in-memory library, because the service updates that copy and
		// not the test's own object.
		return app.globalData.getMangaById(manga.id).getChapterById(chapter.id);
	}

	@Test
	public void downloadSavesEveryPageAndReports() throws Exception {
		download();
		assertEquals(3, pages().length);
		for (File page : pages())
			assertTrue(page.length() > 0);
		assertTrue("marked downloaded", held().isDownloaded);
		assertEquals(3, app.DBAdapter.getChapterById(chapter.id).pages.size());
		assertEquals(0, DownloadService.sizeTasks());

		boolean progress = false, finish = false;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Looks for a progress broadcast for this chapter with progress 6 and a finish
			// broadcast with the same chapter id.
			if (DownloadService.DOWNLOAD_PROGRESS.equals(i.getAction()) && i.getLongExtra("id", 0) == chapter.id
					&& i.getIntExtra(DownloadService.KEY_PROGRESS, 0) == 6)
				progress = true;
			if (DownloadService.DOWNLOAD_FINISH.equals(i.getAction()) && i.getLongExtra("chapter_id", 0) == chapter.id)
				finish = true;
		}
		assertTrue(progress && finish);

		String report = new String(Files.readAllBytes(new File(DownloadService.REPORT_FILE).toPath()), "UTF-8");
		int downloaded = report.indexOf(app.getString(R.string.download_log_downloaded)), errors = report.indexOf(app.getString(R.string.download_log_error));
		int link = report.indexOf(UriHelper.makeReadMangaUri(manga.id, chapter.id, chapter.title).toString());
		// The chapter's read link must appear after the downloaded heading and before the errors
		// heading, so it is listed as downloaded.
		assertTrue(downloaded < link && link < errors);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification result = shadowOf(nm).getNotification(SimpleNotification.DOWNLOAD_RESULT_ID);
		assertNotNull(result);
		Intent open = shadowOf(result.contentIntent).getSavedIntent();
		assertEquals(ReportLogActivity.class.getName(), open.getComponent().getClassName());
		assertFalse(open.hasExtra("fn"));
		// The notification stored under id 256 must have been removed once the download ended.
		assertNull("the progress notification is gone", shadowOf(nm).getNotification(256));
	}

	@Test
	public void aFailingPageLeavesTheChapterNotDownloaded() throws Exception {
		// Auto-pause is switched off for this test only; tearDown turns it back on.
		NetworkMonitorService.PrefAllowAutoPauseDownloading = false;
		// Only the request for page 2 fails, yet no page of the chapter may remain on disk.
		AppTestSupport.failPath = "/lantern-keeper/1/2.png";
		download();
		assertEquals(0, pages().length);
		assertFalse(held().isDownloaded);
		String report = new String(Files.readAllBytes(new File(DownloadService.REPORT_FILE).toPath()), "UTF-8");
		assertTrue(report.indexOf(chapter.title) > report.indexOf(app.getString(R.string.download_log_error)));
	}

	@Test
	public void anHtmlPageInPlaceOfAnImageIsReportedAsAnError() throws Exception {
		AppTestSupport.failPath = "/lantern-keeper/1/2.png";
		// With failHtml set, the failing path answers with an HTML page instead of an image.
		AppTestSupport.failHtml = true;
		download();
		String report = new String(Files.readAllBytes(new File(DownloadService.REPORT_FILE).toPath()), "UTF-8");
		assertTrue(report.indexOf(chapter.title) > report.indexOf(app.getString(R.string.download_log_error)));
	}

	@Test
	public void cancellingTheDownloadingMangaKeepsAnotherMangasQueuedChapter() throws Exception {
		MangaItem other = AppTestSupport.addManga(1);
		ChapterItem next = AppTestSupport.chapter(other, "Paper Moon Cafe 1");
		ServiceTask current = new ServiceTask(manga, chapter);
		DownloadService.startDownloading(app, current);
		DownloadService.startDownloading(app, new ServiceTask(other, next));
		// The cancel runs while the first manga's chapter is paused mid-download; the other
		// manga's queued chapter must still finish.
		downloadPaused(current, () -> DownloadService.cancelTasks(app, manga.id));
		assertFalse(held().isDownloaded);
		assertTrue(app.globalData.getMangaById(other.id).getChapterById(next.id).isDownloaded);
	}

	@Test
	public void downloadPausesWithoutConnectionAndResumesWhenItComesBack() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getActiveNetworkInfo();
		// Replaces the active network with a disconnected mobile network and broadcasts the
		// change, so the app receives it as a real connectivity event.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTestSupport.idle();
		assertTrue("paused when the connection is lost", DownloadService.DownloadingPause);

		DownloadService.startDownloading(app, new ServiceTask(manga, chapter));
		final ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		Thread worker = new Thread() {
			@Override
			public void run() {
				service.get().onHandleIntent(null);
			}
		};
		worker.start();
		// After 1.5 s the worker must still be running with no pages saved, which shows that it
		// waits instead of failing.
		Thread.sleep(1500);
		assertTrue("waits while paused", worker.isAlive() && pages().length == 0);

		// Putting back the original network and broadcasting again is expected to clear the pause
		// and let the chapter finish.
		shadowOf(cm).setActiveNetworkInfo(mobile);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTestSupport.idle();
		assertFalse(DownloadService.DownloadingPause);
		worker.join(30000);
		service.destroy();
		AppTestSupport.idle();
		assertEquals(3, pages().length);
		assertTrue(held().isDownloaded);
	}
}
