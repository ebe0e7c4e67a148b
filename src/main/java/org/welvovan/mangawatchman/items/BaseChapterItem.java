/*
 * Holds one chapter of a manga: its title, storage directory, source link, read state, page
 * position and list of page links. Setters mark the item modified so callers can tell it needs
 * saving, and setNoModify clears that flag. setLinkDir derives chapterHash from the manga hash and
 * the link. setPages and getPages convert the page list to and from a comma-separated text form,
 * while checkDownload and remove inspect or delete the chapter's files on disk.
 */
package org.welvovan.mangawatchman.items;

import java.io.File;
import java.util.ArrayList;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.HtmlUtils;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class BaseChapterItem {

    /**
     * Dirty flag set by the setters and copied by getClone; only setNoModify clears it.
     */
    protected Boolean modify = false;
    public Long id = Long.MAX_VALUE;
    public Long mangaId = Long.MAX_VALUE;
    public String title = "";
    public Long date = 0L;
    public String storeDir = "";
    public String linkDir = "";
    public boolean isRead = false;
    public String mangaHash;
    public String chapterHash;
    public Boolean isOldest = false;

    public Integer pageIndex = 0;

    public int pagesCount = 0;
    public ArrayList<PageItem> pages = new ArrayList<>();

    public String tags;

    public static final String TAG = "ChapterItem";

    public String mangaTitle = "";

    public boolean isDownloaded = false;

    /**
     * Shared by all chapters; set to the current time whenever any chapter changes from unread to
     * read.
     */
    public static long LastReadDt = 0;

    public BaseChapterItem(String mangaHash) {
        this.mangaHash = mangaHash;
    }

    public BaseChapterItem getClone(BaseMangaItem parent) {
        // The parent's factory creates the clone; mangaId, pagesCount, tags and mangaTitle are not
        // copied here, so they keep whatever that factory sets.
        BaseChapterItem clone = parent.createChapterItem();
        clone.id = id;
        clone.modify = modify;
        clone.title = title;
        clone.date = date;
        clone.storeDir = storeDir;
        clone.linkDir = linkDir;
        clone.isRead = isRead;
        clone.isOldest = isOldest;
        clone.pageIndex = pageIndex;
        clone.mangaHash = mangaHash;
        clone.chapterHash = chapterHash;
        clone.isDownloaded = isDownloaded;
        for (PageItem page: pages) {
            // Each page is rebuilt as a new PageItem, so the clone's page list is separate from
            // this one.
            clone.pages.add(new PageItem(page.getLink(), page.LinkPage));
        }
        return clone;
    }



    public Boolean getModify() {
        return modify;
    }

    public void setNoModify() {
        modify = false;
    }

    protected String getFromHtml(String value) {

        // Converts HTML to plain text, then unescapes remaining entities and trims surrounding
        // space.
        return HtmlUtils.unescape(GlobalStringUtils.fromHtmlToString(value)).trim();
    }

    public void setTitle(String value) {
        if (value != null) {
            title = getFromHtml(value);
            modify = true;
        }
    }

    public void setDate(Long value) {
        modify = true;
        date = value;
    }

    public void setStoreDir(String value) {
        modify = true;
        storeDir = GlobalLinksUtils.addPathSlash(escapeFileName(value));
    }

    public static String escapeFileName(String name) {
        // Only the three lowercase umlauts are replaced; uppercase forms pass through unchanged.
        return name.replace('ä', 'a').replace('ö', 'o').replace('ü', 'u');
    }

    public void setLinkDir(String value) {
        modify = true;
        linkDir = value;
        // The hash depends on mangaHash, so the manga hash must be set before the link; a null
        // mangaHash fails inside makeHash.
        chapterHash = makeHash(mangaHash, linkDir);
    }

    public void setRead(Boolean value) {
        // The modified flag and LastReadDt change only on a real transition, and only marking a
        // chapter as read stamps the time.
        if (value != isRead) {
            modify = true;
            if (value) {
                LastReadDt = System.currentTimeMillis();
            }
        }
        // Unmarking a read chapter resets the reading position to the first page.
        if (isRead && !value) {
            pageIndex = 0;
        }

        isRead = value;
    }

    public void setOldest(Boolean value) {
        modify = true;
        isOldest = value;
    }

    public void setPageIndex(Integer value) {
        modify = true;
        pageIndex = value;
    }

    public String getPages() {

        // Each page is written as link~page and pages are joined by commas, so a link containing
        // either separator cannot be read back correctly by setPages.
        StringBuilder strPages = new StringBuilder();
        for (PageItem img: pages) {
            if (strPages.length() > 0) {
                strPages.append(",");
            }
            strPages.append(img.getLink());
            strPages.append("~");
            strPages.append(img.LinkPage);

        }

        return strPages.toString();
    }

    public void setPages(String pagesValue)
    {
        modify = true;
        pages.clear();
        if (pagesValue != null && pagesValue.length() > 0) {
            String[] parts = pagesValue.split(",");
            for (String entry: parts) {
                String[] lnks = entry.split("~");
                String link, page;
                // An entry without a second part gets an empty page: a page written with an empty
                // page link, such as img~, splits into one part because split drops trailing empty
                // strings.
                if (lnks.length < 2) {
                    link = lnks[0];
                    page = "";
                } else {
                    link = lnks[0];
                    page = lnks[1];
                }
                pages.add(new PageItem(link, page));
            }
        }

        // pagesCount is set here and in clearPages, but addPage leaves it unchanged.
        pagesCount = pages.size();
    }

    public void clearPages() {
        modify = true;
        pages.clear();
        pagesCount = 0;
    }

    public void addPage(String image, String page) {
        modify = true;
        pages.add(new PageItem(image, page));
    }

    public boolean checkDownload(long parserId) {

        // For ParserSDCard, a zip or cbz link counts as downloaded when the archive file exists.
        // Otherwise storeDir must exist and list at least one entry.
        if (parserId == ParserSDCard.ID && isZip()) {
            File obj = new File(linkDir);
            isDownloaded = obj.exists();
        } else {
            File obj = new File(storeDir);
            isDownloaded = obj.exists() && obj.list().length > 0;
        }

        return isDownloaded;
    }

    public void remove(long parserId) {
        GlobalFilesUtils.deleteDirectory(new File(storeDir));
        // The store directory is always deleted; the archive file is deleted only in the ParserSDCard
        // zip case.
        if (parserId == ParserSDCard.ID && isZip()) {
            new File(linkDir).delete();
        }
        // After the files are deleted, the page list is emptied and the item is flagged as
        // modified and not downloaded.
        clearPages();
        modify = true;
        isDownloaded = false;
    }

    public boolean isZip() {
        String lowerLink = linkDir.toLowerCase();
        return lowerLink.endsWith(".zip") || lowerLink.endsWith(".cbz");
    }

    // Hash of the link without its scheme and top-level domain, prefixed by the manga hash
    public static String makeHash(String mangaHash, String link) {
        // Only the first five characters of the manga hash are used, so abcdefgh becomes abcde_
        // followed by the MD5 hex.
        if (mangaHash.length() > 5) {
            mangaHash = mangaHash.substring(0, 5);
        }
        String result;
        int pathStart = link.indexOf("://");
        // Without a scheme separator, or without a slash after the host, the whole link is hashed.
        if (pathStart < 0)
        {
            result = mangaHash + "_" + GlobalStringUtils.md5Hex(link);
        } else {
            pathStart += 3;
            int pathSlash = link.indexOf('/', pathStart);
            if (pathSlash < 0) {
                result = mangaHash + "_" + GlobalStringUtils.md5Hex(link);
            } else {
                // Drops the host's last dot suffix, so host ab.cd with path /p/q gives ab/p/q. A
                // host with no dot is dropped entirely, leaving just /p/q.
                int extDot = link.lastIndexOf('.', pathSlash);
                String path;
                if (extDot > pathStart) {
                    path = link.substring(pathStart, extDot) + link.substring(pathSlash);
                } else {
                    path = link.substring(pathSlash);
                }
                if (path.contains("//")) {
                    path = path.replace("//", "/");
                }
                result = mangaHash + "_" + GlobalStringUtils.md5Hex(path);
            }
        }

        return result;
    }
}
