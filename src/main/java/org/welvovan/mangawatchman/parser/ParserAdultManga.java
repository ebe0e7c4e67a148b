/*
 * Registers AdultManga as a ParserReadManga with its own title, dump, folder, host and id.
 */
package org.welvovan.mangawatchman.parser;

/**
 * All parsing comes from ParserReadManga; this class sets only the site constants and flags.
 */
public class ParserAdultManga extends ParserReadManga {
    public static final String TITLE = "AdultManga";
    public static final String DIRECTORY_NAME = "adultmanga";
    public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
    public static final String HOST = "http://adultmanga.ru";
    public static final String CATALOG = "assets://adultmanga.dump";
    /**
     * 12 * 256 = 3072, which getParserUri gives as "3072".
     */
    public static final long ID = 12 * 256;

    public ParserAdultManga(int image_id) {
        super(TITLE, CATALOG, DIRECTORY, HOST, ID, image_id);
        // Set after super, so these values win over any the superclass constructor set.
        external = true;
        isAdultContent = true;
    }

    public String getPublicCatalog() {
        return HOST + "/list";
    }

    public String getDirectoryName() {
        return DIRECTORY_NAME;
    }
}
