/*
 * Loads one chapter page in the background and reports it to the chapter-loading listener.
 * doInBackground downloads the page through ChapterLoaderTask.downloadPage, passing itself as the
 * header hook so setHttpProperty can add cookies and a Referer. It then reads the image bounds
 * into imageOptions and hands results to the UI thread through publishProgress. onProgressUpdate
 * uses a leading integer code to choose the payload: 3 stores a newly resolved page link, and 1
 * announces the load result.
 */
package org.welvovan.mangawatchman.helpers;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.net.HttpURLConnection;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class PageLoaderTask extends AsyncTask<PageItem, Object, Void> implements ImageDownloader.OnHttpHeaderSet {

    public static String TAG = "PageLoaderTask";

    public void execute(PageItem pageItem) {
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
        // is used to let several page tasks load in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(THREAD_POOL_EXECUTOR, pageItem);
        else super.execute(pageItem);
    }

    private final int pageIndex;

    public int getPageIndex() {
        return pageIndex;
    }

    final ChapterLoaderTask.OnChapterLoadingListener onChapterLoadingListener;

    private final PageItem readPage;
    private final ChapterItem readChapter;
    private final ParserClass parser;

    public PageLoaderTask(ApplicationEx app, ParserClass parser,
                          ChapterItem chapter, int pageIndex,
                          ChapterLoaderTask.OnChapterLoadingListener onChapterLoadingListener) {
        this.parser = parser;
        this.readChapter = chapter;
        // pageIndex must already be a valid index into chapter.pages, because the page is looked
        // up once here.
        this.readPage = chapter.pages.get(pageIndex);

        this.pageIndex = pageIndex;
        this.onChapterLoadingListener = onChapterLoadingListener;
    }

    @Override
    protected void onProgressUpdate(Object... values) {

        // values[0] selects the layout of the rest: 1 means (ok, name, width, height) and 3 means
        // (link); other codes are ignored.
        Integer id = (Integer) values[0];
        switch (id) {
            case 1:
                Boolean ok = (Boolean) values[1];
                String name = (String) values[2];
                int width = (Integer) values[3];
                int height = (Integer) values[4];

                onChapterLoadingListener.announcePageLoaded(ok, pageIndex, name, width, height, readChapter.id);
                break;
            case 3:
                readPage.setLink((String) values[1]);
                break;
        }
    }

    final BitmapFactory.Options imageOptions = new BitmapFactory.Options();

    @Override
    protected Void doInBackground(PageItem... params) {
        Log.i(TAG, "doInBackground.begin");

        PageItem page = params[0];

        // The emptiness check runs before the download, because downloadPage may fill in the link;
        // only that case sends code 3.
        boolean pageLinkEmpty = page.IsEmpty();

        String[] fns = ChapterLoaderTask.downloadPage(parser, readChapter, page, false, onChapterLoadingListener, this);
        if (fns != null && pageLinkEmpty) {
            publishProgress(3, page.getLink());
        }
        boolean ok = fns != null;
        if (ok) {
            ChapterLoaderTask.loadPageBounds(parser, readChapter, page, imageOptions);
        }
        // On failure loadPageBounds is skipped, so width and height stay at the Options defaults.
        // The name is still built from storeDir plus PageName.
        publishProgress(1, ok, readChapter.storeDir + page.PageName, imageOptions.outWidth, imageOptions.outHeight);
        System.gc();
        return null;
    }

    @Override
    public void setHttpProperty(HttpURLConnection conn) {
        // The parser adds its cookies, and the encoded chapter directory link is sent as the
        // Referer.
        parser.setCookieContent(conn);
        conn.setRequestProperty("Referer", GlobalLinksUtils.getEncodeUrl(readChapter.linkDir));
    }

}
