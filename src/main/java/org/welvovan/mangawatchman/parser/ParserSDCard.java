/*
 * Treats folders on local storage as a manga source: each folder that directly holds image folders
 * or .zip/.cbz archives becomes a manga, and those entries become its chapters. getLightMangaList
 * scans the roots, getMangaComplete turns one manga folder into chapter items, and
 * getChapterComplete lists the page files, unpacking an archive into zipDir first. Chapters and
 * pages both come from getChapterFiles and getImages, so both share the same filtering and name
 * sort. getFromUri and getWrapFile serve the content browser with plain File listings. Nothing is
 * downloaded: page links are absolute file paths.
 */
package org.welvovan.mangawatchman.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.welvovan.common.AlphanumComparator;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;

/**
 * The manga on the device's storage: each folder under the app's folder and the added folders
 * (ApplicationEx.AdditionalDirs) is a manga when it holds chapters: folders of images, or .zip and
 * .cbz archives, which are unpacked into zipDir to be read. Pages are read where they lie.
 */
public class ParserSDCard extends BrowserParser {
    public final static long ID = 5376;
    final static String TAG = "ParserSDCard";

    /**
     * Holds the source's title, which getPublicCatalog returns in place of a web address.
     */
    private String textLine = "";
    /**
     * The base folder where archive chapters are unpacked, one sub-folder per manga and archive.
     */
    private final String zipDir;

    public ParserSDCard(String title, int icon, String zipDir) {
        super(title, "", "", "", "", ID, icon);
        textLine = title;
        this.zipDir = zipDir;
    }

    @Override
    public String getPublicCatalog() {
        return textLine;
    }

    @Override
    public String getDirectoryName() {
        return "";
    }

    @Override
    protected void makeChapterDir(BaseMangaItem mang, BaseChapterItem item) {
        // Local chapters are read in place, so the store dir is the link dir itself
        if (item.isZip())
            item.setStoreDir(GlobalLinksUtils.addPathSlash(zipDir) + getPageName(mang.getMangaLink()) + "/" + getPageName(item.linkDir));
        else
            item.setStoreDir(item.linkDir);
    }

    /**
     * The check ignores case, so "Vol1.CBZ" counts as an archive.
     */
    public static boolean isArchive(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".zip") || n.endsWith(".cbz");
    }

    /** The chapters of a manga folder in natural order: sub-folders holding images, and archives. */
    static ArrayList<File> getChapterFiles(File dir) {
        // A sub-folder counts only if it directly holds images; images nested deeper are not
        // found, and other files are skipped.
        ArrayList<File> result = new ArrayList<File>();
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a folder or cannot be read, which yields no
        // chapters.
        if (files == null)
            return result;
        for (File f : files)
            if (f.isDirectory() ? getImages(f).size() > 0 : isArchive(f.getName()))
                result.add(f);
        sortByName(result);
        return result;
    }

    static ArrayList<File> getImages(File dir) {
        ArrayList<File> result = new ArrayList<File>();
        // Only regular files whose names isImage accepts are kept; a folder that cannot be listed
        // gives an empty list.
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                if (f.isFile() && isImage(f.getName()))
                    result.add(f);
        sortByName(result);
        return result;
    }

    static void sortByName(ArrayList<File> files) {
        Collections.sort(files, (f1, f2) -> AlphanumComparator.compareStrings(f1.getName(), f2.getName()));
    }

    /** Each folder holding chapters under the app's folder and the added folders. */
    @Override
    public ArrayList<LightManga> getLightMangaList(boolean forceDownload) {
        ArrayList<LightManga> list = new ArrayList<LightManga>();
        // AppDirectory is scanned first, then each added folder; a root that is missing or cannot
        // be listed is skipped.
        ArrayList<String> roots = new ArrayList<String>(Arrays.asList(AppDirectory));
        roots.addAll(ApplicationEx.AdditionalDirs);
        for (String root : roots) {
            File[] dirs = new File(root).listFiles();
            if (dirs == null)
                continue;
            for (File dir : dirs) {
                ArrayList<File> chapters = dir.isDirectory() ? getChapterFiles(dir) : null;
                if (chapters == null || chapters.isEmpty())
                    continue;
                LightManga manga = new LightManga(this);
                manga.title = dir.getName();
                manga.link = dir.getAbsolutePath() + "/";
                // When the first chapter is an archive there is no image to point at without
                // unpacking it, so the cover stays empty.
                ArrayList<File> images = chapters.get(0).isDirectory() ? getImages(chapters.get(0)) : null;
                // The folder chapter is known to hold an image, since getChapterFiles kept it only
                // for that reason.
                manga.cover = images != null ? images.get(0).getAbsolutePath() : "";
                list.add(manga);
            }
        }
        return list;
    }

    @Override
    public boolean getMangaComplete(BaseMangaItem mItem, ArrayList<String> chapters) {
        File dir = new File(mItem.getMangaLink());
        if (!dir.isDirectory())
            return false;
        long time = System.currentTimeMillis();
        for (File f : getChapterFiles(dir)) {
            // Folder links end with a slash and archive links don't; the same string is passed as
            // both link and store dir to match chapters already known.
            String link = f.isDirectory() ? f.getAbsolutePath() + "/" : f.getAbsolutePath();
            if (mItem.getChapterBy(f.getName(), link, link) != null)
                continue;
            BaseChapterItem chItem = mItem.createChapterItem();
            chItem.setTitle(f.getName());
            chItem.setLinkDir(link);
            makeChapterDir(mItem, chItem);
            // Chapters come in sorted order, so each later one gets a newer date: with time 1000,
            // the first new chapter gets 1000 and the second 1001.
            chItem.setDate(time++);
            mItem.Chapters.add(chItem);
            // The first new folder chapter supplies the manga's image when it has none; archive
            // chapters are not opened for it.
            if (GlobalStringUtils.isEmpty(mItem.ImageLink) && f.isDirectory())
                mItem.setImageLink(getImages(f).get(0).getAbsolutePath());
        }
        LastGetMangaComplete = System.currentTimeMillis();
        return true;
    }

    /** The images of the chapter's folder, or of its archive unpacked into its store folder. */
    @Override
    public boolean getChapterComplete(BaseChapterItem chItem, String mangaLink) {
        File dir = new File(chItem.linkDir);
        if (chItem.isZip()) {
            dir = new File(chItem.storeDir);
            // An archive is unpacked only when its store folder has no images yet, so pages
            // unpacked earlier are reused.
            if (getImages(dir).isEmpty() && !unzipImages(new File(chItem.linkDir), dir))
                return false;
        }
        // Old pages are cleared so that a repeated call does not list them twice.
        chItem.clearPages();
        for (File f : getImages(dir))
            chItem.addPage(f.getAbsolutePath(), "");
        // An archive that unpacked without error but held no images still ends here with false.
        return chItem.pages.size() > 0;
    }

    @Override
    public String getChapterPageImage(String pageLink) {
        // Page links are already file paths, so the link is its own image; a file that no longer
        // exists gives null.
        return new File(pageLink).isFile() ? pageLink : null;
    }

    /** Unpacks the archive's images, flat, into dir. */
    static boolean unzipImages(File zip, File dir) {
        if (!zip.isFile() || !(dir.isDirectory() || dir.mkdirs()))
            return false;
        byte[] buffer = new byte[16384];
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Only the entry's name is kept, flattening the archive; a later entry with the
                // same name overwrites the earlier file.
                String name = getPageName(entry.getName());
                if (entry.isDirectory() || !isImage(name))
                    continue;
                try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                    int n;
                    // The inner loop stops at the end of the current entry, and getNextEntry then
                    // moves on.
                    while ((n = in.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                }
            }
            // Success means the archive was read through, even if no image was in it.
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public WrapFile getStartDir(){
        return getWrapFile(AppDirectory);
    }

    @Override
    protected WrapFile getWrapFile(String fileLink){
        return new WrapFile(new File(fileLink));
    }

    @Override
    public WrapDir getFromUri(WrapFile dir, ContentBrowser.OnWrapFileListener listener){
        // Stays null when the link is not a folder or its listing fails.
        WrapDir dirFile = null;
        File file = new File(dir.getFileLink());
        if(file.isDirectory()){
            File[] files = file.listFiles();
            if(files != null) {
                dirFile = new WrapDir(dir);
                // A ".." entry leads to the parent folder, except at the filesystem root.
                if(file.getParent() != null)
                {
                    WrapFile wfParent = new WrapFile(file.getParentFile());
                    wfParent.setName("..");
                    dirFile.files.add(wfParent);
                }
                for(File finf : files){
                    if(finf.isDirectory()){
                        dirFile.files.add(new WrapFile(finf));
                    }else{
                        String fileName = finf.getName();
                        // Sub-folders are always listed, but files only when the listener accepts
                        // their names; with no listener, no files are shown.
                        if(null != listener && listener.onFileAdd(fileName)){
                            dirFile.files.add(new WrapFile(finf));
                        }
                    }
                }
            }
        }
        return dirFile;
    }

    @Override
    public long downloadFile(String src, String dst){
        // Nothing is copied; the file is already on the card
        final File fIn = new File(src);

        // Returns the size of the local file at src, and dst is unused; a missing file
        // yields 0.
        return fIn.length();
    }

    @Override
    public boolean isAuth() {
        // Local files need no sign-in, so this source always reports itself as authorized.
        return true;
    }
}
