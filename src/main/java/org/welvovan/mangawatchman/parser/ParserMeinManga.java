/*
 * Reads MeinManga pages into chapter and page items for the German catalog. A manga page yields
 * its description and every chapter link found after a "chapter" cell. New chapters are dated so
 * that the first one on the page is the newest. A chapter page yields the page links of its
 * dropdown and the absolute image link, which only the first page receives.
 */
package org.welvovan.mangawatchman.parser;

import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

/**
 * Parser for MeinManga. The chapters are the links of the "chapter" cells ("/manga/Name/650/"); a
 * chapter page lists the links of its pages in the "page" dropdown and shows its image, id="pic".
 */
public class ParserMeinManga extends ParserClass
{
	public static final String TITLE = "MeinManga";
	public static final String DIRECTORY_NAME = "meinmanga";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://www.meinmanga.com/";
	public static final String CATALOG = "assets://meinmanga.dump";
	public static final long ID = 18 * 256;

	private static final String DescriptionUniq = "class=\"beschreibung\"";
	private static final String ChapterUniq = "<td class=\"chapter\">";
	private static final String ChapterLinkToken1 = "href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = ">";
	private static final String ChapterTitleToken2 = "</a>";

	private static final String PagesUniq = "<select name=\"page\"";
	private static final String PagesToken1 = "value=\"";
	private static final String PagesToken2 = "\"";
	private static final String ImageUniq = "id=\"pic\"";
	private static final String ImageToken1 = "src=\"";
	private static final String ImageToken2 = "\"";

	public ParserMeinManga(int imageId)
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST, ID, imageId);
		// Placed after the super call, so this value holds over any hostDump the parent
		// constructor sets.
		hostDump = HOST + "manga/";
	}

	@Override
	public String getPublicCatalog() {
		return HOST + "directory/";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	@Override
	public String getLanguage() {
		return "GER";
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder text, ArrayList<String> chapters)
	{
		long time = System.currentTimeMillis();
		ArrayList<BaseChapterItem> chAdds = new ArrayList<BaseChapterItem>();
		int pos = text.indexOf(DescriptionUniq);
		if (pos >= 0) {
			String value = getLineValueSB(text, DescriptionUniq, ">", "</div>", pos);
			if (value != null)
				mItem.setDescription(htmlToText(value).trim());
		}

		pos = text.indexOf(ChapterUniq);
		// indexOf returns -1 once no cell is left, which ends the loop.
		while (pos > 0) {
			String link = getLineValueSB(text, ChapterUniq, ChapterLinkToken1, ChapterLinkToken2, pos);
			// The title is looked up from the "<a " of the cell, while the link is looked up from
			// the cell marker itself.
			String title = getLineValueSB(text, "<a ", ChapterTitleToken1, ChapterTitleToken2, pos);
			// One unreadable cell ends the scan; the chapters found before it stay and are dated
			// below.
			if (link == null || title == null)
				break;
			title = htmlToText(title).trim();
			// The trailing slash gives every chapter link one form before its folder is derived
			// and getChapterBy compares it.
			link = GlobalLinksUtils.addPathSlash(getAbsolutLink(link, host));
			String dir = mItem.Directory + getPageName(link) + "/";
			if (mItem.getChapterBy(title, link, dir) == null) {
				BaseChapterItem chItem = mItem.createChapterItem();
				chItem.setTitle(title);
				chItem.setLinkDir(link);
				chItem.setStoreDir(dir);
				mItem.Chapters.add(chItem);
				chAdds.add(chItem);
			}
			// Starting past the marker keeps the same cell from being found again.
			pos = text.indexOf(ChapterUniq, pos + ChapterUniq.length());
		}

		// The newest chapter comes first on the page and gets the latest date.
		int j = 0;
		// For two new chapters and time T, the second gets T and the first T + 1.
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
		getPagesList(text, pages, PagesUniq, PagesToken1, PagesToken2, "</select>", "", "");
		String mainImg = getPageImageFromString(text);
		// Without the image, the chapter fails before any page is added.
		if (mainImg == null)
			return false;
		for (String page : pages) {
			chItem.addPage(mainImg, getAbsolutLink(page, host));
			mainImg = "";
		}
		// True only when the dropdown listed at least one page.
		return pages.size() > 0;
	}

	@Override
	protected String getPageImageFromString(StringBuilder text)
	{
		// Unlike MangaHere, the image link is made absolute against host before it is returned.
		return getAbsolutLink(getLineValueSB(text, ImageUniq, ImageToken1, ImageToken2, 0), host);
	}
}
