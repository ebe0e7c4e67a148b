/*
 * Reads SubManga pages into chapter and page items. Each "s" cell of a manga page gives a link,
 * which is rewritten to the chapter's reading address under HOST + "c/"; the chapter's folder is
 * named by its number. New chapters are dated newest first. A chapter page then gives its numbered
 * pages, built on that address, and the image of the "ab" block, which goes to the first page.
 */
package org.welvovan.mangawatchman.parser;

import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

/**
 * Parser for SubManga. A manga page links each chapter as ".../Name/650/123456" in a "s" cell; the
 * chapter is read at "c/123456", whose page dropdown numbers the pages ("c/123456/2") and whose
 * "ab" block holds the image of the page.
 */
public class ParserSubmanga extends ParserClass
{
	public static final String TITLE = "SubManga";
	public static final String DIRECTORY_NAME = "submanga";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://submanga.com/";
	public static final String CATALOG = "assets://submanga.dump";
	public static final long ID = 14 * 256;

	private static final String DescriptionUniq = "<p class=\"sinopsis\"";
	private static final String ChapterUniq = "<td class=\"s\">";
	private static final String ChapterLinkToken1 = "href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = "\">";
	private static final String ChapterTitleToken2 = "</a>";

	private static final String PagesUniq = "<select";
	private static final String PagesToken1 = "value=\"";
	private static final String PagesToken2 = "\"";
	private static final String ImageUniq = "id=\"ab\"";
	private static final String ImageToken1 = "<img src=\"";
	private static final String ImageToken2 = "\"";

	public ParserSubmanga(int imageId)
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, imageId);
	}

	@Override
	public String getPublicCatalog() {
		return HOST + "series";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	@Override
	public String getLanguage() {
		return "SPA";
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

		pos = text.indexOf(ChapterUniq);
		// indexOf returns -1 once no cell is left, which ends the loop.
		while (pos > 0) {
			String link = getLineValueSB(text, ChapterUniq, ChapterLinkToken1, ChapterLinkToken2, pos);
			// The title starts after the closing quote and bracket of the link.
			String title = getLineValueSB(text, ChapterUniq, ChapterTitleToken1, ChapterTitleToken2, pos);
			// One unreadable cell stops the scan, keeping the chapters already added.
			if (link == null || title == null)
				break;
			title = htmlToText(title).trim();
			// ".../Name/650/123456": the chapter is read at "c/123456" and stored as "650"
			String number = getPageName(link.substring(0, link.lastIndexOf('/')));
			// HOST is put in front directly, so the host part of the link taken from the page is
			// dropped.
			link = HOST + "c/" + getPageName(link);
			String dir = mItem.Directory + number + "/";
			// A chapter that getChapterBy finds under the rewritten link and the number folder is
			// not added again.
			if (mItem.getChapterBy(title, link, dir) == null) {
				BaseChapterItem chItem = mItem.createChapterItem();
				chItem.setTitle(title);
				chItem.setLinkDir(link);
				chItem.setStoreDir(dir);
				mItem.Chapters.add(chItem);
				chAdds.add(chItem);
			}
			// Searching past the marker moves the scan to the next cell.
			pos = text.indexOf(ChapterUniq, pos + ChapterUniq.length());
		}

		// The newest chapter comes first on the page and gets the latest date.
		int j = 0;
		// For four new chapters and time T, the dates run T + 3, T + 2, T + 1 and T in page order.
		for (int i = chAdds.size() - 1; i >= 0; i--) {
			chAdds.get(i).setDate(time + j);
			j++;
		}
		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text)
	{
		ArrayList<String> pages = new ArrayList<String>();
		// linkDir is built as HOST + "c/" plus the id with no slash added, so the slash is
		// supplied here.
		getPagesList(text, pages, PagesUniq, PagesToken1, PagesToken2, "</select>", chItem.linkDir + "/", "");
		String mainImg = getPageImageFromString(text);
		// With no image, the chapter fails and gets no pages.
		if (mainImg == null)
			return false;
		for (String page : pages) {
			// Page links are stored as given; only the first page gets the image.
			chItem.addPage(mainImg, page);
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
