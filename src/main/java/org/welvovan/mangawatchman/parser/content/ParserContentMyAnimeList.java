package org.welvovan.mangawatchman.parser.content;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.CharacterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;

/**
 * The supplementary content source the application keeps as ParserContent: the characters of a
 * manga, found on the content site by the manga's title.
 */
public class ParserContentMyAnimeList {
	public static final String HOST = "http://myanimelist.net/";
	private static final String MangaUniq = "class=\"manga\"";
	private static final String CharacterUniq = "class=\"character\"";

	/**
	 * Stores the characters of the library manga with it, each picture saved under CharsDir; gives
	 * how many, 0 when the site doesn't know the manga or can't be had.
	 */
	public int loadCharacters(DBAdapter dbAdapter, MangaItem manga) {
		String link = findManga(manga.Title);
		String text = link == null ? null : GlobalLinksUtils.getStringFromUri(link);
		if (text == null)
			return 0;
		StringBuilder page = new StringBuilder(text);
		int count = 0;
		for (int pos = page.indexOf(CharacterUniq); pos >= 0; pos = page.indexOf(CharacterUniq, pos + 1), count++) {
			CharacterItem character = new CharacterItem();
			character.mangaId = String.valueOf(manga.id);
			character.link = ParserClass.getAbsolutLink(ParserClass.getLineValueSB(page, "<a", "href=\"", "\"", pos), HOST);
			character.cover = ParserClass.getAbsolutLink(ParserClass.getLineValueSB(page, "<img", "src=\"", "\"", pos), HOST);
			character.name = ParserClass.htmlToText(ParserClass.getLineValueSB(page, "class=\"name\"", ">", "</a>", pos));
			character.summary = ParserClass.getLineValueSB(page, "class=\"summary\"", ">", "</div>", pos);
			character.file = ApplicationEx.CharsDir + GlobalStringUtils.md5Hex(character.link);
			ImageDownloader.downloadAndSaveFile(character.cover, character.file, null);
			dbAdapter.insertCharacter(character);
		}
		return count;
	}

	/** The link of the characters page of the manga so titled, from the site's search; null when none. */
	String findManga(String title) {
		String text;
		try {
			text = GlobalLinksUtils.getStringFromUri(HOST + "manga.php?q=" + URLEncoder.encode(title, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		StringBuilder page = new StringBuilder(text == null ? "" : text);
		for (int pos = page.indexOf(MangaUniq); pos >= 0; pos = page.indexOf(MangaUniq, pos + 1))
			if (title.equalsIgnoreCase(ParserClass.htmlToText(ParserClass.getLineValueSB(page, MangaUniq, ">", "</a>", pos))))
				return ParserClass.getAbsolutLink(ParserClass.getLineValueSB(page, MangaUniq, "href=\"", "\"", pos), HOST);
		return null;
	}
}
