/*
 * Scrapes the manga24.ru site by reading a whole page into one StringBuilder and searching it with
 * indexOf and token pairs. The reader overload joins the lines, passing each one to the shared
 * line handler, and hands the text to the StringBuilder overload. That overload sets the
 * description and adds chapters from the chapter list, or a single chapter from a button link when
 * the page has no list. getChapterCompleteFromString builds the page list from an image directory
 * and an images array in the chapter page. getTestTemplate gives expected data for a known title.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserManga24 extends ParserClass {

    public static final String TITLE         = "Manga24.ru";
    public static final String DIRECTORY_NAME = "manga24";
    public static final String DIRECTORY     = ParserManga24.AppDirectory+DIRECTORY_NAME+"/";
    public static final String HOST          = "http://manga24.ru";
    public static final long ID = 256;
    public static final String CATALOG = "assets://manga24.dump";

    /**
     * The description is taken from the paragraph found after this marker.
     */
    private static final String MangaDesciptionLineBefore = "class=\"manga-description\"";

    private static final String ChaptersUniq = "class=\"chapters";
    private static final String ChapterUniq = "class=\"chapter-info\"";
    private static final String ChapterLinkToken1 = "<a href=\"";
    private static final String ChapterLinkToken2 = "\"";
    private static final String ChapterTitleToken1 = "\">";
    private static final String ChapterTitleToken2 = "</a>";

    /**
     * These token pairs bound the images array text and the image directory value in the chapter
     * page.
     */
    private static final String ChapterImagesToken1 = "images: [[";
    private static final String ChapterImagesToken2 = "]],";
    private static final String ChapterImageHostToken1 = "dir: \"";
    private static final String ChapterImageHostToken2 = "\",";

    public ParserManga24(int imageid){
        super(TITLE, ParserManga24.CATALOG, ParserManga24.DIRECTORY, ParserManga24.HOST, ParserManga24.HOST + "/catalog", ParserManga24.ID, imageid);
        this.useRatingSort = false;
    }

    @Override
    public String getDirectoryName() {
        return DIRECTORY_NAME;
    }

    @Override
    public String getLanguage() { return "RU"; }

    @Override
    public String getPublicCatalog() { return "http://manga24.ru/all/"; }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
        try {
            StringBuilder str = new StringBuilder();
            String line;
            // Lines are appended with no separator, so the search below sees one continuous
            // string, and a token split over a line break still matches.
            while ((line = reader.readLine()) != null) {
                mangaComleteReadLine(mItem, line, reader);
                str.append(line);
            }
            // null is passed for chapters; the StringBuilder overload does not read that argument.
            return getMangaCompleteFromString(mItem, str, null);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder str, ArrayList<String> chapters) {
        String value, link, dir;
        long time = System.currentTimeMillis();
        BaseChapterItem chItem;
        ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
        int index;

        index = str.indexOf(MangaDesciptionLineBefore);
        if(index >= 0){
            // The search starts at the marker's index, so an earlier paragraph is not taken.
            value = getLineValueSB(str, MangaDesciptionLineBefore, "<p>","</p>", index);
            if(value!=null) mItem.setDescription(value);
        }

        index = str.indexOf(ChaptersUniq);
        if(index >= 0){
            // Chapter entries are looked for only after the chapters block begins.
            index = str.indexOf(ChapterUniq,index);

            while (index > 0){
                // Title and link are both searched from the current entry's index, so each entry's
                // own anchor is read; the title is then converted from HTML to text.
                String title = getLineValueSB(str,ChapterTitleToken1,ChapterTitleToken1,ChapterTitleToken2,index);
                title = htmlToText(title);

                value = getLineValueSB(str,ChapterLinkToken1,ChapterLinkToken1,ChapterLinkToken2,index);
                // A value with ".." parts would lead the store dir out of the manga's folder.
                if(value != null && !value.contains("..")){
                    link = getAbsolutLink(value, host);
                    // The raw link value, not the absolute link, is appended to the manga
                    // directory to form the store dir.
                    dir = mItem.Directory + value;
                    if(mItem.getChapterBy(title,link,dir) == null){
                        chItem = mItem.createChapterItem();
                        chItem.setTitle(title);
                        chItem.setLinkDir(link);
                        chItem.setStoreDir(dir);
                        mItem.Chapters.add(chItem);
                        ch_adds.add(chItem);
                    }
                }
                // Stepping past the current marker keeps the next search from finding the same
                // entry; the loop ends when indexOf returns -1.
                index += ChapterUniq.length();
                index = str.indexOf(ChapterUniq,index);
            }
        }else
            {
                String title;
                // Without a chapter list, the page's button link becomes one chapter titled with
                // the manga's own title.
                index = str.indexOf("class=\"button\"");
                if(index >= 0)
                {
                    value = getLineValueSB(str,ChapterLinkToken1,ChapterLinkToken1,ChapterLinkToken2,index);
                    if(value !=null && !value.contains(".."))
                    {
                        title = mItem.Title;
                        link = getAbsolutLink(value, host);
                        dir = mItem.Directory + value;
                        if(mItem.getChapterBy(title,link,dir) == null){
                            chItem = mItem.createChapterItem();
                            chItem.setTitle(title);
                            chItem.setLinkDir(link);
                            chItem.setStoreDir(dir);
                            mItem.Chapters.add(chItem);
                            ch_adds.add(chItem);
                        }
                    }
                }
            }

        // Dates run in reverse of page order: of three new chapters found in order, the last gets
        // time and the first gets time+2.
        int j = 0;
        for(int i=ch_adds.size()-1;i>=0;i--){
            chItem = ch_adds.get(i);
            chItem.setDate(time + j);
            j++;
        }

        return true;
    }

    @Override
    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder html) {
        int i;
        String value;
        boolean result = false;

        // The directory value is made absolute against host, and every backslash character is then
        // removed from it.
        String link_host = getLineValueSB(html, ChapterImageHostToken1, ChapterImageHostToken1, ChapterImageHostToken2, 0);
        if(link_host != null)
            link_host = getAbsolutLink(link_host, host).replace("\\","");

        value = getLineValueSB(html, ChapterImagesToken1, ChapterImagesToken1,ChapterImagesToken2, 0);
        if(value != null && link_host != null)
        {
            // Example: the array text "a.jpg",1,2],["b.jpg",3,4 becomes a.jpg,1,2,b.jpg,3,4 after
            // stripping. The counter below then takes items 0 and 3, giving the pages
            // link_host+a.jpg and link_host+b.jpg.
            value = value.replace("]","");
            value = value.replace("[","");
            value = value.replace("\"","");

            // images come in groups of three values, the first one is the file name
            i = 0;
            for (String link : value.split(","))
            {
                if (i == 0) {
                    // Each page gets the full image URL and an empty page link.
                    chItem.addPage((link_host + link.trim()),"");
                }
                i++;
                if (i == 3) i = 0;
            }
            // false only when the images array or the dir value is missing; an array with no
            // entries still returns true.
            result = true;
        }

        return result;
    }

    protected String GetPageImageFromString(BufferedReader reader) {
        return null;
    }

    @Override
    public void setCookieContent(HttpURLConnection httpConnection) {
        // Only a desktop browser user agent is set; no referer is sent.
        httpConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
    }

    @Override
    public MangaTestTemplate getTestTemplate(){
        // Expected values for a check against a known manga; the double-brace block sets the
        // fields of an anonymous MangaTestTemplate subclass.
        return new MangaTestTemplate(){{
            title = "Fairy Tail";
            author = "MASHIMA Hiro";
            mangaLink = "http://manga24.ru/fairytail/";
            genres = true;
            summary = true;
            cover = "http://manga24.ru/catalog/fairytail.jpg";
            status = 1;
            readRightToLeft = true;
            minChapters = 330;
        }};
    }
}
