package org.welvovan.mangawatchman.items.helper;

import android.database.Cursor;

import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;

public class MangaItemsHelper {

	/**
	 * Loads the library's manga into items. With updating, a manga already in the list is
	 * reloaded in place (references to it stay valid) and only the others are added; without it
	 * the list is filled anew.
	 */
	public static void LoadItemsDB(MangaItems items, DBAdapter dbAdapter, boolean updating) {
		if (!updating)
			items.clear();
		Cursor c = dbAdapter.getAllMangaCursor(false);
		try {
			if (c.moveToFirst()) {
				do {
					MangaItem manga = items.getMangaById(c.getLong(0));
					if (manga != null) {
						manga.loadDb(c, true);
					} else {
						items.add(MangaItemHelper.CreateMangaItemFromDb(c, true));
					}
				} while (c.moveToNext());
			}
		} finally {
			DBAdapter.closeCursor(c);
		}
	}
}
