package org.welvovan.mangawatchman.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.mangawatchman.AppStart;
import org.welvovan.mangawatchman.fragments.BaseReaderFragment.ChangeChapterRule;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserMangaEdenEn;

/** How a page is fetched into its chapter's folder and put together. */
@RunWith(RobolectricTestRunner.class)
public class ChapterLoaderTaskTest {
	/**
	 * Only somePageWasDownloaded has an effect, setting the flag below; the other callbacks are
	 * left empty because these tests never check them.
	 */
	private final ChapterLoaderTask.OnChapterLoadingListener listener = new ChapterLoaderTask.OnChapterLoadingListener() {
		public void endReadChapterAfterCancel(long id) {}
		public void somePageWasDownloaded(long id) { downloaded = true; }
		public void loadPages(Long id, ChangeChapterRule rule) {}
		public void announcePageLoaded(boolean ok, int index, String file, int w, int h, long chapterId) {}
	};
	private boolean downloaded;

	@Test
	public void anHtmlAnswerInPlaceOfTheImageIsNoPage() throws Exception {
		HttpServer server = AppStart.startStandIns();
		try {
			ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
			ParserClass parser = app.Parsers.getParserByLocalId(ParserMangaEdenEn.ID);
			ChapterItem chapter = new ChapterItem("hash");
			chapter.setStoreDir(ApplicationEx.AppDir + "html-page");
			PageItem page = new PageItem("http://www.mangaeden.com/en/en-manga/lantern-keeper/1/1/", "");
			assertNull(ChapterLoaderTask.downloadPage(parser, chapter, page, true, listener, null));
			assertFalse(new File(chapter.storeDir + page.PageName).exists());
			// Neither the page file nor its ".p1" companion may be left in the store folder after
			// the page is rejected.
			assertFalse(new File(chapter.storeDir + page.PageName + ".p1").exists());
			assertFalse(downloaded);
		} finally {
			// The server is stopped in finally, so a failed assertion still frees its port for
			// later tests.
			server.stop(0);
		}
	}

	@Test
	public void aSecondHalfIsStackedUnderTheFirst() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		String top = save(dir, "top.png", 20, 30), bottom = save(dir, "bottom.png", 20, 10);
		// Halves of 20 by 30 and 20 by 10 give a 20 by 40 page: the width is kept and the heights
		// add up, 30 plus 10.
		Bitmap page = ChapterLoaderTask.loadBitmapForPage(top, bottom, new BitmapHackFactory(false));
		assertEquals(20, page.getWidth());
		assertEquals(40, page.getHeight());
	}

	/**
	 * Writes a blank ARGB PNG of the given size and returns its path; try-with-resources closes
	 * the stream, so the file is complete before it is decoded.
	 */
	private static String save(File dir, String name, int w, int h) throws Exception {
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getPath();
	}
}
