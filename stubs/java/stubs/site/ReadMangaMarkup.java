// Part of the stand-in manga site (MangaSite): its manga in the markup of the ReadManga engine, which
// parser/ParserReadManga.java reads for readmanga.me, adultmanga.ru and allhentai.ru (ParserAdultManga,
// ParserAllHentai): /<slug> is the manga page with its chapters table, /<slug>/vol1/<chapter> a chapter page whose
// rm_h.init script lists the images of all its pages (on the host's image server, h1.<host>).
package stubs.site;

public class ReadMangaMarkup implements Markup {

	@Override
	public boolean answers(String host, String path) {
		return host.equals("readmanga.me") || host.equals("adultmanga.ru") || host.equals("allhentai.ru");
	}

	@Override
	public MangaSite.Answer answer(MangaSite site, String host, String path, String query) {
		String[] p = path.split("/");
		if (p.length == 2)
			return mangaPage(host, site.getManga(p[1]));
		if (p.length == 4 && p[2].equals("vol1"))
			return chapterPage(host, site.getManga(p[1]), site.getChapter(p[1], p[3]));
		return null;
	}

	MangaSite.Answer mangaPage(String host, MangaSite.Manga m) {
		if (m == null)
			return null;
		StringBuilder h = new StringBuilder("<html><head><title>" + MangaEdenMarkup.esc(m.title) + "</title>\n");
		h.append("<meta property=\"og:title\" content=\"").append(MangaEdenMarkup.esc(m.title)).append("\">\n");
		h.append("<meta property=\"og:image\" content=\"http://").append(host).append("/covers/").append(m.slug).append(".png\">\n");
		h.append("</head><body>\n<div class=\"subject-meta\">Author: ").append(MangaEdenMarkup.esc(m.author)).append("</div>\n");
		h.append("<div class=\"manga-description\" itemprop=\"description\">\n<p>").append(MangaEdenMarkup.esc(m.summary)).append("</p>\n</div>\n");
		h.append("<div class=\"expandable chapters-link\">\n<table class=\"table table-hover\">\n");
		// newest chapter first, as the site lists them
		for (int i = m.chapters.size() - 1; i >= 0; i--) {
			MangaSite.Chapter c = m.chapters.get(i);
			h.append("<tr><td class=\" \">\n<a href=\"/").append(m.slug).append("/vol1/").append(c.number).append("\" title=\"\">")
					.append(MangaEdenMarkup.esc(c.title)).append("</a>\n</td><td>01.01.14</td></tr>\n");
		}
		h.append("</table>\n</div>\n<a href=\"/list\">Catalog</a>\n</body></html>\n");
		return MangaSite.Answer.html(200, h.toString());
	}

	MangaSite.Answer chapterPage(String host, MangaSite.Manga m, MangaSite.Chapter c) {
		if (c == null)
			return null;
		StringBuilder h = new StringBuilder("<html><head><title>" + MangaEdenMarkup.esc(c.title) + "</title></head><body>\n");
		h.append("<div id=\"fotocontext\"><img id=\"mangaPicture\" src=\"\"></div>\n<script type=\"text/javascript\">\n");
		h.append("rm_h.init( [");
		// each page: [path, server, file, width, height]; the image is server + path + file
		for (int i = 1; i <= c.pages; i++)
			h.append(i > 1 ? "," : "").append("['pages/").append(m.slug).append('/').append(c.number).append("/','http://h1.")
					.append(host).append("/',\"").append(i).append(".png\",200,300]");
		h.append("], 0, false);\n</script>\n</body></html>\n");
		return MangaSite.Answer.html(200, h.toString());
	}
}
