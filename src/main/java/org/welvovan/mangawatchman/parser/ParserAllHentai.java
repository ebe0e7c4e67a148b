/*
 * Configures an adult catalog source that reuses the parsing of ParserReadManga and changes only
 * the site constants, the flags and the test data.
 */
package org.welvovan.mangawatchman.parser;

import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserAllHentai extends ParserReadManga {
    public static final String TITLE = "AllHentai";
    public static final String DIRECTORY_NAME = "allhentai";
    public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
    public static final String HOST = "http://allhentai.ru";
    public static final String CATALOG = "assets://allhentai.dump";
    public static final long ID = 1616L;

    /**
     * Marks the source as external and as adult content; all parsing comes from the superclass.
     */
    public ParserAllHentai( int image_id) {
        super(TITLE, CATALOG, DIRECTORY, HOST, ID, image_id);
        external = true;
        isAdultContent = true;
    }

    public String getPublicCatalog() {
        return HOST + "/list";
    }

    public String getDirectoryName() {
        return DIRECTORY_NAME;
    }

    /**
     * Test expectations for one title, including status 2, rating 1, summary, genres,
     * right-to-left reading and at least 18 chapters.
     */
    public MangaTestTemplate getTestTemplate() {
        return new MangaTestTemplate() {
            {
                title = TITLE1;
                mangaLink = TITLE1_LINK;
                summary = true;
                cover = TITLE1_COVER;
                genres = true;
                readRightToLeft = true;
                status = 2;
                rating = 1;
                minChapters = TITLE1_MIN_CHAPTERS;
            }
        };
    }

    private static final String TITLE1 = "Sinful Mother";
    private static final String TITLE1_LINK = HOST + "/sinful_mother";
    private static final String TITLE1_COVER = "";
    private static final int TITLE1_MIN_CHAPTERS = 18;


}
