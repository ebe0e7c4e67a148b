/*
 * Opens a chapter for reading in the background. It fetches the page list when needed, fixes the
 * start page by the rule, and then downloads the pages one by one outward from that page. Progress
 * reaches the listener on the UI thread through publishProgress, tagged with one of the PUBLISH
 * codes. The static helpers download a page, possibly in two halves, and decode the halves into
 * one bitmap stacked vertically. When endReadAfterFinish is set, finishing or cancelling ends the
 * chapter through the listener and frees every bitmap of the factory.
 */
package org.welvovan.mangawatchman.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.common.android.ImageDownloader.OnHttpHeaderSet;
import org.welvovan.mangawatchman.fragments.BaseReaderFragment.ChangeChapterRule;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ContentBrowser;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class ChapterLoaderTask extends AsyncTaskEx<ChapterItem, Object, Void> {
	private static final String TAG = "ChapterLoaderTask";
	private final ParserClass parser;
	private final MangaItem readManga;
	private final ChapterItem readChapter;
	private final BitmapHackFactory factory;
	final ChangeChapterRule rule;
	final OnChapterLoadingListener listener;
	final OnHttpHeaderSet onHttpHeaderSet;
	final boolean allowDualPages;
	/**
	 * Indices of pages the preload loop does not visit. Only the background loop adds to it, while
	 * isNotLoadingLink reads it from other threads, so both go through the lock.
	 */
	private final ArrayList<Integer> notLoadingList = new ArrayList<Integer>();	
	
	/**
	 * Payloads: ANNOUNCE (index, file, success, width, height), CHAPTER_LOAD (page string), PAGE_LOAD
	 * (index, link).
	 */
	public final static int PUBLISH_ANNOUNCE = 1;
	public final static int PUBLISH_CHAPTER_LOAD = 2;
	public final static int PUBLISH_PAGE_LOAD = 3;
	
	/**
	 * Static, so one lock serves the lists of every task.
	 */
	private static final Object symaphore = new Object();
	public static boolean needLoad = false;
	/**
	 * Static and shared by all tasks: the file path of the page being preloaded, and null between
	 * pages.
	 */
	public static String loadingPage; // current loaded page
	/**
	 * When set before the task stops, finishLoading ends the chapter and frees the factory's
	 * bitmaps.
	 */
	public boolean endReadAfterFinish = false;
	public static final String PAGE_LOADED_COMPLETE="page_load";
	
	public ChapterLoaderTask(ApplicationEx app, ParserClass parser, MangaItem manga, ChapterItem chapter, BitmapHackFactory factory, ChangeChapterRule rule, OnChapterLoadingListener listener, OnHttpHeaderSet onHttpHeaderSet, boolean allowDualPages) {
		this.parser = parser;
		this.readManga = manga;
		this.readChapter = chapter;
		this.factory = factory;
		this.rule = rule;
		this.listener = listener;		
		this.onHttpHeaderSet = onHttpHeaderSet;
		this.allowDualPages = allowDualPages;
	}
	
	@Override 
	protected void onPreExecute() {
		
		super.onPreExecute();
	}
	
	@Override
	protected void  onProgressUpdate(Object... values) {
		// Updates that arrive after a cancel are dropped. values[0] is the PUBLISH code, and the
		// rest follow the payload order given above.
		if (!isCancelled())
			switch ((Integer)values[0]) {
				case PUBLISH_ANNOUNCE:
					announcePageLoaded((Integer)values[1],(String)values[2],(Boolean)values[3],(Integer)values[4],(Integer)values[5]);
					break;
				case PUBLISH_CHAPTER_LOAD:
					// A page list already held by the chapter is kept. After a parser failure the
					// string is empty, yet loadPages is still called so the reader can react.
					if (readChapter.pages.size() == 0)
						readChapter.setPages((String)values[1]);
					listener.loadPages(readChapter.id, rule);				
					break;
				case PUBLISH_PAGE_LOAD:
					int pageIndex = (Integer)values[1];
					// A page index outside the current list is ignored.
					if (pageIndex >= 0 && pageIndex < readChapter.pages.size()) {
						PageItem pi = readChapter.pages.get(pageIndex);
						pi.setLink((String)values[2]);
					}
					break;
			}
	}		
	@Override
	protected Void doInBackground(ChapterItem... params) {		
		Log.d("WatchActivity", "ChapterLoaderAsyncTask.doInBackground.BeginSize="+String.valueOf(params[0].pages.size()));
		ChapterItem chItem = params[0];
		// The page list is fetched when it is empty, or always for a zip chapter of ParserSDCard.
		// It gets two tries; on failure an empty page string still triggers loadPages.
		if (chItem.pages.size()==0 || (parser.parserId == ParserSDCard.ID && chItem.isZip()))
			if (!parser.getChapterComplete(chItem, readManga.getMangaLink())) {
				if (!parser.getChapterComplete(chItem, readManga.getMangaLink())) {
					publishProgress(PUBLISH_CHAPTER_LOAD, "");
					Log.d(TAG, "Parser error "+parser);				
					return null;
				}					
			}

		int chSize = chItem.pages.size();
		if (chSize != 0) {
			// A stored index past the end restarts at the first page.
			if (chSize <= chItem.pageIndex)
				chItem.pageIndex = 0;
			switch (rule) {
				case byIndex:
					// With byIndex, a chapter left on its last page reopens at the start. For
					// example, with 20 pages, index 19 becomes 0 while index 18 stays.
					if ((chItem.pages.size() !=0) && (chItem.pageIndex >= chItem.pages.size() - 1))
						chItem.setPageIndex(0);
					break;
				case toFirstPage:
					chItem.setPageIndex(0);
					break;
				case toLastPage:
					chItem.setPageIndex(chItem.pages.size() - 1);
					break;
			}
			publishProgress(PUBLISH_CHAPTER_LOAD, chItem.getPages());
			
			// Pages before the start page are marked and the rest load forward. With 10 pages and
			// index 3, pages 0 to 2 are marked and 3 to 9 load in that order.
			if (rule != ChangeChapterRule.toLastPage) {
				for (int i = 0; i<chItem.pageIndex; i++)
					addToNotLoadingLink(i);												
				for (int i = chItem.pageIndex; i<chItem.pages.size(); i++) {
					if (isCancelled()) 
						return null;
					preloadPage(chItem, i);
				}	
			} else {									
				// For toLastPage the index is the last page, so nothing is marked and the loop
				// below loads backward from the end to page 0.
				for (int i = chItem.pageIndex+1; i<chItem.pages.size(); i++)
					addToNotLoadingLink(i);			
				for (int i = chItem.pageIndex; i>=0 && i<chItem.pages.size(); i--) {
					if (isCancelled()) 
						return null;
					preloadPage(chItem, i);
				}																
			}
			System.gc();
		}		
		return null;
	}	
	
	/**
	 * Downloads the page unless its file already exists, trying twice, then reports its file,
	 * success and size. On failure the width and height are sent as the Options defaults of 0.
	 */
	private void preloadPage(ChapterItem chItem, int pageIndex) {
		Log.i("WatchActivity", "Load Page #"+pageIndex);
		boolean rslt = false;
		PageItem pi = chItem.pages.get(pageIndex);
		loadingPage = chItem.storeDir+pi.PageName;
		rslt = GlobalFilesUtils.existBitmap(chItem.storeDir+pi.PageName);
		if (!rslt) {
			boolean imgLinkEmpty = pi.IsEmpty();
			String[] fns = downloadPage(parser, chItem, pi, true, listener, onHttpHeaderSet);
			
			//--for fail --one more try						
			if (fns == null) {						
				fns = downloadPage(parser, chItem, pi, true, listener, onHttpHeaderSet);
			}	
			// A link resolved here only for a page that had none is sent to the UI thread to be
			// set on the chapter's page there.
			if (fns != null && imgLinkEmpty)
				publishProgress(PUBLISH_PAGE_LOAD, pageIndex, pi.getLink());					
			try {
				// Pauses 50 ms after each page that had to be downloaded.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}		
			rslt = fns != null;
		}	
		loadingPage = null;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		if (rslt)
			loadPageBounds(parser, chItem, pi, bounds);
		publishProgress(PUBLISH_ANNOUNCE, pageIndex, chItem.storeDir+pi.PageName, rslt, bounds.outWidth, bounds.outHeight);		
	}
	
	/**
	 * ContentBrowser pages are fetched straight to the page file, and the result of that fetch is
	 * not checked. For other parsers an empty image link is first resolved from LinkPage, with two
	 * tries. The page is null when the link stays empty or the first half fails twice. The result
	 * is the file names of the first and second halves, the second being "" without halves.
	 */
	public static String[] downloadPage(ParserClass parser, ChapterItem chItem, PageItem pItem, boolean useTempFile, OnChapterLoadingListener listener, OnHttpHeaderSet onHttpHeaderSet) {
		String[] result;
		if (parser instanceof ContentBrowser) {
			ContentBrowser pr = (ContentBrowser)parser;
			String fn1 = chItem.storeDir + pItem.PageName;
			pr.downloadFile(pItem.getLink(), fn1);
			
			result = new String[] { fn1, "" };
		} else {		
	
			if (pItem.IsEmpty()) {
				String linkI = parser.getChapterPageImage(pItem.LinkPage);
				if (linkI == null)
					linkI = parser.getChapterPageImage(pItem.LinkPage);		
				if (linkI == null)
					return null;
				pItem.setLink(linkI);
			}
			boolean rslt = true;
			if (pItem.IsEmpty()) 
				return null;
			String Link1, Link2 = "";
			String fn1, fn2 = "";
			Link1 = pItem.getLink();
			fn1 = chItem.storeDir + pItem.PageName;		
			if (parser.useTwoHalfePage) { 
				Link2 = parser.getPageItemSecondHalf(Link1);
				fn2 = chItem.storeDir + ParserClass.getPageName(Link2);
			}
			
			// A page file already on disk is not downloaded again, but its names are still
			// returned.
			if (!GlobalFilesUtils.existBitmap(fn1)) {	
				Log.v(TAG, "download and open Link="+Link1);		
				String filePath = fn1; 
				// Writing to a .p1 file and renaming it afterwards puts a file under the page name
				// only once its download has succeeded.
				if (useTempFile)
					filePath += ".p1";				
				// The first half counts as downloaded only for a return above 1. The second half
				// below accepts any value above 0, and its failure does not fail the page.
				rslt = ImageDownloader.downloadAndSaveFile(Link1, filePath, onHttpHeaderSet) > 1;			
				if (!rslt) {
					rslt = ImageDownloader.downloadAndSaveFile(Link1, filePath, onHttpHeaderSet) > 1;
				}
				if (rslt) {
					// Called on the background thread, unlike the listener's other calls.
					listener.somePageWasDownloaded(chItem.id); 
					if (useTempFile)
						restoreFileFromTemp(fn1, filePath);
				} else {					
					return null;
				}
				// load second half-page
				if (parser.useTwoHalfePage) {
					filePath = fn2;
					if (useTempFile)
						filePath += ".p1";									
					rslt = ImageDownloader.downloadAndSaveFile(Link2, filePath, onHttpHeaderSet) > 0;
					if (!rslt)
						rslt = ImageDownloader.downloadAndSaveFile(Link2, filePath, onHttpHeaderSet) > 0;				
					if (rslt && useTempFile) {
						restoreFileFromTemp(fn2, filePath);
					}	
				}
			}		
			result = new String[] { fn1, fn2 };
		}
		
		return result;
	}	
	
	/**
	 * If the page file appeared meanwhile it is kept, and the temp file is deleted instead.
	 */
	static void restoreFileFromTemp(String dstFn, String tmpFn) {
		File dstF = new File(dstFn);
		File tmpF = new File(tmpFn);
		if (!dstF.exists()) {	
			tmpF.renameTo(dstF);
		} else
			tmpF.delete();				
	}
	
	/**
	 * Downloads straight to the page file without a temp file, then decodes it and any second half
	 * into one bitmap. Returns null when the download fails.
	 */
	public static Bitmap getBitmapPage(ParserClass parser, ChapterItem chItem, PageItem pItem, BitmapHackFactory factory, OnChapterLoadingListener listener, OnHttpHeaderSet onHttpHeaderSet) {
		String[] fns = downloadPage(parser, chItem, pItem, false, listener, onHttpHeaderSet);											
		if (fns == null) 
			return null;				
		Log.d(TAG, "ChapterLoaderAsyncTask.doInBackground.EndSize="+String.valueOf(chItem.pages.size()));
		return loadBitmapForPage(fns[0], fns[1], factory);
	}	
	
	/**
	 * Reads the page's size from its file without decoding it; a second half adds its height.
	 */
	public static void loadPageBounds(ParserClass parser, ChapterItem chItem, PageItem pItem, BitmapFactory.Options options) {
		// Only the size is read, not the pixels. With halves, the second half's height is added,
		// and a failed decode (negative height) counts as 0. For example, 800 and 700 give 1500.
		// The width is left as the second decode set it.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(chItem.storeDir + pItem.PageName, options);
		if (parser.useTwoHalfePage && options.outHeight > 0) {
			int h = options.outHeight;
			BitmapFactory.decodeFile(chItem.storeDir + ParserClass.getPageName(parser.getPageItemSecondHalf(pItem.getLink())), options);
			options.outHeight = h + Math.max(options.outHeight, 0);
		}
	}

	/**
	 * Stacks the second half under the first on a new RGB_565 bitmap as wide as the first. Each
	 * half is freed once drawn. If either half is missing, the first is returned as it is, which
	 * may be null.
	 */
	public static Bitmap loadBitmapForPage(String fn1, String fn2, BitmapHackFactory factory) {
		Bitmap bmp1 = factory.createBitmapFromUri(fn1);
		Bitmap bmp2 = null;
		if (fn2 != null && !fn2.equals("")) {
			bmp2 = factory.createBitmapFromUri(fn2);
			
		}		
		if (bmp1 != null && bmp2 != null) {	
			Log.v(TAG, "Merge Bitmaps");
			int h = bmp1.getHeight();
			int w = bmp1.getWidth();
			Bitmap bmp3 = factory.createBitmap(w, h + bmp2.getHeight(), Config.RGB_565);						
			Canvas canva = new Canvas(bmp3);
			canva.drawBitmap(bmp1, 0, 0, null);
			factory.free(bmp1);
			canva.drawBitmap(bmp2, 0, h,null);
			factory.free(bmp2);						
			bmp1 = bmp3;						
		}
		
				
		return bmp1;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		finishLoading();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		finishLoading();
	}
	
	/**
	 * Runs on the UI thread both after a normal finish and after a cancel.
	 */
	void finishLoading() {
		if (endReadAfterFinish) {
			listener.endReadChapterAfterCancel(readChapter.id);					
			factory.freeAll();
		}		
	}
	
	void announcePageLoaded(int pageIndex, String file, boolean sucessfull, int width, int height) {
		listener.announcePageLoaded(sucessfull, pageIndex, file, width, height, readChapter.id);
	}

	private void addToNotLoadingLink(int index) {
		synchronized (symaphore) {
			notLoadingList.add(index);
		}
	}
	
	public boolean isNotLoadingLink(int index) {
		synchronized (symaphore) {
			return notLoadingList.contains(index);
		}
	}
	
	
	
	/**
	 * endReadChapterAfterCancel, loadPages and announcePageLoaded are called on the UI thread.
	 * somePageWasDownloaded comes from downloadPage on whichever thread runs it.
	 */
	public interface OnChapterLoadingListener {	
		public void endReadChapterAfterCancel(long id);		
		public void somePageWasDownloaded(long id);			
		public void loadPages(Long id, ChangeChapterRule rule);		
		public void announcePageLoaded(boolean sucessfull, int pageIndex, String file, int width, int height, long chapterId);
	}
	
}
