/*
 * Checks that a shelf cover built from the book_tile2 layout shows or hides its new-chapter count,
 * new-manga mark and cloud mark as the bound manga changes. One holder is bound twice to the same
 * MangaItem: first with all three marks hidden, then with all three shown.
 */
package org.welvovan.mangawatchman.adapters;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.MainActivityTest;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.MangaItem;

import static org.junit.Assert.assertEquals;
import static org.welvovan.mangawatchman.AppTestSupport.app;

@RunWith(RobolectricTestRunner.class)
public class MangaShelveAdapterTest {
	@Test
	public void aCoverShowsItsNewChaptersNewnessAndCloudMarks() {
		MainActivity main = MainActivityTest.startMain();
		View view = main.getLayoutInflater().inflate(R.layout.book_tile2, null);
		MangaShelveAdapter.ViewHolder holder = new MangaShelveAdapter.ViewHolder(view, app().getImageFetcher(main),
				MangaShelveAdapter.CoverMode);
		MangaItem manga = new MangaItem();
		manga.Title = "Old";
		// One second further back than getOneDayAgo(), so the manga is expected not to count as
		// new.
		manga.StartDate = MangaItem.getOneDayAgo() - 1000;
		holder.setManga(manga);
		assertEquals(View.INVISIBLE, holder.newestText.getVisibility());
		assertEquals(View.INVISIBLE, holder.newMangaText.getVisibility());
		assertEquals(View.INVISIBLE, holder.cloudImage.getVisibility());

		manga.newChapterCount = 3;
		manga.StartDate = System.currentTimeMillis();
		// A nonzero dateLong is what the cloud mark is expected to follow here.
		manga.dateLong = 5;
		holder.setManga(manga);
		assertEquals(View.VISIBLE, holder.newestText.getVisibility());
		assertEquals("3", holder.newestText.getText().toString());
		assertEquals(View.VISIBLE, holder.newMangaText.getVisibility());
		assertEquals(View.VISIBLE, holder.cloudImage.getVisibility());
	}
}
