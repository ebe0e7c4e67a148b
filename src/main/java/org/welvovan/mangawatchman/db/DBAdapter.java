/*
 * Data access for the app's SQLite database. open() creates the helper and the writable db; db is
 * null before open() and after close(), so the instance methods work only between those calls.
 * Most instance methods delegate to static counterparts that take the database as a parameter, so
 * the same queries can run on another handle. Categories and category links are removed softly by
 * setting removed=1, and clearSync later deletes those rows outright. Sync progress is kept as
 * date_long values (and -1 sync ids), which are reset to start a full upload again.
 */
package org.welvovan.mangawatchman.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.CharacterItem;
import org.welvovan.mangawatchman.items.LinkCategory;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.stat.StatItem;

/**
 * The app's data access over MangaWatcherDBOpenHelper's schema. A row id of Long.MAX_VALUE marks
 * an item that is not stored yet: insert* stores it and sets its id, or updates the stored row.
 */
public class DBAdapter {
	public static final String TAG = "DBAdapter";
	public static final String DB_NAME = "manga_watcher.db";
	public static final int DB_VERSION = 40;
	public static final String T_MANGA = "t_manga";
	public static final String T_CHAPTER = "t_chapter";
	public static final String T_CATEGORY = "t_category";
	public static final String T_LINKS = "t_link_categs";
	public static final String T_STATS = "t_stats";
	public static final String T_PARSERS = "t_parsers";
	public static final String T_CHARACTER = "t_character";

	/** When chapters were last inserted; screens compare it to know they must reload. */
	public static long LastChapterInsert = 0;

	private final Context context;
	private MangaWatcherDBOpenHelper dbHelper;
	/**
	 * Public so callers can run their own queries on the open handle; null outside open() and
	 * close().
	 */
	public SQLiteDatabase db;

	public DBAdapter(Context context) {
		this.context = context;
	}

	public void open() {
		dbHelper = new MangaWatcherDBOpenHelper(context, DB_NAME, null, DB_VERSION);
		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		if (dbHelper != null)
			dbHelper.close();
		db = null;
	}

	public static void closeCursor(Cursor c) {
		if (c != null && !c.isClosed())
			c.close();
	}

	/**
	 * Turns every argument into selection text with String.valueOf, e.g. args(5L, true) gives
	 * {"5", "true"}; a null becomes "null".
	 */
	static String[] args(Object... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = String.valueOf(values[i]);
		return result;
	}

	static boolean hasColumn(SQLiteDatabase db, String table, String column) {
		// LIMIT 0 returns no rows but still describes the columns, so the schema is checked
		// without reading any data.
		Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
		try {
			return c.getColumnIndex(column) >= 0;
		} finally {
			closeCursor(c);
		}
	}

	/** Inserts values when id is Long.MAX_VALUE, else updates that row; gives the row id. */
	static long save(SQLiteDatabase db, String table, long id, ContentValues values) {
		// SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that value is
		// returned as the id.
		if (id == Long.MAX_VALUE)
			return db.insert(table, null, values);
		// Updating an id that has no row changes nothing, and the id is still returned unchanged.
		db.update(table, values, "_id=?", args(id));
		return id;
	}

	// ---- t_parsers

	public Cursor getAllParsers() {
		return db.query(T_PARSERS, null, null, null, null, null, "_id");
	}

	public long insertParser(long id, ContentValues values) {
		return save(db, T_PARSERS, id, values);
	}

	// ---- t_manga

	public static Cursor getAllMangaCursorProc(SQLiteDatabase db, boolean onlyOngoing) {
		// Ongoing means neither complete nor single; the two statuses are compared as their string
		// forms.
		if (onlyOngoing)
			return db.query(T_MANGA, null, "status<>? AND status<>?",
					args(BaseMangaItem.MANGA_STATUS_COMPLETE, BaseMangaItem.MANGA_STATUS_SINGLE), null, null, "_id");
		return db.query(T_MANGA, null, null, null, null, null, "_id");
	}

	public Cursor getAllMangaCursor(boolean onlyOngoing) {
		return getAllMangaCursorProc(db, onlyOngoing);
	}

	public Cursor getMangaCursor(long id) {
		return db.query(T_MANGA, null, "_id=?", args(id), null, null, null);
	}

	public boolean hasManga(String link) {
		Cursor c = db.query(T_MANGA, new String[] { "_id" }, "catalog=?", args(link), null, null, null);
		try {
			return c.moveToFirst();
		} finally {
			closeCursor(c);
		}
	}

	/**
	 * Stores the manga and those of its chapters that are new or changed. A manga stored for the
	 * first time gets its start date, and the chapters it came with count as the oldest ones.
	 */
	public static long insertMangaProc(SQLiteDatabase db, MangaItem manga) {
		// The manga and its chapters are written in one transaction, so an exception rolls back
		// the whole set.
		db.beginTransaction();
		try {
			if (manga.id == Long.MAX_VALUE && manga.StartDate == 0)
				manga.StartDate = System.currentTimeMillis();
			// Taken before save, because save replaces Long.MAX_VALUE with the new row id.
			boolean isNew = manga.id == Long.MAX_VALUE;
			ContentValues values = new ContentValues();
			manga.saveDb(values);
			manga.id = save(db, T_MANGA, manga.id, values);
			for (BaseChapterItem item : manga.Chapters) {
				ChapterItem chapter = (ChapterItem) item;
				// Example: with StartDate 1 000 000, an unsaved chapter dated 1 050 000 falls
				// inside the 60 000 ms margin and is marked oldest; one dated 1 070 000 is not.
				if (isNew && chapter.id == Long.MAX_VALUE && chapter.date <= manga.StartDate + 60000L)
					chapter.isOldest = true;
				// Chapters that are already stored and unmodified are skipped, so a full manga
				// save writes only what changed.
				if (chapter.id == Long.MAX_VALUE || chapter.getModify())
					insertChapterProc(db, chapter, manga.id);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return manga.id;
	}

	public long insertManga(MangaItem manga) {
		return insertMangaProc(db, manga);
	}

	/** Removes the manga with its chapters, category links and characters. */
	public void removeManga(long id) {
		// Dependent rows are deleted before the manga row, but not inside a transaction.
		db.delete(T_CHAPTER, "manga_id=?", args(id));
		db.delete(T_LINKS, "manga_id=?", args(id));
		db.delete(T_CHARACTER, "manga_id=?", args(id));
		db.delete(T_MANGA, "_id=?", args(id));
	}

	/** Forgets every sync date and sync id, so the library uploads again after a new sign-in. */
	public void clearSync(List<MangaItem> mangas) {
		ContentValues values = new ContentValues();
		values.put(MangaItem.KEY_DATE_LONG, 0);
		db.update(T_MANGA, values, null, null);
		for (MangaItem manga : mangas)
			manga.dateLong = 0;
		values = new ContentValues();
		values.put(ChapterItem.KEY_DATE_LONG, 0);
		db.update(T_CHAPTER, values, null, null);
		// Rows already marked removed are deleted outright here; every remaining category gets
		// sync id -1.
		db.delete(T_CATEGORY, "removed=1", null);
		values = new ContentValues();
		values.put(CategoryItem.KEY_SYNC, -1);
		db.update(T_CATEGORY, values, null, null);
		db.delete(T_LINKS, "removed=1", null);
		values = new ContentValues();
		values.put(LinkCategory.KEY_DATE_LONG, 0);
		values.put(LinkCategory.KEY_CATEGORY_SYNC, -1);
		db.update(T_LINKS, values, null, null);
		values = new ContentValues();
		values.put(StatItem.KEY_DATE_LONG, 0);
		db.update(T_STATS, values, null, null);
	}

	// ---- t_chapter

	public static Cursor getAllChaptersCursorProc(SQLiteDatabase db, long mangaId) {
		return db.query(T_CHAPTER, null, "manga_id=?", args(mangaId), null, null, "_id");
	}

	public Cursor getAllChaptersCursor(long mangaId) {
		return getAllChaptersCursorProc(db, mangaId);
	}

	public ChapterItem getChapterById(long id) {
		// The LEFT JOIN still loads a chapter whose manga row is gone; its hash is then made from
		// an empty link.
		Cursor c = db.rawQuery("SELECT c.*, m.catalog FROM t_chapter c LEFT JOIN t_manga m ON m._id=c.manga_id WHERE c._id=?", args(id));
		try {
			if (!c.moveToFirst())
				return null;
			String link = c.getString(c.getColumnIndex("catalog"));
			ChapterItem chapter = new ChapterItem(BaseMangaItem.makeHash(link == null ? "" : link));
			chapter.loadDb(c, true);
			return chapter;
		} finally {
			closeCursor(c);
		}
	}

	static long insertChapterProc(SQLiteDatabase db, ChapterItem chapter, long mangaId) {
		boolean isNew = chapter.id == Long.MAX_VALUE;
		ContentValues values = new ContentValues();
		chapter.saveDb(values, mangaId);
		chapter.id = save(db, T_CHAPTER, chapter.id, values);
		// Only a newly inserted chapter bumps LastChapterInsert; updates of stored chapters do
		// not.
		if (isNew)
			LastChapterInsert = System.currentTimeMillis();
		return chapter.id;
	}

	public long insertChapter(ChapterItem chapter, Long mangaId) {
		return insertChapterProc(db, chapter, mangaId);
	}

	public void insertChapterAfterDownload(ChapterItem chapter) {
		ContentValues values = new ContentValues();
		// Writes only the fields saveAfterDownloadDb fills, leaving the rest of the row as it is.
		chapter.saveAfterDownloadDb(values);
		db.update(T_CHAPTER, values, "_id=?", args(chapter.id));
	}

	/** The manga's new chapters, as MangaItem.calc counts them. */
	public Cursor getNewChaptersCursor(long mangaId) {
		// Seven days in milliseconds is 604 800 000. Booleans are stored as the text "true", and
		// IFNULL makes a null flag count as not set.
		long date7 = System.currentTimeMillis() - 7 * 24 * 3600 * 1000L;
		return db.query(T_CHAPTER, null, "manga_id=? AND IFNULL(is_read,'')<>? AND IFNULL(is_favorite,'')<>? AND date>=?",
				args(mangaId, true, true, date7), null, null, "date");
	}

	/** The chapters that updates brought (not those a manga came with), newest first; Long.MAX_VALUE for every manga. */
	public Cursor getChaptersRecieveUpdate(long mangaId) {
		// Ordered newest first; chapters with the same date are ordered by the higher id first.
		if (mangaId == Long.MAX_VALUE)
			return db.query(T_CHAPTER, null, "IFNULL(is_favorite,'')<>?", args(true), null, null, "date DESC, _id DESC");
		return db.query(T_CHAPTER, null, "IFNULL(is_favorite,'')<>? AND manga_id=?", args(true, mangaId), null, null, "date DESC, _id DESC");
	}

	/**
	 * The chapters whose read state has the given sync date (0: changed since the last sync), and
	 * the read ones never synced (a lower date).
	 */
	public Cursor getChaptersUnsync(int dateLong) {
		// The translators column holds the read-sync date as text and is cast for comparison; a
		// null counts as -1. Example: dateLong 5 selects rows holding "5", plus read rows whose
		// value is null or below 5.
		return db.query(T_CHAPTER, null, "translators=? OR (is_read=? AND IFNULL(CAST(translators AS INTEGER),-1)<CAST(? AS INTEGER))",
				args(dateLong, true, dateLong), null, null, "_id");
	}

	public long getChaptersMaxReadedDate() {
		Cursor c = db.rawQuery("SELECT MAX(CAST(translators AS INTEGER)) FROM t_chapter", null);
		try {
			// MAX over an empty table gives NULL, which yields 0; a negative maximum is clamped to
			// 0.
			return (c.moveToFirst() && !c.isNull(0)) ? Math.max(c.getLong(0), 0) : 0;
		} finally {
			closeCursor(c);
		}
	}

	/** Applies read states the server sent: each item names a chapter by its hash. */
	public void updateReadedChapters(JSONArray items) {
		db.beginTransaction();
		try {
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				// Entries that are not objects or have no hash are skipped; an entry with neither
				// field produces no update.
				if (item == null || !item.has("hash"))
					continue;
				ContentValues values = new ContentValues();
				// is_read is stored as the text "true" or "false", matching the args(true)
				// comparisons in the chapter queries.
				if (item.has("is_read"))
					values.put(ChapterItem.KEY_IS_READ, String.valueOf(GlobalTypeUtils.getBoolDef(item.optString("is_read"), false)));
				if (item.has("date_long"))
					values.put(ChapterItem.KEY_DATE_LONG, item.optLong("date_long"));
				// The hash is matched against the report_id column.
				if (values.size() > 0)
					db.update(T_CHAPTER, values, "report_id=?", args(item.optString("hash")));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void updateReadedChapter(String hashId, long dateLong) {
		ContentValues values = new ContentValues();
		values.put(ChapterItem.KEY_DATE_LONG, dateLong);
		db.update(T_CHAPTER, values, "report_id=?", args(hashId));
	}

	// ---- t_category

	public static boolean getCategoriesExist(SQLiteDatabase db) {
		// Looks the table up in sqlite_master, so the check works even when the table does not
		// exist.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", args(T_CATEGORY));
		try {
			return c.moveToFirst();
		} finally {
			closeCursor(c);
		}
	}

	/** Categories in their order; removed ones only with showRemoved (or when the table has no such column yet). */
	public static Cursor getAllCategoriesCursorProc(SQLiteDatabase db, boolean showRemoved, String orderBy) {
		// The column checks let the query run on a schema that lacks _order or removed.
		if (orderBy == null)
			orderBy = hasColumn(db, T_CATEGORY, CategoryItem.KEY_ORDER) ? "_order, _id" : "_id";
		if (!showRemoved && hasColumn(db, T_CATEGORY, CategoryItem.KEY_REMOVED))
			return db.query(T_CATEGORY, null, "removed IS NULL OR removed=0", null, null, null, orderBy);
		return db.query(T_CATEGORY, null, null, null, null, null, orderBy);
	}

	public Cursor getAllCategories(boolean showRemoved) {
		return getAllCategoriesCursorProc(db, showRemoved, null);
	}

	public static long insertCategoryProc(SQLiteDatabase db, CategoryItem category) {
		ContentValues values = new ContentValues();
		category.SaveDB(values);
		category.id = save(db, T_CATEGORY, category.id, values);
		// Modify is cleared only after a save that did not throw.
		category.Modify = false;
		return category.id;
	}

	public long insertCategory(CategoryItem category) {
		return insertCategoryProc(db, category);
	}

	/** Marks the category and its links removed; sync deletes them on the server. */
	public void removeCategory(Long id) {
		ContentValues values = new ContentValues();
		values.put(CategoryItem.KEY_REMOVED, 1);
		db.update(T_CATEGORY, values, "_id=?", args(id));
		// Long.MAX_VALUE for the id and the manga selects every link of the category; they are
		// marked removed, not deleted.
		removeLinkToCategories(Long.MAX_VALUE, Long.MAX_VALUE, id, false);
	}

	// ---- t_character

	/** Stores the character with its manga (mangaId) and sets its id. */
	public long insertCharacter(CharacterItem character) {
		ContentValues values = new ContentValues();
		values.put(CharacterItem.KEY_NAME, character.name);
		values.put(CharacterItem.KEY_SUMMARY, character.summary);
		values.put(CharacterItem.KEY_COVER, character.cover);
		values.put(CharacterItem.KEY_COVER_FILE, character.file);
		values.put(CharacterItem.KEY_LINK, character.link);
		values.put("manga_id", character.mangaId);
		// The saved id is written back to the character and returned.
		return character.id = save(db, T_CHARACTER, character.id, values);
	}

	// ---- t_link_categs

	/** Links of a manga and/or a category, removed ones too; Long.MAX_VALUE matches any. */
	public static Cursor getAllLinksCategoriesProc(SQLiteDatabase db, long mangaId, long categoryId) {
		ArrayList<String> where = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		if (mangaId != Long.MAX_VALUE) {
			where.add("manga_id=?");
			values.add(String.valueOf(mangaId));
		}
		if (categoryId != Long.MAX_VALUE) {
			where.add("category_id=?");
			values.add(String.valueOf(categoryId));
		}
		// Removed links are included; callers filter on the removed column themselves.
		return db.query(T_LINKS, new String[] { "_id", LinkCategory.KEY_MANGA_ID, LinkCategory.KEY_CATEGORY_ID,
				LinkCategory.KEY_MANGA_SYNC, LinkCategory.KEY_CATEGORY_SYNC, LinkCategory.KEY_DATE_LONG,
				LinkCategory.KEY_REMOVED }, where.isEmpty() ? null : android.text.TextUtils.join(" AND ", where),
				values.toArray(new String[0]), null, null, "_id");
	}

	public Cursor getAllLinksCategories(long mangaId, long categoryId) {
		return getAllLinksCategoriesProc(db, mangaId, categoryId);
	}

	static long insertLinkProc(SQLiteDatabase db, LinkCategory link) {
		ContentValues values = new ContentValues();
		link.saveToDb(values);
		link.id = save(db, T_LINKS, link.id, values);
		return link.id;
	}

	public long insertLinkToCategories(LinkCategory link) {
		return insertLinkProc(db, link);
	}

	public static void insertLinksToCategories(SQLiteDatabase db, ArrayList<LinkCategory> links) {
		db.beginTransaction();
		try {
			for (LinkCategory link : links)
				insertLinkProc(db, link);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void insertLinksToCategories(ArrayList<LinkCategory> links) {
		insertLinksToCategories(db, links);
	}

	/**
	 * Removes the link with this id, or those of a manga and/or category (Long.MAX_VALUE matches
	 * any). fully deletes the rows; otherwise they are marked removed, for sync to remove them on
	 * the server.
	 */
	public void removeLinkToCategories(long id, long mangaId, long categoryId, boolean fully) {
		ArrayList<String> where = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		if (id != Long.MAX_VALUE) {
			where.add("_id=?");
			values.add(String.valueOf(id));
		}
		if (mangaId != Long.MAX_VALUE) {
			where.add("manga_id=?");
			values.add(String.valueOf(mangaId));
		}
		if (categoryId != Long.MAX_VALUE) {
			where.add("category_id=?");
			values.add(String.valueOf(categoryId));
		}
		// With no criteria the method returns without doing anything, so an all-Long.MAX_VALUE
		// call cannot touch every row.
		if (where.isEmpty())
			return;
		String selection = android.text.TextUtils.join(" AND ", where);
		String[] selectionArgs = values.toArray(new String[0]);
		if (fully) {
			db.delete(T_LINKS, selection, selectionArgs);
		} else {
			ContentValues cv = new ContentValues();
			cv.put(LinkCategory.KEY_REMOVED, 1);
			db.update(T_LINKS, cv, selection, selectionArgs);
		}
	}

	// ---- t_stats

	/** Stats of a kind, year, month and manga (the reserve column); 0 matches any. */
	public static ArrayList<StatItem> getStatItems(SQLiteDatabase db, int kind, int year, int month, long reserve) {
		// Each nonzero argument adds one condition; e.g. kind 2 and all others 0 give "kind=?"
		// with {"2"}.
		ArrayList<String> where = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		if (kind != 0) {
			where.add("kind=?");
			values.add(String.valueOf(kind));
		}
		if (year != 0) {
			where.add("year=?");
			values.add(String.valueOf(year));
		}
		if (month != 0) {
			where.add("month=?");
			values.add(String.valueOf(month));
		}
		if (reserve != 0) {
			where.add("reserve=?");
			values.add(String.valueOf(reserve));
		}
		return loadStats(db.query(T_STATS, null, where.isEmpty() ? null : android.text.TextUtils.join(" AND ", where),
				values.toArray(new String[0]), null, null, "_id"));
	}

	/**
	 * Always closes the cursor, even if loadDb throws; an empty cursor gives an empty list.
	 */
	static ArrayList<StatItem> loadStats(Cursor c) {
		ArrayList<StatItem> items = new ArrayList<StatItem>();
		try {
			if (c.moveToFirst()) {
				do {
					StatItem item = new StatItem();
					item.loadDb(c);
					items.add(item);
				} while (c.moveToNext());
			}
		} finally {
			closeCursor(c);
		}
		return items;
	}

	public static void insertStatItems(SQLiteDatabase db, ArrayList<StatItem> items) {
		db.beginTransaction();
		try {
			for (StatItem item : items) {
				ContentValues values = new ContentValues();
				item.saveDb(values);
				// New ids are written back into the items, so saving the same list again updates
				// the rows instead of duplicating them.
				item.id = save(db, T_STATS, item.id, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public ArrayList<StatItem> getStat(int kind, int year, int month, long reserve) {
		return getStatItems(db, kind, year, month, reserve);
	}

	public boolean getStatsAnySynced() {
		// A limit of one row is enough to know whether any stat has been synced.
		Cursor c = db.query(T_STATS, new String[] { "_id" }, "date_long>0", null, null, null, null, "1");
		try {
			return c.moveToFirst();
		} finally {
			closeCursor(c);
		}
	}

	public ArrayList<StatItem> getStatsUnsynced() {
		// A null or non-positive date_long marks a stat that has never been synced.
		return loadStats(db.query(T_STATS, null, "date_long IS NULL OR date_long<=0", null, null, null, "_id"));
	}

	public void insertStats(ArrayList<StatItem> items) {
		insertStatItems(db, items);
	}
}
