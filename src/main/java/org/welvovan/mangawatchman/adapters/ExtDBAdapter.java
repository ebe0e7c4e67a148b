/*
 * Holds, as public constants, the database file name, table names, key columns and schema version
 * for the app's SQLite store. It also keeps a database handle that close releases.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class ExtDBAdapter {
	public static final String TAG = "MangaWatcherExtDBAdapter";
	public static final String KEY_ID = "_id";
	public static final String KEY_MANGA_KEY = "manga_id";
	public static final String KEY_CHAPTER_KEY = "chapter_id";
	

	public static final String DB_NAME = "manga_watcher.db";
	public static final String DB_TABLE_MANGA = "t_manga";
	public static final String DB_TABLE_CHAPTER = "t_chapter";
	public static final int DB_VERSION = 1;
	
	private SQLiteDatabase db;
	
	public ExtDBAdapter (Context _context) {
		
	}
	
	public void open() {
		
	}
	
	/**
	 * Skips the call while no database handle has been assigned.
	 */
	public void close() {
		if (db != null)
			db.close();
	}
}
