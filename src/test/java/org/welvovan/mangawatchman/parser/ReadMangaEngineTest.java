package org.welvovan.mangawatchman.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.MangaItem;

import stubs.site.MangaSite;

/** The ReadManga engine through ParserAllHentai as the app builds it, against the stand-in manga site. */
@RunWith(RobolectricTestRunner.class)
public class ReadMangaEngineTest {
	static HttpServer server;

	@BeforeClass
	public static void startSite() throws Exception {
		server = new MangaSite().start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stopSite() {
		server.stop(0);
	}

	@Test
	public void catalogueMangaChaptersAndPages() throws Exception {
		ParserClass parser = ((ApplicationEx) RuntimeEnvironment.getApplication()).Parsers.getParserByLocalId(ParserAllHentai.ID);
		ArrayList<LightManga> list = parser.getLightMangaList(false);
		assertEquals(3, list.size());
		LightManga light = list.get(1);
		assertEquals("Paper Moon Cafe", light.title);
		assertEquals("http://allhentai.ru/paper-moon-cafe", light.getLink());

		MangaItem manga = MangaItem.CreateMangaItem();
		manga.parserId = parser.parserId;
		manga.Directory = light.getDirectory(ApplicationEx.AppDir);
		manga.setMangaLink(light.getLink());
		assertTrue(parser.getMangaComplete(manga, null));
		assertEquals("Four friends run a cafe that opens only at night.", manga.Description);
		assertEquals(3, manga.Chapters.size());
		BaseChapterItem newest = manga.Chapters.get(0), oldest = manga.Chapters.get(2);
		assertEquals("Paper Moon Cafe 3", newest.title);
		assertEquals("http://allhentai.ru/paper-moon-cafe/vol1/3", newest.linkDir);
		assertEquals(manga.Directory + "vol1_3/", newest.storeDir);
		assertTrue("the newest chapter is dated last", newest.date > oldest.date);

		assertTrue(parser.getChapterComplete(newest, manga.getMangaLink()));
		assertEquals(3, newest.pages.size());
		String image = newest.pages.get(2).getLink();
		assertEquals("http://h1.allhentai.ru/pages/paper-moon-cafe/3/3.png", image);
		HttpURLConnection c = (HttpURLConnection) new URL(image).openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals("image/png", c.getContentType());
	}
}
