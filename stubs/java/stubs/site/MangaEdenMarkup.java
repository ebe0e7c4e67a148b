// Part of the stand-in manga site (MangaSite): its manga in the markup that parser/ParserMangaEdenEn.java
// reads, at that site's addresses: www.mangaeden.com/en-manga/<slug>/ (manga page with its chapters) and
// www.mangaeden.com/en/en-manga/<slug>/<chapter>/<page>/ (a page of a chapter, with the chapter's page list), and
// the same library in the Italian catalogue (parser/ParserMangaEdenIt.java) at it-manga/ and it/it-manga/;
// covers and page images on cdn.mangaeden.com/mangasimg/. It answers for www.perveden.com
// (parser/ParserHentaiParadEn.java, the same engine) too.
package stubs.site;

public class MangaEdenMarkup implements Markup {
	static final String HOST = "www.mangaeden.com";
	static final String IMAGES = "http://cdn.mangaeden.com/mangasimg/";

	@Override
	public boolean answers(String host, String path) {
		return host.equals(HOST) || host.equals("www.perveden.com");
	}

	@Override
	public MangaSite.Answer answer(MangaSite site, String host, String path, String query) {
		String[] p = path.split("/");
		if (p.length == 3 && p[1].matches("(en|it)-manga"))
			return mangaPage(site.getManga(p[2]), p[1].substring(0, 2));
		if (p.length == 6 && p[1].matches("en|it") && p[2].equals(p[1] + "-manga"))
			return chapterPage(site.getManga(p[3]), site.getChapter(p[3], p[4]), MangaSite.parseInt(p[5]), p[1]);
		return null;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** lang: "en" or "it", the catalogue the page is of. */
	MangaSite.Answer mangaPage(MangaSite.Manga m, String lang) {
		if (m == null)
			return null;
		StringBuilder h = new StringBuilder("<html><head><title>" + esc(m.title) + " - Manga Eden</title>\n");
		h.append("<meta property=\"og:title\" content=\"").append(esc(m.title)).append("\">\n");
		h.append("<meta property=\"og:image\" content=\"").append(IMAGES).append("covers/").append(m.slug).append(".png\">\n");
		h.append("</head><body>\n<h1>").append(esc(m.title)).append("</h1>\n<div class=\"mangaInfo\">Author: <a href=\"/en-author/\">")
				.append(esc(m.author)).append("</a><br>Genres: ").append(esc(String.join(", ", m.genres))).append("</div>\n<hr>\n<p>")
				.append(esc(m.summary)).append("</p>\n<div id=\"chapterBlocks\"><table>\n");
		// newest chapter first, as the site lists them
		for (int i = m.chapters.size() - 1; i >= 0; i--) {
			MangaSite.Chapter c = m.chapters.get(i);
			h.append("<tr><td><a href=\"/").append(lang).append('/').append(lang).append("-manga/").append(m.slug).append('/').append(c.number)
					.append("/1/\" class=\"chapterLink\"><b>").append(esc(c.title)).append("</b></a></td></tr>\n");
		}
		return MangaSite.Answer.html(200, h.append("</table></div>\n</body></html>\n").toString());
	}

	MangaSite.Answer chapterPage(MangaSite.Manga m, MangaSite.Chapter c, int page, String lang) {
		if (c == null)
			return null;
		if (page < 1 || page > c.pages)
			// the site answers a page past the chapter's end with an error page, not a 404
			return MangaSite.Answer.html(200, "<html><body><h1>Error</h1><p>This page does not exist.</p></body></html>\n");
		String base = "/" + lang + "/" + lang + "-manga/" + m.slug + "/" + c.number + "/";
		StringBuilder h = new StringBuilder("<html><head><title>" + esc(c.title) + " - page " + page + "</title></head><body>\n");
		h.append("<div class=\"top\">\n<div class=\"pagination\">\n<a href=\"").append(base).append(Math.max(page - 1, 1)).append("/\">&laquo;</a>\n");
		for (int i = 1; i <= c.pages; i++)
			h.append("<a href=\"").append(base).append(i).append("/\">").append(i).append("</a>\n");
		h.append("<a href=\"").append(base).append(Math.min(page + 1, c.pages)).append("/\">&raquo;</a>\n</div>\n</div>\n");
		h.append("<a href=\"").append(base).append(Math.min(page + 1, c.pages)).append("/\"><img width=\"200\" id=\"mainImg\" src=\"")
				.append(IMAGES).append("pages/").append(m.slug).append('/').append(c.number).append('/').append(page).append(".png\"></a>\n");
		return MangaSite.Answer.html(200, h.append("</body></html>\n").toString());
	}
}
