/*
 * Exercises the database adapter on Robolectric's SQLite. The tests cover round trips of manga,
 * chapters, pages, categories, links, read state and statistics, plus upgrades of hand-built older
 * schemas. Most tests write through the application's open DBAdapter, using manga from newManga.
 * They then read the rows back through cursors and the item helpers instead of trusting the
 * objects they wrote. The upgrade tests create a file at an old schema version and open it with
 * MangaWatcherDBOpenHelper at DB_VERSION, which upgrades it on getWritableDatabase. They then
 * query it with the static Proc methods that take a database.
 */
package org.welvovan.mangawatchman.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welvovan.mangawatchman.adapters.ExtDBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.CategoryItems;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.LinkCategory;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.stat.MangaStatArray;
import org.welvovan.mangawatchman.stat.StatItem;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
	private ApplicationEx app;
	/**
	 * The application's shared adapter; tests write through it and read back through its cursors.
	 */
	private DBAdapter db;

	@Before
	public void setUp() {
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		db = app.DBAdapter;
	}

	/**
	 * Builds an unsaved manga with the given link and number of chapters. Chapter i is dated i
	 * hours before now, so chapter 1 is the newest; chapter 2, for example, sits 7,200,000 ms
	 * back. The directory comes from the link's hashCode, and each chapter's store dir lies below
	 * it.
	 */
	static MangaItem newManga(String link, int chapters) {
		MangaItem manga = MangaItem.CreateMangaItem();
		manga.parserId = 0x1500L;
		manga.Title = "Title " + link;
		manga.setMangaLink(link);
		manga.Directory = "/sdcard/manga/" + link.hashCode() + "/";
		for (int i = 1; i <= chapters; i++) {
			ChapterItem ch = (ChapterItem) manga.createChapterItem();
			ch.setTitle("Chapter " + i);
			ch.setLinkDir(link + "/c" + i);
			ch.setStoreDir(manga.Directory + "c" + i);
			ch.setDate(System.currentTimeMillis() - 3600000L * i);
			manga.Chapters.add(ch);
		}
		return manga;
	}

	/**
	 * Reads a manga and its chapters back by id. The assertion fails the test when no row has that
	 * id, and the finally block closes the cursor even then.
	 */
	MangaItem reload(long id) {
		Cursor c = db.getMangaCursor(id);
		try {
			assertTrue(c.moveToFirst());
			MangaItem manga = MangaItemHelper.CreateMangaItemFromDb(c, true);
			MangaItemHelper.loadChaptersDB(manga, db, true);
			return manga;
		} finally {
			DBAdapter.closeCursor(c);
		}
	}

	@Test
	public void mangaWithChaptersAndPagesSurvivesReopen() {
		MangaItem manga = newManga("http://site.example/manga/one", 2);
		manga.addGenre(BaseMangaItem.MangaGenre.Drama);
		// A per-manga parameter; it must come back through getPrefDeleteAfterReadChapter.
		manga.params.setParam("pref_del_readed", true);
		manga.Chapters.get(1).addPage("http://img.example/1/01.jpg", "http://site.example/manga/one/c2/1");
		// A page with an empty image link must survive as an empty page that still keeps its page
		// link.
		manga.Chapters.get(1).addPage("", "http://site.example/manga/one/c2/2");
		db.insertManga(manga);

		// Closing and reopening makes the reads below go through a new connection.
		db.close();
		db.open();

		MangaItem back = reload(manga.id);
		assertEquals(manga.Title, back.Title);
		assertEquals(manga.getMangaLink(), back.getMangaLink());
		assertEquals(manga.hash, back.hash);
		assertTrue(back.containGenre(BaseMangaItem.MangaGenre.Drama));
		assertTrue(ApplicationEx.getPrefDeleteAfterReadChapter(back));
		assertEquals(2, back.Chapters.size());
		ChapterItem ch = (ChapterItem) back.Chapters.get(1);
		assertEquals("Chapter 2", ch.title);
		assertEquals(2, ch.pages.size());
		// The page name is expected to be the last path segment of the image link.
		assertEquals("01.jpg", ch.pages.get(0).PageName);
		assertTrue(ch.pages.get(1).IsEmpty());
		assertEquals("http://site.example/manga/one/c2/2", ch.pages.get(1).LinkPage);
		// chapters the manga came with are not new ones
		back.calc();
		assertEquals(0, back.newChapterCount);
	}

	@Test
	public void olderDatabaseIsUpgradedWithItsRows() {
		// A version-36 database is built by hand with one row per table, then opened at the
		// current version so the upgrade runs over real rows.
		File file = app.getDatabasePath("v36.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table t_manga (_id integer primary key autoincrement, parser_id long, title text not null, author text, directory text, catalog text, image_filename text, image text, description text, uniq text, last_update long, start_date long, last_read long, mature int, rating int, status int, reading_direction int, genre text, categs text)");
		old.execSQL("create table t_chapter (_id integer primary key autoincrement, manga_id long, title text, translators text, dir text, store_dir text, pages text, date long, is_read text, is_bookmark text, is_favorite text, page_index int, start_dt long, end_dt long, report_id int)");
		old.execSQL("create table t_category (_id integer primary key autoincrement, title text, genres text, _order long, is_default int, sync_date int, removed int)");
		old.execSQL("create table t_link_categs (_id integer primary key autoincrement, manga_id long, category_id long, manga_sync text, category_sync int, date_long long, removed int)");
		old.execSQL("create table t_stats (_id integer primary key autoincrement, kind int, period long, year int, month int, day int, date long, reserve text)");
		old.execSQL("insert into t_manga (parser_id, title, catalog, start_date) values (5376, 'Old manga', 'http://site.example/manga/old', 1000)");
		old.execSQL("insert into t_chapter (manga_id, title, dir, store_dir, date, is_read) values (1, 'Old chapter', 'http://site.example/manga/old/1', '/x/', 2000, 'true')");
		old.execSQL("insert into t_category (title, _order, is_default, sync_date, removed) values ('Favourites', 0, 0, -1, 0)");
		// manga_sync holds a value unrelated to the manga; after the upgrade the link must carry
		// the manga's own sync id.
		old.execSQL("insert into t_link_categs (manga_id, category_id, manga_sync, category_sync, date_long, removed) values (1, 1, 'server-7', -1, 0, 0)");
		// This schema stores a stat's year, month and day fields with a zero date; the upgrade is
		// expected to turn them into a date value.
		old.execSQL("insert into t_stats (kind, period, year, month, day, date, reserve) values (1, 60000, 113, 4, 9, 0, '1')");
		old.setVersion(36);
		old.close();

		// a zone where the upgrade runs in the afternoon
		TimeZone zone = TimeZone.getDefault();
		// Current UTC hour, 0 to 23.
		int utcHour = (int) (System.currentTimeMillis() / 3600000L % 24);
		// Picks an offset that puts local time at 15:00. For utcHour 20, (15-20+36)%24-12 gives -5
		// hours, and 20-5 = 15. For utcHour 3 it gives -12 hours, which lands on 15:00 the day
		// before. The +36 keeps the sum positive so % stays in 0..23, and offsets stay within
		// -12..+11 hours.
		TimeZone.setDefault(new java.util.SimpleTimeZone(((15 - utcHour + 36) % 24 - 12) * 3600000, "Afternoon"));
		// Opening through the helper at DB_VERSION runs the upgrade from version 36.
		SQLiteDatabase upgraded = new MangaWatcherDBOpenHelper(app, "v36.db", null, DBAdapter.DB_VERSION).getWritableDatabase();
		try {
			Cursor c = DBAdapter.getAllMangaCursorProc(upgraded, false);
			assertTrue(c.moveToFirst());
			MangaItem manga = MangaItemHelper.CreateMangaItemFromDb(c, true);
			c.close();
			assertEquals("Old manga", manga.Title);
			c = DBAdapter.getAllChaptersCursorProc(upgraded, manga.id);
			assertTrue(c.moveToFirst());
			// Column 2 of the chapter cursor is expected to hold the title.
			assertEquals("Old chapter", c.getString(2));
			c.close();
			c = DBAdapter.getAllCategoriesCursorProc(upgraded, false, null);
			assertTrue(c.moveToFirst());
			assertEquals("Favourites", new CategoryItem(c).Title);
			c.close();
			// links now carry the manga's sync id
			c = DBAdapter.getAllLinksCategoriesProc(upgraded, Long.MAX_VALUE, Long.MAX_VALUE);
			assertTrue(c.moveToFirst());
			assertEquals(manga.syncId, new LinkCategory(c).mangaSync);
			c.close();
			// stats keep their day and get a date and a sync date
			ArrayList<StatItem> stats = DBAdapter.getStatItems(upgraded, StatItem.KIND_READ_TIME, 0, 0, 0L);
			assertEquals(1, stats.size());
			assertEquals(60000, stats.get(0).period);
			java.util.Calendar day = java.util.Calendar.getInstance();
			day.setTimeInMillis(stats.get(0).date);
			// Calendar months start at 0. The date must fall at local midnight of the stored day,
			// not at the afternoon hour of the upgrade.
			assertEquals("2013-4-9 0:00", day.get(java.util.Calendar.YEAR) + "-" + day.get(java.util.Calendar.MONTH) + "-" + day.get(java.util.Calendar.DAY_OF_MONTH)
					+ " " + day.get(java.util.Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", day.get(java.util.Calendar.MINUTE)));
			// No sync date yet: dateLong stays 0.
			assertEquals(0, stats.get(0).dateLong);
		} finally {
			upgraded.close();
			// The default zone is process-wide, so the finally block restores it even when an
			// assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void theFileAdapterClosesUnopened() {
		// Passes as long as close on an adapter that was never opened throws nothing.
		new ExtDBAdapter(app).close();
	}

	@Test
	public void databaseBelowVersion23IsRebuilt() {
		// A version-20 table set with far fewer columns; the helper must still carry these rows
		// over when it rebuilds below version 23.
		File file = app.getDatabasePath("v20.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table t_manga (_id integer primary key autoincrement, parser_id long, title text not null, author text, directory text, catalog text, start_date long)");
		old.execSQL("create table t_chapter (_id integer primary key autoincrement, manga_id long, title text, translators text, dir text, store_dir text, pages text, date long, is_read text, is_bookmark text, is_favorite text)");
		old.execSQL("create table t_category (_id integer primary key autoincrement, title text)");
		old.execSQL("insert into t_manga (parser_id, title, catalog, start_date) values (1, 'Ancient', 'http://site.example/manga/ancient', 1000000)");
		old.execSQL("insert into t_chapter (manga_id, title, dir, store_dir, date, is_read) values (1, 'First', 'http://site.example/a/1', '/a/1/', 1050000, 'true')");
		old.execSQL("insert into t_chapter (manga_id, title, dir, store_dir, date, is_read) values (1, 'Later', 'http://site.example/a/2', '/a/2/', 9000000, 'false')");
		old.execSQL("insert into t_category (title) values ('Old shelf')");
		old.setVersion(20);
		old.close();

		SQLiteDatabase upgraded = new MangaWatcherDBOpenHelper(app, "v20.db", null, DBAdapter.DB_VERSION).getWritableDatabase();
		try {
			Cursor c = DBAdapter.getAllMangaCursorProc(upgraded, false);
			assertTrue(c.moveToFirst());
			MangaItem manga = MangaItemHelper.CreateMangaItemFromDb(c, true);
			c.close();
			assertEquals("Ancient", manga.Title);
			c = DBAdapter.getAllChaptersCursorProc(upgraded, manga.id);
			// Both old chapters must survive the rebuild.
			assertEquals(2, c.getCount());
			ArrayList<String> oldest = new ArrayList<String>();
			while (c.moveToNext()) {
				// Loads each row as a full chapter so its isOldest and isRead flags can be
				// checked.
				ChapterItem ch = new ChapterItem(manga.hash);
				ch.loadDb(c, false);
				oldest.add(ch.title + "=" + ch.isOldest + "/" + ch.isRead);
			}
			c.close();
			// Only First, the earlier chapter, is expected to be marked oldest. The is_read texts
			// 'true' and 'false' must become the matching flags.
			assertEquals("[First=true/true, Later=false/false]", oldest.toString());
			c = DBAdapter.getAllCategoriesCursorProc(upgraded, false, null);
			assertTrue(c.moveToFirst());
			assertEquals("Old shelf", new CategoryItem(c).Title);
			c.close();
		} finally {
			upgraded.close();
		}
	}

	@Test
	public void categoriesAndLinksAreSavedReorderedAndReadBack() {
		MangaItem manga = newManga("http://site.example/manga/linked", 0);
		db.insertManga(manga);
		CategoryItems categories = new CategoryItems();
		for (String title : new String[] { "A", "B", "C" }) {
			CategoryItem category = new CategoryItem(title);
			// Orders 0, 1 and 2 in the order A, B and C are stored.
			category.setOrder(categories.size());
			db.insertCategory(category);
			categories.addCategory(category);
		}
		// as the category editor does: move, renumber, store
		categories.reorderCategory(2, 0);
		for (int i = 0; i < categories.size(); i++) {
			categories.get(i).setOrder(i);
			db.insertCategory(categories.get(i));
		}
		// The link goes to C, which is now first.
		db.insertLinkToCategories(new LinkCategory(manga, categories.get(0)));

		ArrayList<CategoryItem> back = new ArrayList<CategoryItem>();
		CategoryItem.loadItemsFromDb(app, back, false);
		ArrayList<String> titles = new ArrayList<String>();
		for (CategoryItem category : back)
			titles.add(category.Title);
		// Loading sorts by the stored order, not by insertion order, since the ids were given as
		// A, B, C.
		assertEquals("[C, A, B]", titles.toString());

		ArrayList<LinkCategory> links = new ArrayList<LinkCategory>();
		LinkCategory.loadItemsFromDb(app, links, manga.id);
		assertEquals(1, links.size());
		assertEquals(back.get(0).id.longValue(), links.get(0).categoryId);
		assertEquals(manga.syncId, links.get(0).mangaSync);

		// a removed category hides, and its links stay only as removed ones for sync
		db.removeCategory(back.get(0).id);
		back.clear();
		CategoryItem.loadItemsFromDb(app, back, false);
		assertEquals(2, back.size());
		links.clear();
		LinkCategory.loadItemsFromDb(app, links, manga.id);
		assertTrue(links.get(0).removed);
	}

	@Test
	public void readStateAndStatsAreStoredAndReadBack() throws Exception {
		MangaItem manga = newManga("http://site.example/manga/read", 2);
		db.insertManga(manga);
		ChapterItem ch = (ChapterItem) manga.Chapters.get(0);
		// Marked read with a page index, then stored again so the row carries both.
		ch.setRead(true);
		ch.setPageIndex(7);
		db.insertChapter(ch, manga.id);

		// Only the read chapter counts as unsynced, as the count of 1 out of 2 shows.
		Cursor c = db.getChaptersUnsync(0);
		assertEquals(1, c.getCount());
		c.close();
		// the server's answer stamps the sync date on the chapter it names
		db.updateReadedChapters(new JSONArray().put(ch.toJson().put("date_long", 5000L)));
		c = db.getChaptersUnsync(0);
		assertEquals(0, c.getCount());
		c.close();
		// The highest sync date among read chapters, now the 5000 just stamped.
		assertEquals(5000L, db.getChaptersMaxReadedDate());
		// a read state from another device
		ChapterItem other = (ChapterItem) manga.Chapters.get(1);
		// Names the chapter only by hash; its read flag and sync date must be stored on it.
		db.updateReadedChapters(new JSONArray().put(new JSONObject().put("hash", other.hashId).put("is_read", true).put("date_long", 6000L)));

		MangaItem back = reload(manga.id);
		assertTrue(back.getChapterById(ch.id).isRead);
		assertEquals(7, back.getChapterById(ch.id).pageIndex.intValue());
		assertTrue(back.getChapterById(other.id).isRead);
		assertEquals(6000L, back.getChapterById(other.id).dateLong);

		// Two read-time entries for this manga, one now and one on 1 January 2000 (Date counts
		// years from 1900). A chapters entry tied to no manga is added as well.
		db.insertStats(new ArrayList<StatItem>(java.util.Arrays.asList(
				new StatItem(StatItem.KIND_READ_TIME, new Date(), 30000L, (int) manga.id),
				new StatItem(StatItem.KIND_READ_TIME, new Date(100, 0, 1), 20000L, (int) manga.id),
				new StatItem(StatItem.KIND_CHAPTERS, new Date(), 3L, 0))));
		assertFalse(db.getStatsAnySynced());
		MangaStatArray stat = new MangaStatArray(app, manga);
		stat.load();
		// Only the current entry falls in this month, giving 30000. All time adds the 2000 entry:
		// 30000 + 20000 = 50000.
		assertEquals(30000L, stat.getMonth());
		assertEquals(50000L, stat.getAllTime());
		ArrayList<StatItem> unsynced = db.getStatsUnsynced();
		assertEquals(3, unsynced.size());
		// Stamping a sync date and storing again marks them synced.
		for (StatItem item : unsynced)
			item.dateLong = 9000L;
		db.insertStats(unsynced);
		assertTrue(db.getStatsAnySynced());
		assertEquals(0, db.getStatsUnsynced().size());
	}

	@Test
	public void mangaRowsRules() {
		MangaItem done = newManga("http://site.example/manga/done", 1);
		// One complete manga and one still going; with its flag set, getAllMangaCursor is expected
		// to return only one of the two.
		done.Status = BaseMangaItem.MANGA_STATUS_COMPLETE;
		db.insertManga(done);
		MangaItem going = newManga("http://site.example/manga/going", 1);
		db.insertManga(going);
		// A link row for the ongoing manga, so that removeManga can be checked to delete links
		// too; category 5 is never inserted.
		db.insertLinkToCategories(new LinkCategory(going, new CategoryItem(5L, "x")));

		assertTrue(db.hasManga("http://site.example/manga/done"));
		assertFalse(db.hasManga("http://site.example/manga/none"));
		Cursor c = db.getAllMangaCursor(true);
		assertEquals(1, c.getCount());
		c.close();

		// an update brings a chapter: new, and counted as new
		ChapterItem fresh = (ChapterItem) going.createChapterItem();
		fresh.setTitle("Chapter 2");
		fresh.setLinkDir("http://site.example/manga/going/c2");
		fresh.setDate(System.currentTimeMillis());
		going.Chapters.add(fresh);
		// Calling insertManga again on a stored manga adds the new chapter. LastChapterInsert must
		// not go backwards, and fresh must get an id other than Long.MAX_VALUE.
		long before = DBAdapter.LastChapterInsert;
		db.insertManga(going);
		assertTrue(DBAdapter.LastChapterInsert >= before && fresh.id != Long.MAX_VALUE);
		c = db.getNewChaptersCursor(going.id);
		assertEquals(1, c.getCount());
		c.close();
		going.calc();
		assertEquals(1, going.newChapterCount);
		assertNotNull(db.getChapterById(fresh.id));

		// Removing the manga must take its chapters and links with it, including the chapter
		// lookup by id.
		db.removeManga(going.id);
		c = db.getAllChaptersCursor(going.id);
		assertEquals(0, c.getCount());
		c.close();
		c = db.getAllLinksCategories(going.id, Long.MAX_VALUE);
		assertEquals(0, c.getCount());
		c.close();
		assertNull(db.getChapterById(fresh.id));
	}

	@Test
	public void clearSyncForgetsSyncState() {
		MangaItem manga = newManga("http://site.example/manga/synced", 0);
		// A nonzero sync date on the manga and a sync id on the category, both of which clearSync
		// must reset.
		manga.setDateLong(100L);
		db.insertManga(manga);
		CategoryItem category = new CategoryItem("Synced");
		category.syncId = 3;
		db.insertCategory(category);
		ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
		mangas.add(manga);

		db.clearSync(mangas);

		// clearSync resets the objects passed in as well as their rows, and categories get -1 as
		// their sync id.
		assertEquals(0, manga.dateLong);
		assertEquals(0, reload(manga.id).dateLong);
		ArrayList<CategoryItem> back = new ArrayList<CategoryItem>();
		CategoryItem.loadItemsFromDb(app, back, true);
		assertEquals(-1, CategoryItem.getBy("Synced", -1, back).syncId);
	}
}
