/*
 * Builds MangaEden's Italian source on ParserMangaEdenEn with Italian constants, dump base and
 * language.
 */
package org.welvovan.mangawatchman.parser;

/**
 * The Italian catalog of MangaEden: the parsing is ParserMangaEdenEn's, only the catalog
 * addresses and the language change.
 */
public class ParserMangaEdenIt extends ParserMangaEdenEn
{
	public static final String TITLE = "MangaEden Italiano";
	public static final String DIRECTORY_NAME = "mangaedenIt";
	public static final String HOST = "http://www.mangaeden.com/";
	public static final long ID = 38 * 256;
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	/**
	 * getLightMangaList opens "mangaedenIt.dump" from the app's assets for this value.
	 */
	public static final String CATALOG = "assets://" + DIRECTORY_NAME + ".dump";

	public ParserMangaEdenIt(int image_id)
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, "http://cdn.mangaeden.com/mangasimg/", ID, image_id);

		// Set after super, replacing the dump base set while constructing; dump links are read
		// relative to it.
		hostDump = "http://www.mangaeden.com//it-manga/";
	}

	@Override
	public String getPublicCatalog() {
		return HOST + "it-directory/";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	@Override
	public String getLanguage() {
		// langToLanguageCode turns "IT" into "it".
		return "IT";
	}
}
