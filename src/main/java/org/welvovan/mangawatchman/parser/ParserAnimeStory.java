/*
 * Parses a French site. A manga page gives the licensed status, the synopsis and one chapter per
 * download icon; a chapter page gives the page dropdown and the main image on the reader host. The
 * catalog list parser here returns null. The reader overload joins the lines and passes them to
 * the StringBuilder overload. New chapters get reversed one-millisecond offsets, so the first one
 * found is dated newest.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserAnimeStory extends ParserClass {
    public static final String TAG = "ParserAnimeStory";
    public static final String TITLE = "Anime-Story.com";
    public static final String DIRECTORY_NAME = "anime-story";
    public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
    public static final String HOST = "http://www.anime-story.com/";
    public static final String CATALOG = "assets://animestory.dump";
    public static final long ID = 4864L;

    private static final String DescriptionLineBefore = "id=\"synopsis\"";

    private static final String LicensedDetect = "<b>plus disponible</b>";

    private static final String ChapterLinkUniq = "src=\"images/icons/ddl.png\"";
    private static final String ChapterLinkUniq2 = "Télécharger <img";
    private static final String ChapterLinkToken1 = "<a href=\"";
    private static final String ChapterLinkToken2 = "\"";

    private static final String ChapterPagesUniq = "id=\"page\"";
    private static final String ChapterPagesToken1 = "<option value=\"";
    private static final String ChapterPagesToken2 = "\"";

    private static final String ChapterPageLineBefore = "<img src=\"http://lecture.anime-story.com/";
    private static final String ChapterPageToken1 = "<img src=\"";
    private static final String ChapterPageToken2 = "\"";

    public String getPublicCatalog() {
        return HOST + "mangas/hitogatana/";
    }

    public String getDirectoryName() {
        return DIRECTORY_NAME;
    }


    public ParserAnimeStory( int image_id) {
        // The fifth base argument is the image folder under HOST, and hostDump is set to the
        // mangas path, separate from HOST.
        super(TITLE, CATALOG, DIRECTORY, HOST, HOST + "images/mangas", ID, image_id);
        hostDump = HOST + "mangas";
    }

    /**
     * Returns null for any input.
     */
    protected MangaItems GetMangaListFromString(BufferedReader reader) {
        return null;
    }

    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
        try {
            StringBuilder text = new StringBuilder();
            String line;
            // Lines are joined without separators after each one passes through
            // mangaComleteReadLine. Any exception, not only an I/O one, makes the parse return
            // false.
            while ((line = reader.readLine()) != null) {
                mangaComleteReadLine(mItem, line, reader);
                text.append(line);
            }
            return getMangaCompleteFromString(mItem, text, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder text, ArrayList<String> chapters) {
        long time = System.currentTimeMillis();
        BaseChapterItem ch_item = null;
        ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
        int index;
        String link;
        String value;
        String title;
        String dir;
        BaseChapterItem chItem;

        // The "plus disponible" marker sets the status to licensed; otherwise the status is left
        // as it was.
        if (text.indexOf(LicensedDetect) > 0) {
            mItem.Status = BaseMangaItem.MANGA_STATUS_LICENSED;
        }

        //description
        index = text.indexOf(DescriptionLineBefore);
        if (index >= 0) {
            // The description is the first paragraph after the synopsis block.
            value = getLineValueSB(text, DescriptionLineBefore, "<p>", "</p>", index);
            if (value != null) {
                mItem.setDescription(value);
            }
        }

        //chapters
        index = text.indexOf(ChapterLinkUniq);
        // Each download icon marks one chapter. Link (href) and title (the chapter_series span)
        // are read from that icon's position, and the loop runs until no icon is left.
        while (index >= 0) {
            link = getLineValueSB(text, ChapterLinkUniq, "href=\"", "\"", index);
            title = getLineValueSB(text, ChapterLinkUniq, "class=\"chapter_series\">", "</span>", index);
            // The folder is derived from the link with getPageName; link and title are used as
            // read, without being made absolute.
            dir = mItem.Directory + getPageName(link);

            if (mItem.getChapterBy(title, link, dir) == null) {
                chItem = mItem.createChapterItem();
                chItem.setTitle(title);
                chItem.setLinkDir(link);
                chItem.setStoreDir(dir);

                mItem.Chapters.add(chItem);
                ch_adds.add(chItem);
            }

            index += ChapterLinkUniq.length();
            index = text.indexOf(ChapterLinkUniq, index);
        }

        //chapter date simulation
        long offset = 0;
        // Newest first: the last chapter added gets time, and each earlier one gets one
        // millisecond more.
        for (int i = ch_adds.size() - 1; i >= 0; --i) {
            ch_item = ch_adds.get(i);
            ch_item.setDate(time + offset);
            offset += 1;
        }

        return true;
    }

    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text) {
        ArrayList<String> pages = new ArrayList<String>();
        // Page option values are taken as given, with empty prefix and suffix, and made absolute
        // against HOST in the loop below.
        getPagesList(text, pages, ChapterPagesUniq, ChapterPagesToken1, ChapterPagesToken2, "</select>", "", "");

        String mainImg = getPageImageFromString(text);
        // With no image on the reader host the method fails before any page is stored.
        if (mainImg == null) {
            return false;
        }

        // Only the first page carries the main image; each later page gets an empty one.
        for (String l : pages) {
            l = GlobalLinksUtils.getAbsolutLink(l, HOST);
            chItem.addPage(mainImg, l);
            mainImg = "";
        }

        return true;
    }

    protected String getPageImageFromString(StringBuilder text) {
        // Reads the src of the first img tag served from the lecture subdomain, searching from the
        // start of the page.
        return getLineValueSB(text, ChapterPageLineBefore, ChapterPageToken1, ChapterPageToken2, 0);
    }


    public String getLanguage() {
        return "FR";
    }

    /**
     * Test expectations for one title: author, cover, status 1, rating 1, summary, genres,
     * right-to-left reading and at least 7 chapters.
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

    private static final String TITLE1 = "Akame ga Kiru!";
    private static final String TITLE1_AUTH = "Takahiro";
    private static final String TITLE1_LINK = HOST + "mangas/akamegakiru/";
    private static final String TITLE1_COVER = HOST + "images/mangas/akamegakiru.jpg";
    private static final int TITLE1_MIN_CHAPTERS = 7;
}
