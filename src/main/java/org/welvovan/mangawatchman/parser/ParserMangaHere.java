/*
 * Turns MangaHere pages into chapter and page items. getMangaCompleteFromString reads the summary
 * and each chapter link of a manga page. It adds only the chapters the manga does not already
 * hold, and dates them so their page order is kept. getChapterCompleteFromString reads one chapter
 * page: the first listed page gets the image found there, and the rest get an empty image and are
 * read later through getPageImageFromString.
 */
package org.welvovan.mangawatchman.parser;

import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

/**
 * Parser for MangaHere. The chapters are the "color_0077" links of the detail list; a chapter page
 * lists the full links of its pages in the change_page dropdown and shows its image in the viewer.
 */
public class ParserMangaHere extends ParserClass
{
	public static final String TITLE = "MangaHere";
	public static final String DIRECTORY_NAME = "mangahere";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://www.mangahere.co/";
	public static final String CATALOG = "assets://mangahere.dump";
	public static final long ID = 8 * 256;

	private static final String DescriptionUniq = "id=\"show\"";
	private static final String ChapterUniq = "class=\"color_0077\"";
	private static final String ChapterLinkToken1 = "href=\"";
	private static final String ChapterLinkToken2 = "\"";

	private static final String PagesUniq = "onchange=\"change_page(this)\"";
	private static final String PagesToken1 = "value=\"";
	private static final String PagesToken2 = "\"";
	private static final String ImageUniq = "id=\"viewer\"";
	private static final String ImageToken1 = "src=\"";
	private static final String ImageToken2 = "\"";

	public ParserMangaHere(int imageId)
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, imageId);
		// Set after the super call, so this value holds over any hostDump the parent constructor
		// sets.
		hostDump = HOST + "manga/";
	}

	@Override
	public String getPublicCatalog() {
		return HOST + "mangalist/";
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
		ArrayList<BaseChapterItem> chAdds = new ArrayList<BaseChapterItem>();
		int pos = text.indexOf(DescriptionUniq);
		if (pos >= 0) {
			// the summary ends before the "hide" link
			String value = getLineValueSB(text, DescriptionUniq, ">", "<a", pos);
			if (value != null)
				mItem.setDescription(htmlToText(value).trim());
		}

		pos = text.indexOf(ChapterUniq);
		// indexOf gives -1 once no marker is left, which ends the scan.
		while (pos > 0) {
			String link = getLineValueSB(text, ChapterUniq, ChapterLinkToken1, ChapterLinkToken2, pos);
			String title = getLineValueSB(text, ChapterUniq, ">", "</a>", pos);
			// A marker without a readable link or title stops the whole scan; the chapters found
			// before it are kept and still dated below.
			if (link == null || title == null)
				break;
			title = htmlToText(title).trim();
			link = getAbsolutLink(link, host);
			String dir = mItem.Directory + getPageName(link) + "/";
			// A chapter that getChapterBy already finds is skipped, so it keeps its old date and
			// only new chapters reach chAdds.
			if (mItem.getChapterBy(title, link, dir) == null) {
				BaseChapterItem chItem = mItem.createChapterItem();
				chItem.setTitle(title);
				chItem.setLinkDir(link);
				chItem.setStoreDir(dir);
				mItem.Chapters.add(chItem);
				chAdds.add(chItem);
			}
			// The search starts past the current marker; from pos itself, indexOf would find the
			// same marker again and the loop would never end.
			pos = text.indexOf(ChapterUniq, pos + ChapterUniq.length());
		}

		// The newest chapter comes first on the page and gets the latest date.
		int j = 0;
		// With three new chapters and time T, the third on the page gets T, the second T + 1 and
		// the first T + 2.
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
		// With no viewer image, no page is added and the chapter counts as failed.
		if (mainImg == null)
			return false;
		for (String page : pages) {
			chItem.addPage(mainImg, getAbsolutLink(page, host));
			// Only the first page, the one just read, keeps the image; the rest get an empty one.
			mainImg = "";
		}
		// An image found with an empty dropdown still reports failure.
		return pages.size() > 0;
	}

	@Override
	protected String getPageImageFromString(StringBuilder text)
	{
		return getLineValueSB(text, ImageUniq, ImageToken1, ImageToken2, 0);
	}
}
