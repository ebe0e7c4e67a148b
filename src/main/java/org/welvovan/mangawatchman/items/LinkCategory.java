/*
 * Represents one link row between a manga and a category, holding both local ids and sync ids plus
 * a date and a removed flag. Rows are read from a Cursor in a fixed column order and written to
 * ContentValues without the local id. Each static getter scans a list and returns the first match,
 * or null when none matches.
 */
package org.welvovan.mangawatchman.items;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;

public class LinkCategory {
	public static final String KEY_MANGA_SYNC = "manga_sync";
	public static final String KEY_CATEGORY_SYNC = "category_sync";
	public static final String KEY_MANGA_ID = "manga_id";
	public static final String KEY_CATEGORY_ID = "category_id";
	public static final String KEY_DATE_LONG = "date_long";
	public static final String KEY_REMOVED = "removed";

	/**
	 * Long.MAX_VALUE until a database row supplies the id.
	 */
	public long id = Long.MAX_VALUE;

	public long mangaId;
	public long categoryId;
	public String mangaSync;
	/**
	 * Minus one until set from a category or a row.
	 */
	public int categorySync = -1;
	public long dateLong;
	public boolean removed = false;

	public LinkCategory() {
	}

	public LinkCategory(Cursor c) {
		loadFromDb(c);
	}

	/**
	 * Copies the local ids and sync ids from the pair; dateLong stays 0 and removed stays false.
	 */
	public LinkCategory(MangaItem manga, CategoryItem category) {
		mangaId = manga.id;
		categoryId = category.id;
		mangaSync = manga.syncId;
		categorySync = category.syncId;
	}

	/** DON'T CHANGE ORDER */
	public void loadFromDb(Cursor c) {
		// Columns are read by position: 0 id, 1 manga id, 2 category id, 3 manga sync, 4 category
		// sync, 5 date, 6 removed, where any value above zero counts as removed.
		int index = 0;
		id = c.getLong(index++);
		mangaId = c.getLong(index++);
		categoryId = c.getLong(index++);
		mangaSync = c.getString(index++);
		categorySync = c.getInt(index++);
		dateLong = c.getLong(index++);
		removed = c.getInt(index++) > 0;
	}

	public void saveToDb(ContentValues values) {
		values.put(KEY_MANGA_ID, mangaId);
		values.put(KEY_CATEGORY_ID, categoryId);
		values.put(KEY_MANGA_SYNC, mangaSync);
		values.put(KEY_CATEGORY_SYNC, categorySync);
		values.put(KEY_DATE_LONG, dateLong);
		// Written as 1 or 0, which the above-zero test in loadFromDb reads back.
		values.put(KEY_REMOVED, removed ? 1 : 0);
	}

	public static LinkCategory getBy(long mangaId, long categoryId, List<LinkCategory> linkCategory) {
		for (LinkCategory linkCategoryItem : linkCategory) {
			if (linkCategoryItem.mangaId == mangaId
					&& linkCategoryItem.categoryId == categoryId) {
				return linkCategoryItem;
			}
		}
		return null;
	}

	public static LinkCategory getBySync(String mangaSync, int categorySync,
			List<LinkCategory> linkCategory) {
		for (LinkCategory linkCategoryItem : linkCategory) {
			// equals is called on the argument, so a row whose mangaSync is null simply doesn't
			// match.
			if (mangaSync.equals(linkCategoryItem.mangaSync)
					&& linkCategoryItem.categorySync == categorySync) {
				return linkCategoryItem;
			}
		}
		return null;
	}

	public static LinkCategory getByCategoryId(long categoryId,
			List<LinkCategory> linkCategory) {
		for (LinkCategory linkCategoryItem : linkCategory) {
			// When several rows share a category, only the first in list order is returned.
			if (linkCategoryItem.categoryId == categoryId) {
				return linkCategoryItem;
			}
		}
		return null;
	}

	public static LinkCategory getByMangaId(long mangaId,
			List<LinkCategory> linkCategory) {
		for (LinkCategory linkCategoryItem : linkCategory) {
			if (linkCategoryItem.mangaId == mangaId) {
				return linkCategoryItem;
			}
		}
		return null;
	}

	public static LinkCategory getByLocalId(long linkCategoryLocalId,
			List<LinkCategory> linkCategoryItems) {
		for (LinkCategory linkCategoryItem : linkCategoryItems) {
			if (linkCategoryItem.id == linkCategoryLocalId) {
				return linkCategoryItem;
			}
		}
		return null;
	}
	
	public static void loadItemsFromDb(ApplicationEx app,
			ArrayList<LinkCategory> linksToCategory, long mangaId) {
		//cursor over the link rows of this manga
		Cursor c = app.DBAdapter.getAllLinksCategories(mangaId, Long.MAX_VALUE);
		try {
			if (c.moveToFirst()) {
				do {
					//for each cursor row add a LinkCategory item built from its column values
					LinkCategory linkCategoryItem = new LinkCategory(c);
					// Rows are appended; entries already in the list are kept.
					linksToCategory.add(linkCategoryItem);
				} while (c.moveToNext());
			}
		} finally {
			//for finishing of work with DB, the cursor must be closed
			DBAdapter.closeCursor(c);
		}
	}
}
