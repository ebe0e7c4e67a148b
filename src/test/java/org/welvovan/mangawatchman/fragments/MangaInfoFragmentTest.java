package org.welvovan.mangawatchman.fragments;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.mangawatchman.AppTestSupport;
import org.welvovan.mangawatchman.CloudTestSupport;
import org.welvovan.mangawatchman.activity.CharInfoActivity;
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
		// Each chapter is given a current date, marked not oldest and inserted, so the badge
		// counts them: 3 new with none read, 2 after one is marked read.
		for (BaseChapterItem ch : manga.Chapters) {
			((ChapterItem) ch).setOldest(false);
			((ChapterItem) ch).setDate(System.currentTimeMillis());
			app.DBAdapter.insertChapter((ChapterItem) ch, manga.id);
		}
		// Reloads the in-memory library from the database, so the page sees the chapters that were
		// just inserted.
		app.globalData.loadItems();
		// Opens the page with ACTION_VIEW on the show-manga URI, the same path an app link takes,
		// rather than with an id extra.
		MangaHostActivity host = Robolectric.buildActivity(MangaHostActivity.class,
				new Intent(Intent.ACTION_VIEW, UriHelper.makeShowMangaUri(manga.id, manga.Title))).setup().get();
		// Runs the main-thread work posted during setup, so the title and the chapter list are
		// filled in before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(manga.Title, host.getTitle().toString());

		ListView chapters = (ListView) host.findViewById(R.id.manga_info_chapters);
		ChapterItem chapter = (ChapterItem) chapters.getAdapter().getItem(0);
		// A long click toggles the read mark: this one sets it, and the one that follows clears it
		// again.
		chapters.getChildAt(0).performLongClick();
		assertTrue(app.DBAdapter.getChapterById(chapter.id).isRead);
		// the library's new-chapter badge follows
		assertEquals(2, app.globalData.getMangaById(manga.id).newChapterCount);
		chapters.getChildAt(0).performLongClick();
		assertFalse(app.DBAdapter.getChapterById(chapter.id).isRead);
		assertEquals(3, app.globalData.getMangaById(manga.id).newChapterCount);

		chapters.getChildAt(0).performClick();
		assertEquals(WatchActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		// WatchActivity.Chapter is a static hand-off; assertSame checks that the same instance was
		// passed on, not an equal copy.
		assertSame(chapter, WatchActivity.Chapter);

		View download = chapters.getChildAt(0).findViewById(R.id.bt_chapter_download);
		assertEquals(View.VISIBLE, download.getVisibility());
		// The download queue is static state in DownloadService, so cancelAllTask runs in finally
		// to keep the queued chapter out of later tests.
		try {
			download.performClick();
			assertTrue(DownloadService.isChapterDownloading(chapter.id));
			assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		} finally {
			DownloadService.cancelAllTask(app);
		}
	}

	@Test
	public void aLibraryMangaListsItsCharactersFromTheContentSiteAndATapOpensOne() throws Exception {
		AppTestSupport.startSite();
		MangaHostActivity host = Robolectric.buildActivity(MangaHostActivity.class, new Intent()
				.putExtra(MangaInfoFragment.KEY_MANGA_ID, AppTestSupport.addManga(0).id)).setup().get();
		LinearLayout characters = (LinearLayout) host.findViewById(R.id.manga_info_characters);
		// The characters arrive asynchronously, so the test polls until the strip has 3 children;
		// child 1 is Mira and child 2 opens Old Tobias.
		CloudTestSupport.waitUntil("characters", () -> characters.getChildCount() == 3);
		assertEquals(View.VISIBLE, characters.getVisibility());
		assertEquals("Mira", ((TextView) characters.getChildAt(1)).getText().toString());
		characters.getChildAt(2).performClick();
		// Robolectric only records the started intent, so the character activity is built from
		// that intent by hand.
		CharInfoActivity info = Robolectric.buildActivity(CharInfoActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		TextView name = (TextView) info.findViewById(R.id.char_info_name);
		ImageView picture = (ImageView) info.findViewById(R.id.char_info_image);
		// The picture loads in the background; the test waits for a drawable before reading the
		// other fields.
		CloudTestSupport.waitUntil("character", () -> picture.getDrawable() != null);
		assertEquals("Lantern Keeper - Old Tobias", info.getSupportActionBar().getTitle());
		assertEquals("Old Tobias", name.getText().toString());
		assertEquals("A ferryman who taught Mira to read the tides.", ((TextView) info.findViewById(R.id.char_info_description)).getText().toString());

		// a manga the content site doesn't know: no characters, no error
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTaskEx.THREAD_POOL_EXECUTOR;
		// Nothing appears on screen for an unknown manga, so the test takes a count of finished
		// executor tasks first and then waits for that count to grow, which marks the lookup as
		// done.
		long done = tasks.getCompletedTaskCount();
		host = Robolectric.buildActivity(MangaHostActivity.class, new Intent()
				.putExtra(MangaInfoFragment.KEY_MANGA_ID, AppTestSupport.addManga(2).id)).setup().get();
		CloudTestSupport.waitUntil("the content site's answer", () -> tasks.getCompletedTaskCount() > done);
		// Idles the main looper so that the result the finished task posted is applied before the
		// checks.
		AppTestSupport.idle();
		View none = host.findViewById(R.id.manga_info_characters);
		assertEquals(View.GONE, none.getVisibility());
		// Even with no characters the strip keeps one child; it is only hidden with GONE.
		assertEquals(1, ((LinearLayout) none).getChildCount());
	}
}
