/*
 * Drives the manga reader activity under Robolectric against a local HTTP server that is started
 * before each test. Each test opens a chapter with a read-manga view intent, then checks paging,
 * stored progress, offline reading, zoom, tap zones, reading statistics and error cases. The tests
 * share the server, the application, the fixture manga and the activity controller. The helpers
 * run the main looper in simulated time while polling in real time, so background loaders can post
 * their results before assertions run. tearDown closes any open reader before stopping the server.
 */
package org.welvovan.mangawatchman.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.zoom.ImageZoomView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.welvovan.mangawatchman.AppStart;
import org.welvovan.mangawatchman.AppTestSupport;
import org.welvovan.mangawatchman.CloudTestSupport;
import org.welvovan.mangawatchman.cloud.ApiClient;
import org.welvovan.mangawatchman.fragments.BaseSeamlessReaderFragment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.stat.MangaStatArray;
import org.welvovan.mangawatchman.stat.StatItem;
import org.welvovan.mangawatchman.sys.UriHelper;

/** The reader, through WatchActivity, on a library manga of the stand-in site: 2 chapters of 3 and 2 pages. */
@RunWith(RobolectricTestRunner.class)
public class WatchActivityTest {
	private HttpServer server;
	private ApplicationEx app;
	private MangaItem manga;
	private ActivityController<WatchActivity> controller;

	@Before
	public void setUp() throws Exception {
		server = AppStart.startStandIns();
		app = AppTestSupport.app();
		// The reader preferences are static fields, so they carry over between tests; each test
		// therefore starts from paged, left-to-right reading with no zoom controls and no toggle
		// tap mode, and changes only what it needs.
		WatchActivity.PrefReaderKind = "pagination";
		WatchActivity.PrefReadingDir = "left_to_right";
		WatchActivity.PrefZoomCtrls = false;
		WatchActivity.PrefToggleTapMode = false;
		manga = AppTestSupport.addManga(0);
		// The later tests index chapter(0) and chapter(1), so the fixture manga must hold exactly
		// two chapters.
		assertEquals(2, manga.Chapters.size());
	}

	@After
	public void tearDown() throws Exception {
		// The controller is set only by open(), so a test that builds its activity directly leaves
		// nothing to close here.
		if (controller != null)
			close();
		server.stop(0);
	}

	private ChapterItem chapter(int i) {
		// Returns the item held in the manga's own list, the same object a later test checks for
		// isRead after reading.
		return (ChapterItem) manga.Chapters.get(i);
	}

	private WatchActivity open(ChapterItem ch) {
		// The URI carries the manga id, chapter id and title; an id that is not in the library
		// makes the activity finish, as the last test shows.
		Intent read = new Intent(Intent.ACTION_VIEW, UriHelper.makeReadMangaUri(manga.id, ch.id, ch.title));
		// setup() runs create, start and resume, so the reader fragment is in place on return; the
		// controller is kept for close() and tearDown.
		controller = Robolectric.buildActivity(WatchActivity.class, read).setup();
		return controller.get();
	}

	/** Closes the reader; a chapter loader it stopped stores the chapter when it ends, in this test. */
	private void close() throws InterruptedException {
		// The fragment is looked up before the lifecycle is torn down so that its loader field can
		// still be read afterwards.
		Object reader = controller.get().getSupportFragmentManager().findFragmentById(R.id.reader_frame);
		controller.pause().stop().destroy();
		controller = null;
		// Runs 300 ms of queued main-thread work so that callbacks posted during pause and destroy
		// get to run.
		idle(300);
		// loaderChapter is a private field read by reflection; other reader kinds have no such
		// field, and a null loader means there is nothing to wait for.
		AsyncTask<?, ?, ?> loader = reader instanceof BaseSeamlessReaderFragment ? ReflectionHelpers.getField(reader, "loaderChapter") : null;
		waitFor("the chapter loader ended", () -> loader == null || loader.getStatus() == AsyncTask.Status.FINISHED);
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms in simulated time and runs every message that
		// falls due; no real time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms of real time for up to 20 seconds, and each round also runs 50 ms of
		// simulated main-thread time so AsyncTask results reach the UI thread.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
			idle(50);
		// The check is repeated after the loop so that a timeout fails with the given message.
		assertTrue(what, done.getAsBoolean());
	}

	private BaseSeamlessReaderFragment reader() {
		return (BaseSeamlessReaderFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.reader_frame);
	}

	private ViewPager pager() {
		return (ViewPager) controller.get().findViewById(R.id.viewpager);
	}

	private void key(int code) {
		// Calls onKeyDown directly, so only the activity's own key handling runs; in these tests
		// volume down turns forward and volume up turns back.
		controller.get().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		idle(100);
	}

	private void waitFirstPage() throws InterruptedException {
		waitFor("first page shown", () -> reader() != null && reader().getBitmapPage() != null);
	}

	/** Until the reader's chapter loader is done and has saved the chapter's pages. */
	private void waitChapterStored(ChapterItem ch, int pages) throws InterruptedException {
		// list() is null until the folder exists; the chapter counts as stored only when the file
		// count equals pages and the private isChapterLoading returns false, for example 3 files
		// for chapter 0.
		waitFor("pages saved in " + ch.storeDir, () -> new File(ch.storeDir).list() != null && new File(ch.storeDir).list().length == pages
				&& !ReflectionHelpers.<Boolean>callInstanceMethod(reader(), "isChapterLoading"));
	}

	@Test
	public void opensChapterOfLibraryMangaOnItsFirstPage() throws Exception {
		open(chapter(0));
		waitFirstPage();
		assertEquals(chapter(0).id, reader().currentChapter.id);
		assertEquals(0, pager().getCurrentItem());
		assertEquals(chapter(0).title, ((android.widget.TextView) controller.get().findViewById(R.id.actionbar_title)).getText().toString());
	}

	@Test
	public void turnsPagesIntoTheNextChapterAndBack() throws Exception {
		open(chapter(0));
		waitFirstPage();
		waitChapterStored(chapter(0), 3);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		// Two forward turns reach pager item 2, the last of chapter 0's 3 pages; the pager then
		// grows to 5 items as chapter 1's 2 pages are appended.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		waitFor("next chapter appended", () -> pager().getAdapter().getCount() == 5);
		// A third turn reaches item 3, chapter 1's first page, so the current chapter switches.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(chapter(1).id, reader().currentChapter.id);
		waitFor("next chapter's page shown", () -> reader().getBitmapPage() != null);
		// One step back returns to item 2, chapter 0's last page.
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(chapter(0).id, reader().currentChapter.id);
		assertEquals(2, pager().getCurrentItem());
	}

	@Test
	public void readChapterAndPageAreStoredAndTheLibraryShowsThemRead() throws Exception {
		open(chapter(0));
		waitFirstPage();
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		close();
		// One turn stores page index 1, but the chapter is not read yet because its last page,
		// index 2, was never shown.
		waitFor("page stored", () -> stored(0).pageIndex == 1);
		assertFalse(stored(0).isRead);

		open(chapter(0));
		waitFor("stored page shown", () -> reader() != null && reader().getBitmapPage() != null);
		// On reopening, the reader resumes at the stored page index 1.
		assertEquals(1, pager().getCurrentItem());
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		close();
		// Reaching index 2, the last of 3 pages, marks the chapter read both in the database and
		// in the application's global data.
		assertTrue(stored(0).isRead);
		assertEquals(2, stored(0).pageIndex.intValue());
		assertTrue(app.globalData.getMangaById(manga.id).getChapterById(chapter(0).id).isRead);
	}

	/** The chapter as the database holds it. */
	private ChapterItem stored(int i) {
		// A fresh item carrying only id and hash is filled from the database, so the result shows
		// what was written rather than the in-memory state.
		MangaItem stored = new MangaItem();
		stored.id = manga.id;
		stored.hash = manga.hash;
		MangaItemHelper.loadChaptersDB(stored, app.DBAdapter, false);
		return (ChapterItem) stored.Chapters.get(i);
	}

	@Test
	public void downloadedChapterReadsWithNoNetwork() throws Exception {
		open(chapter(0));
		waitFirstPage();
		waitChapterStored(chapter(0), 3);
		close();
		// With the server stopped, the page can come only from the files stored in the chapter's
		// folder.
		server.stop(0);
		open(chapter(0));
		waitFor("page shown from the chapter's folder", () -> reader() != null && reader().getBitmapPage() != null);
	}

	@Test
	public void zoomsInAndOutOnAPage() throws Exception {
		WatchActivity.PrefReaderKind = "simple";
		WatchActivity.PrefZoomCtrls = true;
		WatchActivity activity = open(chapter(0));
		ImageZoomView zoom = (ImageZoomView) activity.findViewById(R.id.zoomview);
		waitFor("first page shown", () -> zoom.getBitmap() != null);
		ViewGroup ctrls = (ViewGroup) activity.findViewById(R.id.zoom_ctrls);
		// Child 1 of the zoom controls is used to zoom in past 1.2, and child 0 brings the zoom
		// back to 1 within 0.01.
		ctrls.getChildAt(1).performClick();
		assertTrue(zoom.zoomControl.getZoomState().getZoom() > 1.2f);
		ctrls.getChildAt(0).performClick();
		assertEquals(1f, zoom.zoomControl.getZoomState().getZoom(), 0.01f);
	}

	@Test
	public void readingTimeGoesToTheStatsAndTheNextAccountSync() throws Exception {
		CloudTestSupport.device("device-b");
		CloudTestSupport.signUp(app);
		open(chapter(0));
		waitFirstPage();
		// Sixty simulated seconds pass with a page shown, so closing records at least 60000 ms of
		// reading time.
		idle(60000);
		close();
		assertTrue(app.statListening.getAllTime() >= 60000);
		MangaStatArray stat = new MangaStatArray(app, manga);
		stat.load();
		assertTrue(stat.getAllTime() >= 60000);

		final ApiClient client = app.mw7sync.client;
		final JSONArray[] times = new JSONArray[1];
		// Replaces the sync's private client with a subclass that copies the registration id and
		// records the durations it sends, while still calling the real method.
		ReflectionHelpers.setField(app.mw7sync, "client", new ApiClient(app) {
			{ regId = client.regId; }
			@Override
			public boolean setBadgesAndTimes(JSONArray badges, JSONArray durations) throws java.io.UnsupportedEncodingException, JSONException {
				times[0] = durations;
				return super.setBadgesAndTimes(badges, durations);
			}
		});
		app.mw7sync.doAccountSync();
		// The test expects index 2 of the sent durations to hold the total listening time.
		assertEquals(app.statListening.getAllTime(), times[0].getLong(2));
		// The original client reads the stats back; the first read-time entry carries the manga id
		// in reserve and the manga's time in period.
		StatItem sent = client.getStats(null, StatItem.KIND_READ_TIME).get(0);
		assertEquals(manga.id, sent.reserve);
		assertEquals(stat.getAllTime(), sent.period);
	}

	// --- the rules the jobs rest on ---

	@Test
	public void aPageOfTheLastChapterThatFailedIsFetchedWhenReadForwardToIt() throws Exception {
		AppTestSupport.startSite();
		manga = AppTestSupport.addManga(2); // one chapter of 4 pages
		// The chapter is saved with stored page index 2, so the reader opens there.
		chapter(0).setPageIndex(2);
		app.DBAdapter.insertChapter(chapter(0), manga.id);
		AppTestSupport.failPath = "/iron-meadow/1/2.png";
		open(chapter(0));
		waitFirstPage();
		// Stepping back from the stored page starts the page loader, and the test waits until it
		// stops running.
		key(KeyEvent.KEYCODE_VOLUME_UP);
		waitFor("the page failed", () -> !loading("loaderPage"));
		key(KeyEvent.KEYCODE_VOLUME_UP);
		// failPath is cleared before the loaders end, so the later forward turn is expected to
		// fetch the page that failed.
		AppTestSupport.failPath = null;
		waitFor("the loaders ended", () -> !loading("loaderPage") && !loading("loaderChapter"));
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		waitFor("the page fetched", () -> reader().getBitmapPage() != null);
	}

	private boolean loading(String loader) {
		AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(reader(), loader);
		// A null task was never started and a FINISHED task has ended; the reader counts as
		// loading in neither case.
		return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
	}

	@Test
	public void aRowTakenForAPageNotOnDiskDropsItsImageAndShowsThePageOnceThere() throws Exception {
		WatchActivity.PrefReaderKind = "pagination_vert";
		open(chapter(0));
		waitFirstPage();
		waitChapterStored(chapter(0), 3);
		ChapterItem ch = reader().currentChapter;
		// Renaming the file to .away hides it from the reader and keeps its bytes so it can be
		// restored.
		File file = new File(ch.storeDir + ch.pages.get(2).PageName), away = new File(file + ".away");
		assertTrue(file.renameTo(away));
		android.widget.ListView list = (android.widget.ListView) controller.get().findViewById(R.id.vertical_list);
		View row = list.getChildAt(0);
		ImageZoomView zoom = (ImageZoomView) row.findViewById(R.id.zoomview);
		// Rebinding row 0's view to position 2 while that page's file is missing must clear the
		// image the row showed before.
		list.getAdapter().getView(2, row, list);
		assertNull("no other page's image", zoom.getBitmap());
		assertTrue(away.renameTo(file));
		list.getAdapter().getView(2, row, list);
		waitFor("the page shown", () -> zoom.getBitmap() != null);
	}

	@Test
	public void rightToLeftMirrorsThePagesAndReadsForwardToTheLeft() throws Exception {
		WatchActivity.PrefReadingDir = "right_to_left";
		open(chapter(0));
		waitFirstPage();
		// In right-to-left mode the pager order is reversed, so page 0 of 3 sits at pager item 2.
		assertEquals(2, pager().getCurrentItem());
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(chapter(0).id, reader().currentChapter.id);
		// A forward turn moves to page index 1 even though the pager moves left.
		assertEquals(1, reader().currentChapter.pageIndex.intValue());
	}

	@Test
	public void verticalStripRowsTakeTheHeightOfTheirPage() throws Exception {
		WatchActivity.PrefReaderKind = "pagination_vert";
		open(chapter(0));
		waitFirstPage();
		ViewGroup list = (ViewGroup) controller.get().findViewById(R.id.vertical_list);
		android.graphics.Bitmap page = reader().getBitmapPage();
		// The expected height is page height times list width over page width, in integer
		// arithmetic; for example, an 800x1200 page in a 320 px list gives 1200*320/800 = 480.
		waitFor("row fits its page", () -> list.getChildAt(0).getHeight() == page.getHeight() * list.getWidth() / page.getWidth());
	}

	@Test
	@Config(qualifiers = "w320dp-h1500dp")
	public void verticalStripOnATallScreenReachesTheLastPageAndAppendsTheNextChapter() throws Exception {
		WatchActivity.PrefReaderKind = "pagination_vert";
		open(chapter(0));
		waitFirstPage();
		waitChapterStored(chapter(0), 3);
		for (int i = 0; i < 3; i++)
			key(KeyEvent.KEYCODE_VOLUME_DOWN);
		// A count of 5 means chapter 0's 3 rows plus chapter 1's 2 rows.
		waitFor("next chapter appended", () -> ((android.widget.ListView) controller.get().findViewById(R.id.vertical_list)).getCount() == 5);
		assertTrue(chapter(0).isRead);
	}

	@Test
	public void simpleReaderGoesIntoNextChapterAndBackToThePreviousOnesLastPage() throws Exception {
		WatchActivity.PrefReaderKind = "simple";
		WatchActivity activity = open(chapter(0));
		ImageZoomView zoom = (ImageZoomView) activity.findViewById(R.id.zoomview);
		waitFor("first page shown", () -> zoom.getBitmap() != null);
		for (int i = 0; i < 3; i++)
			key(KeyEvent.KEYCODE_VOLUME_DOWN);
		// "1/2" is the first of chapter 1's two pages; the title must switch to chapter 1 as well.
		waitFor("next chapter's first page", () -> "1/2".equals(pageNumber(activity)) && zoom.getBitmap() != null);
		assertEquals(chapter(1).title, ((android.widget.TextView) activity.findViewById(R.id.actionbar_title)).getText().toString());
		key(KeyEvent.KEYCODE_VOLUME_UP);
		// One step back lands on chapter 0's last page, shown as "3/3".
		waitFor("previous chapter's last page", () -> "3/3".equals(pageNumber(activity)));
	}

	private static String pageNumber(WatchActivity activity) {
		return ((android.widget.TextView) activity.findViewById(R.id.tv_page_number)).getText().toString();
	}

	@Test
	public void tapZonesTurnPagesAndTheMiddleShowsOrHidesTheBar() throws Exception {
		WatchActivity activity = open(chapter(0));
		waitFirstPage();
		View frame = activity.findViewById(R.id.reader_frame);
		// In the default mode, a tap at 90% of the width turns forward and a tap at 10% turns
		// back.
		tap(activity, frame.getWidth() * 0.9f);
		assertEquals(1, pager().getCurrentItem());
		tap(activity, frame.getWidth() * 0.1f);
		assertEquals(0, pager().getCurrentItem());
		// With toggle tap mode on, the left zone also turns forward, as asserted below.
		WatchActivity.PrefToggleTapMode = true;
		tap(activity, frame.getWidth() * 0.1f);
		assertEquals(1, pager().getCurrentItem());
		View bar = activity.findViewById(R.id.manga_action_bar);
		// A tap in the middle hides the action bar, and a second one shows it again.
		tap(activity, frame.getWidth() * 0.5f);
		assertEquals(View.GONE, bar.getVisibility());
		tap(activity, frame.getWidth() * 0.5f);
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	private static void tap(WatchActivity activity, float x) {
		View frame = activity.findViewById(R.id.reader_frame);
		int[] at = new int[2];
		frame.getLocationOnScreen(at);
		// y is the frame's vertical middle in screen coordinates; x is passed in as given.
		float y = at[1] + frame.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up at the same point, 50 ms apart, make a tap; 500 ms of idle time then lets
		// any delayed click handling run.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(500);
	}

	@Test
	public void chapterWhosePagesCannotBeHadShowsNoPageAndStopsLoading() throws Exception {
		// The chapter is pointed at an outside link directory and saved, so its pages cannot be
		// obtained in this test.
		chapter(1).setLinkDir("http://www.mangaeden.com/en/en-manga/lantern-keeper/9/1/");
		app.DBAdapter.insertChapter(chapter(1), manga.id);
		WatchActivity activity = open(chapter(1));
		waitFor("loading ends", () -> activity.findViewById(R.id.view_loading).getVisibility() == View.GONE);
		// With no pages the pager stays empty and no bitmap is set.
		assertEquals(0, pager().getAdapter().getCount());
		assertNull(reader().getBitmapPage());
	}

	@Test
	public void unknownMangaClosesTheReader() {
		// id + 100 is not in the library, so the activity finishes during setup; the controller is
		// never stored, so tearDown does not call close.
		Intent read = new Intent(Intent.ACTION_VIEW, UriHelper.makeReadMangaUri(manga.id + 100, 1, "x"));
		WatchActivity activity = Robolectric.buildActivity(WatchActivity.class, read).setup().get();
		assertTrue(activity.isFinishing());
	}
}
