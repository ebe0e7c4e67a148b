/*
 * Fetches a chapter's page list through the parser, then its pages one by one from a start page in
 * the direction the rule gives. Results go to the UI thread through onProgressUpdate, which
 * updates readChapter (the reader's chapter object, which may differ from the one passed to
 * execute) and calls the listener. The page list travels between threads as a string.
 * notLoadingList is filled on the background thread and read by isNotLoadingLink from other
 * threads, so every access holds its lock. Both a finished and a cancelled run call finishLoading,
 * which ends the chapter in the reader when endReadAfterFinish is set.
 */
package org.welvovan.mangawatchman.fragments;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.fragments.BaseReaderFragment.ChangeChapterRule;
import org.welvovan.mangawatchman.helpers.ChapterLoaderTask;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;

/**
 * The seamless readers' chapter loader: gets the chapter's page list, hands it to the reader to append, then
 * fetches the pages in reading order (a downloaded page is taken from the chapter's folder, another is
 * downloaded into it) and announces each one.
 */
public class AppendChapterLoader extends AsyncTask<ChapterItem, Object, Void> implements ImageDownloader.OnHttpHeaderSet {
	private static final String TAG = "AppendChapterLoader";
	private static final int PUBLISH_PAGES = 1;
	private static final int PUBLISH_LINK = 2;
	private static final int PUBLISH_ANNOUNCE = 3;

	public static abstract class OnAppendChapterListener implements ChapterLoaderTask.OnChapterLoadingListener {
		public abstract void appendPages(ChapterItem chapter, ChangeChapterRule rule);

		/** A chapter with no stored id has no page list for this loader to fetch. */
		@Override
		public void loadPages(Long id, ChangeChapterRule rule) {
		}
	}

	private final ParserClass parser;
	private final MangaItem manga;
	final ChapterItem readChapter;
	private final ChangeChapterRule rule;
	private final OnAppendChapterListener listener;
	private final ArrayList<Integer> notLoadingList = new ArrayList<Integer>();
	public boolean endReadAfterFinish = false;

	public AppendChapterLoader(ParserClass parser, MangaItem manga, ChapterItem chapter, ChangeChapterRule rule, OnAppendChapterListener listener) {
		this.parser = parser;
		this.manga = manga;
		this.readChapter = chapter;
		this.rule = rule;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(ChapterItem... params) {
		ChapterItem chItem = params[0];
		// The page list is fetched when the chapter has none, or always for an SD-card zip.
		// getChapterComplete is tried a second time only when the first attempt returns false.
		if (chItem.pages.size() == 0 || (parser.parserId == ParserSDCard.ID && chItem.isZip()))
			if (!parser.getChapterComplete(chItem, manga.getMangaLink()) && !parser.getChapterComplete(chItem, manga.getMangaLink()))
				Log.d(TAG, "Parser error " + parser);
		// Example: with 10 pages, pageIndex 12 resets to 0, and with byIndex pageIndex 9 also
		// resets to 0.
		int size = chItem.pages.size();
		// a chapter left on its last page opens again at its start
		if (size <= chItem.pageIndex || (rule == ChangeChapterRule.byIndex && size > 1 && chItem.pageIndex == size - 1))
			chItem.pageIndex = 0;
		// Example: toLastPage with 10 pages starts at 9; with no pages the start is -1 and the
		// loop below does not run.
		int start = rule == ChangeChapterRule.toFirstPage ? 0 : rule == ChangeChapterRule.toLastPage ? size - 1 : chItem.pageIndex;
		// The reader gets the chapter's pageIndex, which may differ from the start page used for
		// fetching.
		publishProgress(PUBLISH_PAGES, chItem.getPages(), chItem.pageIndex);
		boolean back = rule == ChangeChapterRule.toLastPage;
		// Example: forward from page 3 lists pages 0, 1 and 2; backward from page 7 of 10 lists
		// pages 8 and 9.
		synchronized (notLoadingList) {
			for (int i = 0; i < size; i++)
				if (back ? i > start : i < start)
					notLoadingList.add(i);
		}
		// Walks one step at a time toward the end, or toward page 0 for toLastPage, and stops at
		// either edge.
		for (int i = start; i >= 0 && i < size; i += back ? -1 : 1) {
			if (isCancelled())
				return null;
			PageItem page = chItem.pages.get(i);
			boolean emptyLink = page.IsEmpty();
			// A page already in the chapter folder is not downloaded again; ok is false only when
			// neither check nor download succeeds.
			boolean ok = GlobalFilesUtils.existBitmap(chItem.storeDir + page.PageName)
					|| ChapterLoaderTask.downloadPage(parser, chItem, page, true, listener, this) != null;
			// A page that had no link learns it while downloading; the link is passed to the UI
			// thread to update the reader's copy.
			if (ok && emptyLink)
				publishProgress(PUBLISH_LINK, i, page.getLink());
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			if (ok)
				ChapterLoaderTask.loadPageBounds(parser, chItem, page, bounds);
			// For a failed page the bounds are not read; the announcement still goes out so the
			// reader can show the failure.
			publishProgress(PUBLISH_ANNOUNCE, ok, i, chItem.storeDir + page.PageName, bounds.outWidth, bounds.outHeight);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		switch ((Integer) values[0]) {
			case PUBLISH_PAGES:
				// The page list is set only when the reader's chapter has none yet, so a list it
				// already holds is kept.
				if (readChapter.pages.size() == 0)
					readChapter.setPages((String) values[1]);
				readChapter.pageIndex = (Integer) values[2];
				listener.appendPages(readChapter, rule);
				break;
			case PUBLISH_LINK:
				int index = (Integer) values[1];
				// The index is checked because the reader's page list may be shorter than the
				// fetched one.
				if (index < readChapter.pages.size())
					readChapter.pages.get(index).setLink((String) values[2]);
				break;
			case PUBLISH_ANNOUNCE:
				listener.announcePageLoaded((Boolean) values[1], (Integer) values[2], (String) values[3],
						(Integer) values[4], (Integer) values[5], readChapter.id);
				break;
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		finishLoading();
	}

	@Override
	protected void onCancelled() {
		finishLoading();
	}

	private void finishLoading() {
		// Runs after both a normal finish and a cancel, so the flag is honoured on either path.
		if (endReadAfterFinish)
			listener.endReadChapterAfterCancel(readChapter.id);
	}

	/** A page behind the reading direction is not fetched by this loader. */
	public boolean isNotLoadingLink(int index) {
		synchronized (notLoadingList) {
			return notLoadingList.contains(index);
		}
	}

	@Override
	public void setHttpProperty(HttpURLConnection conn) {
		parser.setCookieContent(conn);
		// The loader is passed to downloadPage as its header hook: each page request carries the
		// parser's cookies and the chapter's encoded folder link as Referer.
		conn.setRequestProperty("Referer", GlobalLinksUtils.getEncodeUrl(readChapter.linkDir));
	}
}
