/*
 * Reuses MyTakoyakiParser's parsing for Manga-Tube: its protected constructor takes these
 * constants and sets hostDump to HOST + "reader/series/".
 */
package org.welvovan.mangawatchman.parser;

/**
 * Manga-Tube runs the same online reader as MyTakoyaki: only the site constants change.
 */
public class MangaTubeParser extends MyTakoyakiParser
{
	public static final String TITLE = "Manga-Tube";
	public static final String DIRECTORY_NAME = "mangatube";
	/**
	 * Built when the class loads, so AppDirectory must already be set by then.
	 */
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://www.manga-tube.org/";
	public static final String CATALOG = "assets://mangatube.dump";
	public static final long ID = 24 * 256;

	public MangaTubeParser(int imageId)
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, ID, imageId);
	}

	@Override
	public String getPublicCatalog() {
		return HOST + "reader/list/";
	}

	@Override
	public String getDirectoryName() {
		// Needed, as the inherited method returns MyTakoyaki's folder name.
		return DIRECTORY_NAME;
	}

	@Override
	public String getLanguage() {
		return "GER";
	}
}
