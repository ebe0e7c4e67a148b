/*
 * Runs the parser that the app registers under ParserAllHentai.ID through the whole reading path,
 * against the site that startSite brings up once for the class. The catalogue is read first. A
 * manga is then built from the first entry's link and folder and completed from its page. Next,
 * the oldest chapter is read into pages. Finally, one page's image link is fetched over HTTP, so
 * each step feeds the next.
 */
package org.welvovan.mangawatchman.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvovan.mangawatchman.AppTestSupport;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.MangaItem;

/** The ReadManga engine through ParserAllHentai as the app builds it, against the stand-in manga site. */
@RunWith(RobolectricTestRunner.class)
public class ReadMangaEngineTest {
	@BeforeClass
	public static void startSite() throws Exception {
		// Runs once before any test of the class; every catalogue, manga, chapter and image
		// request below goes over HTTP to the site it starts.
		AppTestSupport.startSite();
	}

	@Test
	public void catalogueMangaChaptersAndPages() throws Exception {
		ParserClass parser = AppTestSupport.app().Parsers.getParserByLocalId(ParserAllHentai.ID);
		ArrayList<LightManga> list = parser.getLightMangaList(false);
		assertEquals(3, list.size());
		LightManga light = list.get(0);
		assertEquals("Lantern Keeper", light.title);
		assertEquals("http://allhentai.ru/lantern-keeper", light.getLink());

		MangaItem manga = MangaItem.CreateMangaItem();
		manga.parserId = parser.parserId;
		// The manga's folder comes from the catalogue entry under the app's folder. Each chapter's
		// storeDir is built under it from the link's last parts: /vol1/2 gives vol1_2/.
		manga.Directory = light.getDirectory(ApplicationEx.AppDir);
		manga.setMangaLink(light.getLink());
		assertTrue(parser.getMangaComplete(manga, null));
		assertEquals("A girl tends the last lighthouse of a drowned city.", manga.Description);
		assertEquals(2, manga.Chapters.size());
		BaseChapterItem newest = manga.Chapters.get(0), oldest = manga.Chapters.get(1);
		assertEquals("Lantern Keeper 2", newest.title);
		assertEquals("http://allhentai.ru/lantern-keeper/vol1/2", newest.linkDir);
		assertEquals(manga.Directory + "vol1_2/", newest.storeDir);
		assertTrue("the newest chapter is dated last", newest.date > oldest.date);

		// The oldest chapter is read with the manga's link passed along; true means its pages were
		// filled.
		assertTrue(parser.getChapterComplete(oldest, manga.getMangaLink()));
		assertEquals(3, oldest.pages.size());
		String image = oldest.pages.get(2).getLink();
		assertEquals("http://h1.allhentai.ru/pages/lantern-keeper/1/3.png", image);
		// Fetching the third page's image proves the link is one the site really serves as a PNG,
		// not just a string of the expected shape.
		HttpURLConnection c = (HttpURLConnection) new URL(image).openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals("image/png", c.getContentType());
	}
}
