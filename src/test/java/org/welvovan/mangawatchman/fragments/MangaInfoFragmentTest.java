package org.welvovan.mangawatchman.fragments;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.welvovan.mangawatchman.AppTestSupport;
import org.welvovan.mangawatchman.activity.MangaHostActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.sys.UriHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MangaInfoFragmentTest {
	@Test
	public void theShowUriOpensThePageWhereAChapterIsReadMarkedAndQueuedForDownload() throws Exception {
		AppTestSupport.startSite();
		ApplicationEx app = AppTestSupport.app();
		MangaItem manga = AppTestSupport.addManga(1);
		for (BaseChapterItem ch : manga.Chapters) {
			((ChapterItem) ch).setOldest(false);
			((ChapterItem) ch).setDate(System.currentTimeMillis());
			app.DBAdapter.insertChapter((ChapterItem) ch, manga.id);
		}
		app.globalData.loadItems();
		MangaHostActivity host = Robolectric.buildActivity(MangaHostActivity.class,
				new Intent(Intent.ACTION_VIEW, UriHelper.makeShowMangaUri(manga.id, manga.Title))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(manga.Title, host.getTitle().toString());

		ListView chapters = (ListView) host.findViewById(R.id.manga_info_chapters);
		ChapterItem chapter = (ChapterItem) chapters.getAdapter().getItem(0);
		chapters.getChildAt(0).performLongClick();
		assertTrue(app.DBAdapter.getChapterById(chapter.id).isRead);
		// the library's new-chapter badge follows
		assertEquals(2, app.globalData.getMangaById(manga.id).newChapterCount);
		chapters.getChildAt(0).performLongClick();
		assertFalse(app.DBAdapter.getChapterById(chapter.id).isRead);
		assertEquals(3, app.globalData.getMangaById(manga.id).newChapterCount);

		chapters.getChildAt(0).performClick();
		assertEquals(WatchActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		assertSame(chapter, WatchActivity.Chapter);

		View download = chapters.getChildAt(0).findViewById(R.id.bt_chapter_download);
		assertEquals(View.VISIBLE, download.getVisibility());
		try {
			download.performClick();
			assertTrue(DownloadService.isChapterDownloading(chapter.id));
			assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		} finally {
			DownloadService.cancelAllTask(app);
		}
	}
}
