/*
 * Reads OurManga pages into chapter and page items. The chapter scan is bounded to the
 * "manga_chapters" list and skips any link it cannot read. It dates only the chapters the manga
 * does not yet hold, so the first one listed is the newest. A chapter page gives the page entries
 * of its dropdown, built on the chapter's own link, and the absolute image link, which goes to the
 * first page only.
 */
package org.welvovan.mangawatchman.parser;

import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

/**
 * Parser for OurManga. The chapters are the links of the "manga_chapters" list ("/Name/650/"); a
 * chapter page numbers its pages in the "page" dropdown, each read at the chapter's link plus its
 * number, and shows its image inside "prev_next".
 */
public class ParserOurManga extends ParserClass
{
	public static final String TITLE = "OurManga";
	public static final String DIRECTORY_NAME = "ourmanga";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://www.ourmanga.com/";
	public static final String CATALOG = "assets://ourmanga.dump";
	public static final long ID = 6 * 256;

	private static final String DescriptionUniq = "class=\"manga_summary\"";
	private static final String ChaptersUniq = "id=\"manga_chapters\"";
	private static final String ChaptersEnd = "</ul>";
	private static final String ChapterLinkToken1 = "<a href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = ">";
	private static final String ChapterTitleToken2 = "</a>";

	private static final String PagesUniq = "<select name=\"page\"";
	private static final String PagesToken1 = "value=\"";
	private static final String PagesToken2 = "\"";
	private static final String ImageUniq = "class=\"prev_next\"";
	private static final String ImageToken1 = "<img src=\"";
	private static final String ImageToken2 = "\"";

	public ParserOurManga(int imageId)
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, imageId);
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
		return "EN";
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

		pos = text.indexOf(ChaptersUniq);
		if (pos >= 0) {
			// If no "</ul>" follows the marker, end is -1, the loop below never runs and no
			// chapter is added.
			int end = text.indexOf(ChaptersEnd, pos);
			pos = text.indexOf(ChapterLinkToken1, pos);
			// Links past the end of the list are left out.
			while (pos > 0 && pos < end) {
				String link = getLineValueSB(text, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, pos);
				String title = getLineValueSB(text, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2, pos);
				// An unreadable link is skipped and the scan goes on, unlike in MangaHere and
				// MeinManga.
				if (link != null && title != null) {
					title = htmlToText(title).trim();
					// The slash is added before the link is used for the folder name and the
					// getChapterBy lookup.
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
				}
				// Stepping past the token keeps indexOf from finding the same link again.
				pos += ChapterLinkToken1.length();
				pos = text.indexOf(ChapterLinkToken1, pos);
			}
		}

		// The newest chapter comes first on the page and gets the latest date.
		int j = 0;
		// With new chapters A, B and C in page order and time T, C gets T, B gets T + 1 and A gets
		// T + 2.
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
		// The chapter's link is handed to getPagesList, so the entries it returns are stored as
		// they come and not passed through getAbsolutLink.
		getPagesList(text, pages, PagesUniq, PagesToken1, PagesToken2, "</select>", chItem.linkDir, "");
		String mainImg = getPageImageFromString(text);
		// With no image, the method returns false before any page is added.
		if (mainImg == null)
			return false;
		for (String page : pages) {
			chItem.addPage(mainImg, page);
			mainImg = "";
		}
		return pages.size() > 0;
	}

	@Override
	protected String getPageImageFromString(StringBuilder text)
	{
		// The image inside "prev_next" is made absolute against host.
		return getAbsolutLink(getLineValueSB(text, ImageUniq, ImageToken1, ImageToken2, 0), host);
	}
}
