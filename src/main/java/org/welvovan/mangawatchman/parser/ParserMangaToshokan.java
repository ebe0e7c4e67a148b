/*
 * Reuses ParserDoujinToshokan's parsing for another site, supplying its own title, catalog,
 * directory and host. The constructor points HostDump at the "series" path, while getPublicCatalog
 * returns the "read" path.
 */
package org.welvovan.mangawatchman.parser;

public class ParserMangaToshokan extends ParserDoujinToshokan {
	
	//-------------------------
	public static final long ID = 23 * 256;
	public static final String DIRECTORY_NAME = "MANGAtoshakan2";
	//-------------------------
	public static final String TITLE = "MANGAtoshakan";
	/**
	 * DIRECTORY reads AppDirectory when the class is initialized, so stored chapters go under
	 * whatever AppDirectory held at that moment.
	 */
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://www.mangatoshokan.com/";
	//-------------------------
	private static final String HOST_MANGAS = HOST + "series";
	public static final String CATALOG = "assets://mangatoshokan.dump";
	
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}
	
	public String getPublicCatalog() {return HOST + "read";}
	
	public ParserMangaToshokan(int imgId) {
		super(TITLE, CATALOG, DIRECTORY, HOST, ID, imgId);
		HostDump = HOST_MANGAS;
	}

}
