/*
 * Builds and migrates the SQLite schema for stored manga, chapters, categories, characters,
 * popular titles, stats, parsers and manga-to-category links. onCreate runs every table create
 * statement and then adds the chapter indexes. For an old version below 23, onUpgrade reads manga
 * and categories into memory, drops and recreates the tables, and reinserts the rows. For later
 * versions it applies changes keyed on oldVersion thresholds, and each later block relies on the
 * blocks above it having run in the same pass. Helper methods read rows through DBAdapter cursors
 * and close each cursor in a finally block.
 */
package org.welvovan.mangawatchman.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.welvovan.common.DebugUtils;
import org.welvovan.mangawatchman.helpers.SortHelper;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.LinkCategory;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.helper.ItemHelper;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.parser.ParserMangaHere;
import org.welvovan.mangawatchman.stat.StatItem;

public class MangaWatcherDBOpenHelper extends SQLiteOpenHelper {
	
	/**
	 * Shared column list for t_manga and t_poplar, appended after the table name, so both tables
	 * get identical columns and any change here affects both.
	 */
	private static String MANGA_TEMPLATE = " (_id integer primary key autoincrement, "
		+ "parser_id long, "
		+ "title text not null, "
		+ "author text, "
		+ "directory text, "
		+ "catalog text, "
		+ "image_filename text, "
		+ "image text, "
		+ "description text, "
		+ "uniq text, "
		+ "last_update long, "
		+ "start_date long, "
		+ "last_read long, "
		+ "mature int, "
		+ "rating int, "
		+ "status int, "
		+ "reading_direction int, "
	    + "genre text, "
	    + "categs text );";
	
	/**
	 * Unlike the character, popular, stats, parser and link tables, the manga, chapter and
	 * category creates have no "if not exists". They only run from onCreate, on a fresh database
	 * or after those tables were dropped.
	 */
	private static final String DB_CREATE_MANGA = "create table t_manga" + MANGA_TEMPLATE;
	private static final String DB_CREATE_POPULAR = "create table if not exists t_poplar" + MANGA_TEMPLATE;	
	private final static String DB_CREATE_CHAPTER = "create table t_chapter (_id integer primary key autoincrement, "
		+ "manga_id long, "
		+ "title text, "
		+ "translators text, "		
		+ "dir text, "
		+ "store_dir text, "
		+ "pages text, "
		+ "date long, "	
		+ "is_read text, "
		+ "is_bookmark text, "
		+ "is_favorite text, "
		+ "page_index int, "
		+ "start_dt long, "
		+ "end_dt long, "
		+ "report_id int );";
	
	private final static String DB_CREATE_CATEGORY = "create table t_category (_id integer primary key autoincrement, "
		+ "title text, "
		+ "genres text, "
		+ "_order long, "
		+ "is_default int, "
		+ "sync_date int, "
		+ "removed int ); ";
	
	private final static String DB_CREATE_CHARS = "create table if not exists t_character (_id integer primary key autoincrement, "
		+ "name text, "
		+ "summary text, "
		+ "cover text, "
		+ "file text, "
		+ "link text, "
		+ "manga_list text, "
		+ "manga_id text ); ";	
	
	
	private final static String DB_CREATE_STATS = "create table if not exists t_stats (_id integer primary key autoincrement, "
		+ "kind int, "
		+ "period long, "
		+ "year int, "
		+ "month int, "
		+ "day int, "
		+ "date long, "
		+ "reserve text, "	
		+ "date_long long ); ";
	
	private final static String DB_CREATE_PARSERS = "create table if not exists t_parsers (_id integer primary key autoincrement, "
		+ "uri text, "
		+ "config_link text, "
		+ "dump_link text, "
		+ "parser_id long, "
		+ "title text, "
		+ "catalog text, "
		+ "folder text, "
		+ "logo text, "
		+ "is_mature int, "		
		+ "lang text, "
		+ "prefs text, "
		+ "email text, "
		+ "reserve1 text, "
		+ "reserve2 text); ";
	
	private final static String DB_CREATE_LINK_CATEGORY = "create table if not exists t_link_categs (_id integer primary key autoincrement, "
		+ "manga_id long, "
		+ "category_id long, "
		+ "manga_sync text, "
		+ "category_sync int, "
		+ "date_long long, "
		+ "removed int ); ";
	
	public MangaWatcherDBOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {				
		DebugUtils.Logging(1, "DBAdapter","Create db manga_watcher.db");
		
		db.execSQL(DB_CREATE_MANGA);
		db.execSQL(DB_CREATE_CHAPTER);
		db.execSQL(DB_CREATE_CATEGORY);
		db.execSQL(DB_CREATE_CHARS);
		db.execSQL(DB_CREATE_POPULAR);
		db.execSQL(DB_CREATE_STATS);
		db.execSQL(DB_CREATE_PARSERS);
		db.execSQL(DB_CREATE_LINK_CATEGORY);		
		createIndexes(db);
	}
	
	/**
	 * Each index uses "if not exists", so this can run again at the end of every stepwise upgrade
	 * without failing on indexes that are already there.
	 */
	void createIndexes(SQLiteDatabase db) {
		db.execSQL("CREATE INDEX if not exists chapters_by_manga ON t_chapter(manga_id);");
		db.execSQL("CREATE INDEX if not exists chapters_hash ON t_chapter(report_id);");
		db.execSQL("CREATE INDEX if not exists chapters_sync ON t_chapter(translators);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		Log.i("DBAdapter", "Upgrading from version " + 
                oldVersion + " to " +
                newVersion + ", which will destroy all old data");
		
		// Versions below 23 take the full rebuild path instead, and none of the stepwise blocks
		// below run for them.
		if (oldVersion < 23) {
			upgradeFromLower(db);
		} else {		
			
			// Only an exact old version of 29 drops t_parsers, so the create below rebuilds it
			// with the current columns.
			if (oldVersion == 29) {
				db.execSQL("DROP TABLE IF EXISTS t_parsers");
			}

			// These creates all use "if not exists", so on an upgrade they only add the tables
			// missing from the old schema and leave existing ones untouched.
			db.execSQL(DB_CREATE_CHARS);
			db.execSQL(DB_CREATE_POPULAR);
			db.execSQL(DB_CREATE_STATS);
			db.execSQL(DB_CREATE_PARSERS);
			db.execSQL(DB_CREATE_LINK_CATEGORY);
			
			// Thresholds use <=, so one upgrade passes every later block in order. For example,
			// old version 33 adds removed, rebuilds the links, fixes their sync ids, adds
			// date_long and converts stats.
			if (oldVersion <= 32) {				
				db.execSQL("ALTER TABLE t_category ADD COLUMN sync_date INTEGER DEFAULT -1");
			}
			
			if (oldVersion <= 33) {
				db.execSQL("ALTER TABLE t_category ADD COLUMN removed INTEGER DEFAULT 0");
			}
			
			if (oldVersion <= 34) {
				// This drop has no "if exists" but cannot fail, because the link table was created
				// above if it was missing. makeLinksToCategories then recreates the table and
				// fills it.
				db.execSQL("DROP TABLE t_link_categs");
				
				makeLinksToCategories(db);
			}
			
			// Rewrites each link's mangaSync to its manga's current syncId. The manga list is
			// sorted by local id so findItemFromSortList can search it with the same comparator.
			// Links whose manga is not found, or whose sync id already matches, are left as they
			// are.
			if (oldVersion <= 37) {				
				// t_link_categs - used sync-id;
				ArrayList<MangaItem> mangas = loadMangaItems(db);
				Collections.sort(mangas, SortHelper.comparatorByLocalId);				
				
				Cursor c = DBAdapter.getAllLinksCategoriesProc(db, Long.MAX_VALUE, Long.MAX_VALUE);
				try {
					if (c.moveToFirst()) {
						MangaItem searchItem = new MangaItem();
						ArrayList<LinkCategory> linksToSave = new ArrayList<LinkCategory>();
						do {
							LinkCategory lnk = new LinkCategory(c);
							searchItem.id = lnk.mangaId;
							MangaItem item = SortHelper.findItemFromSortList(searchItem, mangas, SortHelper.comparatorByLocalId);
							if (item != null && !lnk.mangaSync.equals(item.syncId)) {
								lnk.mangaSync = item.syncId;
								linksToSave.add(lnk);
								Log.d("DB_DB_Convert", "[CONVERT] Link " + item.Title);
							}
						} while (c.moveToNext());		
					
						// Only changed links are written back, and only when at least one link
						// changed.
						if (linksToSave.size() > 0) {
							DBAdapter.insertLinksToCategories(db, linksToSave);
						}
					}
				} finally {
					DBAdapter.closeCursor(c);
				}
			}
			
			if (oldVersion <= 38) {
				db.execSQL("ALTER TABLE t_stats ADD COLUMN date_long LONG DEFAULT 0");
			}
			
			
			// All stat rows are read first, then the table is dropped and recreated. Each row is
			// then given a date at local midnight of its stored year, month and day, and
			// reinserted.
			if (oldVersion <= 39) {
				ArrayList<StatItem> items = DBAdapter.getStatItems(db, 0, 0, 0, 0L);
				
				db.execSQL("DROP TABLE IF EXISTS t_stats");
		        db.execSQL(DB_CREATE_STATS);
		        
		        // The time fields are zeroed once, and the later three-argument set changes only
		        // year, month and day. So each computed date lands at midnight.
		        Calendar cal = Calendar.getInstance();
		        cal.set(Calendar.HOUR_OF_DAY, 0);
		        cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);		        
		        
		        for (StatItem item : items) {
		        	// Stored years are offset from 1900, so a stored 100 becomes 2000, while the
		        	// month goes to Calendar unchanged as a zero-based value.
		        	cal.set(item.year + 1900, item.month, item.day);
		        	// The id is reset to Long.MAX_VALUE before reinsertion, the same way manga,
		        	// chapters and categories are reset in the full rebuild.
		        	item.id = Long.MAX_VALUE;
		        	item.date = cal.getTimeInMillis();
		        }
		        
		        DBAdapter.insertStatItems(db, items);		        
			}

			createIndexes(db);
		}
	}
	
	/**
	 * Loads every category first so that each manga's category ids can be checked against them.
	 * Ids 0 and Long.MAX_VALUE are skipped, as are ids with no matching category.
	 */
	void makeLinksToCategories(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_LINK_CATEGORY);						
		
		ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();			
		Cursor c = DBAdapter.getAllCategoriesCursorProc(db, false, null);
		try {
			if (c.moveToFirst()) {
				do {
					categories.add(new CategoryItem(c));
				} while (c.moveToNext());
			}
		} finally {
			DBAdapter.closeCursor(c);			
		}
		
		c = DBAdapter.getAllMangaCursorProc(db, false);
		 
		try {
			ArrayList<LinkCategory> links = new ArrayList<LinkCategory>();
			if (c.moveToFirst()) {
				do {
					MangaItem mItem =  MangaItemHelper.CreateMangaItemFromDb(c, false);
					
					for (Long categoryId : mItem.categories) {
						if (!categoryId.equals(0L) && !categoryId.equals(Long.MAX_VALUE)) {
							CategoryItem category = CategoryItem.getByLocalId(categoryId, categories);
							if (category != null) {
								LinkCategory link = new LinkCategory();
								link.mangaId = mItem.id;
								link.mangaSync = mItem.syncId;
								link.categoryId = categoryId;
								
								links.add(link);														
							}
						}
					}					
					
					// Links are flushed in batches once more than 10 are pending, and the list is
					// cleared. The check after the loop writes any remainder, for example 3
					// leftover links.
					if (links.size() > 10) {
						DBAdapter.insertLinksToCategories(db, links);
						links.clear();
					}

				} while (c.moveToNext());	
				
				if (links.size() > 0) {
					DBAdapter.insertLinksToCategories(db, links);
				}
			}
		} finally {
			DBAdapter.closeCursor(c);
		}
	}
	
	/**
	 * Reads every manga and attaches its chapters, so callers get full in-memory items that
	 * survive dropping the tables.
	 */
	static ArrayList<MangaItem> loadMangaItems (SQLiteDatabase db) {
		ArrayList<MangaItem> mItems = new ArrayList<MangaItem>();				
		Cursor c = DBAdapter.getAllMangaCursorProc(db, false);
		 
		try {			
			if (c.moveToFirst())  {
				do {					
					MangaItem mItem = MangaItemHelper.CreateMangaItemFromDb(c, false);
					Log.i("DBAdapter", "+Manga=" +mItem.Title + " ParserID=" + mItem.parserId);
					
					Cursor cursor_ch = DBAdapter.getAllChaptersCursorProc(db, mItem.id);
					try {
						// A chapter is marked oldest when its date is no later than one minute
						// after the manga's start date. For example, a start of 1,000,000 ms gives
						// a cutoff of 1,060,000.
						long one_minute_from_start =  mItem.StartDate + 60000L;
						if (cursor_ch.moveToFirst()) {
							do {																						
								ChapterItem chItem = ItemHelper.CreateChapterItemFromDb(cursor_ch, true);
								chItem.isOldest = chItem.date <= one_minute_from_start;
								
								// MangaHere chapters stored as html are dropped
								if ((mItem.parserId == ParserMangaHere.ID) && 
									(chItem.storeDir.endsWith("html/"))) {
										chItem.remove(mItem.parserId);
										Log.v("DBAdapter", "Remove Chapter:" + chItem.title+ "(" + mItem.Title + ")");
								} else {
									mItem.Chapters.add(chItem);
								}
								
							} while (cursor_ch.moveToNext());
						}
					} finally {
						DBAdapter.closeCursor(cursor_ch);
					}
					
					mItems.add(mItem);
			
				} while (c.moveToNext());
			}
		} finally {
			DBAdapter.closeCursor(c);
		}
		return mItems;
	}
	
	/**
	 * Reads all manga, plus categories when that table exists, before dropping anything. The reads
	 * must come first because onCreate recreates empty tables.
	 */
	void upgradeFromLower(SQLiteDatabase db) {
		ArrayList<MangaItem> mangas = loadMangaItems(db);
		ArrayList<CategoryItem> catItems = new ArrayList<CategoryItem>();
		
		// Categories are read and later reinserted only when the table exists. Otherwise catItems
		// stays empty and the reinsert step is skipped.
		boolean isCatExist = DBAdapter.getCategoriesExist(db);
		
		if (isCatExist) {
			Cursor cursor = DBAdapter.getAllCategoriesCursorProc(db, false, "_id");
			try {
				if (cursor.moveToFirst()) {
					do {
						catItems.add(new CategoryItem(cursor));
					}
					while (cursor.moveToNext());
				}
			}
			finally {
				DBAdapter.closeCursor(cursor);
			}
		}
		
		db.execSQL("DROP TABLE IF EXISTS t_manga");
        db.execSQL("DROP TABLE IF EXISTS t_chapter");
        db.execSQL("DROP TABLE IF EXISTS t_category");
	
        // onCreate recreates all eight tables and the indexes. The character, popular, stats,
        // parser and link creates do nothing if those tables survived, since only three tables
        // were dropped.
        onCreate(db);        
        
        for (MangaItem manga : mangas) {
        	// Manga and chapter ids are reset before insertion, and the title is passed back
        	// through setTitle.
        	manga.id = Long.MAX_VALUE;

			manga.setTitle(manga.Title);
			
			for (int j = 0; j < manga.Chapters.size(); ++j) {
				ChapterItem chItem = (ChapterItem)manga.Chapters.get(j);
				chItem.id = Long.MAX_VALUE;
				
				// Downloaded chapters get their start and end times set. The rest have their title
				// passed back through setTitle.
				if (chItem.checkDownload(manga.parserId)) {
					chItem.setStartDt();
					chItem.setEndDt();
				} else {
					chItem.setTitle(chItem.title);
				}									
			} 
			
			DBAdapter.insertMangaProc(db, manga);
			// Each manga's chapters are cleared right after it is inserted, and the manga list is
			// cleared after the loop.
			manga.Chapters.clear();
        }
        
        mangas.clear();
        
        if (isCatExist) {
	        for (CategoryItem item : catItems) {
	        	item.id = Long.MAX_VALUE;
	        	DBAdapter.insertCategoryProc(db, item);
	        }
	        
	        catItems.clear();
        }
	}
}
