package org.welvovan.mangawatchman.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvovan.mangawatchman.AppTestSupport.addManga;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.welvovan.mangawatchman.AppTestSupport;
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

	static void waitFor(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			AppTestSupport.idle();
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/** The titles of a catalogue's rows, past the recommendations header when there is one. */
	static List<String> titles(ListView list) {
		List<String> result = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++)
			result.add(((LightManga) adapter.getItem(i)).title);
		return result;
	}

	static LoaderActivity catalogue(ListView[] list, Intent intent) throws Exception {
		LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class, intent).setup().get();
		list[0] = (ListView) activity.findViewById(R.id.lv_load_manga);
		waitFor("the list", () -> list[0].getAdapter().getCount() > list[0].getHeaderViewsCount());
		return activity;
	}

	@Test
	public void aCatalogueIsFilteredAndSorted() throws Exception {
		addManga(0);
		ListView[] list = new ListView[1];
		LoaderActivity activity = catalogue(list, new Intent(app, LoaderActivity.class).putExtra("parser_id", ParserMangaEdenEn.ID));
		assertEquals(List.of("Iron Meadow", "Lantern Keeper", "Paper Moon Cafe"), titles(list[0]));
		View installed = list[0].getAdapter().getView(2, null, list[0]);
		assertEquals(Color.rgb(195, 195, 195), ((TextView) installed.findViewById(R.id.manga_title)).getCurrentTextColor());

		activity.findViewById(R.id.tb_loader_rating).performClick();
		waitFor("by rating", () -> titles(list[0]).equals(List.of("Lantern Keeper", "Paper Moon Cafe", "Iron Meadow")));

		// the letter of the top row shows while the list scrolls
		shadowOf(list[0]).getOnScrollListener().onScroll(list[0], 1, 2, 4);
		activity.findViewById(R.id.tb_loader_alphabetical).performClick();
		shadowOf(list[0]).getOnScrollListener().onScroll(list[0], 1, 2, 4);
		boolean letter = false;
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
		for (View v : windows.getViews())
			System.err.println("DBG view " + v + " " + (v instanceof TextView ? ((TextView) v).getText() + " " + v.getVisibility() : ""));
		for (View v : windows.getViews())
			letter |= v instanceof TextView && v.getVisibility() == View.VISIBLE && "P".equals(((TextView) v).getText().toString());
		assertTrue(letter);

		shadowOf(activity).clickMenuItem(R.id.mi_loader_search);
		EditText filter = (EditText) activity.findViewById(R.id.ed_filter);
		assertEquals(View.VISIBLE, filter.getVisibility());
		filter.setText("kato");
		waitFor("by author", () -> titles(list[0]).equals(List.of("Iron Meadow")));
		filter.setText("");
		ViewGroup genres = (ViewGroup) activity.findViewById(R.id.loader_genres_table);
		for (int r = 0; r < genres.getChildCount(); r++)
			for (int c = 0; c < ((ViewGroup) genres.getChildAt(r)).getChildCount(); c++) {
				CheckBox box = (CheckBox) ((ViewGroup) genres.getChildAt(r)).getChildAt(c);
				if (box.getTag() == MangaGenre.SliceOfLife)
					box.performClick();
			}
		waitFor("by genre", () -> titles(list[0]).equals(List.of("Paper Moon Cafe")));

		list[0].getOnItemLongClickListener().onItemLongClick(list[0], null, 1, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu.getListView()).performItemClick(0);
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.mangaeden.com/en/en-manga/paper-moon-cafe/", browse.getDataString());
	}

	@Test
	public void anAdvancedSearchRunsAcrossSourcesAndOpensAResult() throws Exception {
		AdvancedSearchActivity search = Robolectric.buildActivity(AdvancedSearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.search_ed_title)).setText("moon");
		ViewGroup langs = (ViewGroup) search.findViewById(R.id.search_layout_langs);
		for (int i = 0; i < langs.getChildCount(); i++) {
			CheckBox box = (CheckBox) langs.getChildAt(i);
			box.setChecked("EN".equals(box.getTag()));
		}
		search.findViewById(R.id.search_bt_search).performClick();
		ListView[] list = new ListView[1];
		LoaderActivity results = catalogue(list, shadowOf(search).getNextStartedActivity());
		HashSet<String> sources = new HashSet<String>();
		int eden = -1;
		for (int i = 0; i < list[0].getCount(); i++) {
			LightManga light = (LightManga) list[0].getItemAtPosition(i);
			assertEquals("Paper Moon Cafe", light.title);
			assertEquals("EN", light.parser.getLanguage());
			assertFalse(light.parser.isAdultContent);
			sources.add(light.parser.title);
			if (light.parser.parserId == ParserMangaEdenEn.ID)
				eden = i;
		}
		assertTrue(sources.size() > 1);

		list[0].performItemClick(null, eden, 0);
		waitFor("the manga page", () -> shadowOf(results).peekNextStartedActivity() != null);
		Intent info = shadowOf(results).getNextStartedActivity();
		assertEquals(MangaInfoActivity.class.getName(), info.getComponent().getClassName());
		MangaItem manga = info.getParcelableExtra("manga");
		assertEquals("Paper Moon Cafe", manga.Title);
		assertEquals(3, manga.Chapters.size());
	}

	@Test
	public void theLibraryIsSearchedByTitle() throws Exception {
		addManga(0);
		MangaItem cafe = addManga(1);
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.search_library_list);
		assertEquals(2, list.getCount());
		((EditText) activity.findViewById(R.id.search_library_title)).setText("MOON");
		System.err.println("DBG " + list.getCount() + " " + list.getAdapter().getCount() + " " + ((EditText) activity.findViewById(R.id.search_library_title)).getText());
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(cafe.id, shadowOf(activity).getNextStartedActivity().getLongExtra("manga_id", 0));
	}

	/** Runs a library update that finds one new chapter of the library's manga at index 1. */
	MangaItem update() {
		MangaItem manga = addManga(1);
		AppTestSupport.site.addChapter("paper-moon-cafe", 2);
		runUpdate();
		AppTestSupport.idle();
		return manga;
	}

	static void runUpdate() {
		runUpdate(Robolectric.buildService(UpdateService.class).create().get());
	}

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
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		assertEquals(activity.getString(R.string.const_today), ((TextView) adapter.getView(0, null, list)).getText().toString());
		ChapterItem received = (ChapterItem) adapter.getItem(1);
		assertEquals("Paper Moon Cafe 4", received.title);
		assertEquals(manga.Title, received.mangaTitle);
		assertFalse(received.isRead);

		adapter.getView(1, null, list).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		int read = -1;
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (menu.getListView().getItemAtPosition(i).toString().equals(activity.getString(R.string.menu_chapter_set_read)))
				read = i;
		shadowOf(menu.getListView()).performItemClick(read);
		assertTrue(app.DBAdapter.getChapterById(received.id).isRead);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(Color.GRAY, ((TextView) row.findViewById(R.id.chapter_title)).getCurrentTextColor());
	}

	@Test
	public void theUpdateQueueShowsTheRunningUpdate() throws Exception {
		addManga(0);
		addManga(1);
		ActivityController<UpdateQueueActivity> controller = Robolectric.buildActivity(UpdateQueueActivity.class).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.list_update_tasks);
		assertEquals(0, list.getCount());
		UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
		Thread run = new Thread(() -> runUpdate(service));
		run.start();
		for (long end = System.currentTimeMillis() + 20000; UpdaterAsyncTask.UpdateTasks.isEmpty(); Thread.sleep(1))
			assertTrue(System.currentTimeMillis() < end);
		// the queue stands still while this holds it
		synchronized (UpdaterAsyncTask.UpdateTasks) {
			int queued = UpdaterAsyncTask.UpdateTasks.size();
			assertTrue(queued > 0);
			waitFor("the queue", () -> list.getCount() == queued);
			TextView text = (TextView) list.getAdapter().getView(queued - 1, null, list).findViewById(R.id.text_update_task_text);
			assertEquals("waiting...", text.getText().toString());
		}
		run.join();
		waitFor("the end", () -> list.getCount() == 0);
	}

	@Test
	public void aReportLinkOpensTheManga() throws Exception {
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

	@Test
	public void anAddedStorageFolderIsKeptAndItsMangaShowInTheSdCardSource() throws Exception {
		File extra = new File(new File(ApplicationEx.AppDir).getParentFile(), "Extra");
		File chapter = new File(extra, "Moss Garden/Chapter 1");
		chapter.mkdirs();
		Files.write(new File(chapter, "001.png").toPath(), new byte[] { 1 });
		AdditionalDirectoriesActivity dirs = Robolectric.buildActivity(AdditionalDirectoriesActivity.class).setup().get();
		dirs.findViewById(R.id.additional_dirs_btn_add_dir).performClick();
		Intent pick = shadowOf(dirs).getNextStartedActivity();

		OpenFileActivity picker = Robolectric.buildActivity(OpenFileActivity.class, pick).setup().get();
		ListView files = (ListView) picker.findViewById(R.id.open_file_list);
		files.performItemClick(null, 0, 0); // ..
		files.performItemClick(null, positionOf(files, "Extra"), 0);
		picker.findViewById(R.id.open_file_choose).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(dirs).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

		ListView list = (ListView) dirs.findViewById(R.id.additional_dirs_lv_dirs);
		assertEquals(extra.getAbsolutePath(), list.getItemAtPosition(1));
		ApplicationEx.AdditionalDirs.clear();
		app.prefStore.initPreference();
		assertEquals(List.of(extra.getAbsolutePath()), ApplicationEx.AdditionalDirs);
		boolean shown = false;
		for (LightManga light : app.Parsers.getParserByLocalId(ParserSDCard.ID).getLightMangaList(true))
			shown |= light.title.equals("Moss Garden");
		assertTrue(shown);
		ApplicationEx.AdditionalDirs.clear();
	}

	static int positionOf(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(list.getItemAtPosition(i)))
				return i;
		throw new AssertionError("no " + name);
	}
}
