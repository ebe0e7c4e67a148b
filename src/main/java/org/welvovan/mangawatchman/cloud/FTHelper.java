package org.welvovan.mangawatchman.cloud;

import java.util.ArrayList;
import java.util.Locale;

import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.parser.ContentBrowser;
import org.welvovan.mangawatchman.parser.ParserClass;

/**
 * The global search: the catalogues of all sources in the chosen languages, filtered by title,
 * author and genres. Built before the application has a context, so the constructor only keeps it.
 */
public class FTHelper {
	private final ApplicationEx app;

	public FTHelper(ApplicationEx app) {
		this.app = app;
	}

	/**
	 * Title and author match case-insensitively as parts; a manga passes the genres when it lists
	 * none or any of them. Empty criteria match all; limit 0 means no limit.
	 */
	public ArrayList<LightManga> getSearchMangas(String title, String author, ArrayList<String> langs,
			ArrayList<MangaGenre> genres, int limit) {
		ArrayList<LightManga> result = new ArrayList<LightManga>();
		for (ParserClass parser : new ArrayList<ParserClass>(app.Parsers)) {
			if (parser instanceof ContentBrowser || (langs != null && langs.size() > 0 && !langs.contains(parser.getLanguage())))
				continue;
			ArrayList<LightManga> list = parser.getLightMangaList(false);
			if (list == null)
				continue;
			for (LightManga manga : list) {
				if (contains(manga.title, title) && contains(manga.author, author)
						&& (genres == null || genres.size() == 0 || manga.genres.size() == 0 || anyOf(manga.genres, genres))) {
					if (manga.parser == null)
						manga.parser = parser;
					result.add(manga);
					if (limit > 0 && result.size() >= limit)
						return result;
				}
			}
		}
		return result;
	}

	static boolean contains(String value, String part) {
		return part == null || part.trim().length() == 0
				|| (value != null && value.toLowerCase(Locale.US).contains(part.trim().toLowerCase(Locale.US)));
	}

	static boolean anyOf(ArrayList<MangaGenre> values, ArrayList<MangaGenre> wanted) {
		for (MangaGenre genre : values)
			if (wanted.contains(genre))
				return true;
		return false;
	}
}
