/*
 * Points the MangaReader parsing at MangaPanda by passing its title, catalogue dump, store folder,
 * host and id to ParserMangaReader; only the public catalogue address and folder name are its own.
 */
package org.welvovan.mangawatchman.parser;

/**
 * MangaPanda runs the MangaReader engine: only the site constants change.
 */
public class MangaPandaParser extends ParserMangaReader
{
	public static final String TITLE = "MangaPanda";
	public static final String DIRECTORY_NAME = "mangapanda";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://www.mangapanda.com";
	public static final String CATALOG = "assets://mangapanda.dump";
	/**
	 * 5 * 256 = 1280.
	 */
	public static final long ID = 5 * 256;

	public MangaPandaParser(int imageId)
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, ID, imageId);
	}

	@Override
	public String getPublicCatalog() {
		return HOST + "/alphabetical";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}
}
