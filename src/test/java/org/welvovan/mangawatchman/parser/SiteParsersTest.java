/*
 * Checks how each site engine reads a manga page into a description and chapters, and a chapter
 * page into page links. Short snippets of that site's markup are handed straight to the FromString
 * entry points instead of being fetched. The chapters and pages helpers flatten the results into
 * "|"-joined strings, so one assertEquals checks order and every field at once. The chapters
 * helper also leaves its manga in a field for later checks on Description and chapter order. The
 * last cases run the JSON-configured CustomParser and a page whose stream fails partway through.
 */
package org.welvovan.mangawatchman.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.PageItem;

/** The page-reading rules of each site engine, on a short page of its markup. */
@RunWith(RobolectricTestRunner.class)
public class SiteParsersTest {
	/**
	 * Store folder of the test manga. Each expected storeDir is this plus the folder the engine
	 * derives from the chapter link, ending in a slash.
	 */
	static final String DIR = "/store/tale/";

	/**
	 * Set by chapters and templateChapters and read afterwards by the Description checks and
	 * firstIsNewest, so those checks must follow such a call in the same test.
	 */
	MangaItem manga;

	/** The chapters read from a manga page, "title|link|store folder" in the order of the page. */
	List<String> chapters(ParserClass parser, String mangaLink, String html) {
		manga = MangaItem.CreateMangaItem();
		manga.Title = "Tale";
		manga.Directory = DIR;
		manga.setMangaLink(mangaLink);
		// A false result fails the test here, so a refused page never turns into an empty chapter
		// list.
		assertTrue(parser.getMangaCompleteFromString(manga, new StringBuilder(html), null));
		List<String> result = new ArrayList<String>();
		for (BaseChapterItem ch : manga.Chapters)
			result.add(ch.title + "|" + ch.linkDir + "|" + ch.storeDir);
		return result;
	}

	/** Whether the first chapter of the page is dated after the last. */
	boolean firstIsNewest() {
		// A page listing oldest first, as MangaReader does, gives false; the newest-first sites
		// give true.
		return manga.Chapters.get(0).date > manga.Chapters.get(manga.Chapters.size() - 1).date;
	}

	/** The pages read from a chapter page, "image|page link"; null when it is refused. */
	static List<String> pages(ParserClass parser, String chapterLink, String html) {
		// The chapter link is the base that relative page and image links are resolved against, as
		// the MeinManga and Turkcraft expectations show.
		ChapterItem ch = new ChapterItem("h");
		ch.setLinkDir(chapterLink);
		// Null rather than an empty list, so a refused page is told apart from a chapter read with
		// no pages.
		if (!parser.getChapterCompleteFromString(ch, new StringBuilder(html)))
			return null;
		List<String> result = new ArrayList<String>();
		for (PageItem page : ch.pages)
			result.add(page.getLink() + "|" + page.LinkPage);
		return result;
	}

	@Test
	public void mangaReaderAndMangaPanda() {
		ParserClass p = new ParserMangaReader(0);
		// The relative hrefs are resolved against the host, and the text after the link (" :
		// Start") is added to the title. The folder is the last path part. Reading stops with the
		// listing table, so the later /popular link is not a chapter.
		assertEquals(Arrays.asList("Tale 1 : Start|http://www.mangareader.net/tale/1|" + DIR + "1/",
				"Tale 2 : Next|http://www.mangareader.net/tale/2|" + DIR + "2/"),
				chapters(p, "http://www.mangareader.net/tale", "<div id=\"readmangasum\"><h2>Tale</h2><p>A tale.</p></div>"
						+ "<table id=\"listing\"><tr><th>Chapter</th></tr><tr><td><a href=\"/tale/1\">Tale 1</a> : Start</td><td>2014</td></tr>"
						+ "<tr><td><a href=\"/tale/2\">Tale 2</a> : Next</td></tr></table><a href=\"/popular\">x</a>"));
		assertEquals("A tale.", manga.Description);
		// MangaReader lists its chapters oldest first, so the first one read is not the newest.
		assertFalse("the oldest chapter comes first", firstIsNewest());
		String chapter = "<select id=\"pageMenu\" name=\"pageMenu\"><option value=\"/tale/1\" selected=\"selected\">1</option>"
				+ "<option value=\"/tale/1/2\">2</option></select><img id=\"img\" width=\"800\" src=\"http://i1.mr.net/t/1.jpg\" alt=\"\">";
		// MangaPanda reads the same markup, but its page links are resolved against its own host,
		// mangapanda.com.
		assertEquals(Arrays.asList("http://i1.mr.net/t/1.jpg|http://www.mangapanda.com/tale/1", "|http://www.mangapanda.com/tale/1/2"),
				pages(new MangaPandaParser(0), "http://www.mangapanda.com/tale/1", chapter));
		// A page menu with no options and no img#img is refused.
		assertEquals(null, pages(p, "http://www.mangareader.net/tale/1", "<select id=\"pageMenu\"></select><p>no image</p>"));
	}

	@Test
	public void mangaFox() {
		ParserClass p = new ParserMangaFox(0);
		String c = "http://mangafox.me/manga/tale/v01/c001/";
		// The chapter link is the href without its 1.html. The folder joins the volume and chapter
		// parts, v02 and c002, with an underscore. Bold markup is stripped from the summary.
		assertEquals(Arrays.asList("Tale 2|http://mangafox.me/manga/tale/v02/c002/|" + DIR + "v02_c002/", "Tale 1|" + c + "|" + DIR + "v01_c001/"),
				chapters(p, "http://mangafox.me/manga/tale/", "<p class=\"summary\">A <b>tale</b>.</p><ul class=\"chlist\">"
						+ "<li><h3><a href=\"http://mangafox.me/manga/tale/v02/c002/1.html\" title=\"Tale 2\" class=\"tips\">Tale 2</a></h3></li>"
						+ "<li><h3><a href=\"" + c + "1.html\" title=\"Tale 1\" class=\"tips\">Tale 1</a></h3></li></ul>"));
		assertEquals("A tale.", manga.Description);
		assertTrue(firstIsNewest());
		// Page links are each option value plus .html under the chapter link; the option with
		// value 0 yields nothing.
		assertEquals("the comments page is no page", Arrays.asList("http://z.mf.net/t/1.jpg|" + c + "1.html", "|" + c + "2.html"),
				pages(p, c, "<select onchange=\"change_page(this)\" class=\"m\"><option value=\"1\" selected=\"selected\">1</option>"
						+ "<option value=\"2\">2</option><option value=\"0\">Comments</option></select><div class=\"read_img\">"
						+ "<a href=\"2.html\"><img src=\"http://z.mf.net/t/1.jpg\" width=\"728\" id=\"image\"/></a></div>"));
	}

	@Test
	public void mangaHere() {
		ParserClass p = new ParserMangaHere(0);
		String c = "http://www.mangahere.co/manga/tale/c001/";
		// The absolute hrefs are kept as they are. The description is the hidden summary's text up
		// to its Hide link, and the folder is the last part of the link, c002.
		assertEquals(Arrays.asList("Tale 2|http://www.mangahere.co/manga/tale/c002/|" + DIR + "c002/", "Tale 1|" + c + "|" + DIR + "c001/"),
				chapters(p, "http://www.mangahere.co/manga/tale/", "<p id=\"show\" style=\"display:none;\">A tale.<a href=\"#\">Hide</a></p>"
						+ "<div class=\"detail_list\"><ul><li><span class=\"left\"><a class=\"color_0077\" href=\"http://www.mangahere.co/manga/tale/c002/\" >"
						+ "Tale 2</a></span></li><li><span class=\"left\"><a class=\"color_0077\" href=\"" + c + "\" >Tale 1</a></span></li></ul></div>"));
		assertEquals("A tale.", manga.Description);
		// Option values are full page links already; the first one is the chapter link itself.
		assertEquals(Arrays.asList("http://h.mh.net/t/1.jpg|" + c, "|" + c + "2.html"),
				pages(p, c, "<select class=\"wid60\" onchange=\"change_page(this)\"><option value=\"" + c + "\" selected=\"selected\">1</option>"
						+ "<option value=\"" + c + "2.html\">2</option></select><section class=\"read_img\" id=\"viewer\"><a href=\"#\">"
						+ "<img src=\"http://h.mh.net/t/1.jpg\" id=\"image\"/></a></section>"));
	}

	@Test
	public void mangaStream() {
		ParserClass p = new MangaStreamParser(0);
		String c = "http://mangastream.com/r/tale/001/2300";
		// The trailing /1 is cut from each chapter href, and the folder is the last remaining
		// part, 2345 or 2300.
		assertEquals("a chapter is its link without the page number",
				Arrays.asList("2 - Next|http://mangastream.com/r/tale/002/2345|" + DIR + "2345/", "1 - Start|" + c + "|" + DIR + "2300/"),
				chapters(p, "http://mangastream.com/manga/tale", "<table class=\"table table-striped\"><tr><th>Chapter</th></tr>"
						+ "<tr><td><a href=\"http://mangastream.com/r/tale/002/2345/1\">2 - Next</a></td></tr>"
						+ "<tr><td><a href=\"" + c + "/1\">1 - Start</a></td></tr></table>"));
		// Only the first and last menu entries are in the markup. The count 3 is read from "Last
		// Page (3)", and links 1 to 3 are built under the chapter link.
		assertEquals("the pages are numbered up to the last", Arrays.asList("http://img.ms.com/1.png|" + c + "/1", "|" + c + "/2", "|" + c + "/3"),
				pages(p, c, "<ul class=\"dropdown-menu\"><li><a href=\"" + c + "/1\">First Page (1)</a></li><li><a href=\"" + c + "/3\">"
						+ "Last Page (3)</a></li></ul><img id=\"manga-page\" src=\"http://img.ms.com/1.png\"/>"));
	}

	@Test
	public void ourManga() {
		ParserClass p = new ParserOurManga(0);
		String c = "http://www.ourmanga.com/Tale/1/";
		// "/Tale/1" without a trailing slash still gives a link ending in a slash. The stray /x
		// link after the list is not a chapter.
		assertEquals(Arrays.asList("Tale 2|http://www.ourmanga.com/Tale/2/|" + DIR + "2/", "Tale 1|" + c + "|" + DIR + "1/"),
				chapters(p, "http://www.ourmanga.com/Tale/", "<div class=\"manga_summary\">A tale.</div><ul id=\"manga_chapters\">"
						+ "<li><a href=\"/Tale/2/\">Tale 2</a></li><li><a href=\"/Tale/1\">Tale 1</a></li></ul><a href=\"/x\">x</a>"));
		// The relative image src is resolved against the host, while each page link is its option
		// value appended to the chapter link.
		assertEquals(Arrays.asList("http://www.ourmanga.com/img/t/01.jpg|" + c + "1", "|" + c + "2"),
				pages(p, c, "<select name=\"page\"><option value=\"1\">1</option><option value=\"2\">2</option></select>"
						+ "<div class=\"prev_next\"><a href=\"2\"><img src=\"/img/t/01.jpg\"></a></div>"));
	}

	@Test
	public void myTakoyakiAndMangaTube() {
		ParserClass p = new MyTakoyakiParser(0);
		String c = "http://mytakoyaki.com/reader/read/tale/en/0/1/";
		// The folder joins the last two parts of the read link, 0 and 2, with an underscore. The
		// description is the text after "<b>Description</b>: ".
		assertEquals(Arrays.asList("Chapter 2: Next|http://mytakoyaki.com/reader/read/tale/en/0/2/|" + DIR + "0_2/", "Chapter 1|" + c + "|" + DIR + "0_1/"),
				chapters(p, "http://mytakoyaki.com/reader/series/tale/", "<ul><li><b>Description</b>: A tale.</li></ul><div class=\"list\">"
						+ "<div class=\"element\"><div class=\"title\"><a href=\"http://mytakoyaki.com/reader/read/tale/en/0/2/\" title=\"Chapter 2: Next\">"
						+ "Chapter 2: Next</a></div></div><div class=\"element\"><div class=\"title\"><a href=\"" + c + "\" title=\"Chapter 1\">"
						+ "Chapter 1</a></div></div></div>"));
		assertEquals("A tale.", manga.Description);
		// MangaTube takes each url of the script's JSON pages array with its escaped slashes
		// undone, and ignores the img tag after the script.
		assertEquals("every page comes with its image", Arrays.asList("http://mt.org/c/1/01.jpg|", "http://mt.org/c/1/02.jpg|"),
				pages(new MangaTubeParser(0), c, "<script>var pages = [{\"id\":\"1\",\"url\":\"http:\\/\\/mt.org\\/c\\/1\\/01.jpg\"},"
						+ "{\"id\":\"2\",\"url\":\"http:\\/\\/mt.org\\/c\\/1\\/02.jpg\"}];</script><img class=\"open\" src=\"x.jpg\">"));
	}

	@Test
	public void mangachan() {
		ParserClass p = new MangachanParser(0);
		// The folder is the chapter page's file name without .html.
		assertEquals(Arrays.asList("Tale 1 - 2|http://mangachan.ru/online/102-tale_v1_ch2.html|" + DIR + "102-tale_v1_ch2/"),
				chapters(p, "http://mangachan.ru/manga/tale.html", "<div id=\"description\">A tale.</div><table class=\"table_cha\"><tr><td>"
						+ "<div class=\"manga2\"><a href=\"/online/102-tale_v1_ch2.html\">Tale 1 - 2</a></div></td></tr></table>"));
		// Besides the trailing comma before "]", the relative /t/02.png is resolved against the
		// chapter's host.
		assertEquals("a list ending with a comma", Arrays.asList("http://img.mc.ru/t/01.png|", "http://mangachan.ru/t/02.png|"),
				pages(p, "http://mangachan.ru/online/102-tale_v1_ch2.html", "<script>var data = {\"fullimg\":[\"http://img.mc.ru/t/01.png\","
						+ "\"/t/02.png\",]};</script>"));
	}

	@Test
	public void submanga() {
		ParserClass p = new ParserSubmanga(0);
		// The number at the end of the href, 5002, becomes the link /c/5002. The chapter number 2
		// before it names the folder, and the strong tags are stripped from the title.
		assertEquals("a chapter is read at its number", Arrays.asList("Tale 2|http://submanga.com/c/5002|" + DIR + "2/"),
				chapters(p, "http://submanga.com/Tale", "<p class=\"sinopsis\">A tale.</p><table><tr><td class=\"s\">"
						+ "<a href=\"http://submanga.com/Tale/2/5002\">Tale <strong>2</strong></a></td></tr></table>"));
		// Page links are the chapter link, a slash and each option value; the image is the src
		// inside div#ab.
		assertEquals(Arrays.asList("http://omg.sm.com/5002/1.jpg|http://submanga.com/c/5002/1", "|http://submanga.com/c/5002/2"),
				pages(p, "http://submanga.com/c/5002", "<select onchange=\"go(this)\"><option value=\"1\">1</option><option value=\"2\">2</option>"
						+ "</select><div id=\"ab\"><a href=\"http://submanga.com/c/5002/2\"><img src=\"http://omg.sm.com/5002/1.jpg\"/></a></div>"));
	}

	@Test
	public void punchMangas() {
		ParserClass p = new PunchMangasParser(0);
		// Only links inside the capitulos list count, so /manga/other after it is skipped; the
		// relative href is resolved against the host.
		assertEquals(Arrays.asList("Tale 2|http://mangareader.com.br/manga/tale/2|" + DIR + "2/"),
				chapters(p, "http://mangareader.com.br/manga/tale", "<div class=\"sinopse\">A tale.</div><ul class=\"capitulos\">"
						+ "<li><a href=\"/manga/tale/2\">Tale 2</a></li></ul><a href=\"/manga/other\">x</a>"));
		// Relative sources are resolved against the host, and the banner image outside the leitor
		// div is left out.
		assertEquals("the images of the reader alone", Arrays.asList("http://img.br/t/01.jpg|", "http://mangareader.com.br/t/02.jpg|"),
				pages(p, "http://mangareader.com.br/manga/tale/2", "<div id=\"leitor\"><img class=\"pagina\" src=\"http://img.br/t/01.jpg\">"
						+ "<img class=\"pagina\" src=\"/t/02.jpg\"></div><img src=\"/banner.jpg\">"));
	}

	@Test
	public void centralDeMangas() {
		ParserClass p = new CentralDeMangasParser(0);
		assertEquals(Arrays.asList("Tale 002|http://centraldemangas.com.br/online/tale/002|" + DIR + "002/"),
				chapters(p, "http://centraldemangas.com.br/titulos/tale", "<p class=\"sinopse\">A tale.</p><table><tr><td>"
						+ "<a href=\"http://centraldemangas.com.br/online/tale/002\">Tale 002</a></td></tr></table>"));
		assertEquals(Arrays.asList("http://img.cm.br/tale/002/01.jpg|", "http://img.cm.br/tale/002/02.jpg|"),
				pages(p, "http://centraldemangas.com.br/online/tale/002", "<script>var pages = [\"01\",\"02\"];"
						+ " var urlSulfix = 'http://img.cm.br/tale/002/';</script>"));
	}

	@Test
	public void meinManga() {
		ParserClass p = new ParserMeinManga(0);
		assertEquals(Arrays.asList("Kapitel 2|http://www.meinmanga.com/manga/Tale/2/|" + DIR + "2/"),
				chapters(p, "http://www.meinmanga.com/manga/Tale/", "<div class=\"beschreibung\">A tale.</div><table><tr><td class=\"chapter\">"
						+ "<a href=\"/manga/Tale/2/\" title=\"Kapitel 2\">Kapitel 2</a></td></tr></table>"));
		// Both the option values and the image src are host-relative and are resolved against the
		// host.
		assertEquals(Arrays.asList("http://www.meinmanga.com/pics/t/01.jpg|http://www.meinmanga.com/manga/Tale/2/1.html",
				"|http://www.meinmanga.com/manga/Tale/2/2.html"),
				pages(p, "http://www.meinmanga.com/manga/Tale/2/", "<select name=\"page\"><option value=\"/manga/Tale/2/1.html\">1</option>"
						+ "<option value=\"/manga/Tale/2/2.html\">2</option></select><img id=\"pic\" src=\"/pics/t/01.jpg\">"));
	}

	@Test
	public void hbrowserConnectionDroppedMidPageIsAFailure() {
		// The underlying reader hands over the whole line on its first read and throws on every
		// later one. The parser thus sees a complete line and then a reset connection.
		BufferedReader page = new BufferedReader(new StringReader("<td class=\"listLeft\">Tale 1</td>\n") {
			int reads;

			@Override
			public int read(char[] b, int off, int len) throws IOException {
				if (reads++ > 0)
					throw new IOException("Connection reset");
				return super.read(b, off, len);
			}
		});
		// The exception must come back as false, not as a page that simply ended after one entry.
		assertFalse(new ParserHbrowser(0).getMangaCompleteFromString(MangaItem.CreateMangaItem(), page, null));
	}

	/** The chapters, "title|link", that a site template with these list markers reads from a page. */
	List<String> templateChapters(String markers, String html) {
		// The template sets only the add_chapter rules of manga_complete. "next" finds each entry
		// by "<li", and link and title are the text between token1 and token2; markers adds
		// optional start and end bounds before them.
		CustomParser p = new CustomParser((JSONObject) JSONValue.parse("{\"title\":\"T\",\"folder\":\"t\",\"host\":\"http://t.org/\","
				+ "\"manga_list_complete\":{},\"chapter_complete\":{},\"page_complete\":{},\"manga_complete\":{\"add_chapter\":{" + markers
				+ "\"next\":\"<li\",\"link\":{\"token1\":\"href='\",\"token2\":\"'\"},\"title\":{\"token1\":\"'>\",\"token2\":\"</a>\"}}}}"), 1);
		manga = MangaItem.CreateMangaItem();
		manga.Directory = DIR;
		manga.setMangaLink("http://t.org/tale");
		// This overload takes the page first and the manga second, the reverse of
		// ParserClass.getMangaCompleteFromString.
		assertTrue(p.getMangaComplete(new StringBuilder(html), manga, null));
		List<String> result = new ArrayList<String>();
		for (BaseChapterItem ch : manga.Chapters)
			result.add(ch.title + "|" + ch.linkDir);
		return result;
	}

	@Test
	public void templateListEndsAtItsEndMarker() {
		// With start and end set, scanning stops at </ul>, so the Ad entry after the list is not
		// read.
		assertEquals(Arrays.asList("One|1"), templateChapters("\"start\":\"<ul>\",\"end\":\"</ul>\",",
				"<ul><li><a href='1'>One</a></li></ul><li><a href='ad'>Ad</a></li>"));
	}

	@Test
	public void templateListMovesOnFromAnEntryAtTheStart() throws Exception {
		// Filled by the scan thread; the join below makes its contents visible to this thread.
		final List<List<String>> read = new ArrayList<List<String>>();
		// on a thread of its own, so that a scan that never ends fails the case
		Thread scan = new Thread(() -> read.add(templateChapters("", "<li><a href='1'>One</a></li><li><a href='2'>Two</a></li>")));
		// A daemon thread, so a scan still looping after the wait cannot keep the test run from
		// exiting.
		scan.setDaemon(true);
		scan.start();
		// Waits at most 20 seconds. If the scan has not ended by then, read is still empty and the
		// check below fails.
		scan.join(20000);
		// With no start marker, the first entry begins at position 0 of the page, and both entries
		// must still be read, in order.
		assertEquals(Arrays.asList(Arrays.asList("One|1", "Two|2")), read);
	}

	@Test
	public void turkcraft() {
		ParserClass p = new ParserTurkcraft(0);
		// Chapters come from the options of the chapter select. Each value is appended to the
		// manga link, the option text is prefixed with the title "Tale", and the page select after
		// it is not read as chapters.
		assertEquals("chapters are relative to the manga's link", Arrays.asList("Tale Bölüm 2|http://www.turkcraft.com/Tale/2|" + DIR + "2/",
				"Tale Bölüm 1|http://www.turkcraft.com/Tale/1|" + DIR + "1/"),
				chapters(p, "http://www.turkcraft.com/Tale", "<select name=\"chapter\" onchange=\"go()\"><option value=\"2\">Bölüm 2</option>"
						+ "<option value=\"1\">Bölüm 1</option></select><select name=\"page\"><option value=\"1\">1</option></select>"));
		assertTrue(firstIsNewest());
		// The relative image src is resolved against the host, and page links are the chapter
		// link, a slash and each option value.
		assertEquals(Arrays.asList("http://www.turkcraft.com/mangas/Tale/2/01.jpg|http://www.turkcraft.com/Tale/2/1", "|http://www.turkcraft.com/Tale/2/2"),
				pages(p, "http://www.turkcraft.com/Tale/2", "<select name=\"page\"><option value=\"1\">1</option><option value=\"2\">2</option>"
						+ "</select><div id=\"okuyucu\"><img src=\"mangas/Tale/2/01.jpg\"></div>"));
	}
}
