package org.welvovan.mangawatchman.items.helper;

import android.database.Cursor;

import org.welvovan.mangawatchman.items.CharacterItem;
import org.welvovan.mangawatchman.items.ChapterItem;

public class ItemHelper {

	/** A chapter of a t_chapter row; its manga's hash is not known here. */
	public static ChapterItem CreateChapterItemFromDb(Cursor cursor, boolean setPages) {
		ChapterItem chapter = new ChapterItem("");
		chapter.loadDb(cursor, setPages);
		return chapter;
	}

	/** Fills the character from a t_character row; its manga list only with setLists. */
	public static void loadCharacterDb(CharacterItem item, Cursor c, boolean setLists) {
		item.id = c.getLong(c.getColumnIndex("_id"));
		item.name = c.getString(c.getColumnIndex(CharacterItem.KEY_NAME));
		item.summary = c.getString(c.getColumnIndex(CharacterItem.KEY_SUMMARY));
		item.cover = c.getString(c.getColumnIndex(CharacterItem.KEY_COVER));
		item.file = c.getString(c.getColumnIndex(CharacterItem.KEY_COVER_FILE));
		item.link = c.getString(c.getColumnIndex(CharacterItem.KEY_LINK));
		item.mangaId = c.getString(c.getColumnIndex("manga_id"));
		if (setLists)
			item.setMainListLine(c.getString(c.getColumnIndex(CharacterItem.KEY_MAIN_LIST)));
	}
}
