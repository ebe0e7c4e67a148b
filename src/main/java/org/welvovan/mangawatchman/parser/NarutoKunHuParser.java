/*
 * Parses manga pages of a Hungarian site. For a manga page it reads the chapter dropdown into new
 * chapter items; for a chapter page it reads the page dropdown and the image URL of the first
 * page. The reader overload turns the stream into one StringBuilder and hands it to the
 * StringBuilder overload, so both entry points share one parser. Chapter titles, links and store
 * folders are built from the owning manga item. Each chapter added in one pass is dated one
 * millisecond after the one before it.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class NarutoKunHuParser extends ParserClass {
    public static final String TITLE = "Naruto-Kun.Hu";
    public static final String DIRECTORY_NAME = "naruto-kun-hu";
    public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
    public static final String HOST = "http://naruto-kun.hu/";
    public static final String CATALOG = "assets://naruto-kun-hu.dump";
    public static final long ID = 20480L;

    private static final String ChapterLinkToken1 = "value=\"";
    private static final String ChapterLinkToken2 = "\"";
    private static final String ChapterLinkUniq = "<select name=\"chapter\"";

    private static final String ChapterTitleToken1 = ">";
    private static final String ChapterTitleToken2 = "</option>";

    private static final String ChapterImageToken1 = "<img src=\"";
    private static final String ChapterImageToken2 = "\"";

    private static final String ChapterImagesLinkToken1 = "value=\"";
    private static final String ChapterImagesLinkToken2 = "\"";
    private static final String ChapterImagesUniq = "<select name=\"page\"";


    /**
     * An empty fifth argument goes to the base constructor, where some other parsers pass a cover
     * host.
     */
    public NarutoKunHuParser( int image_id) {
        super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, image_id);
    }

    public String getPublicCatalog() {
        return "http://naruto-kun.hu/manga";
    }

    public String getLanguage() {
        return "HUN";
    }

    public String getDirectoryName() {
        return DIRECTORY_NAME;
    }

    // chapters is not used here
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
        StringBuilder text = getReaderToStringBuilder(reader);
        return getMangaCompleteFromString(mItem, text, null);
    }

    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder text, ArrayList<String> chapters) {
        String link;
        String title;

        String dir;
        BaseChapterItem chItem;

        long time = System.currentTimeMillis();
        int ch_count = 0;

        //chapters
        int index = text.indexOf(ChapterLinkUniq);
        // Only the chapter select element is read. The loop stops at its closing </select>, so
        // option values from the later page dropdown are never taken as chapters.
        if (index > 0) {
            index = text.indexOf(ChapterLinkToken1, index);
            int end = text.indexOf("</select>", index);
            while (index > 0 && index < end) {
                // Link and title are both read from the current option onward; the title is the
                // option text between '>' and '</option>'.
                link = getLineValueSB(text, ChapterLinkToken1 ,ChapterLinkToken1, ChapterLinkToken2, index);
                title = getLineValueSB(text, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2, index);
                if (link != null && title != null) {
                    link = GlobalLinksUtils.addPathSlash(mItem.getMangaLink()) + link;
                    // The manga title is put in front of the trimmed option text, e.g. manga
                    // "Fairy Tail" and option text " 332 " give "Fairy Tail 332".
                    title = mItem.Title + " " + title.trim();
                    dir = mItem.Directory + getPageName(link)+"/";

                    // When getChapterBy returns an item, the chapter is already known and is
                    // skipped, so parsing the same page again adds nothing twice.
                    if (mItem.getChapterBy(title, link, dir) == null) {
                        chItem = mItem.createChapterItem();
                        chItem.setTitle(title);
                        chItem.setLinkDir(link);
                        chItem.setStoreDir(dir);

                        // ch_count grows only for chapters that are added, so the first new
                        // chapter gets time, the second time+1 and so on, in page order.
                        chItem.setDate(time + ch_count);
                        mItem.Chapters.add(chItem);

                        ch_count += 1;
                    }
                }
                // Stepping past the current token before searching again keeps indexOf from
                // matching the same option over and over.
                index += ChapterLinkToken1.length();
                index = text.indexOf(ChapterLinkToken1, index);
            }
        }

        return true;
    }

    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text) {
        ArrayList<String> pages = new ArrayList<String>();

        int index = text.indexOf(ChapterImagesUniq);
        // Pages are collected only when the page dropdown exists. Without it the list stays empty,
        // no pages are added and the method still returns true.
        if (index >= 0) {
            getPagesList(text, pages, ChapterImagesUniq, ChapterImagesLinkToken1, ChapterImagesLinkToken2, "</select>", GlobalLinksUtils.addPathSlash(chItem.linkDir), "");
        }
        String main_img = getPageImageFromString(text);
        // A missing main image makes the chapter fail before any page is added.
        if (main_img == null) {
            return false;
        }
        System.out.println("main img: " + main_img);
        // Only the first page gets the image URL parsed here; each later page is stored with an
        // empty image.
        for (String page : pages) {
            chItem.addPage(main_img, page);
            main_img = "";
        }

        return true;
    }

    protected String getPageImageFromString(StringBuilder text) {
        // The search starts at an img tag whose src begins with "mangas", and the value read is
        // placed under HOST + "manga/".
        String link = getLineValueSB(text, "<img src=\"mangas", ChapterImageToken1, ChapterImageToken2, 0);
        if (link != null) {
            return HOST + "manga/" + link;
        } else {
            return null;
        }
    }

    /**
     * Expected values for one manga the tests load from this site: its title, its link and a lower
     * bound on its chapter count.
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

    private static final String TITLE1 = "Fairy Tail";
    private static final String TITLE1_LINK = HOST + "manga/Fairy_Tail";
    private static final int TITLE1_MIN_CHAPTERS = 332;

}
