package org.welvovan.mangawatchman.parser;

import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

/**
 * Parser for MangaReader. The chapters are the links of the "listing" table; a chapter page lists
 * its pages in the "pageMenu" dropdown and shows one image, id="img". The protected constructor
 * lets the sites on the same engine (MangaPanda) reuse the parsing with their own host and ids.
 */
public class ParserMangaReader extends ParserClass
{
	public static final String TITLE = "MangaReader";
	public static final String DIRECTORY_NAME = "mangareader";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://www.mangareader.net";
	public static final String CATALOG = "assets://mangareader.dump";
	public static final long ID = 3 * 256;

	private static final String DescriptionUniq = "id=\"readmangasum\"";
	private static final String ChaptersUniq = "id=\"listing\"";
	private static final String ChaptersEnd = "</table>";
	private static final String ChapterLinkToken1 = "<a href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = ">";
	private static final String ChapterTitleToken2 = "</td>";

	private static final String PagesUniq = "id=\"pageMenu\"";
	private static final String PagesToken1 = "value=\"";
	private static final String PagesToken2 = "\"";
	private static final String ImageUniq = "id=\"img\"";
	private static final String ImageToken1 = "src=\"";
	private static final String ImageToken2 = "\"";

	public ParserMangaReader(int imageId)
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, imageId);
	}

	protected ParserMangaReader(String title, String catalog, String dir, String host, long id, int imageId)
	{
		super(title, catalog, dir, host, "", id, imageId);
	}

	@Override
	public String getPublicCatalog() {
		return HOST + "/alphabetical";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	@Override
	public String getLanguage() {
		return "EN";
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder text, ArrayList<String> chapters)
	{
		long time = System.currentTimeMillis();
		int pos = text.indexOf(DescriptionUniq);
		if (pos >= 0) {
			String value = getLineValueSB(text, DescriptionUniq, "<p>", "</p>", pos);
			if (value != null)
				mItem.setDescription(htmlToText(value).trim());
		}

		pos = text.indexOf(ChaptersUniq);
		if (pos >= 0) {
			int end = text.indexOf(ChaptersEnd, pos);
			pos = text.indexOf(ChapterLinkToken1, pos);
			// The table lists the oldest chapter first: dates rise in page order.
			while (pos > 0 && pos < end) {
				String link = getLineValueSB(text, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, pos);
				// "Naruto 1</a> : Enter</td>": the number and the name of the chapter
				String title = getLineValueSB(text, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2, pos);
				if (link != null && title != null) {
					title = htmlToText(title).trim();
					link = getAbsolutLink(link, host);
					String dir = mItem.Directory + getPageName(link) + "/";
					if (mItem.getChapterBy(title, link, dir) == null) {
						BaseChapterItem chItem = mItem.createChapterItem();
						chItem.setTitle(title);
						chItem.setLinkDir(link);
						chItem.setStoreDir(dir);
						chItem.setDate(time++);
						mItem.Chapters.add(chItem);
					}
				}
				pos += ChapterLinkToken1.length();
				pos = text.indexOf(ChapterLinkToken1, pos);
			}
		}
		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text)
	{
		ArrayList<String> pages = new ArrayList<String>();
		getPagesList(text, pages, PagesUniq, PagesToken1, PagesToken2, "</select>", "", "");
		String mainImg = getPageImageFromString(text);
		if (mainImg == null)
			return false;
		// The first page is this one: it gets the image found here, the others are read later.
		for (String page : pages) {
			chItem.addPage(mainImg, getAbsolutLink(page, host));
			mainImg = "";
		}
		return pages.size() > 0;
	}

	@Override
	protected String getPageImageFromString(StringBuilder text)
	{
		return getLineValueSB(text, ImageUniq, ImageToken1, ImageToken2, 0);
	}
}
