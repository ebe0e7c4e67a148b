/*
 * Robolectric tests for the catalogue screen (LoaderActivity: filtering, sorting, the scroll
 * letter, long-press and tap), global and advanced search, library search, chapters received by an
 * update, the update queue, the update report's links, help tips, the phone action bar, storage
 * folders with the folder picker, and two list adapters on their own. setUp starts the test site
 * and an app with storage. The update helper adds a chapter on the site and runs UpdateService's
 * handler on the test thread. Loading runs off the main thread, so many checks poll with
 * waitUntil.
 */
package org.welvovan.mangawatchman.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvovan.mangawatchman.AppTestSupport.addManga;
import static org.welvovan.mangawatchman.CloudTestSupport.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.welvovan.common.view.MangaActionBar;
import org.welvovan.common.wrap.WrapActionBars;
import org.welvovan.mangawatchman.AppTestSupport;
import org.welvovan.mangawatchman.adapters.ChaptersAdapter;
import org.welvovan.mangawatchman.adapters.LoaderAdapter;
import org.welvovan.mangawatchman.adapters.RecieveCategoryAdapter;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserMangaEdenEn;
import org.welvovan.mangawatchman.parser.ParserSDCard;
import org.welvovan.mangawatchman.service.UpdateService;
import org.welvovan.mangawatchman.service.UpdaterAsyncTask;

/** The catalogue, search, received chapters, update queue, report, help and storage folder screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	ApplicationEx app;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startSite();
		app = AppTestSupport.startWithStorage();
	}

	/** The titles of a catalogue's rows, past the recommendations header when there is one. */
	static List<String> titles(ListView list) {
		List<String> result = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// Starts after the header views, so the recommendations header is skipped. Each remaining
		// item is taken to be a LightManga.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++)
			result.add(((LightManga) adapter.getItem(i)).title);
		return result;
	}

	/**
	 * The list is handed back through a one-element array, which the lambda can also read. The
	 * wait ends once there are more items than headers, that is, once at least one catalogue row
	 * has loaded.
	 */
	static LoaderActivity catalogue(ListView[] list, Intent intent) throws Exception {
		LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class, intent).setup().get();
		list[0] = (ListView) activity.findViewById(R.id.lv_load_manga);
		waitUntil("the list", () -> list[0].getAdapter().getCount() > list[0].getHeaderViewsCount());
		return activity;
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void aCatalogueIsFilteredAndSorted() throws Exception {
		addManga(0);
		ListView[] list = new ListView[1];
		LoaderActivity activity = catalogue(list, new Intent(app, LoaderActivity.class).putExtra("parser_id", ParserMangaEdenEn.ID));
		// Rows first come in title order.
		assertEquals(List.of("Iron Meadow", "Lantern Keeper", "Paper Moon Cafe"), titles(list[0]));
		// The row of the manga added to the library is drawn in grey, rgb(195, 195, 195).
		View installed = list[0].getAdapter().getView(2, null, list[0]);
		assertEquals(Color.rgb(195, 195, 195), ((TextView) installed.findViewById(R.id.manga_title)).getCurrentTextColor());

		// the letter of the top row shows while the list scrolls
		shadowOf(list[0]).getOnScrollListener().onScroll(list[0], 1, 2, 4);
		boolean letter = false;
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
		for (View v : windows.getViews())
			letter |= v instanceof TextView && v.getVisibility() == View.VISIBLE && "I".equals(((TextView) v).getText().toString());
		assertTrue(letter);

		activity.findViewById(R.id.tb_loader_rating).performClick();
		// The rating sort reorders the rows to Lantern Keeper, Paper Moon Cafe, Iron Meadow.
		waitUntil("by rating", () -> titles(list[0]).equals(List.of("Lantern Keeper", "Paper Moon Cafe", "Iron Meadow")));


		shadowOf(activity).clickMenuItem(R.id.mi_loader_search);
		EditText filter = (EditText) activity.findViewById(R.id.ed_filter);
		assertEquals(View.VISIBLE, filter.getVisibility());
		// "kato" matches no title, so the match on Iron Meadow comes from its author.
		filter.setText("kato");
		waitUntil("by author", () -> titles(list[0]).equals(List.of("Iron Meadow")));
		filter.setText("");
		// The genre table holds rows of checkboxes tagged with a MangaGenre. Clicking the
		// SliceOfLife box, with the text filter cleared first, leaves only Paper Moon Cafe.
		ViewGroup genres = (ViewGroup) activity.findViewById(R.id.loader_genres_table);
		for (int r = 0; r < genres.getChildCount(); r++)
			for (int c = 0; c < ((ViewGroup) genres.getChildAt(r)).getChildCount(); c++) {
				CheckBox box = (CheckBox) ((ViewGroup) genres.getChildAt(r)).getChildAt(c);
				if (box.getTag() == MangaGenre.SliceOfLife)
					box.performClick();
			}
		waitUntil("by genre", () -> titles(list[0]).equals(List.of("Paper Moon Cafe")));

		// Long-pressing position 1 opens a menu whose item 0 starts an ACTION_VIEW intent on that
		// row's link.
		list[0].getOnItemLongClickListener().onItemLongClick(list[0], null, 1, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu.getListView()).performItemClick(0);
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(((LightManga) list[0].getItemAtPosition(1)).getLink(), browse.getDataString());

		// the row stands on the screen, and a tap on it opens the manga
		View row = list[0].getChildAt(1), decor = activity.getWindow().getDecorView();
		int[] at = new int[2];
		row.getLocationInWindow(at);
		// The row must lie fully inside the decor view. Down and up are sent to the decor 10 px
		// inside the row's corner, so the tap goes through the whole view tree.
		assertTrue(at[1] + row.getHeight() <= decor.getHeight());
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			decor.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + 10, at[1] + 10, 0));
		SystemClock.sleep(100); // the list clicks once the pressed row has shown
		waitUntil("the manga page", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("Paper Moon Cafe", ((MangaItem) shadowOf(activity).getNextStartedActivity().getParcelableExtra("manga")).Title);
	}

	/**
	 * After a refresh the genre table must keep its row count, and the recommendation tiles must
	 * hold no repeated title (HashSet.add returns false on a repeat).
	 */
	@Test
	public void aRefreshedCatalogueShowsEachGenreAndRecommendationOnce() throws Exception {
		ListView[] list = new ListView[1];
		LoaderActivity activity = catalogue(list, new Intent(app, LoaderActivity.class).putExtra("parser_id", ParserMangaEdenEn.ID));
		ViewGroup genres = (ViewGroup) activity.findViewById(R.id.loader_genres_table);
		int rows = genres.getChildCount();
		Object first = list[0].getItemAtPosition(1);
		shadowOf(activity).clickMenuItem(R.id.mi_loader_refresh);
		// The identity of the item at position 1 changes only once the new list has replaced the
		// old one.
		waitUntil("the list loaded again", () -> list[0].getItemAtPosition(1) != first);
		assertEquals(rows, genres.getChildCount());
		HashSet<String> tiles = new HashSet<String>();
		for (int i = 0; i < activity.recommendationLayout.getChildCount(); i++)
			assertTrue(tiles.add(((LightManga) activity.recommendationLayout.getChildAt(i).getTag()).title));
	}

	@Test
	public void aGlobalSearchStaysWhenTheScreenTurns() throws Exception {
		// The intent carries a global search for "moon" in EN. recreate() rebuilds the activity as
		// after a turn of the screen, and the search results must still load with no header.
		Intent intent = new Intent(app, LoaderActivity.class).putExtra(LoaderActivity.KEY_IS_GLOBAL_SEARCH, true)
				.putExtra(LoaderActivity.KEY_SEARCH_TITLE, "moon").putExtra(LoaderActivity.KEY_SEARCH_GENRES, "")
				.putStringArrayListExtra(LoaderActivity.KEY_SEARCH_LANGS, new ArrayList<String>(List.of("EN")));
		ActivityController<LoaderActivity> controller = Robolectric.buildActivity(LoaderActivity.class, intent).setup();
		controller.recreate();
		ListView list = (ListView) controller.get().findViewById(R.id.lv_load_manga);
		assertEquals(0, list.getHeaderViewsCount());
		waitUntil("the results", () -> list.getCount() > 0);
		assertEquals("Paper Moon Cafe", ((LightManga) list.getItemAtPosition(0)).title);
	}

	@Test
	public void anAdvancedSearchRunsAcrossSourcesAndOpensAResult() throws Exception {
		Intent form = new Intent(app, AdvancedSearchActivity.class).putStringArrayListExtra("langs", new ArrayList<String>(List.of("EN")));
		AdvancedSearchActivity search = Robolectric.buildActivity(AdvancedSearchActivity.class, form).setup().get();
		((EditText) search.findViewById(R.id.search_ed_title)).setText("moon");
		search.findViewById(R.id.search_bt_search).performClick();
		ListView[] list = new ListView[1];
		LoaderActivity results = catalogue(list, shadowOf(search).getNextStartedActivity());
		HashSet<String> sources = new HashSet<String>();
		int found = -1;
		for (int i = 0; i < list[0].getCount(); i++) {
			LightManga light = (LightManga) list[0].getItemAtPosition(i);
			assertEquals("Paper Moon Cafe", light.title);
			assertEquals("EN", light.parser.getLanguage());
			assertFalse(light.parser.isAdultContent);
			sources.add(light.parser.title);
			if (light.parser.parserId == ParserMangaEdenEn.ID)
				found = i;
		}
		// found is reassigned in the loop, so its value is copied into eden for the lambdas below
		// to use.
		int eden = found;
		// Every result must be the English, non-adult "Paper Moon Cafe", and more than one source
		// must have returned it.
		assertTrue(sources.size() > 1);

		list[0].performItemClick(null, eden, 0);
		waitUntil("the manga page", () -> shadowOf(results).peekNextStartedActivity() != null);
		Intent info = shadowOf(results).getNextStartedActivity();
		assertEquals(MangaInfoActivity.class.getName(), info.getComponent().getClassName());
		MangaItem manga = info.getParcelableExtra("manga");
		assertEquals("Paper Moon Cafe", manga.Title);
		assertFalse(manga.Chapters.isEmpty());

		// added on the manga page: the row is the library's now, and a tap opens nothing
		manga.id = 7L;
		shadowOf(results).receiveResult(info, Activity.RESULT_OK, new Intent().putExtra("manga", manga));
		waitUntil("the row marked", () -> ((LightManga) list[0].getItemAtPosition(eden)).manga != null);
		TextView title = (TextView) list[0].getAdapter().getView(eden, null, list[0]).findViewById(R.id.manga_title);
		assertEquals(Color.rgb(195, 195, 195), title.getCurrentTextColor());
		list[0].performItemClick(null, eden, 0);
		AppTestSupport.idle();
		assertEquals("Manga \"Paper Moon Cafe\" already installed", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(results).getNextStartedActivity());
	}

	/**
	 * Of the two library mangas, "MOON" in upper case must leave only the cafe. A tap on it must
	 * start a screen with that manga's id.
	 */
	@Test
	public void theLibraryIsSearchedByTitle() throws Exception {
		addManga(0);
		MangaItem cafe = addManga(1);
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.search_library_list);
		assertEquals(2, list.getAdapter().getCount());
		((EditText) activity.findViewById(R.id.search_library_title)).setText("MOON");
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(cafe.id, shadowOf(activity).getNextStartedActivity().getLongExtra("manga_id", 0));
	}

	/** Runs a library update that finds one new chapter of the library's manga at index 1. */
	MangaItem update() {
		MangaItem manga = addManga(1);
		// The site gains a new chapter for this manga, so the update finds exactly one new
		// chapter. The service is created, its handler is run directly, and the service is
		// destroyed, and idle lets posted work finish.
		AppTestSupport.site.addChapter("paper-moon-cafe", 2);
		ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
		runUpdate(service.get());
		service.destroy();
		AppTestSupport.idle();
		return manga;
	}

	/**
	 * onHandleIntent is not public, so reflection makes it accessible and calls it with a null
	 * intent on the current thread. Reflection errors become an AssertionError, so the test fails
	 * instead of going on.
	 */
	static void runUpdate(UpdateService service) {
		try {
			Method run = UpdateService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			run.setAccessible(true);
			run.invoke(service, (Object) null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void receivedChaptersAreListedAndOneIsMarkedRead() throws Exception {
		MangaItem manga = update();
		RecieveUpdateActivity activity = Robolectric.buildActivity(RecieveUpdateActivity.class).setup().get();
		// Position 0 of the adapter is the date header, which is not enabled, so the received
		// chapter sits at position 1.
		ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragm_update)).getListView();
		ListAdapter adapter = list.getAdapter();
		assertFalse(adapter.isEnabled(0)); // the date's header
		ChapterItem received = (ChapterItem) adapter.getItem(1);
		assertEquals("Paper Moon Cafe 4", received.title);
		assertEquals(manga.Title, received.mangaTitle);
		assertFalse(received.isRead);

		// selected, then marked read from the selection's bar
		adapter.getView(1, null, list).findViewById(R.id.chapter_check).performClick();
		// action finds the view of the selection bar's action whose Id is 7. Clicking it must mark
		// the chapter read in the database and in memory, and a freshly built row then shows its
		// title in Color.GRAY.
		action(activity.findViewById(R.id.manga_action_bar), 7).performClick();
		assertTrue(app.DBAdapter.getChapterById(received.id).isRead);
		assertTrue(app.globalData.getMangaById(manga.id).getChapterById(received.id).isRead);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(Color.GRAY, ((TextView) row.findViewById(R.id.chapter_title)).getCurrentTextColor());
	}

	@Test
	public void aRefreshOfTheReceivedChaptersClosesItsCursor() {
		RecieveUpdateActivity activity = Robolectric.buildActivity(RecieveUpdateActivity.class).setup().get();
		final Cursor[] cursor = new Cursor[1];
		// The fragment's dbAdapter field is replaced by a subclass that records each cursor it
		// hands out. The DOWNLOAD_FINISH broadcast makes the fragment query again, and the
		// recorded cursor must be closed afterwards.
		ReflectionHelpers.setField(activity.getSupportFragmentManager().findFragmentById(R.id.fragm_update), "dbAdapter", new DBAdapter(app) {
			@Override
			public Cursor getChaptersRecieveUpdate(long mangaId) {
				return cursor[0] = app.DBAdapter.getChaptersRecieveUpdate(mangaId);
			}
		});
		activity.sendBroadcast(new Intent("DOWNLOAD_FINISH"));
		AppTestSupport.idle();
		assertTrue(cursor[0].isClosed());
	}

	@Test
	public void longPressOnAReceivedChapterOpensItsMenuWhoseItemsAct() throws Exception {
		update();
		RecieveUpdateActivity activity = Robolectric.buildActivity(RecieveUpdateActivity.class).setup().get();
		ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragm_update)).getListView();
		ChapterItem received = (ChapterItem) list.getAdapter().getItem(1);
		// The "set read" item must store the chapter as read, and "watch online" must start
		// WatchActivity.
		menuItem(list, activity.getString(R.string.menu_chapter_set_read));
		assertTrue(app.DBAdapter.getChapterById(received.id).isRead);
		menuItem(list, activity.getString(R.string.menu_chapter_watch_online));
		assertEquals(WatchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** Long-presses the first received chapter and picks the item of its menu with that title. */
	static void menuItem(ListView list, String title) {
		// Long-clicks the view built for position 1, the first chapter after the date header.
		assertTrue(list.getAdapter().getView(1, null, list).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu.isShowing());
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().equals(title)) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		// Reached only when no menu item has that exact title.
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * Depth-first search that returns the first view, in child order, whose tag is a
	 * MangaActionBar.Action with the given Id, or null when none matches.
	 */
	static View action(View view, int id) {
		if (view.getTag() instanceof MangaActionBar.Action && ((MangaActionBar.Action) view.getTag()).Id == id)
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = action(((ViewGroup) view).getChildAt(i), id);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void theUpdateQueueShowsTheRunningUpdate() throws Exception {
		addManga(0);
		addManga(1);
		ActivityController<UpdateQueueActivity> controller = Robolectric.buildActivity(UpdateQueueActivity.class).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.list_update_tasks);
		// The queue screen starts empty. The update then runs on its own thread while the test
		// thread spins until UpdaterAsyncTask.UpdateTasks has entries, failing after 20 s.
		assertEquals(0, list.getCount());
		ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
		Thread run = new Thread(() -> runUpdate(service.get()));
		run.start();
		for (long end = System.currentTimeMillis() + 20000; UpdaterAsyncTask.UpdateTasks.isEmpty(); Thread.sleep(1))
			assertTrue(System.currentTimeMillis() < end);
		// the queue stands still while this holds it
		synchronized (UpdaterAsyncTask.UpdateTasks) {
			int queued = UpdaterAsyncTask.UpdateTasks.size();
			assertTrue(queued > 0);
			// The list must show as many rows as are queued, and the last row must read
			// "waiting...".
			waitUntil("the queue", () -> list.getCount() == queued);
			TextView text = (TextView) list.getAdapter().getView(queued - 1, null, list).findViewById(R.id.text_update_task_text);
			assertEquals("waiting...", text.getText().toString());
		}
		// Once the update thread has ended within 20 s and the service is destroyed, the list must
		// empty again.
		run.join(20000);
		assertFalse(run.isAlive());
		service.destroy();
		waitUntil("the end", () -> list.getCount() == 0);
	}

	@Test
	public void aReportLinkOpensTheManga() throws Exception {
		// the report's path was fixed by the first test's app, whose folder is gone
		new File(UpdateService.REPORT_FILE).getParentFile().mkdirs();
		MangaItem manga = update();
		Intent open = new Intent(app, ReportLogActivity.class).putExtra(ReportLogActivity.KEY_FILENAME, UpdateService.REPORT_FILE);
		ReportLogActivity report = Robolectric.buildActivity(ReportLogActivity.class, open).setup().get();
		WebView web = (WebView) report.findViewById(R.id.download_log_view);
		assertEquals("file://" + UpdateService.REPORT_FILE, shadowOf(web).getLastLoadedUrl());
		Matcher link = Pattern.compile("href=\"(mw-full://[^\"]+)\"")
				.matcher(new String(Files.readAllBytes(new File(UpdateService.REPORT_FILE).toPath()), "UTF-8"));
		assertTrue(link.find());
		// What a WebView without a client does with a link: a browsable VIEW intent.
		Intent follow = new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1))).addCategory(Intent.CATEGORY_BROWSABLE);
		// The browsable VIEW intent for that link must resolve to MangaHostActivity, which then
		// shows the updated manga's title.
		assertEquals(MangaHostActivity.class.getName(), app.getPackageManager().resolveActivity(follow, 0).activityInfo.name);
		MangaHostActivity host = Robolectric.buildActivity(MangaHostActivity.class, follow).setup().get();
		AppTestSupport.idle();
		assertEquals(manga.Title, ((TextView) host.findViewById(R.id.manga_info_title)).getText().toString());
	}

	@Test
	public void helpTipsStepForwardAndBack() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		String[] tips = app.getResources().getStringArray(R.array.help_tips_texts);
		TextView text = (TextView) help.findViewById(R.id.help_text);
		assertEquals(tips[0], text.getText().toString());
		help.findViewById(R.id.bt_help_forw).performClick();
		assertEquals(tips[1], text.getText().toString());
		help.findViewById(R.id.bt_help_back).performClick();
		help.findViewById(R.id.bt_help_back).performClick();
		assertEquals(tips[tips.length - 1], text.getText().toString());
	}

	/** Without a platform action bar the phone bar stands in; adding a tab there does nothing. */
	@Test
	public void aTabAddedToThePhoneBarIsIgnored() {
		// The test passes when addHoloTab returns without throwing on a bar whose isHolo is false.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		WrapActionBars bar = new WrapActionBars(help, true);
		assertFalse(bar.isHolo);
		bar.addHoloTab("Tips", "tips", true);
	}

	@Test
	public void anAddedStorageFolderIsKeptAndItsMangaShowInTheSdCardSource() throws Exception {
		// Builds a folder "Extra" beside AppDir holding Moss Garden/Chapter 1/001.png, a one-byte
		// file.
		File extra = new File(new File(ApplicationEx.AppDir).getParentFile(), "Extra");
		File chapter = new File(extra, "Moss Garden/Chapter 1");
		chapter.mkdirs();
		Files.write(new File(chapter, "001.png").toPath(), new byte[] { 1 });
		AdditionalDirectoriesActivity dirs = Robolectric.buildActivity(AdditionalDirectoriesActivity.class).setup().get();
		dirs.findViewById(R.id.additional_dirs_btn_add_dir).performClick();
		Intent pick = shadowOf(dirs).getNextStartedActivity();

		OpenFileActivity picker = Robolectric.buildActivity(OpenFileActivity.class, pick).setup().get();
		ListView files = (ListView) picker.findViewById(R.id.open_file_list);
		// In the picker, item 0 ("..") goes up to AppDir's parent. Extra is then opened and
		// chosen, and the picker's result is fed back to the folders screen.
		files.performItemClick(null, 0, 0); // ..
		files.performItemClick(null, positionOf(files, "Extra"), 0);
		picker.findViewById(R.id.open_file_choose).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(dirs).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

		ListView list = (ListView) dirs.findViewById(R.id.additional_dirs_lv_dirs);
		assertEquals(extra.getAbsolutePath(), list.getItemAtPosition(1));
		// Clearing the static list and reading the preferences again shows the folder was saved.
		// The SD card source must then list "Moss Garden" from it. The static list is cleared at
		// the end so later tests start without it.
		ApplicationEx.AdditionalDirs.clear();
		app.prefStore.initPreference();
		assertEquals(List.of(extra.getAbsolutePath()), ApplicationEx.AdditionalDirs);
		boolean shown = false;
		for (LightManga light : app.Parsers.getParserByLocalId(ParserSDCard.ID).getLightMangaList(true))
			shown |= light.title.equals("Moss Garden");
		assertTrue(shown);
		ApplicationEx.AdditionalDirs.clear();
	}

	/**
	 * Returns the first position whose item equals name, or fails with an AssertionError.
	 */
	static int positionOf(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(list.getItemAtPosition(i)))
				return i;
		throw new AssertionError("no " + name);
	}

	/**
	 * Each section adds a header row before its items: today gives 1 + 1 rows and older gives 1 +
	 * 2, so 5 in all. Position 2 is the older header, captioned with section index 1 ("older1"),
	 * and position 4 is older's second item. After selecting older[0] (position 3), a row view
	 * reused for position 4 must not stay checked, and generateGroupItems returns just that
	 * selection.
	 */
	@Test
	public void receivedChaptersFallInSectionsAndTheSelectionShowsOnRecycledRows() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<ChapterItem> today = new ArrayList<ChapterItem>(), older = new ArrayList<ChapterItem>();
		for (String title : new String[] { "a", "b", "c" }) {
			ChapterItem ch = new ChapterItem("");
			ch.title = title;
			(title.equals("a") ? today : older).add(ch);
		}
		RecieveCategoryAdapter adapter = new RecieveCategoryAdapter() {
			@Override
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
				TextView header = new TextView(activity);
				header.setText(caption + index);
				return header;
			}
		};
		adapter.addSection("today", new ChaptersAdapter(activity, R.layout.chapter_row, today));
		adapter.addSection("older", new ChaptersAdapter(activity, R.layout.chapter_row, older));
		assertEquals(5, adapter.getCount());
		assertEquals("older1", ((TextView) adapter.getView(2, null, null)).getText().toString());
		assertFalse(adapter.isEnabled(2));
		assertEquals(older.get(1), adapter.getItem(4));

		adapter.addInGroupItems(older.get(0));
		View row = adapter.getView(3, null, null);
		assertTrue(((CheckBox) row.findViewById(R.id.chapter_check)).isChecked());
		assertFalse(((CheckBox) adapter.getView(4, row, null).findViewById(R.id.chapter_check)).isChecked());
		ArrayList<ChapterItem> group = adapter.generateGroupItems();
		adapter.clearGroupItems();
		assertEquals(List.of(older.get(0)), group);
	}

	@Test
	public void globalSearchResultsPutTheDeviceLanguageFirstThenSummariesThenRating() throws Exception {
		ParserClass english = app.Parsers.getParserByLocalId(ParserMangaEdenEn.ID), russian = null;
		for (ParserClass parser : app.Parsers)
			if (parser.getLanguage().equals("RU"))
				russian = parser;
		ArrayList<LightManga> mangas = new ArrayList<LightManga>();
		// Four rows: a Russian one with a summary and rating 9, and English ones that are bare
		// with rating 8, with a summary and rating 1, and with a summary and rating 5.
		Object[][] rows = { { russian, "ru", "text", "9" }, { english, "bare", "", "8" }, { english, "low", "text", "1" },
				{ english, "high", "text", "5" } };
		for (Object[] row : rows) {
			LightManga light = new LightManga((ParserClass) row[0]);
			light.title = (String) row[1];
			light.author = "";
			light.summary = (String) row[2];
			light.rating = (String) row[3];
			mangas.add(light);
		}
		mangas.get(0).author = null; // as the storage folders' catalogues give
		// The adapter starts with an empty list, and its mMangas is replaced directly. Filtering
		// with "" applies the search sort.
		LoaderAdapter adapter = new LoaderAdapter(app, null, R.layout.loader_row, new ArrayList<LightManga>());
		adapter.mMangas = mangas;
		adapter.setSortKind(LoaderAdapter.SortKind.search);
		ListView list = new ListView(app);
		list.setAdapter(adapter);
		adapter.getFilter().filter("");
		List<String> order = new ArrayList<String>();
		waitUntil("the order", () -> {
			order.clear();
			for (int i = 0; i < adapter.getCount(); i++)
				order.add(adapter.getItem(i).title);
			return order.size() == 4;
		});
		// The English rows come first, those with a summary before the bare one, and among those
		// the higher rating first (5 before 1). The Russian row comes last despite its rating of
		// 9.
		assertEquals(List.of("high", "low", "bare", "ru"), order);
		assertEquals(4, list.getCount());

		adapter.getFilter().filter("hi");
		waitUntil("the title found", () -> adapter.getCount() == 1 && adapter.getItem(0).title.equals("high"));
	}

	/**
	 * The folder "picker" holds a subfolder, a .cbz and a .txt. By default only ".." and folders
	 * are listed. With open_dir false and open_archive true the .cbz also appears but the .txt
	 * does not, the choose button is hidden, and a tap on the archive returns its absolute path as
	 * store_dir.
	 */
	@Test
	public void theFolderPickerListsArchivesOnlyWhenAskedAndReturnsATappedOne() throws Exception {
		File start = new File(ApplicationEx.AppDir, "picker");
		new File(start, "sub").mkdirs();
		new File(start, "a.cbz").createNewFile();
		new File(start, "b.txt").createNewFile();
		Intent intent = new Intent(app, OpenFileActivity.class).putExtra("start_dir", start.getPath());
		ListView list = (ListView) Robolectric.buildActivity(OpenFileActivity.class, intent).setup().get().findViewById(R.id.open_file_list);
		assertEquals(List.of("..", "sub"), items(list));

		OpenFileActivity archives = Robolectric.buildActivity(OpenFileActivity.class,
				intent.putExtra("open_dir", false).putExtra("open_archive", true)).setup().get();
		list = (ListView) archives.findViewById(R.id.open_file_list);
		assertEquals(List.of("..", "a.cbz", "sub"), items(list));
		assertEquals(View.GONE, archives.findViewById(R.id.open_file_choose).getVisibility());
		list.performItemClick(null, 1, 0);
		assertEquals(new File(start, "a.cbz").getAbsolutePath(), shadowOf(archives).getResultIntent().getStringExtra("store_dir"));
	}

	static List<Object> items(ListView list) {
		List<Object> result = new ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++)
			result.add(list.getItemAtPosition(i));
		return result;
	}

	/**
	 * Choosing the same folder twice must leave one entry after AppDir. A long press on row 0
	 * (AppDir) returns false and offers nothing. On row 1 it opens a dialog whose item 0 removes
	 * the folder, and reading the preferences again shows the removal was saved.
	 */
	@Test
	public void aFolderIsAddedOnceAndRemovingItIsKept() {
		AdditionalDirectoriesActivity dirs = Robolectric.buildActivity(AdditionalDirectoriesActivity.class).setup().get();
		Intent chosen = new Intent().putExtra("store_dir", "/sdcard/Extra");
		for (int i = 0; i < 2; i++) {
			dirs.findViewById(R.id.additional_dirs_btn_add_dir).performClick();
			shadowOf(dirs).receiveResult(shadowOf(dirs).getNextStartedActivity(), Activity.RESULT_OK, chosen);
		}
		ListView list = (ListView) dirs.findViewById(R.id.additional_dirs_lv_dirs);
		assertEquals(List.of(ApplicationEx.AppDir, "/sdcard/Extra"), items(list));

		assertFalse("the app's own folder stays", list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		assertEquals(List.of(ApplicationEx.AppDir), items(list));
		app.prefStore.initPreference();
		assertTrue(ApplicationEx.AdditionalDirs.isEmpty());
	}
}
