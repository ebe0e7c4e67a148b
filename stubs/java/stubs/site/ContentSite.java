// Stand-in for the content site that parser/content/ParserContentMyAnimeList.java reads (myanimelist.net),
// which can't be had: it holds characters of its own for two manga titles of the stand-in manga site and
// serves, on that host, a search by title (/manga.php?q=<words>: a link to the characters page of each
// title holding the words), the characters page of a title (/manga/<slug>/characters), a page of each
// character (/character/<n>/) and the characters' pictures (/images/characters/<n>.png, solid PNG images).
// It is registered in MangaSite.MARKUPS.
package stubs.site;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ContentSite implements Markup {
	static final String HOST = "myanimelist.net";
	/** Manga title, character name and summary (HTML): one character each. */
	static final String[][] CHARACTERS = {
		{ "Lantern Keeper", "Mira", "The girl who keeps the <b>last lighthouse</b> of the drowned city burning." },
		{ "Lantern Keeper", "Old Tobias", "A ferryman who taught Mira to read the <i>tides</i>." },
		{ "Paper Moon Cafe", "Hana", "Bakes the cafe's moon cakes after midnight." },
		{ "Paper Moon Cafe", "Kei", "Keeps the books and never sleeps." },
	};

	@Override
	public boolean answers(String host, String path) {
		return host.equals(HOST);
	}

	static String slug(String title) {
		return title.toLowerCase().replace(' ', '_');
	}

	@Override
	public MangaSite.Answer answer(MangaSite site, String host, String path, String query) {
		int n = MangaSite.parseInt(path.replaceAll(".*/(\\d+)(/|\\.png)$", "$1"));
		StringBuilder h = new StringBuilder();
		if (path.equals("/manga.php") && query != null && query.startsWith("q=")) {
			String words = URLDecoder.decode(query.substring(2), StandardCharsets.UTF_8).toLowerCase();
			for (int i = 0; i < CHARACTERS.length; i++)
				if (CHARACTERS[i][0].toLowerCase().contains(words) && (i == 0 || !CHARACTERS[i - 1][0].equals(CHARACTERS[i][0])))
					h.append("<a class=\"manga\" href=\"/manga/").append(slug(CHARACTERS[i][0])).append("/characters\">")
							.append(MangaEdenMarkup.esc(CHARACTERS[i][0])).append("</a><br>\n");
		} else if (path.startsWith("/manga/")) {
			for (int i = 0; i < CHARACTERS.length; i++)
				if (path.equals("/manga/" + slug(CHARACTERS[i][0]) + "/characters"))
					character(h, i);
			if (h.length() == 0)
				return null;
		} else if (n < 0 || n >= CHARACTERS.length) {
			return null;
		} else if (path.equals("/character/" + n + "/")) {
			character(h, n);
		} else if (path.equals("/images/characters/" + n + ".png")) {
			return new MangaSite.Answer(200, "image/png", MangaSite.png(120, 160, path.hashCode()));
		} else {
			return null;
		}
		return MangaSite.Answer.html(200, "<html><body>\n" + h + "</body></html>\n");
	}

	/** The block of character i: its picture, name and summary, each linking to its page. */
	static void character(StringBuilder h, int i) {
		h.append("<div class=\"character\"><a href=\"/character/").append(i).append("/\"><img src=\"/images/characters/").append(i)
				.append(".png\"></a>\n<a class=\"name\" href=\"/character/").append(i).append("/\">").append(MangaEdenMarkup.esc(CHARACTERS[i][1]))
				.append("</a>\n<div class=\"summary\">").append(CHARACTERS[i][2]).append("</div></div>\n");
	}
}
