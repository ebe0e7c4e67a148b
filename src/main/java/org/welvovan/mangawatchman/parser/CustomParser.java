/*
 * Builds a site scraper from a JSON template and applies it to downloaded page text held in a
 * StringBuilder. The constructor turns the template's manga_list_complete, manga_complete,
 * chapter_complete and page_complete sections into small matcher objects: GetString pulls a value
 * from between marker strings, GetDetect reports whether a marker occurs, GetArrayString gathers
 * several values, and AddChapter walks repeated entries. Catalog text yields new manga items,
 * manga text fills in details and then chapters, taken from the same text or from a second page
 * fetched by getStringFromUri, and chapter text yields page links. Matching is plain substring
 * search plus optional regex replacement, and beforeMangaListComplete must run before each catalog
 * pass so auto-incremented ratings start over.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

/**
 * Configured entirely from one template object; when a required section is absent the constructor
 * returns early, so configuarationOk stays false and every matcher field stays null.
 */
public class CustomParser extends ParserClass {
    public final String iconUri;
    private String lang;
    private String directoryName;
    private boolean isMature;
    /**
     * True dates new chapters in the order they appear on the page; false reverses that order (see
     * getChaptersFromPage).
     */
    private boolean chaptersOrder = true;
    JSONObject mangaComplete;
    JSONObject chapterComplete;
    JSONObject pageComplete;
    public boolean configuarationOk;
    String completeCatalogUrl;

    /**
     * Catalog iterator settings: a base URL followed by either a number range (from, to, step,
     * suffix) or a list of appended strings, expanded by getCatalogUrls.
     */
    String iterateBaseUrl;
    int iterateFrom;
    int iterateTo;
    int iterateStep = 1;
    String iterateSufix;
    String[] iterateAppendArray;

    /**
     * Amount added to the rating of each manga found in a catalog pass; zero turns auto rating
     * off. ratingAutoIncStart is the value the counter restarts from.
     */
    int ratingAutoInc = 0;
    int ratingAutoIncStart = 0;

    AddChapter addManga;

    GetString getTitle;
    GetString getAuthor;
    GetString getSummary;
    GetString getCover;
    GetString addGenre;
    GetString pagenationGetNextPage;
    GetArrayString addGenres;
    GetString getRating;
    GetDetect getIsMature;

    GetString getChaptersFromPageLink;
    GetDetect getReadLeftToRight;
    GetDetect getReadRightToLeft;
    GetDetect getStatusComplete;
    GetDetect getStatusOngoing;
    GetDetect getStatusLicensed;

    AddChapter addChapter;
    String pagenationStartUrl;

    GetString addPage;
    GetArrayString addPages;
    GetString pageLinkPrefix;
    boolean pageImages;
    boolean removeFirstPage;
    boolean removeLastPage;
    GetString pageLinkSufix;

    GetString getImage;
    String secondHalfPageMatch;
    String secondHalfPageText;

    /**
     * Running rating counter, reset by beforeMangaListComplete and raised by ratingAutoInc for
     * each manga added in getMangaListComplete.
     */
    int currentAutoIncRating;

    /**
     * The title, folder and host keys are read with toString, so the template must contain all
     * three or construction throws NullPointerException before any other key is read.
     */
    public CustomParser(JSONObject templ, long parserId) {
        super(templ.get("title").toString(), "",
                templ.get("folder").toString(), templ.get("host").toString(),
                templ.get("host").toString(), parserId, 0);
        iconUri = (String) templ.get("icon");
        lang = (String) templ.get("language");
        directoryName = (String) templ.get("folder");
        if(directoryName == null)
            directoryName = GlobalFilesUtils.createValidFileName(title);
        isMature = getBoolFromJSONObject(templ, "is_mature", isMature);
        chaptersOrder = getBoolFromJSONObject(templ, "chapters_order", chaptersOrder);
        JSONObject mangaListComplete = (JSONObject) templ.get("manga_list_complete");
        mangaComplete = (JSONObject) templ.get("manga_complete");
        chapterComplete = (JSONObject) templ.get("chapter_complete");
        pageComplete = (JSONObject) templ.get("page_complete");

        // Only these three sections are required; the matchers below may each be absent, in which
        // case their fields stay null and the matching step is skipped later.
        configuarationOk = mangaComplete!=null && chapterComplete!=null && pageComplete!=null;
        if(!configuarationOk){
            if(mangaComplete == null) System.out.println("Configuration is broken, manga_complete is undefined!");
            if(chapterComplete == null) System.out.println("Configuration is broken, chapter_complete is undefined!");
            if(pageComplete == null) System.out.println("Configuration is broken, page_complete is undefined!");
            if(pageComplete == null) System.out.println("Configuration is broken, page_complete is undefined!");
            return;
        }

        completeCatalogUrl = (String) mangaListComplete.get("complete_catalog_url");
        JSONObject iterateObj =  (JSONObject) mangaListComplete.get("iterator");
        if(iterateObj != null){
            iterateBaseUrl = (String) iterateObj.get("base_url");
            JSONObject iterateNums = (JSONObject) iterateObj.get("append_nums");
            if(iterateNums != null) {
                // Missing keys keep the field defaults, so a range without from, to or step falls
                // back to 0, 0 and 1.
                iterateFrom = getIntFromJSONObject(iterateNums, "from", iterateFrom);
                iterateTo = getIntFromJSONObject(iterateNums, "to", iterateTo);
                iterateStep = getIntFromJSONObject(iterateNums, "step", iterateStep);
                iterateSufix = (String) iterateNums.get("sufix");
            }
            JSONArray iterateArray = (JSONArray) iterateObj.get("append_array");
            if(iterateArray != null) {
                iterateAppendArray = new String[iterateArray.size()];
                for(int i=0;i<iterateArray.size();i++)
                    iterateAppendArray[i] = (String) iterateArray.get(i);
            }
        }
        JSONObject ratingAutoIncObj =  (JSONObject) mangaListComplete.get("rating_auto_inc");
        if(ratingAutoIncObj != null) {
            ratingAutoInc = getIntFromJSONObject(ratingAutoIncObj, "inc", ratingAutoInc);
            ratingAutoIncStart = getIntFromJSONObject(ratingAutoIncObj, "start", ratingAutoIncStart);
        }
        // Scanner over catalog text; each entry it finds becomes one manga in
        // getMangaListComplete.
        addManga = createAddChapter(mangaListComplete, "add_manga");

        getTitle = createString(mangaComplete, "title");
        getAuthor = createString(mangaComplete, "author");
        getSummary = createString(mangaComplete, "summary");
        getCover = createString(mangaComplete, "cover");
        addGenre = createString(mangaComplete, "add_genre");
        addGenres = createArrayString(mangaComplete, "add_genres");
        getRating = createString(mangaComplete, "rating");
        getIsMature = createDetect(mangaComplete, "is_mature");
        getChaptersFromPageLink = createString(mangaComplete, "chapters_from_page");

        // read_dir and status are optional sub-objects; without them the detectors stay null and
        // getMangaComplete leaves reading direction and status as they were.
        JSONObject readDirObj =  (JSONObject) mangaComplete.get("read_dir");
        if(readDirObj != null) {
            getReadLeftToRight = createDetect(readDirObj, "left_to_right");
            getReadRightToLeft = createDetect(readDirObj, "right_to_left");
        }
        JSONObject statusObj =  (JSONObject) mangaComplete.get("status");
        if(statusObj != null) {
            getStatusComplete = createDetect(statusObj, "complete");
            getStatusOngoing = createDetect(statusObj, "ongoing");
            getStatusLicensed = createDetect(statusObj, "licened");
        }
        addChapter = createAddChapter(mangaComplete, "add_chapter");

        addPage = createString(chapterComplete, "add_page");
        addPages = createArrayString(chapterComplete, "add_pages");
        pageLinkPrefix = createString(chapterComplete, "prefix");
        // When images is true, page links are stored as image links directly; otherwise they are
        // stored as page links whose image is found later with the page_complete rule.
        pageImages = getBoolFromJSONObject(chapterComplete, "images", false);
        removeFirstPage = getBoolFromJSONObject(chapterComplete, "remove_first", false);
        removeLastPage = getBoolFromJSONObject(chapterComplete, "remove_last", false);
        pageImages = getBoolFromJSONObject(chapterComplete, "images", false);
        pageLinkSufix = createString(chapterComplete, "sufix");

        getImage = createString(pageComplete, "image");

        // Used only when secondHalfPage is an object; a string or a missing value leaves match and
        // text null, so getPageItemSecondHalf returns null.
        Object secondHalfPage = pageComplete.get("secondHalfPage");
        if(secondHalfPage instanceof JSONObject) {
            JSONObject secondHalfPageObj = (JSONObject) secondHalfPage;
            secondHalfPageMatch = (String)secondHalfPageObj.get("match");
            secondHalfPageText = (String)secondHalfPageObj.get("text");
        }
    }

    /**
     * Opens the URL with 10 second connect and read timeouts and returns a stream only when the
     * listener accepts the content type. A malformed URL, any other IO error or a rejected type
     * gives null, while FileNotFoundException is passed to the caller so a missing page can be
     * told apart.
     */
    public static InputStream getStreamFromUri(String uri) throws FileNotFoundException {
        InputStream result = null;
        try {
            URL url = new URL(uri);
            URLConnection c = url.openConnection();
            if (c != null) {
                // This is a static switch, so it changes redirect handling for every
                // HttpURLConnection in the process, not just this one.
                HttpURLConnection.setFollowRedirects(true);
                c.setReadTimeout(10000);
                c.setConnectTimeout(10000);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
                c.setRequestProperty("Accept-Encoding", "gzip, deflate");
                GlobalLinksUtils.onTextContentTypelistener.setRequests(c);
                if (GlobalLinksUtils.onTextContentTypelistener.correctContentType(c.getContentType())) {
                    result = GlobalLinksUtils.getInputEncoding(c);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // Re-thrown so callers can react to a missing page; all other IO errors fall through
            // to a null result.
            if (e instanceof FileNotFoundException)
                throw (FileNotFoundException) e;

            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getLanguage() {
        return lang;
    }

    @Override
    public String getDirectoryName() {
        return directoryName;
    }

    public String getCompleteCatalogUrl() {
        return completeCatalogUrl;
    }

    /**
     * For example, folder "abc" gives "abc.json".
     */
    public String getDumpFilename(){
        return directoryName + ".json";
    }

    /**
     * The range wins whenever from is below to. With base "list?p=", from 1, to 3, step 1 and
     * suffix ".html" this gives list?p=1.html, list?p=2.html and list?p=3.html, with to included.
     * Equal from and to gives no range. When there is no base URL, or no range and no array, the
     * result is null rather than an empty list.
     */
    public ArrayList<String> getCatalogUrls(){
        ArrayList<String> result = null;
        if(iterateBaseUrl!=null){
            if(iterateFrom < iterateTo){
                result = new ArrayList<>();
                for(int i=iterateFrom;i<=iterateTo;i+=iterateStep){
                    result.add(iterateBaseUrl+i +(iterateSufix!=null ? iterateSufix : ""));
                }
            }
            else if(iterateAppendArray != null){
                result = new ArrayList<>();
                for(String a:iterateAppendArray){
                    result.add(iterateBaseUrl+a);
                }
            }
        }
        return result;
    }

    /**
     * Must run before each catalog pass; without it ratings keep climbing from the previous pass.
     */
    public void beforeMangaListComplete(){
        currentAutoIncRating = ratingAutoIncStart;
    }

    public void endMangaListComplete() {
    }

    /**
     * Reads the whole reader into memory before matching, since every rule searches the full text
     * by index. A read error yields false instead of an exception.
     */
    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
        StringBuilder str=new StringBuilder();
        char[] buffer = new char[1024];
        try {
            int bytesRead;
            while ((bytesRead = reader.read(buffer)) > 0) {
                str.append(buffer, 0, bytesRead);
            }
            return getMangaComplete(str, mItem, chapters);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only entries with both a link and a title become items; the link is resolved against the
     * host. Each new item goes into both the returned list and the caller's list. With inc 10 and
     * start 0, three manga get ratings 10, 20 and 30.
     */
    public ArrayList<BaseMangaItem> getMangaListComplete(StringBuilder str, ArrayList<BaseMangaItem> list) {
        ArrayList<BaseMangaItem> result = new ArrayList<>();
        addManga.reset(str);
        while(addManga.next(str)){
            String link = addManga.getLink(str);
            String title = addManga.getTitle(str);
            if(link!=null && title!=null) {
                BaseMangaItem manga = mangaCreator.createMangaItem();
                manga.StartDate = System.currentTimeMillis();
                manga.parserId = parserId;
                manga.parserUri = getParserUri();
                manga.Title = title;
                manga.setMangaLink(GlobalLinksUtils.getAbsolutTrueUrl(host, link));
                if (ratingAutoInc != 0) {
                    currentAutoIncRating+=ratingAutoInc;
                    manga.Rating = currentAutoIncRating;
                }
                result.add(manga);
                list.add(manga);
            }
        }
        return result;
    }

    /**
     * Each rule is optional and applied only when configured. A detector counts as found when it
     * returns a positive index. Title, author and summary are converted from HTML, and the cover
     * link is kept as matched.
     */
    public Boolean getMangaComplete(StringBuilder str, BaseMangaItem mItem, ArrayList<String> chapters) {
        if(getTitle != null)
            mItem.Title = GlobalStringUtils.fromHtmlToString(getTitle.getValue(str));
        if(getAuthor != null)
            mItem.Author = GlobalStringUtils.fromHtmlToString(getAuthor.getValue(str));
        if(getSummary != null)
            mItem.Description = GlobalStringUtils.fromHtmlToString(getSummary.getValue(str));
        if(getCover != null)
            mItem.ImageLink = getCover.getValue(str);
        // If both directions match, left-to-right wins; if neither matches, the existing value is
        // kept.
        if(getReadLeftToRight != null && getReadLeftToRight.getValue(str)>0) {
            mItem.ReadIsRightToLeft = false;
        }else{
            if(getReadRightToLeft != null && getReadRightToLeft.getValue(str)>0)
                mItem.ReadIsRightToLeft = true;
        }
        // status codes: 4 licensed, 2 completed, 1 ongoing
        if(getStatusLicensed != null && getStatusLicensed.getValue(str)>0)
            mItem.Status = BaseMangaItem.MANGA_STATUS_LICENSED;
        else {
            // Complete is considered only when licensed was not found, and ongoing only when
            // neither was; with no hit the status is left unchanged.
            if (getStatusComplete != null && getStatusComplete.getValue(str) > 0)
                mItem.Status = BaseMangaItem.MANGA_STATUS_COMPLETE;
            else {
                if (getStatusOngoing != null && getStatusOngoing.getValue(str) > 0)
                    mItem.Status = BaseMangaItem.MANGA_STATUS_ONGOING;
            }
        }
        // A rating that is missing or not a number becomes 0.
        if(getRating != null)
            mItem.Rating = GlobalTypeUtils.getIntDef(getRating.getValue(str), 0);
        if(getIsMature != null)
            mItem.Mature = getIsMature.getValue(str) > 0 ? 1 : 0;

        // Collects every occurrence of the genre rule, so a page listing five genre links adds
        // five genres.
        if(addGenre != null){
            ArrayList<String> genres = addGenre.getValues(str, 0);
            if(genres != null) {
                for (String g : genres) {
                    addGenreFromString(mItem, g);
                }
            }
        }
        if(addGenres != null){
            ArrayList<String> genres = new ArrayList<>();
            addGenres.getValue(genres, str);
            for (String g : genres)
                addGenreFromString(mItem, g);
        }

        // When chapters live on a separate page, the manga text is dropped and that page is
        // downloaded instead. A missing link, a failed download or a missing page returns false
        // before any chapter is touched.
        if(getChaptersFromPageLink != null) {
            String link = getChaptersFromPageLink.getValue(str);
            str = null; // old string removing
            if(link != null) try {
                str = getStringFromUri(link);
            }catch (FileNotFoundException e){
                return false;
            }
            if(str == null)
                return false;
        }
        // Works on either the original manga text or the separate chapter page fetched above.
        getChaptersFromPage(str, mItem, chapters);

        return true;
    }

    /**
     * Chapters already known to the manga, matched through getChapterBy on title, link and folder,
     * are skipped, so repeated runs add and date only new ones. Titles that become ".." as file
     * names are rejected.
     */
    void getChaptersFromPage(StringBuilder str, BaseMangaItem mItem, ArrayList<String> chapters) {
        long time = System.currentTimeMillis();
        ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
        addChapter.reset(str);
        while(addChapter.next(str)){
            String link = addChapter.getLink(str);
            String title = addChapter.getTitle(str);
            // A title that names the parent folder would put the chapter outside the manga's folder.
            if(link!=null && title!=null && !GlobalFilesUtils.createValidFileName(title).equals("..")) {
                String folder = mItem.Directory + GlobalFilesUtils.createValidFileName(title);
                BaseChapterItem ch = mItem.getChapterBy(title, link, folder);
                if (ch == null) {
                    BaseChapterItem chItem = mItem.createChapterItem();
                    chItem.setTitle(title);
                    chItem.setLinkDir(link);
                    chItem.setStoreDir(folder);
                    mItem.Chapters.add(chItem);
                    if (this.chaptersOrder) {
                        ch_adds.add(chItem);
                    } else
                        ch_adds.add(0, chItem);
                }
            }
        }
        // New chapters are stamped with consecutive times. For new chapters A, B, C with
        // chaptersOrder true, A gets t, B t+1 and C t+2; with false, ch_adds is reversed, so C
        // gets t and A gets t+2.
        int j=0;
        for(int i = 0; i < ch_adds.size(); i++) {
            BaseChapterItem ch_item = ch_adds.get(i);
            ch_item.setDate(j + time);
            j++;
        }

        // status 0 is unknown, 5 marks a manga without chapters
        if(mItem.Status == BaseMangaItem.MANGA_STATUS_UNKNOWN && mItem.Chapters.size() == 0)
            mItem.Status = BaseMangaItem.MANGA_STATUS_EMPTY;
        else if(mItem.Status == BaseMangaItem.MANGA_STATUS_EMPTY && mItem.Chapters.size() > 0)
            mItem.Status = BaseMangaItem.MANGA_STATUS_UNKNOWN;
    }

    /**
     * Page links come from the add_pages rule. Prefix and suffix are looked up once per chapter
     * text and applied to every page. With no rule or no matches the chapter gets no pages, but
     * the method still returns true.
     */
    @Override
    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
        ArrayList<String> pages = new ArrayList<>();
        if(addPages != null){
            addPages.getValue(pages, str);
        }else if(addPage != null){
        }

        String linkPrefix = null;
        if (pageLinkPrefix != null)
            linkPrefix = pageLinkPrefix.getValue(str);
        String linkSufix = null;
        if (pageLinkSufix != null)
            linkSufix = pageLinkSufix.getValue(str);

        for(int i=0;i<pages.size();i++) {
            // Skips index 0 when remove_first is set and the last index when remove_last is set;
            // of five pages with both flags, pages 1 to 3 remain, and a single page with either
            // flag is dropped.
            if((!this.removeFirstPage || i!=0) && (!this.removeLastPage || i!=pages.size()-1)) {
                String page = pages.get(i);
                // Relative links are resolved against the chapter's link before the prefix is
                // added, so the prefix goes in front of the absolute URL.
                page = GlobalLinksUtils.getAbsolutTrueUrl(chItem.linkDir, page);
                if(linkPrefix != null)
                    page = linkPrefix + page;
                if(linkSufix != null)
                    page = page + linkSufix;
                System.out.println("Page: "+page);
                // The images flag decides which of the two addPage arguments receives the link;
                // the other gets an empty string.
                if (pageImages)
                    chItem.addPage(page, "");
                else
                    chItem.addPage("", page);
            }
        }
        return true;
    }

    @Override
    protected String getPageImageFromString(StringBuilder str) {
        // Null when page_complete has no image rule.
        return getImage == null ? null : getImage.getValue(str);
    }

    @Override
    public String getPageItemSecondHalf(String pageItem) {
        // Regex replace over the whole item; with match "_1\\." and text "_2.", "p_1.jpg" becomes
        // "p_2.jpg".
        return secondHalfPageMatch == null || secondHalfPageText == null ? null :
                pageItem.replaceAll(secondHalfPageMatch, secondHalfPageText);
    }

    /**
     * json-simple reads whole numbers as Long, so numeric flags are true only when exactly 1 and
     * any other number is false. Strings and other types are parsed from their text, with def as
     * the fallback.
     */
    static boolean getBoolFromJSONObject(JSONObject obj, String name, boolean def) {
        Object val = obj.get(name);
        if(val == null)
            return def;
        if(val instanceof Boolean) {
            return(Boolean)val;
        }
        if(val instanceof Integer) {
            return ((Integer) val).intValue() == 1;
        }
        if(val instanceof Long) {
            return ((Long) val).longValue() == 1;
        }
        return GlobalTypeUtils.getBoolDef(val.toString(), def);
    }

    /**
     * Long values are narrowed with intValue, so numbers outside the int range wrap around instead
     * of failing.
     */
    static int getIntFromJSONObject(JSONObject obj, String name, int def) {
        Object val = obj.get(name);
        if(val == null)
            return def;
        if(val instanceof Integer) {
            return (Integer)val;
        }
        if(val instanceof Long) {
            return ((Long) val).intValue();
        }
        def = GlobalTypeUtils.getIntDef(val.toString(), def);
        return def;
    }

    /**
     * Three template forms are accepted: an object whose "detect" string is the marker, an array
     * of alternative markers, or the value itself used as one marker. A missing object or key
     * gives null; any other non-string value throws ClassCastException.
     */
    static GetDetect createDetect(JSONObject obj, String elemName){
        GetDetect result = null;
        if(obj!=null){
            Object elemVal = obj.get(elemName);
            if(elemVal != null){
                if(elemVal instanceof JSONObject){
                    elemVal = ((JSONObject) elemVal).get("detect");
                    if(elemVal!=null)
                        result = new GetDetect((String)elemVal);
                }
                else if(elemVal instanceof JSONArray){
                    JSONArray arrayVal = (JSONArray) elemVal;
                    String[] array = new String[arrayVal.size()];
                    for(int i=0;i<array.length;i++){
                        array[i] = arrayVal.get(i).toString();
                    }
                    result = new GetDetect(array);
                }else
                    result = new GetDetect((String)elemVal);
            }
        }
        return result;
    }

    /**
     * An object becomes a search rule and a string becomes a fixed value returned for any text;
     * other types or a missing key give null, so the lookup is skipped.
     */
    static GetString createString(JSONObject obj, String elemName){
        GetString result = null;
        if(obj!=null){
            Object elemVal = obj.get(elemName);
            if(elemVal instanceof JSONObject){
                result = new GetString((JSONObject) elemVal);
            }else if(elemVal instanceof String){
                result = new GetString((String)elemVal);
            }
        }
        return result;
    }

    /**
     * Any non-null value is cast to JSONObject, so the rule must be written as an object.
     */
    static GetArrayString createArrayString(JSONObject obj, String elemName){
        GetArrayString result = null;
        if(obj!=null){
            Object elemVal = obj.get(elemName);
            if(elemVal != null){
                result = new GetArrayString((JSONObject) elemVal);
            }
        }
        return result;
    }

    /**
     * Like createArrayString, a present value must be an object, or the cast throws.
     */
    static AddChapter createAddChapter(JSONObject obj, String elemName){
        AddChapter result = null;
        if(obj!=null){
            Object elemVal = obj.get(elemName);
            if(elemVal!=null){
                result = new AddChapter((JSONObject)elemVal);
            }
        }
        return result;
    }

    /**
     * Tries the stream lookup twice and returns null when neither try gives a stream. A
     * FileNotFoundException from the lookup is not caught here and reaches the caller. The text is
     * decoded with the platform default charset, a read error gives null, and the stream is closed
     * in every case.
     */
    public static StringBuilder getStringFromUri(String uri) throws FileNotFoundException {
        StringBuilder result = null;
        InputStream stream = null;
        for(int i=0;i<2;i++) {
            stream = GlobalLinksUtils.getStreamFromUri(uri, GlobalLinksUtils.onTextContentTypelistener);
            if(stream!=null)
                break;
        }
        if(stream==null)
            return result;
        try {
            result = new StringBuilder();
            char[] buff = new char[512];
            BufferedReader buffReader = new BufferedReader(new InputStreamReader(stream));
            int len;
            // read returns -1 only at end of stream, so a zero-length read just loops again.
            while((len = buffReader.read(buff)) >= 0){
                result.append(buff, 0, len);
            }

            buffReader.close();
        } catch (MalformedURLException e) {
            System.out.println("Error! Can't download url: " + uri);
            e.printStackTrace();
            result = null;
        } catch (IOException e) {
            System.out.println("Error! Can't download url: " + uri);
            e.printStackTrace();
            result = null;
        } finally {
            GlobalFilesUtils.closeQuietly(stream);
        }
        return result;
    }


    /**
     * Marker search: getValue gives the position of the marker from the start offset, or -1. With
     * several patterns they are tried in order, and the first one found past position 0 wins.
     */
    static class GetDetect{
        final String pattern;
        final String[] patterns;

        GetDetect(String pattern){
            this.pattern = pattern;
            this.patterns = null;
        }
        GetDetect(String[] patterns){
            this.patterns = patterns;
            this.pattern = null;
        }

        public int getValue(StringBuilder str){
            return getValue(str, 0);
        }

        public int getValue(StringBuilder str, int start){
            int res;
            if(patterns!=null){
                for(String item: patterns){
                    res = str.indexOf(item, start);
                    if(res>0)
                        return res;
                }
                return -1;
            }else
                return str.indexOf(pattern, start);
        }
    }
    /**
     * Two modes. With split set, one value is found by after, token1 and token2 and then cut with
     * the split regex, so "a, b" with split ", " gives a and b. Without split, the start, token1,
     * token2 and end markers go to getPagesList.
     */
    static class GetArrayString{
        String start;
        String end;
        String token1;
        String token2;

        String after;
        String split;

        GetArrayString(JSONObject obj){
            this.start = (String) obj.get("start");
            this.end = (String) obj.get("end");
            this.token1 = (String) obj.get("token1");
            this.token2 = (String) obj.get("token2");

            this.after = (String) obj.get("after");
            this.split = (String) obj.get("split");
        }

        public void getValue(ArrayList<String> result, StringBuilder str) {
            getValue(result, str, 0);
        }

        public void getValue(ArrayList<String> result, StringBuilder str, int start) {
            if(this.split != null){
                // The default is written back into the field, so later calls reuse token1 as
                // after.
                if(this.after == null)
                    this.after = this.token1;
                String val = getLineValueSB(str, after, token1, token2, start);
                if(val != null){
                    for(String a: val.split(split))
                        result.add(a);
                }
            }
            else{
                getPagesList(str, result, this.start, this.token1, this.token2, this.end, "", "");
            }
        }
    }

    /**
     * Either a fixed value, returned whatever the text, or a search for the text between token1
     * and token2, anchored on an after or before marker, then trimmed and optionally
     * regex-replaced.
     */
    static class GetString {
        String after;
        String token1;
        String token2;
        String before;

        String replaceMatch;
        String replaceText;

        final String value;

        GetString(String value){
            this.value = value;
        }
        GetString(JSONObject obj){
            this.value = null;
            this.after = (String) obj.get("after");
            this.before = (String) obj.get("before");
            this.token1 = (String) obj.get("token1");
            this.token2 = (String) obj.get("token2");
            Object replace = obj.get("replace");
            if(replace instanceof JSONObject){
                JSONObject replaceJson = (JSONObject)replace;
                this.replaceMatch = (String) replaceJson.get("match");
                this.replaceText = (String) replaceJson.get("text");
            }
            // With no anchor the search starts at the first token1 itself.
            if(this.before == null && this.after == null)
                this.after = this.token1;
        }

        public String getValue(StringBuilder str){
            return getValue(str, 0);
        }

        /**
         * Tracing "<h1>Name</h1>" with after "<h1", token1 ">" and token2 "<": after is at 0,
         * token1 at 3, so the value starts at 4, token2 is at 8, and the result is "Name". In
         * before mode, the last token1 at or before the before marker is used. Any missing marker
         * gives null.
         */
        public String getValue(StringBuilder str, int start){
            String result=null;
            if(value != null)
                result = value;
            else{
                start = after != null ? str.indexOf(after, start) : str.indexOf(before, start);
                if(start >=0) {
                    start = after != null ? str.indexOf(token1, start) : str.lastIndexOf(token1, start);
                    if (start >= 0) {
                        start += token1.length();
                        int end = str.indexOf(token2, start);
                        if (start >= 0 && end >= 0) {
                            result = str.substring(start, end);
                            result = replaceIfNeeded(result);
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Regex replacement happens before trimming, and only when both match and text are set.
         */
        String replaceIfNeeded(String result){
            if(replaceMatch!=null && replaceText!=null)
                result = result.replaceAll(replaceMatch, replaceText).trim();
            else
                result = result.trim();
            return result;
        }

        /**
         * Scans from the beginning of the text, taking one value after each occurrence of the
         * after marker, and stops at the first occurrence that yields nothing. The fixed-value
         * form returns just that value.
         */
        public ArrayList<String> getValues(StringBuilder str, int start){
            ArrayList<String> result = new ArrayList<>();
            if(value != null){
                result.add(value);
            }else{
                int i = str.indexOf(after);
                while(i>=0){
                    String res = getLineValueSB(str, after, token1, token2, i);
                    if(res==null)
                        break;
                    result.add(replaceIfNeeded(res));
                    i = str.indexOf(after, i+after.length());
                }
            }
            return result;
        }
    }

    /**
     * Cursor over repeated entries in one text: reset sets the region between the start and end
     * markers, next moves index to each next-marker hit, and link and title are searched from that
     * hit. reset must be called for each new text before next.
     */
    static class AddChapter{
        int index=0;
        int start=0;
        int end=0;

        GetString getLink;
        GetString getTitle;

        GetDetect getStart;
        GetDetect getNext;
        GetDetect getEnd;
        int getNextLen;

        AddChapter(JSONObject obj){
            this.getStart = createDetect(obj, "start");
            this.getNext = createDetect(obj, "next");
            this.getEnd = createDetect(obj, "end");
            this.getLink = createString(obj, "link");
            this.getTitle = createString(obj, "title");
            // The length comes from the single-pattern form of next, so the template must give
            // next as a string or a detect object.
            this.getNextLen = getNext.pattern.length();
        }

        /**
         * If the start marker is missing, start becomes -1 and the scan runs from the beginning of
         * the text, because indexOf treats a negative offset as 0. A missing end marker makes end
         * -1, and the scan then runs to the end of the text.
         */
        public void reset(StringBuilder str){
            this.start = 0;
            this.end = str.length();
            if(this.getStart!=null){
                this.start=this.getStart.getValue(str);
            }
            if(this.getEnd!=null){
                this.end=this.getEnd.getValue(str, this.start);
            }
            // -1 until the first hit, so that a marker at the very start is taken once
            this.index=this.start > 0 ? this.start : -1;
        }

        public String getLink(StringBuilder str){
            // Searches forward from the current hit, so the first link after the entry marker is
            // taken, even one belonging to a later entry.
            return this.getLink.getValue(str, this.index);
        }

        public String getTitle(StringBuilder str){
            return this.getTitle.getValue(str, this.index);
        }

        public boolean next(StringBuilder str){
            // After the start marker or a hit the search resumes past the marker's length so the
            // same marker is not found again; with neither yet (index -1) it searches from the
            // start of the text, so a marker at the very start can still count. Entries from the
            // end marker on are not taken.
            this.index = this.index >= 0 ? this.index + this.getNextLen : this.index;
            this.index = this.getNext.getValue(str, this.index);
            return this.index>=0 && (this.end<0 || this.index<this.end);
        }
    }
}
