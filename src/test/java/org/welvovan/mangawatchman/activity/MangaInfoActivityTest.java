/*
 * Tests the page of a manga picked from a source's catalogue. catalogueManga builds a MangaItem
 * from the first catalogue row as the catalogue screen would. open runs OpenMangaAsyncTask on it
 * and, when the task returns a manga, starts MangaInfoActivity from the main screen with request
 * code 1024, then builds that activity from the recorded intent. The tests cover adding a manga to
 * the library, the Italian source, an unknown parser id and a manga already stored.
 */
package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.welvovan.mangawatchman.AppTestSupport;
import org.welvovan.mangawatchman.CloudTestSupport;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserMangaEdenEn;
import org.welvovan.mangawatchman.parser.ParserMangaEdenIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvovan.mangawatchman.AppTestSupport.app;

@RunWith(RobolectricTestRunner.class)
public class MangaInfoActivityTest {
	ApplicationEx app;
	MainActivity main;
	MangaItem manga;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startSite();
		app = app();
		main = MainActivityTest.startMain();
		manga = catalogueManga(ParserMangaEdenEn.ID);
	}

	/** The first row's manga of a source's catalogue, as the catalogue screen makes it. */
	MangaItem catalogueManga(long parserId) {
		ParserClass eden = app.Parsers.getParserByLocalId(parserId);
		LightManga light = eden.getLightMangaList(false).get(0);
		MangaItem manga = MangaItem.CreateMangaItem();
		manga.parserId = eden.parserId;
		manga.Title = light.title;
		manga.Uniq = light.getUniq();
		// The directory is placed under ApplicationEx.AppDir, and the cover link is built from the
		// parser's coverHost, as a catalogue row fills them.
		manga.Directory = light.getDirectory(ApplicationEx.AppDir);
		manga.setMangaLink(light.getLink());
		manga.ImageLink = light.getCoverLink(eden.coverHost);
		return manga;
	}

	/** Opens the manga as a catalogue row does; gives the manga page, or null when it failed. */
	MangaInfoActivity open(MangaItem manga) throws Exception {
		// A one-element array lets the anonymous listener set the flag that the test thread polls.
		final boolean[] finished = new boolean[1];
		new OpenMangaAsyncTask(app, new OpenMangaAsyncTask.IOpenProcessListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onFinnish(MangaItem result, String cover) {
				finished[0] = true;
				// On a null result nothing is started, so getNextStartedActivity returns null and
				// open returns null.
				if (result != null)
					MangaInfoActivity.startInfoActivity(main, result, cover, 1024);
			}
		}).execute(manga);
		CloudTestSupport.waitUntil("screen", () -> finished[0]);
		Intent intent = shadowOf(main).getNextStartedActivity();
		if (intent == null)
			return null;
		MangaInfoActivity info = Robolectric.buildActivity(MangaInfoActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return info;
	}

	/**
	 * Adding from the menu must finish the page with RESULT_OK and a "manga" extra. The manga must
	 * then be in the database and in memory, hold as many chapters as the page listed, and have a
	 * non-empty cover file.
	 */
	@Test
	public void aCatalogueMangaIsOpenedAndAddedToTheLibrary() throws Exception {
		MangaInfoActivity info = open(manga);
		assertEquals(manga.Title, ((TextView) info.findViewById(R.id.manga_info_title)).getText().toString());
		ListView chapters = (ListView) info.findViewById(R.id.manga_info_chapters);
		assertTrue(chapters.getAdapter().getCount() > 0);

		shadowOf(info).clickMenuItem(R.id.mi_info_add);
		CloudTestSupport.waitUntil("screen", info::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		MangaItem added = shadowOf(info).getResultIntent().getParcelableExtra("manga");
		assertTrue(app.DBAdapter.hasManga(manga.getMangaLink()));
		assertNotNull(app.globalData.getMangaById(added.id));
		assertEquals(chapters.getAdapter().getCount(), app.globalData.getMangaById(added.id).Chapters.size());
		assertTrue(new File(added.getImageFile()).length() > 0);
	}

	@Test
	public void anItalianCatalogueMangaOpensToItsPage() throws Exception {
		MangaInfoActivity info = open(catalogueManga(ParserMangaEdenIt.ID));
		assertEquals("Lantern Keeper", ((TextView) info.findViewById(R.id.manga_info_title)).getText().toString());
		assertEquals(2, ((ListView) info.findViewById(R.id.manga_info_chapters)).getAdapter().getCount());
	}

	/**
	 * A manga with parserId 1 is treated as an unknown source, so open returns null. A manga with
	 * the same link is then stored while the page is open, so the add finds it and finishes with
	 * RESULT_CANCELED.
	 */
	@Test
	public void anUnknownSourceOpensNothingAndAStoredMangaIsNotAddedTwice() throws Exception {
		MangaItem unknown = MangaItem.CreateMangaItem();
		unknown.parserId = 1;
		unknown.setMangaLink(manga.getMangaLink());
		assertNull(open(unknown));

		MangaInfoActivity info = open(manga);
		MangaItem stored = MangaItem.CreateMangaItem();
		stored.setMangaLink(manga.getMangaLink());
		app.DBAdapter.insertManga(stored);
		shadowOf(info).clickMenuItem(R.id.mi_info_add);
		CloudTestSupport.waitUntil("screen", info::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(info).getResultCode());
	}
}
