/*
 * Scrapes the itaScan.info site line by line. getMangaCompleteFromString streams a manga page
 * through a BufferedReader and takes the description from it. It also takes chapter links, but
 * only inside a chapter section bounded by start and end markers, and stamps the new chapters with
 * dates. getChapterCompleteFromString turns a chapter page into its page list, using
 * getPageImageFromString for the image of the page already loaded. setCookieContent sets the
 * request headers. The string constants are the markers and token pairs the searches rely on.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.HtmlUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class ParserItaScan extends ParserClass {

    public static final String TITLE         = "itaScan.info";
    public static final String DIRECTORY_NAME = "itascan";
    public static final String DIRECTORY     = ParserItaScan.AppDirectory+DIRECTORY_NAME+"/";
    public static final String HOST          = "http://www.itascan.info/";
    public static final long ID = 16640;
    public static final String CATALOG = "assets://itascan.dump";

    /**
     * Marker of the line just before the description; the description itself is the whole next
     * line.
     */
    public static final String DescriptionUniq = "<div style=\"min-height";

    public static final String ChapterLineBefore = "<!-- Capitolo";
    public static final String ChapterLinkToken1 = "href=\"";
    public static final String ChapterLinkToken2 = "\"";
    public static final String ChapterTitleToken1 = ">";
    public static final String ChapterTitleToken2 = "</a>";

    /**
     * Chapter markers are only honoured between this marker and END_SECT_CHAPTERS, so the same
     * marker elsewhere on the page is ignored.
     */
    private static final String START_SECT_CHAPTERS   = "sopra20";
    private static final String END_SECT_CHAPTERS     = "</article>";

    private static final String ChapterImagesLineBefore = "<select name=\"task\"";
    private static final String ChapterImagesLinkToken1 = "<option value=\"";
    private static final String ChapterImagesLinkToken2 = "\"";

    private static final String ChapterImageUniq = "id=\"image\"";
    private static final String ChapterImageToken1 = "src=\"";
    private static final String ChapterImageToken2 = "\"";

    public ParserItaScan(int image_id){
        super(TITLE, ParserItaScan.CATALOG, ParserItaScan.DIRECTORY, ParserItaScan.HOST, ParserItaScan.HOST, ParserItaScan.ID,image_id);
        this.useRatingSort = false;
        this.allowYQLProxy = false;
    }

    @Override
    public String getLanguage() { return "IT"; }

    @Override
    public String getDirectoryName() {
        return DIRECTORY_NAME;
    }

    @Override
    public String getPublicCatalog() {
        return "http://itascan.info/directory/";
    }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
        String str, value, title, dir, link;
        // One timestamp for the whole run; each new chapter gets this value plus an offset at the
        // end.
        long time = System.currentTimeMillis();
        Boolean sect_chapters = false;
        BaseChapterItem chItem;
        ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();

        try
        {
            while(true){
                str = reader.readLine();
                if(str == null) break;

                // When the site's not-found text appears, false is returned before any chapter is
                // added.
                if(str.contains("Manga non presente nei nostri database!")) return false;

                // Only lines read at the top of the loop reach the shared line handler; lines
                // consumed inside the branches below skip it.
                mangaComleteReadLine(mItem, str, reader);

                if(str.contains(DescriptionUniq)){
                    str = reader.readLine();
                    mItem.setDescription(HtmlUtils.unescape(str.replace("<br />","\n")).trim());
                    // continue skips the section checks for the description line.
                    continue;
                }

                if(sect_chapters && str.contains(ChapterLineBefore)){

                    // the chapter link sits on the third line after the marker
                    reader.readLine();
                    reader.readLine();
                    str = reader.readLine();

                    // A null link or title drops the chapter silently; the store dir is the manga
                    // directory plus the page name of the link.
                    value = getLineValue(str, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2);
                    if(value != null){
                        link = getAbsolutLink(value, host);
                        title = getLineValue(str, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2);
                        dir = GlobalLinksUtils.addPathSlash(mItem.Directory) + getPageName(link);
                        if(title != null){
                            // getChapterBy finds an existing chapter, so parsing the page again
                            // adds only new ones; ch_adds keeps just those for dating.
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
                // By now str may be the link line read in the branch above, so the section markers
                // are tested on it and not on the skipped lines. End is tested before start, so a
                // line holding both leaves the section open.
                if(sect_chapters && str.contains(END_SECT_CHAPTERS)) sect_chapters = false;
                if(str.contains(START_SECT_CHAPTERS)) sect_chapters = true;
            }
        }catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        // Dates run in reverse of page order: with new chapters A, B, C found in that order, C
        // gets time, B gets time+1 and A gets time+2, so the first listed chapter is the newest.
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

        ArrayList<String> pages = new ArrayList<String>();
        // The chapter's own link is the first page; getPagesList appends the option values of the
        // page selector, with the site host passed as base.
        pages.add(chItem.linkDir);
        getPagesList(html, pages,  ChapterImagesLineBefore, ChapterImagesLinkToken1, ChapterImagesLinkToken2 , "</select>", "http://www.itascan.info/","");

        // Only the page already in html has a known image. It goes to the first page, and every
        // later page gets an empty image string. If no image is found, no page is added, yet true
        // is still returned.
        String mainImg = getPageImageFromString(html);
        if(mainImg != null){
            for(String pageUri : pages){
                chItem.addPage(mainImg, pageUri);
                mainImg = "";
            }
        }

        return true;
    }

    @Override
    protected String getPageImageFromString(StringBuilder html) {
        // The src value after the image element's id marker, made absolute against host.
        String link = getLineValueSB(html,ChapterImageUniq,ChapterImageToken1, ChapterImageToken2,0);
        return getAbsolutLink(link,host);
    }

    @Override
    public void setCookieContent(HttpURLConnection httpConnection) {
        // Every request sends a browser user agent and the site home page as referer.
        httpConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");
        httpConnection.setRequestProperty("Referer","http://www.itascan.info/");
    }
}
