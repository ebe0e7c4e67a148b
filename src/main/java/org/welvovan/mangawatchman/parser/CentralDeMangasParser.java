/*
 * Reads a manga page into its description and the chapters not yet known, dated so that page order
 * becomes date order. It reads a chapter page into its list of image links. Both go through the
 * string hooks it overrides from ParserClass, and both walk the page text with the token pairs
 * declared below.
 */
package org.welvovan.mangawatchman.parser;

import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

/**
 * Parser for Central de Mangás. The chapters are the "/online/" links of the manga page; a chapter
 * page names its pages in the "pages" array of its script, each image being urlSulfix + page +
 * ".jpg".
 */
public class CentralDeMangasParser extends ParserClass
{
	public static final String TITLE = "Central de Mangás";
	public static final String DIRECTORY_NAME = "centraldemangas";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://centraldemangas.com.br/";
	public static final String CATALOG = "assets://centraldemangas.dump";
	/**
	 * 17 * 256 = 4352; the parsers here take multiples of 256.
	 */
	public static final long ID = 17 * 256;

	private static final String DescriptionUniq = "<p class=\"sinopse\"";
	private static final String ChapterUniq = "/online/";
	private static final String ChapterLinkToken1 = "href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = "\">";
	private static final String ChapterTitleToken2 = "</a>";

	private static final String PagesToken1 = "var pages = [";
	private static final String PagesToken2 = "]";
	private static final String ImageHostToken1 = "var urlSulfix = '";
	private static final String ImageHostToken2 = "'";

	public CentralDeMangasParser(int imageId)
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST, ID, imageId);
		hostDump = HOST + "titulos/";
	}

	@Override
	public String getPublicCatalog() {
		return HOST + "titulos";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	@Override
	public String getLanguage() {
		return "POR";
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder text, ArrayList<String> chapters)
	{
		long time = System.currentTimeMillis();
		ArrayList<BaseChapterItem> chAdds = new ArrayList<BaseChapterItem>();
		int pos = text.indexOf(DescriptionUniq);
		if (pos >= 0) {
			String value = getLineValueSB(text, DescriptionUniq, ">", "</p>", pos);
			if (value != null)
				mItem.setDescription(htmlToText(value).trim());
		}

		// every link into the reader is a chapter: <a href="http://host/online/name/650">
		pos = text.indexOf(ChapterUniq);
		// Ends when no further "/online/" is found (-1) or a link or title can't be read; a mark
		// at position 0 could have no href before it.
		while (pos > 0) {
			// Backs up to the href=" that opens the tag holding the mark, so the whole link is
			// read and not just its tail.
			int start = text.lastIndexOf(ChapterLinkToken1, pos);
			String link = getLineValueSB(text, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, start);
			// The title runs from the "\">" closing that tag to "</a>".
			String title = getLineValueSB(text, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2, pos);
			if (link == null || title == null)
				break;
			title = htmlToText(title).trim();
			link = getAbsolutLink(link, host);
			String dir = mItem.Directory + getPageName(link) + "/";
			// A chapter that getChapterBy finds is skipped, so reading the page again adds only
			// new ones.
			if (mItem.getChapterBy(title, link, dir) == null) {
				BaseChapterItem chItem = mItem.createChapterItem();
				chItem.setTitle(title);
				chItem.setLinkDir(link);
				chItem.setStoreDir(dir);
				mItem.Chapters.add(chItem);
				chAdds.add(chItem);
			}
			pos = text.indexOf(ChapterUniq, pos + ChapterUniq.length());
		}

		// The newest chapter comes first on the page and gets the latest date.
		int j = 0;
		// With three new chapters A, B, C in page order, C gets time, B time + 1 and A time + 2.
		for (int i = chAdds.size() - 1; i >= 0; i--) {
			chAdds.get(i).setDate(time + j);
			j++;
		}
		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text)
	{
		String value = getLineValueSB(text, PagesToken1, PagesToken1, PagesToken2, 0);
		String urlSulfix = getLineValueSB(text, ImageHostToken1, ImageHostToken1, ImageHostToken2, 0);
		if (value == null || urlSulfix == null)
			return false;
		for (String page : value.split(",")) {
			// Strips both quote kinds, so ["01", '02'] gives 01 and 02, each becoming urlSulfix +
			// 01 + ".jpg"; empty items are skipped.
			page = page.replace("\"", "").replace("'", "").trim();
			if (page.length() > 0)
				chItem.addPage(urlSulfix + page + ".jpg", "");
		}
		// False also when the array held no page.
		return chItem.pages.size() > 0;
	}
}
