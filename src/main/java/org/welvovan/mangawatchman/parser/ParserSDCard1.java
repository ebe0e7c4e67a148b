package org.welvovan.mangawatchman.parser;

import java.io.File;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;

public class ParserSDCard1 extends BrowserParser {
    public final static long ID = 5376;
    final static String TAG = "ParserSDCard";

    private String textLine = "";

    public ParserSDCard1(String name, String sdTitle, int drawable) {
        super(name, "", "", "", "", ID, drawable);
        textLine = sdTitle;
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
        item.setStoreDir(item.linkDir);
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
        WrapDir dirFile = null;
        File file = new File(dir.getFileLink());
        if(file.isDirectory()){
            File[] files = file.listFiles();
            // listFiles gives null for an unreadable directory; then null is returned, the same as
            // for a non-directory.
            if(files != null) {
                dirFile = new WrapDir(dir);
                // The ".." entry comes first and is skipped at the filesystem root, where there is
                // no parent.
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
                        String sExt = finf.getName();
                        // Directories are always listed, but files only when a listener exists and
                        // accepts the name, so with no listener only folders appear.
                        if(null != listener && listener.onFileAdd(sExt)){
                            dirFile.files.add(new WrapFile(finf));
                        }
                    }
                }
            }
        }
        return dirFile;
    }

    @Override
    public long downloadFile(String cacheDir, String fileName){
        // Nothing is copied; the file is already on the card
        final File fIn = new File(cacheDir);

        // Returns the size of the local file at cacheDir, and fileName is unused; a missing file
        // yields 0.
        return fIn.length();
    }

    @Override
    public boolean isAuth() {
        return true;
    }
}
