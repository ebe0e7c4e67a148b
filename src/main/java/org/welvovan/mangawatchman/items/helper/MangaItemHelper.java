package org.welvovan.mangawatchman.items.helper;

import android.content.Context;
import android.database.Cursor;

import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class MangaItemHelper {

	public static MangaItem CreateMangaItemFromDb(Cursor cursor, boolean setNoModify) {
		MangaItem manga = MangaItem.CreateMangaItem();
		manga.loadDb(cursor, setNoModify);
		return manga;
	}

	/**
	 * Replaces the manga's chapters with those stored, sorted, with their downloaded state; their
	 * page lists only with setPages.
	 */
	public static void loadChaptersDB(MangaItem manga, DBAdapter dbAdapter, boolean setPages) {
		manga.Chapters.clear();
		Cursor c = dbAdapter.getAllChaptersCursor(manga.id);
		try {
			if (c.moveToFirst()) {
				do {
					ChapterItem chapter = new ChapterItem(manga.hash);
					chapter.loadDb(c, setPages);
					chapter.checkDownload(manga.parserId);
					manga.Chapters.add(chapter);
				} while (c.moveToNext());
			}
		} finally {
			DBAdapter.closeCursor(c);
		}
		manga.SortChapters();
	}

	/**
	 * Reads the manga's page through its parser: new chapters are added with the id Long.MAX_VALUE
	 * and the manga's last update is set. The caller stores it.
	 */
	public static boolean getMangaComplete(ParserClass parser, MangaItem manga, DBAdapter dbAdapter) {
		if (!parser.getMangaComplete(manga, null))
			return false;
		manga.setLastUpdate(System.currentTimeMillis());
		return true;
	}

	public static String MangaGenreToString(BaseMangaItem.MangaGenre genre, Context context) {
		return context.getResources().getStringArray(R.array.manga_genres)[genre.ordinal()];
	}
}
