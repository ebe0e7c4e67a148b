/*
 * Parses an Indonesian site line by line. The manga parser finds the line holding the chapter
 * dropdown, turns each option value on it into a chapter and then stops reading. A chapter's title
 * and folder name are the raw option value, and its link is the manga link plus that value. The
 * chapter parser reads the page dropdown relative to the chapter link and puts the absolute main
 * image on the first page only.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserBacaManga extends ParserClass {
    public static final String TAG = "ParserMangaAr";
    public static final String TITLE = "BacaManga";
    public static final String DIRECTORY_NAME = "bacamanga";
    public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
    public static final String HOST = "http://komikbaru.com/";
    public static final String CATALOG = "assets://bacamanga.dump";
    public static final long ID = 16384L;

    private static final String ChapterLinkUniq = "<select name=\"chapter\"";
    private static final String ChapterLinkToken1 = "<option value=\"";
    private static final String ChapterLinkToken2 = "\"";

    private static final String ChapterImageUniq = "><img src=\"mangas";
    private static final String ChapterImageToken1 = "<img src=\"";
    private static final String ChapterImageToken2 = "\"";

    private static final String ChapterPagesUniq = "<select name=\"page\"";
    private static final String ChapterPagesToken1 = "<option value=\"";
    private static final String ChapterPagesToken2 = "\"";

    /**
     * Turns off rating sort and the YQL proxy for this source. HOST is given both as the host and
     * as the fifth base argument.
     */
    public ParserBacaManga( int image_id) {
        super(TITLE, CATALOG, DIRECTORY, HOST, HOST, ID, image_id);
        useRatingSort = false;
        allowYQLProxy = false;
    }

    public String getPublicCatalog() {
        return "http://bacamanga.com/daftar-manga";
    }

    public String getDirectoryName() {
        return DIRECTORY_NAME;
    }

    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
        BaseChapterItem ch_item = null;
        ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
        long time = System.currentTimeMillis();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                //list
                int index = line.indexOf(ChapterLinkUniq);
                if (index >= 0) {
                    //links and titles
                    index = line.indexOf(ChapterLinkToken1, index);
                    while (index > 0) {
                        // After this step, index points at the first character of the option value
                        // and index2 at its closing quote. An option with no closing quote ends
                        // the scan.
                        index += ChapterLinkToken1.length();
                        int index2 = line.indexOf(ChapterLinkToken2, index);
                        if (index2 < 0) {
                            break;
                        }
                        // The raw option value serves as title, path part and folder name. For
                        // example, value "190" with manga link ".../Fairy_Tail_Indonesia" gives
                        // the link ".../Fairy_Tail_Indonesia/190" and the folder Directory + "190"
                        // passed through addPathSlash.
                        String title = line.substring(index, index2);
                        String link = mItem.getMangaLink() + "/" + title;
                        String dir = GlobalLinksUtils.addPathSlash(mItem.Directory + title);

                        if (link != null && title != null) {
                            if (mItem.getChapterBy(title, link, dir) == null) {
                                BaseChapterItem chItem = mItem.createChapterItem();
                                chItem.setTitle(title);
                                chItem.setLinkDir(link);
                                chItem.setStoreDir(dir);

                                mItem.Chapters.add(chItem);
                                ch_adds.add(chItem);
                            }
                        }

                        // The next search begins at the closing quote, so the same value is not
                        // read twice.
                        index = line.indexOf(ChapterLinkToken1, index2);
                    }

                    //chapter date simulation
                    long offset = 0;
                    // The last chapter added gets time and each earlier one gets one millisecond
                    // more, so the first option on the page is dated newest.
                    for (int i = ch_adds.size() - 1; i >= 0; --i) {
                        ch_item = ch_adds.get(i);
                        ch_item.setDate(time + offset);
                        offset += 1;
                    }
                    break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text) {
        ArrayList<String> pages = new ArrayList<String>();
        // Each page option value is appended to the chapter link plus "/".
        getPagesList(text, pages, ChapterPagesUniq, ChapterPagesToken1, ChapterPagesToken2, "</select>", chItem.linkDir + "/", "");

        //main page
        String mainImg = getPageImageFromString(text);

        // The first page gets the absolute main image; each later page gets an empty image.
        for (String l : pages) {
            chItem.addPage(mainImg, l);
            mainImg = "";
        }
        return true;
    }

    protected String getPageImageFromString(StringBuilder text) {
        // The marker needs src to start with "mangas" right after a '>', and the value read is
        // made absolute against HOST.
        String link = getLineValueSB(text, ChapterImageUniq, ChapterImageToken1, ChapterImageToken2, 0);
        return getAbsolutLink(link, HOST);
    }

    public String getLanguage() {
        return "IN";
    }

    /**
     * Test expectations for one title: its link and at least 190 chapters.
     */
    public MangaTestTemplate getTestTemplate() {
        return new MangaTestTemplate() {
            {
                title = TITLE1;
                mangaLink = TITLE1_LINK;
                minChapters = TITLE1_MIN_CHAPTERS;
            }
        };
    }

    private static final String TITLE1 = "Fairy Tail Indonesia";
    private static final String TITLE1_LINK = HOST + "Fairy_Tail_Indonesia";
    private static final int TITLE1_MIN_CHAPTERS = 190;
}
