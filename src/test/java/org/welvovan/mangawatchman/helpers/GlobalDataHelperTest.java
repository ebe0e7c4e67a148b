package org.welvovan.mangawatchman.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvovan.mangawatchman.AppTestSupport;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.LinkCategory;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserAdultManga;
import org.welvovan.mangawatchman.stat.StatItem;

/** The shared library, the stored preferences, the statistics and the global search. */
@RunWith(RobolectricTestRunner.class)
public class GlobalDataHelperTest {
	final ApplicationEx app = AppTestSupport.app();
	final GlobalDataHelper data = app.globalData;
	final ArrayList<Object> told = new ArrayList<Object>();

	MangaItem stored(String title, long parserId) {
		MangaItem manga = MangaItem.CreateMangaItem();
		manga.Title = title;
		manga.parserId = parserId;
		manga.setMangaLink("http://www.mangaeden.com/en-manga/" + title + "/");
		manga.GenreList.add(MangaGenre.Drama);
		app.DBAdapter.insertManga(manga);
		return manga;
	}

	@Test
	public void setMangaAddsOrUpdatesInPlaceAndTellsObservers() {
		data.mangasDataObservable.addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				told.add(arg);
			}
		});
		MangaItem manga = stored("one", 9472L);
		data.setManga(manga, '\u0001');
		assertSame(manga, data.getMangaById(manga.id));
		assertSame(manga, data.getMangaByLink(manga.getMangaLink()));
		assertSame(manga, data.getMangaByHash(manga.hash));

		MangaItem copy = new MangaItem();
		copy.assign(manga);
		copy.Title = "renamed";
		data.setManga(copy, '\u0001');
		data.setManga(manga, '\u0001');
		assertEquals(1, data.mangas.size());
		assertEquals("renamed", data.mangas.get(0).Title);
		assertEquals("a manga set again keeps its genres", Arrays.asList(MangaGenre.Drama), manga.GenreList);
		assertNull("added: lists rebuild", told.get(0));
		assertSame(manga, ((GlobalDataHelper.Syncer) told.get(1)).manga);

		data.linksToCategories.add(link(manga, 5));
		data.removeManga(copy);
		assertTrue(data.mangas.isEmpty() && data.linksToCategories.isEmpty());
	}

	LinkCategory link(MangaItem manga, long categoryId) {
		LinkCategory link = new LinkCategory();
		link.mangaId = manga.id;
		link.categoryId = categoryId;
		return link;
	}

	@Test
	public void publicListHidesAdultSourcesAndLinksCountUnlessRemoved() {
		MangaItem plain = stored("plain", 9472L), adult = stored("adult", ParserAdultManga.ID);
		data.loadItems();
		ArrayList<MangaItem> shown = new ArrayList<MangaItem>();
		data.getPublicMangaList(shown);
		assertEquals(Arrays.asList("plain"), titles(shown));
		PrefsStoreHelper.PrefShowAdultContent = true;
		try {
			shown.clear();
			data.getPublicMangaList(shown);
			assertEquals(Arrays.asList("plain", "adult"), titles(shown));
		} finally {
			PrefsStoreHelper.PrefShowAdultContent = false;
		}

		LinkCategory removed = link(plain, 7);
		removed.removed = true;
		data.linksToCategories.addAll(Arrays.asList(removed, link(adult, 7)));
		CategoryItem category = new CategoryItem(7L, "seven");
		assertFalse(data.anyLinkWithManga(data.getMangaById(plain.id)));
		assertFalse(data.isLinkedMangaWithCategory(data.getMangaById(plain.id), category));
		assertTrue(data.isLinkedMangaWithCategory(data.getMangaById(adult.id), category));
		assertFalse(data.isLinkedMangaWithCategory(data.getMangaById(adult.id), data.homeCategory));
	}

	static ArrayList<String> titles(ArrayList<MangaItem> list) {
		ArrayList<String> result = new ArrayList<String>();
		for (MangaItem m : list)
			result.add(m.Title);
		return result;
	}

	@Test
	public void readingAChapterSavesItAndCountsItInTodaysRow() {
		MangaItem manga = stored("read", 9472L);
		ChapterItem chapter = new ChapterItem(manga.hash);
		chapter.title = "1";
		chapter.setLinkDir("http://www.mangaeden.com/en/en-manga/read/1/1/");
		app.DBAdapter.insertChapter(chapter, manga.id);
		data.loadItems();
		MangaItem held = data.getMangaById(manga.id);
		ChapterItem reading = (ChapterItem) held.Chapters.get(0).getClone(held);
		reading.mangaId = manga.id;

		data.setReadChapterAndSync(held, reading, true);
		data.setReadChapterAndSync(held, reading, true);
		assertTrue(app.DBAdapter.getChapterById(chapter.id).isRead);
		assertTrue("the library's copy too", held.getChapterById(chapter.id).isRead);
		ChapterItem other = (ChapterItem) reading.getClone(held);
		other.isRead = false;
		data.setReadChapterAndSync(held, other, true);
		ArrayList<StatItem> stats = app.DBAdapter.getStat(StatItem.KIND_CHAPTERS, 0, 0, 0);
		assertEquals(1, stats.size());
		assertEquals(2, stats.get(0).period);

		StatListening.PrefAllowStatCount = false;
		try {
			app.statListening.incChapters();
		} finally {
			StatListening.PrefAllowStatCount = true;
		}
		assertEquals(2, app.DBAdapter.getStat(StatItem.KIND_CHAPTERS, 0, 0, 0).get(0).period);
	}

	@Test
	public void storedPreferencesFollowSettingsAndStoreDirectories() {
		ApplicationEx.AdditionalDirs.addAll(Arrays.asList("/a", "/b c"));
		app.prefStore.saveMangaStoreDirectories();
		ApplicationEx.AdditionalDirs.clear();
		app.prefStore.initPreference();
		assertEquals(Arrays.asList("/a", "/b c"), ApplicationEx.AdditionalDirs);

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefDownloadNew", true)
				.putString("prefUsingLanguages", "EN,RU").commit();
		try {
			assertTrue("a setting changed reaches its field", ApplicationEx.PrefDownloadNewChapter);
			assertEquals("EN,RU", PrefsStoreHelper.PrefUsingLanguages);
		} finally {
			ApplicationEx.PrefDownloadNewChapter = false;
			PrefsStoreHelper.PrefUsingLanguages = "";
			ApplicationEx.AdditionalDirs.clear();
		}
		assertEquals("the first start", 0, app.AppLoadAfterUpdateCount);
		app.AppLoadCount = 0;
		app.prefStore.initPreference();
		assertEquals(1, app.AppLoadAfterUpdateCount);
		assertEquals(2, app.AppLoadCount);
	}

	@Test
	public void globalSearchFiltersTitleAuthorLanguageAndGenres() throws Exception {
		AppTestSupport.startSite();
		ArrayList<String> english = new ArrayList<String>(Arrays.asList("EN"));
		ArrayList<LightManga> found = app.ftHelper.getSearchMangas("lantern", null, english, null, 0);
		assertTrue(found.size() > 0);
		for (LightManga m : found)
			assertTrue(m.title.toLowerCase().contains("lantern") && m.parser.getLanguage().equals("EN"));
		assertEquals(0, app.ftHelper.getSearchMangas("lantern", "nobody", english, null, 0).size());
		assertEquals(1, app.ftHelper.getSearchMangas("", null, english, null, 1).size());
		ArrayList<MangaGenre> horror = new ArrayList<MangaGenre>(Arrays.asList(MangaGenre.Horror));
		for (LightManga m : app.ftHelper.getSearchMangas("", null, english, horror, 0))
			assertTrue(m.genres.isEmpty() || m.genres.contains(MangaGenre.Horror));
	}
}
