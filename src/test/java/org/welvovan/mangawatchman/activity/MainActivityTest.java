/*
 * Robolectric tests of the main library screen: its category pages, the changelog on first start,
 * the source list and its language and adult filters, the menu routes, opening a manga, cloud sync
 * and the cover context menu. setUp adds two mangas, links the second to "Favourites", reloads the
 * in-memory data and sets the home page to hold mangas of no category, here titled "Unsorted".
 * startMain, page and titles are static helpers that the other activity tests also use.
 */
package org.welvovan.mangawatchman.activity;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.welvovan.mangawatchman.AppStart;
import org.welvovan.mangawatchman.AppTestSupport;
import org.welvovan.mangawatchman.CloudTestSupport;
import org.welvovan.mangawatchman.fragments.SettingsFragment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.LinkCategory;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.service.UpdateService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvovan.mangawatchman.AppTestSupport.addCategory;
import static org.welvovan.mangawatchman.AppTestSupport.addManga;
import static org.welvovan.mangawatchman.AppTestSupport.app;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ApplicationEx app;
	MangaItem alone, linked;
	CategoryItem favourites;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startSite();
		app = app();
		alone = addManga(0);
		linked = addManga(1);
		// Passing the manga links it to the new category, which puts it on the Favourites page
		// rather than the home page.
		favourites = addCategory("Favourites", linked);
		// Reloads the in-memory library so it holds the rows just inserted before any screen is
		// built.
		app.globalData.loadItems();
		// Home holds the mangas of no category.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefUseCategoryAllLikeUnsort", true).commit();
	}

	/** The main screen, past the changelog that the first start shows. */
	public static MainActivity startMain() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Running 300 ms of looper time lets delayed posts run, including the one that starts the
		// changelog screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// Drops the recorded changelog start, so the next started activity a test reads is the one
		// its own action caused.
		shadowOf(activity).clearNextStartedActivities();
		return activity;
	}

	/**
	 * Takes the pager's child view at that index as the grid of that page. The tests use it for
	 * the two pages 0 and 1.
	 */
	public static GridView page(MainActivity activity, int index) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		return (GridView) pager.getChildAt(index);
	}

	/**
	 * Reads titles from the adapter rather than from child views, so covers not laid out still
	 * count.
	 */
	public static List<String> titles(GridView grid) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			result.add(((MangaItem) grid.getAdapter().getItem(i)).Title);
		return result;
	}

	/**
	 * With the "unsorted" preference the pager has two pages: the manga of no category on
	 * "Unsorted" and the linked one on "Favourites".
	 */
	@Test
	public void startsToTheLibraryByCategory() {
		MainActivity activity = startMain();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Unsorted", pager.getAdapter().getPageTitle(0));
		assertEquals("Favourites", pager.getAdapter().getPageTitle(1));
		assertEquals(List.of("Lantern Keeper"), titles(page(activity, 0)));
		assertEquals(List.of("Paper Moon Cafe"), titles(page(activity, 1)));
		TextView cover = (TextView) page(activity, 0).getChildAt(0).findViewById(R.id.cover_title);
		assertEquals("Lantern Keeper", cover.getText().toString());
	}

	/**
	 * Built without startMain, so the changelog start is still recorded. With the static flag set,
	 * the next main screen starts nothing.
	 */
	@Test
	public void theChangelogShowsOnTheFirstStartUnlessTurnedOff() {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(HistoryLogActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		HistoryLogActivity.PrefTurnOffHistoryChangeLog = true;
		MainActivity turnedOff = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(turnedOff).getNextStartedActivity());
	}

	/**
	 * The flag starts true, as when the screen is opened from the menu. After a click on the box
	 * the stored preference must read true, and finally puts the static flag back to false for
	 * later tests.
	 */
	@Test
	public void theChangelogBoxStoresTheStateItShows() {
		HistoryLogActivity.PrefTurnOffHistoryChangeLog = true; // turned off before, opened from the menu
		try {
			HistoryLogActivity history = Robolectric.buildActivity(HistoryLogActivity.class).setup().get();
			((CheckBox) history.findViewById(R.id.history_turn_off)).performClick();
			assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefTurnOffHistoryChangeLog", false));
		} finally {
			HistoryLogActivity.PrefTurnOffHistoryChangeLog = false;
		}
	}

	/**
	 * Clicking item 1 of the sources dialog must open LoaderActivity and carry that item's
	 * parserId in the parser_id extra.
	 */
	@Test
	public void aSourceFromTheListOpensItsCatalogue() {
		MainActivity activity = startMain();
		shadowOf(activity).clickMenuItem(R.id.mi_main_sources);
		ListView sources = ShadowAlertDialog.getLatestAlertDialog().getListView();
		ParserClass parser = (ParserClass) sources.getAdapter().getItem(1);
		shadowOf(sources).performItemClick(1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("org.welvovan.mangawatchman.activity.LoaderActivity", intent.getComponent().getClassName());
		assertEquals(parser.parserId, intent.getLongExtra("parser_id", 0));
	}

	@Test
	public void theMenuReachesTheOtherScreensAndTheSettings() {
		MainActivity activity = startMain();
		// items and screens are parallel arrays. Each menu id must start the activity named
		// package + "." + screen + "Activity", for example mi_main_search leading to
		// SearchActivity.
		int[] items = { R.id.mi_main_catalogs, R.id.mi_main_search, R.id.mi_main_advanced_search, R.id.mi_main_recieve_update,
				R.id.mi_main_categories, R.id.mi_main_update_queue, R.id.mi_main_download_report, R.id.mi_main_directories,
				R.id.mi_main_history, R.id.mi_main_help };
		String[] screens = { "Catalogs", "Search", "AdvancedSearch", "RecieveUpdate", "CategoryEdit", "UpdateQueue", "ReportLog",
				"AdditionalDirectories", "HistoryLog", "Help" };
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			assertEquals(MainActivity.class.getPackage().getName() + "." + screens[i] + "Activity",
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(activity).clickMenuItem(R.id.mi_main_update_report);
		// The update report item passes the report file path as the "fn" extra. "Update now"
		// starts UpdateService on the application, not on the activity.
		assertEquals(UpdateService.REPORT_FILE, shadowOf(activity).getNextStartedActivity().getStringExtra("fn"));
		shadowOf(activity).clickMenuItem(R.id.mi_main_update_now);
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.mi_main_settings);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof SettingsFragment);
		// the library's categories stay editable from the menu under the settings
		shadowOf(activity).clickMenuItem(R.id.mi_main_categories);
		CategoryEditActivity edit = Robolectric.buildActivity(CategoryEditActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		edit.findViewById(R.id.cat_dialog_done).performClick();
		assertTrue(edit.isFinishing());
	}

	/**
	 * The static preferences allow only "RU," and no adult sources. Every listed source must then
	 * be RU or of no language, none may be adult, and at least one RU source must appear. With
	 * adult content allowed, the next list must hold at least one adult source. finally clears the
	 * language list.
	 */
	@Test
	public void sourcesShowOnlyChosenLanguagesAndAdultOnesWhenAllowed() {
		MainActivity activity = startMain();
		PrefsStoreHelper.PrefShowAdultContent = false;
		PrefsStoreHelper.PrefUsingLanguages = "RU,";
		try {
			activity.showSources();
			ListView sources = ShadowAlertDialog.getLatestAlertDialog().getListView();
			boolean anyRussian = false;
			for (int i = 0; i < sources.getAdapter().getCount(); i++) {
				ParserClass parser = (ParserClass) sources.getAdapter().getItem(i);
				// Sources of no language (local files, cloud disks) are always listed.
				assertTrue(parser.getLanguage(), parser.getLanguage().equals("RU") || parser.getLanguage().isEmpty());
				anyRussian |= parser.getLanguage().equals("RU");
				assertFalse(parser.isAdultContent);
			}
			assertTrue(anyRussian);
			PrefsStoreHelper.PrefShowAdultContent = true;
			activity.showSources();
			boolean anyAdult = false;
			sources = ShadowAlertDialog.getLatestAlertDialog().getListView();
			for (int i = 0; i < sources.getAdapter().getCount(); i++)
				anyAdult |= ((ParserClass) sources.getAdapter().getItem(i)).isAdultContent;
			assertTrue(anyAdult);
		} finally {
			PrefsStoreHelper.PrefUsingLanguages = "";
		}
	}

	/**
	 * A tap on the first cover of page 1 (Favourites) must start MangaHostActivity. Built from
	 * that intent, the activity must show the title, three chapters and "Paper Moon Cafe 1" as the
	 * first chapter row.
	 */
	@Test
	public void aLibraryMangaOpensItsPageWithItsChapters() {
		MainActivity activity = startMain();
		GridView grid = page(activity, 1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MangaHostActivity.class.getName(), intent.getComponent().getClassName());

		MangaHostActivity host = Robolectric.buildActivity(MangaHostActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Paper Moon Cafe", ((TextView) host.findViewById(R.id.manga_info_title)).getText().toString());
		ListView chapters = (ListView) host.findViewById(R.id.manga_info_chapters);
		assertEquals(3, chapters.getAdapter().getCount());
		TextView first = (TextView) chapters.getChildAt(0).findViewById(R.id.chapter_title);
		assertEquals("Paper Moon Cafe 1", first.getText().toString());
	}

	@Test
	public void syncLibraryTaskSendsTheLibraryToTheCloud() throws Exception {
		// The server started here is stopped in finally, so no port stays bound after the test.
		HttpServer server = AppStart.startStandIns();
		try {
			CloudTestSupport.device("device-a");
			CloudTestSupport.signUp(app);
			MainActivity activity = startMain();
			// The test waits for the toast with msg_sync_library_done. Both library mangas must
			// then carry a dateLong above zero.
			new MainActivity.SyncLibraryTask(activity).execute(true, false);
			CloudTestSupport.waitUntil("library sync", () -> app.getString(R.string.msg_sync_library_done).equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(app.globalData.getMangaById(alone.id).dateLong > 0);
			assertTrue(app.globalData.getMangaById(linked.id).dateLong > 0);
		} finally {
			server.stop(0);
		}
	}

	/** Long-presses a cover and picks an item of the context menu by its title. */
	static void chooseFromContextMenu(GridView grid, int position, String title) {
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, 0);
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(title))
				shadowOf(items).performItemClick(i);
	}

	@Test
	public void theContextMenuQueuesTheNewChaptersNotYetDownloaded() throws Exception {
		// Chapter 1 of the linked manga is made new (not oldest, dated now) and written to the
		// database, and the library is reloaded, so "download new" has exactly this chapter to
		// queue.
		ChapterItem fresh = (ChapterItem) linked.Chapters.get(1);
		fresh.setOldest(false);
		fresh.setDate(System.currentTimeMillis());
		app.DBAdapter.insertChapter(fresh, linked.id);
		app.globalData.loadItems();
		MainActivity activity = startMain();
		try {
			chooseFromContextMenu(page(activity, 1), 0, activity.getString(R.string.menu_download_new));
			CloudTestSupport.waitUntil("download queued", () -> DownloadService.isChapterDownloading(fresh.id));
		} finally {
			// Cancels all downloads, even when the wait fails, so no queued task outlives the
			// test.
			DownloadService.cancelAllTask(app);
		}
	}

	/**
	 * The context menu on the unsorted manga must open CategoryEditActivity with its manga_id, and
	 * in that mode the add button is hidden. Checking row 1 (Favourites) and pressing Done must
	 * link the manga in memory and in the database with one stored row. The main screen, not
	 * rebuilt, then shows both mangas on Favourites and none on Unsorted.
	 */
	@Test
	public void theContextMenuLinksTheMangaWithACategory() {
		MainActivity activity = startMain();
		GridView grid = page(activity, 0);
		chooseFromContextMenu(grid, 0, activity.getString(R.string.menu_edit_categories));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CategoryEditActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(alone.id, intent.getLongExtra("manga_id", 0));

		CategoryEditActivity edit = Robolectric.buildActivity(CategoryEditActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = (ListView) edit.findViewById(R.id.cat_dialog_list);
		assertEquals(View.GONE, edit.findViewById(R.id.cat_dialog_add).getVisibility());
		((CheckBox) rows.getChildAt(1).findViewById(R.id.cat_item_check)).performClick();
		edit.findViewById(R.id.cat_dialog_done).performClick();
		assertTrue(edit.isFinishing());

		assertNotNull(LinkCategory.getBy(alone.id, favourites.id, app.globalData.linksToCategories));
		ArrayList<LinkCategory> stored = new ArrayList<LinkCategory>();
		LinkCategory.loadItemsFromDb(app, stored, alone.id);
		assertEquals(1, stored.size());
		assertEquals((long) favourites.id, stored.get(0).categoryId);
		assertEquals(List.of("Lantern Keeper", "Paper Moon Cafe"), titles(page(activity, 1)));
		assertEquals(0, page(activity, 0).getAdapter().getCount());
	}
}
