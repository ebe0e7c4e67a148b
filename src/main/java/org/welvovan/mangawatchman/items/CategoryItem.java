/*
 * Represents one category row. LoadDB reads it from a cursor by column position, SaveDB writes it
 * to ContentValues by column key, and the setters mark Modify. Static helpers find a category in a
 * list by title, sync id or local id. The loadItemsFromDb overloads read the category rows either
 * into the application's shared category list, whose addCategory notifies its listener, or into a
 * caller's list.
 */
package org.welvovan.mangawatchman.items;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;

public class CategoryItem {
	public final static String KEY_TITLE = "title";
	public final static String KEY_GENRES = "genres";
	public final static String KEY_ORDER = "_order";
	public final static String KEY_DEFAULT = "is_default";
	public final static String KEY_SYNC = "sync_date";
	public final static String KEY_REMOVED = "removed";

	public final static long SEARCH_ID = 10000;
	public final static long UNSORTED_ID = 0;

	/**
	 * Set by the title-only constructor and by the setters; the cursor and id constructors leave
	 * it false.
	 */
	public boolean Modify = false;

	public Long id = Long.MAX_VALUE;
	public String Title = "";
	private String mGenres = "";
	public Long Order = 0L;
	public boolean isDefault = false;
	
	public int syncId = -1;
	public boolean removed = false;
	
	public CategoryItem(Cursor cursor) {
		LoadDB(cursor);
	}

	public CategoryItem(Long _id, String title) {
		id = _id;
		Title = title;
	}

	public CategoryItem(String _title) {
		Title = _title;
		Modify = true;
	}
	
	public void setTitle(String title) {
		Title = title;
		Modify = true;
	}

	public void setOrder(long value) {
		Order = value;
		Modify = true;
	}
	
	public void setIsDefault(boolean value) {
		isDefault = value;
		Modify = true;
	}

	/**
	 * Column 0 is the id and column 1 the title. With fewer than five columns, Order takes the id
	 * and everything else keeps its default. With five or more it reads genres (2), order (3) and
	 * the default flag (4, where only 1 counts as true). Above five columns it also reads the sync
	 * id (5) and removed (6, where any positive value counts).
	 */
	public void LoadDB(Cursor dbCursor) {
		int countCols = dbCursor.getColumnCount();
		id = dbCursor.getLong(0);
		Title = dbCursor.getString(1);
		if (countCols < 5) {
			Order = id;
		} else {
			mGenres = dbCursor.getString(2);
			Order = dbCursor.getLong(3);
			isDefault = (dbCursor.getInt(4) == 1);
			if (dbCursor.getColumnCount()>5){
				syncId = dbCursor.getInt(5);
				this.removed = (dbCursor.getInt(6) > 0);
			}
		}
	}

	/**
	 * The id is not written, and booleans are stored as 1 or 0.
	 */
	public void SaveDB(ContentValues data) {
		data.put(KEY_TITLE, Title);
		data.put(KEY_GENRES, mGenres);
		data.put(KEY_ORDER, Order);
		data.put(KEY_DEFAULT, isDefault ? 1 : 0);
		data.put(KEY_SYNC, syncId);
		data.put(KEY_REMOVED, this.removed ? 1 : 0);
	}


	public static CategoryItem getBy(String title, int syncId, List<CategoryItem> list) {
		if (title!=null)
			title = title.trim();
		for (CategoryItem item : list) {
			// && binds tighter than ||, so an item matches on the trimmed title ignoring case, or,
			// when syncId is positive, on an equal syncId. Stored titles are not trimmed, and the
			// first match in list order wins.
			if (title!=null && item.Title.equalsIgnoreCase(title) || syncId > 0 && item.syncId == syncId)
				return item;
		}
		return null;
	}
	
	public static CategoryItem getBySyncId(int syncId, List<CategoryItem> list) {
		for (CategoryItem item : list) {
			if (item.syncId == syncId)
				return item;
		}
		return null;
	}
	
	public static CategoryItem getByLocalId(long localId, List<CategoryItem> list) {
		for (CategoryItem item : list) {
			if (item.id == localId)
				return item;
		}
		return null;
	}
	
	/**
	 * Returns the 1-based position among loaded rows of the last default category, or -1 if there
	 * is none: rows A, B(default), C give 2. The cursor is closed in finally even if a row fails.
	 */
	public static int loadItemsFromDb(ApplicationEx appl){
		int defId = -1;
		Cursor curCategories = appl.DBAdapter.getAllCategories(false);
		int index = 1;
		try {
			if (curCategories.moveToFirst()) {
				do {
					CategoryItem item = new CategoryItem(curCategories);
					appl.globalData.categories.addCategory(item);
					if (item.isDefault)
						defId = index;
					index++;
				} while (curCategories.moveToNext());
			}
		} finally {
			DBAdapter.closeCursor(curCategories);
		}
		return defId;
	}
	
	/**
	 * The list is appended to, not cleared, and the returned position counts only rows loaded by
	 * this call. showRemoved is passed on to the query.
	 */
	public static int loadItemsFromDb(ApplicationEx appl, ArrayList<CategoryItem> list, boolean showRemoved){
		int defId = -1;
		Cursor curCategories = appl.DBAdapter.getAllCategories(showRemoved);
		int index = 1;
		try {
			if (curCategories.moveToFirst()) {
				do {
					CategoryItem item = new CategoryItem(curCategories);
					list.add(item);
					if (item.isDefault)
						defId = index;
					index++;
				} while (curCategories.moveToNext());
			}
		} finally {
			DBAdapter.closeCursor(curCategories);
		}
		return defId;
	}

}
