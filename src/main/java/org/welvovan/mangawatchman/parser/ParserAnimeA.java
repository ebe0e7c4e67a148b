/*
 * Parses an English manga site whose manga pages can show an age warning, which is passed by
 * adding "?skip=1" to the URL. The manga parser removes that postfix from the item's id and
 * folder, flags mature content, reads the summary and the chapters list, and dates new chapters so
 * the first one listed is the newest. Both manga entry points end in the StringBuilder overload.
 * The chapter parser builds page URLs from the chapter link and the page dropdown, and attaches
 * the main image to the first page.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserAnimeA extends ParserClass {
    public static final String TITLE = "animeA";
    public static final String DIRECTORY_NAME = "animeA";
    public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
    public static final String HOST = "http://manga.animea.net/";
    public static final String CATALOG = "assets://animeA.dump";
    public static final long ID = 8448L;


    private static final String TAG = "MangaAnimeA";
    public static final String SummaryLineBefore = "<h1>";
    public static final String SummaryToken1 = "<p>";
    public static final String SummaryToken2 = "</p>";

    private static final String ChapterLinkToken1 = "<a href=\"";
    private static final String ChapterLinkToken2 = "\"";
    private static final String ChapterLinkUniq = "class=\"chapters_list\"";

    private static final String ChapterImageToken1 = "src=\"";
    private static final String ChapterImageToken2 = "\"";
    private static final String ChapterImageUniq = "class=\"mangaimg\"";


    private static final String ChapterImagesLineBefore = "name=\"page\"";

    private static final String ChapterImagesLinkToken1 = "<option value=\"";
    private static final String ChapterImagesLinkToken2 = "\"";

    private static final String MangaMatureUniq = "If you are above the age of 18";

    /**
     * mangaUriPostfix asks for the age-skip form of each manga URL, and the parsers below remove
     * it again from stored ids and folders. Rating sort is turned off for this source.
     */
    public ParserAnimeA( int image_id) {
        super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, image_id);
        useRatingSort = false;
        mangaUriPostfix = "?skip=1";
    }

    public String getPublicCatalog() {
        return HOST + "browse.html";
    }

    public String getDirectoryName() {
        return DIRECTORY_NAME;
    }

    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
        // The postfix is removed here as well, before mangaComleteReadLine sees the item.
        mItem.setUniq(mItem.Uniq.replace("?skip=1", ""));
        mItem.setDirectory(mItem.Directory.replace("?skip=1", ""));

        try {
            StringBuilder text = new StringBuilder();
            String line;
            // Each line goes to mangaComleteReadLine and is then appended with no newline, so the
            // later token searches run over one joined string.
            while ((line = reader.readLine()) != null) {
                mangaComleteReadLine(mItem, line, reader);
                text.append(line);
            }

            return getMangaCompleteFromString(mItem, text, null);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder text, ArrayList<String> chapters) {
        mItem.setUniq(mItem.Uniq.replace("?skip=1", ""));
        mItem.setDirectory(mItem.Directory.replace("?skip=1", ""));

        long time = System.currentTimeMillis();
        int index;
        BaseChapterItem ch_item = null;
        ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
        String value;
        String link;
        String title;
        String dir;
        BaseChapterItem chItem;

        index = text.indexOf(MangaMatureUniq);
        // On an age-warning page the item is marked mature. If its link does not yet end with the
        // skip postfix, the work is handed to getMangaComplete instead of parsing the warning
        // page.
        if (index >= 0) {
            mItem.setMature(1);
            if (!mItem.getMangaLink().endsWith("?skip=1")) {
                return getMangaComplete(mItem, null);
            }
        }


        index = text.indexOf(SummaryLineBefore);
        if (index >= 0) {
            // The text "No summary found" anywhere on the page wins over the paragraph after the
            // heading.
            if (text.indexOf("No summary found") >= 0) {
                mItem.Description = "No summary found";
            } else {
                value = getLineValueSB(text, SummaryToken1, SummaryToken1, SummaryToken2, index);
                if (value != null) {
                    mItem.setDescription(value);
                }
            }
        }


        //chapters
        index = text.indexOf(ChapterLinkUniq, index);
        // The chapter search starts from the summary heading position and stops at the first </ul>
        // after the chapters_list marker. If the marker is missing, index is -1 and the loop never
        // runs.
        int end = text.indexOf("</ul>", index);
        while (index > 0 && index < end) {
            link = getLineValueSB(text, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, index);
            if (link != null) {
                // The title is the anchor text between "\">" and "</a>" of the same link.
                title = getLineValueSB(text, ChapterLinkToken1, "\">", "</a>", index);
                // The store folder is built from the link as it appears in the HTML, before that
                // link is made absolute against host.
                dir = mItem.Directory + getPageName(link);
                link = getAbsolutLink(link, host);

                if (mItem.getChapterBy(title, link, dir) == null) {
                    chItem = mItem.createChapterItem();
                    chItem.setTitle(title);
                    chItem.setLinkDir(link);
                    chItem.setStoreDir(dir);

                    mItem.Chapters.add(chItem);
                    ch_adds.add(chItem);
                }
            }

            index += ChapterLinkToken1.length();
            index = text.indexOf(ChapterLinkToken1, index);
        }

        //chapter date simulation
        long offset = 0;
        // Dates go in reverse order of adding. With three new chapters, the third gets time, the
        // second time+1 and the first time+2, so the first chapter listed is dated newest.
        for (int i = ch_adds.size() - 1; i >= 0; --i) {
            ch_item = ch_adds.get(i);
            ch_item.setDate( time + offset);
            offset += 1;
        }


        return true;
    }

    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text) {
        ArrayList<String> pages = new ArrayList<String>();


        // Page URLs come from the chapter link with ".html" cut off. For a link ending in
        // "chapter-1.html" and an option value "2", the prefix "...chapter-1-page-" and the suffix
        // ".html" wrap the value.
        String mainDir = chItem.linkDir.replace(".html", "");
        getPagesList(text, pages, ChapterImagesLineBefore, ChapterImagesLinkToken1, ChapterImagesLinkToken2, "</select>", mainDir + "-page-", ".html");

        //main page
        String mainImg = getPageImageFromString(text);
        log(2, TAG, "main_img: " + mainImg);

        // With no main image, no pages are added and the chapter still returns true.
        if (mainImg != null) {
            // Only the first page carries the main image; each later page gets an empty one.
            for (String page : pages) {
                chItem.addPage(mainImg, page);
                mainImg = "";
            }
        }

        return true;
    }

    protected String getPageImageFromString(StringBuilder text) {
        String link;
        int index = text.indexOf(ChapterImageUniq);
        if (index < 0) {
            return null;
        } else {
            // The class marker comes after src inside the img tag, so the search steps back to the
            // tag start before reading src.
            index = text.lastIndexOf("<img", index);
            link = getLineValueSB(text, ChapterImageToken1, ChapterImageToken1, ChapterImageToken2, index);

            return link;
        }
    }

    public String getLanguage() {
        return "EN";
    }

    /**
     * Test expectations for one title: author, cover, status 1, rating 1, summary, genres,
     * right-to-left reading and at least 175 chapters.
     */
    public MangaTestTemplate getTestTemplate() {
        return new MangaTestTemplate() {
            {
                title = TITLE1;
                author = TITLE1_AUTH;
                mangaLink = TITLE1_LINK;
                summary = true;
                cover = TITLE1_COVER;
                genres = true;
                readRightToLeft = true;
                status = 1;
                rating = 1;
                minChapters = TITLE1_MIN_CHAPTERS;
            }
        };
    }

    private static final String TITLE1 = "Bakuman";
    private static final String TITLE1_AUTH = "OHBA Tsugumi";
    private static final String TITLE1_LINK = HOST + "bakuman.html";
    private static final String TITLE1_COVER = "http://cdn.animea.net/gfx/manga/series/thumbs200x275/585.jpg?a";
    private static final int TITLE1_MIN_CHAPTERS = 175;

}
