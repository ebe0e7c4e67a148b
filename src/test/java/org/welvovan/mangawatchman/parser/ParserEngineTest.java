package org.welvovan.mangawatchman.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.PageItem;

import stubs.site.MangaSite;

/** The parser engine through ParserItems as the app builds it, against the stand-in manga site. */
@RunWith(RobolectricTestRunner.class)
public class ParserEngineTest {
	/**
	 * The site is shared across tests, so a chapter that one test adds stays for the tests run
	 * after it.
	 */
	static MangaSite site;
	static HttpServer server;
	static final String EDEN = "http://www.mangaeden.com/en/en-manga/";

	@BeforeClass
	public static void startSite() throws Exception {
		site = new MangaSite();
		server = site.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stopSite() {
		server.stop(0);
		// The properties are cleared so later test classes in the same JVM connect directly again.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static ApplicationEx app() {
		return (ApplicationEx) RuntimeEnvironment.getApplication();
	}

	static ParserClass eden() {
		return app().Parsers.getParserByLocalId(ParserMangaEdenEn.ID);
	}

	/** A library manga made from a catalogue row, as the catalogue screen makes it. */
	static MangaItem manga(LightManga light) {
		MangaItem manga = MangaItem.CreateMangaItem();
		manga.parserId = light.parser.parserId;
		manga.Title = light.title;
		// The manga folder is derived from the catalogue row under the app's folder, and chapter
		// store folders are later built under it.
		manga.Directory = light.getDirectory(ApplicationEx.AppDir);
		manga.setMangaLink(light.getLink());
		return manga;
	}

	static BaseChapterItem chapter(BaseMangaItem manga, String title) {
		for (BaseChapterItem ch : manga.Chapters)
			if (ch.title.equals(title))
				return ch;
		// Throwing an AssertionError makes a missing chapter fail the test with its title in the
		// message.
		throw new AssertionError("no chapter " + title);
	}

	@Test
	public void catalogueListsTheDumpWithAbsoluteLinksAndCovers() throws Exception {
		ParserClass eden = eden();
		ArrayList<LightManga> list = eden.getLightMangaList(false);
		assertEquals(3, list.size());
		LightManga first = list.get(0);
		assertEquals("Lantern Keeper", first.title);
		assertEquals("Oda Rin", first.author);
		assertEquals(1, first.getStatus());
		assertEquals(Arrays.asList(MangaGenre.Adventure, MangaGenre.Fantasy), first.genres);
		// The link is checked exactly as the parser builds it, including the doubled slash after
		// the host.
		assertEquals("http://www.mangaeden.com//en-manga/lantern-keeper/", first.getLink());
		String cover = first.getCoverLink(eden.coverHost);
		assertEquals("http://cdn.mangaeden.com/mangasimg/covers/lantern-keeper.png", cover);
		// The cover is fetched through the proxy to show that the link points at an image the site
		// serves.
		HttpURLConnection c = (HttpURLConnection) new URL(cover).openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals("image/png", c.getContentType());
	}

	@Test
	public void mangaLoadsItsDescriptionAndChapters() {
		// Another test switches the proxy off and on again, so this checks that the starting value
		// is on.
		assertTrue("the app starts with the YQL proxy on", ParserClass.useYQLProxy);
		ParserClass eden = eden();
		// Index 1 is the second catalogue row, Paper Moon Cafe.
		MangaItem manga = manga(eden.getLightMangaList(false).get(1));
		assertTrue(eden.getMangaComplete(manga, null));
		assertEquals("Four friends run a cafe that opens only at night.", manga.Description);
		assertEquals(3, manga.Chapters.size());
		BaseChapterItem first = chapter(manga, "Paper Moon Cafe 1"), last = chapter(manga, "Paper Moon Cafe 3");
		assertTrue(first instanceof ChapterItem);
		assertEquals(EDEN + "paper-moon-cafe/1/1/", first.linkDir);
		// Here the store folder takes the last two segments of the chapter link, "1/1/", under the
		// manga folder.
		assertEquals(manga.Directory + "1/1/", first.storeDir);
		assertTrue("the newest chapter is dated last", last.date > first.date);

		// the site publishes a chapter: loading again adds it alone
		site.addChapter("paper-moon-cafe", 2);
		assertTrue(eden.getMangaComplete(manga, null));
		// Four chapters: the three already held plus the new one, with none duplicated.
		assertEquals(4, manga.Chapters.size());
		assertEquals(EDEN + "paper-moon-cafe/4/1/", chapter(manga, "Paper Moon Cafe 4").linkDir);
	}

	@Test
	public void chapterLoadsItsPagesAndAPageItsImage() {
		ParserClass eden = eden();
		MangaItem manga = manga(eden.getLightMangaList(false).get(0));
		assertTrue(eden.getMangaComplete(manga, null));
		BaseChapterItem ch = chapter(manga, "Lantern Keeper 1");
		assertTrue(eden.getChapterComplete(ch, manga.getMangaLink()));
		assertEquals(3, ch.pages.size());
		// The first page's image link is filled in while the chapter loads.
		assertEquals("http://cdn.mangaeden.com/mangasimg/pages/lantern-keeper/1/1.png", ch.pages.get(0).getLink());
		PageItem second = ch.pages.get(1);
		// The second page has no image link yet, only its page address, so its image is resolved
		// separately below.
		assertTrue(second.IsEmpty());
		assertEquals(EDEN + "lantern-keeper/1/2/", second.LinkPage);
		assertEquals("http://cdn.mangaeden.com/mangasimg/pages/lantern-keeper/1/2.png", eden.getChapterPageImage(second.LinkPage));
	}

	@Test
	public void missingPageOrErrorPageIsAFailure() {
		ParserClass eden = eden();
		boolean yql = ParserClass.useYQLProxy;
		try {
			// Both paths, through the YQL proxy and direct, must report the same failures.
			for (boolean viaProxy : new boolean[] { true, false }) {
				ParserClass.useYQLProxy = viaProxy;
				// Page 9 lies past the chapter's end, where the site answers with an error page.
				assertNull("an error page past the chapter's end", eden.getChapterPageImage(EDEN + "iron-meadow/1/9/"));
				assertNull("a missing page", eden.getChapterPageImage(EDEN + "no-such-manga/1/1/"));
				ChapterItem ch = new ChapterItem("h");
				ch.setLinkDir(EDEN + "iron-meadow/7/1/");
				// A chapter number the manga does not have gives no pages.
				assertFalse(eden.getChapterComplete(ch, null));
				ch.setLinkDir(EDEN + "iron-meadow/1/5/");
				assertFalse("an error page holds no pages", eden.getChapterComplete(ch, null));
				MangaItem manga = MangaItem.CreateMangaItem();
				manga.setMangaLink("http://www.mangaeden.com/en-manga/no-such-manga/");
				// A manga the site does not have fails and leaves no chapters behind.
				assertFalse(eden.getMangaComplete(manga, null));
				assertEquals(0, manga.Chapters.size());
			}
		} finally {
			// The flag is restored so other tests see the value this test started with.
			ParserClass.useYQLProxy = yql;
		}
	}

	static void write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	@Test
	public void sdCardReadsAnImageChapterAndACbzChapter() throws Exception {
		File root = Files.createTempDirectory("store").toFile();
		File mangaDir = new File(root, "Local Tale");
		byte[] png = new URL("http://cdn.mangaeden.com/mangasimg/covers/iron-meadow.png").openStream().readAllBytes();
		// 02 is written before 01, so the page order checked below cannot come from creation
		// order.
		write(new File(mangaDir, "Ch 1/02.png"), png);
		write(new File(mangaDir, "Ch 1/01.png"), png);
		write(new File(mangaDir, "Ch 1/info.txt"), new byte[1]);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mangaDir, "Ch 2.cbz")))) {
			// Inside the archive "10.png" comes before "9.png"; the expected order, 9 then 10, is
			// numeric, where plain string order would put "10.png" first.
			for (String name : new String[] { "p/10.png", "p/9.png", "readme.txt" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(png);
			}
		}
		// AdditionalDirs is static, so the temporary root is removed again in finally to keep it
		// out of other tests.
		ApplicationEx.AdditionalDirs.add(root.getPath());
		try {
			ParserSDCard sd = app().sdcardParser;
			assertSame(sd, app().Parsers.getParserByLocalId(ParserSDCard.ID));
			LightManga light = null;
			for (LightManga l : sd.getLightMangaList(true))
				if (l.title.equals("Local Tale"))
					light = l;
			MangaItem manga = manga(light);
			assertTrue(sd.getMangaComplete(manga, null));
			assertEquals(2, manga.Chapters.size());
			// Completing the manga also leaves a cover file at its image path.
			assertTrue(new File(manga.getImageFile()).isFile());

			BaseChapterItem folder = chapter(manga, "Ch 1"), cbz = chapter(manga, "Ch 2.cbz");
			assertTrue(sd.getChapterComplete(folder, manga.getMangaLink()));
			assertEquals(Arrays.asList("01.png", "02.png"), Arrays.asList(folder.pages.get(0).PageName, folder.pages.get(1).PageName));
			assertTrue(sd.getChapterComplete(cbz, manga.getMangaLink()));
			assertEquals(Arrays.asList("9.png", "10.png"), Arrays.asList(cbz.pages.get(0).PageName, cbz.pages.get(1).PageName));
			assertTrue("an archive is unpacked into the zip folder", cbz.storeDir.startsWith(ApplicationEx.ZipDir));
			for (BaseChapterItem ch : manga.Chapters)
				for (PageItem page : ch.pages)
					// the reader takes each page as the loader does: the file, handed on from its place
					assertEquals(png.length, sd.downloadFile(page.getLink(), ch.storeDir + page.PageName));
		} finally {
			ApplicationEx.AdditionalDirs.remove(root.getPath());
		}
	}

	@Test
	public void textScanRules() {
		StringBuilder page = new StringBuilder("<p>intro</p><div id=\"d\"><p>body</p><a href=\"/x/1\">One</a>"
				+ "<select name=\"page\"><option value=\"1\">1</option><option value=\"2\">2</option></select><option value=\"9\">");
		// getLineValueSB finds the marker, then the first token after it, and returns the text up
		// to the second token, here "body".
		assertEquals("body", ParserClass.getLineValueSB(page, "id=\"d\"", "<p>", "</p>", 0));
		// Starting at position 5 skips the "<p>" at 0; the next one, at 24 inside the div, serves
		// as both the marker and the first token, giving "body".
		assertEquals("uniq may be token1 itself", "body", ParserClass.getLineValueSB(page, "<p>", "<p>", "</p>", 5));
		assertNull(ParserClass.getLineValueSB(page, "id=\"none\"", "<p>", "</p>", 0));
		// A second token that never appears gives null rather than the rest of the text.
		assertNull(ParserClass.getLineValueSB(page, "<a", "href=\"", "#", 0));
		assertEquals("One", ParserClass.getLineValueAfterUniq(page.toString(), "href=\"", "\">", "</a>"));
		// Without a closing "</p>" there is no value.
		assertNull(ParserClass.getLineValue("<p>x", "<p>", "<p>", "</p>"));

		ArrayList<String> pages = new ArrayList<String>();
		// Each value between the marker and "</select>" is collected with "c-" before it and
		// ".html" after it; the option with value 9, placed after "</select>", is left out.
		ParserClass.getPagesList(page, pages, "name=\"page\"", "value=\"", "\"", "</select>", "c-", ".html");
		assertEquals("values end at the end token", Arrays.asList("c-1.html", "c-2.html"), pages);
		pages.clear();
		// Starting at the "</select>" index, the first "<option" found is the stray one after the
		// list, so only "9" is collected.
		ParserClass.getPagesList(page, pages, "<option", "value=\"", "\"", "</select>", "", "", page.indexOf("</select>"));
		assertEquals("the scan starts at start", Arrays.asList("9"), pages);
		pages.clear();
		ParserClass.getPagesList(page, pages, "name=\"none\"", "value=\"", "\"", "</select>", "", "");
		assertEquals(0, pages.size());
	}

	@Test
	public void linkNameLanguageAndGenreRules() {
		// A path that starts with a slash resolves against the host root, dropping "/dir/".
		assertEquals("http://h.com/x/1", ParserClass.getAbsolutLink("/x/1", "http://h.com/dir/"));
		// A relative path is joined to the base as a folder even when the base has no trailing
		// slash.
		assertEquals("http://h.com/dir/x/1", ParserClass.getAbsolutLink("x/1", "http://h.com/dir"));
		// A protocol-relative link takes the base's scheme, here https.
		assertEquals("https://cdn.com/i.png", ParserClass.getAbsolutLink("//cdn.com/i.png", "https://h.com/"));
		assertEquals("http://o.com/a", ParserClass.getAbsolutLink("http://o.com/a", "http://h.com/"));
		assertNull(ParserClass.getAbsolutLink(null, "http://h.com/"));
		// A trailing slash is ignored, so the name is the last real segment, "b"; a query stays
		// part of the name.
		assertEquals("b", ParserClass.getPageName("http://h.com/a/b/"));
		assertEquals("p.html?x=1", ParserClass.getPageName("http://h.com/a/p.html?x=1"));

		// Three-letter and two-letter codes both map to lower-case two-letter codes, for example
		// "GER" to "de".
		assertEquals("vi", ParserClass.langToLanguageCode("VIE"));
		assertEquals("ar", ParserClass.langToLanguageCode("ARA"));
		assertEquals("ru", ParserClass.langToLanguageCode("RU"));
		assertEquals("de", ParserClass.langToLanguageCode("GER"));

		BaseMangaItem manga = new MangaItem();
		ParserClass eden = eden();
		eden.addGenreFromString(manga, "Martial Arts");
		eden.addGenreFromString(manga, "Sci-fi");
		// "Cooking" matches no genre and is ignored, so only the two known genres land in the
		// list, in the order they were added.
		eden.addGenreFromString(manga, "Cooking");
		assertEquals(Arrays.asList(MangaGenre.MartialArts, MangaGenre.SciFi), manga.GenreList);
	}
}
