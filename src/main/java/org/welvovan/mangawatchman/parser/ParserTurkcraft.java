/*
 * Reads Turkcraft pages into chapters and pages. getMangaCompleteFromString scans the manga page's
 * chapter dropdown and adds each chapter not yet known, stamping the new ones with dates in page
 * order. getChapterCompleteFromString reads a chapter page's page dropdown and its shown image,
 * and getPageImageFromString finds that image for any page.
 */
package org.welvovan.mangawatchman.parser;

import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

/**
 * Parser for Turkcraft. The manga page lists its chapters in the "chapter" dropdown, newest first,
 * with values relative to the manga's link; a chapter page numbers its pages in the "page"
 * dropdown and shows its image, relative to the host, in the "okuyucu" block.
 */
public class ParserTurkcraft extends ParserClass
{
	public static final String TITLE = "Turkcraft";
	public static final String DIRECTORY_NAME = "turkcraft";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://www.turkcraft.com/";
	public static final String CATALOG = "assets://turkcraft.dump";
	public static final long ID = 26 * 256;

	/**
	 * The chapter scan starts at this dropdown and ends at the first "</select>" after it.
	 */
	private static final String ChaptersUniq = "<select name=\"chapter\"";
	private static final String ChapterLinkToken1 = "value=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = ">";
	private static final String ChapterTitleToken2 = "</option>";

	private static final String PagesUniq = "<select name=\"page\"";
	private static final String PagesToken1 = "value=\"";
	private static final String PagesToken2 = "\"";
	private static final String ImageUniq = "id=\"okuyucu\"";
	private static final String ImageToken1 = "<img src=\"";
	private static final String ImageToken2 = "\"";

	public ParserTurkcraft(int imageId)
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST, ID, imageId);
	}

	@Override
	public String getPublicCatalog() {
		return HOST + "manga/";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	@Override
	public String getLanguage() {
		return "TUR";
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder text, ArrayList<String> chapters)
	{
		long time = System.currentTimeMillis();
		ArrayList<BaseChapterItem> chAdds = new ArrayList<BaseChapterItem>();
		int pos = text.indexOf(ChaptersUniq);
		if (pos >= 0) {
			int end = text.indexOf("</select>", pos);
			pos = text.indexOf(ChapterLinkToken1, pos);
			// If no "</select>" follows, end is -1 and no chapter is read; an option is taken only
			// while its value lies inside the dropdown.
			while (pos > 0 && pos < end) {
				String value = getLineValueSB(text, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, pos);
				String title = getLineValueSB(text, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2, pos);
				if (value != null && title != null) {
					// The option text alone is only a chapter label, so the manga title is put in
					// front, e.g. "Naruto" and "Bölüm 5" give "Naruto Bölüm 5".
					title = mItem.Title + " " + htmlToText(title).trim();
					String link = GlobalLinksUtils.addPathSlash(mItem.getMangaLink()) + value;
					// The option value also names the chapter's store folder under the manga's
					// directory.
					String dir = mItem.Directory + value + "/";
					// A chapter is added only when getChapterBy matches none on title, link or
					// folder, so reading the page again adds no duplicates.
					if (mItem.getChapterBy(title, link, dir) == null) {
						BaseChapterItem chItem = mItem.createChapterItem();
						chItem.setTitle(title);
						chItem.setLinkDir(link);
						chItem.setStoreDir(dir);
						mItem.Chapters.add(chItem);
						chAdds.add(chItem);
					}
				}
				// Stepping past the token makes the next search find the next option rather than
				// the same one.
				pos += ChapterLinkToken1.length();
				pos = text.indexOf(ChapterLinkToken1, pos);
			}
		}

		// The newest chapter comes first in the dropdown and gets the latest date.
		int j = 0;
		// With three new chapters A, B, C in page order, C gets time, B time+1 and A time+2.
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
		// The page values are read relative to the chapter's link, which is passed as their base.
		getPagesList(text, pages, PagesUniq, PagesToken1, PagesToken2, "</select>", GlobalLinksUtils.addPathSlash(chItem.linkDir), "");
		String mainImg = getPageImageFromString(text);
		// Without the shown image the chapter fails, even if pages were listed.
		if (mainImg == null)
			return false;
		// Only the first page gets the image found in this HTML; each later page gets an empty
		// image.
		for (String page : pages) {
			chItem.addPage(mainImg, page);
			mainImg = "";
		}
		return pages.size() > 0;
	}

	@Override
	protected String getPageImageFromString(StringBuilder text)
	{
		String link = getLineValueSB(text, ImageUniq, ImageToken1, ImageToken2, 0);
		// The image path is relative, so it is resolved against the host; a page with no "okuyucu"
		// image gives null.
		return link == null ? null : getAbsolutLink(link, host);
	}
}
