/*
 * Reads a manga page's chapter table into the chapters not yet known, dated so that page order
 * becomes date order. It reads a chapter's first page into numbered page entries. Only the first
 * entry gets an image link, taken from the page being read; the others keep an empty one, which
 * PageItem reports as IsEmpty.
 */
package org.welvovan.mangawatchman.parser;

import java.util.ArrayList;

import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

/**
 * Parser for MangaStream. A manga page is a table of links to the first page of each chapter
 * (".../r/name/650/2345/1"); a chapter page names its last page, "Last Page (17)", and the pages
 * are numbered from 1 under the chapter's link. The image is id="manga-page".
 */
public class MangaStreamParser extends ParserClass
{
	public static final String TITLE = "MangaStream";
	public static final String DIRECTORY_NAME = "mangastream";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://mangastream.com/";
	public static final String CATALOG = "assets://mangastream.dump";
	/**
	 * 7 * 256 = 1792.
	 */
	public static final long ID = 7 * 256;

	private static final String ChaptersUniq = "<table class=\"table";
	private static final String ChaptersEnd = "</table>";
	private static final String ChapterLinkToken1 = "<a href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = ">";
	private static final String ChapterTitleToken2 = "</a>";

	private static final String LastPageToken1 = "Last Page (";
	private static final String LastPageToken2 = ")";
	private static final String ImageUniq = "id=\"manga-page\"";
	private static final String ImageToken1 = "src=\"";
	private static final String ImageToken2 = "\"";

	public MangaStreamParser(int imageId)
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, imageId);
	}

	@Override
	public String getPublicCatalog() {
		return HOST + "manga";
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
		int pos = text.indexOf(ChaptersUniq);
		if (pos >= 0) {
			// Bounds the walk to this table; with no "</table>" end is -1 and no link is read.
			int end = text.indexOf(ChaptersEnd, pos);
			pos = text.indexOf(ChapterLinkToken1, pos);
			while (pos > 0 && pos < end) {
				String link = getLineValueSB(text, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, pos);
				// The title runs from the ">" ending that anchor to "</a>".
				String title = getLineValueSB(text, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2, pos);
				if (link != null && title != null) {
					title = htmlToText(title).trim();
					// the chapter is its link without the page number: ".../650/2345"
					link = getAbsolutLink(link, host);
					// ".../r/name/650/2345/1" becomes ".../r/name/650/2345"; a link not ending in
					// /1 is kept whole.
					if (link.endsWith("/1"))
						link = link.substring(0, link.length() - 2);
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
				// Steps past this anchor so the next search finds the following one, not the same.
				pos += ChapterLinkToken1.length();
				pos = text.indexOf(ChapterLinkToken1, pos);
			}
		}

		// The newest chapter comes first on the page and gets the latest date.
		int j = 0;
		// With new chapters A, B, C in table order, C gets time, B time + 1 and A time + 2.
		for (int i = chAdds.size() - 1; i >= 0; i--) {
			chAdds.get(i).setDate(time + j);
			j++;
		}
		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text)
	{
		String last = getLineValueSB(text, LastPageToken1, LastPageToken1, LastPageToken2, 0);
		String mainImg = getPageImageFromString(text);
		if (last == null || mainImg == null)
			return false;
		// A count of 0 adds no page and fails the chapter.
		int count = GlobalTypeUtils.getIntDef(last, 0);
		// For a count of 3 this adds (image, linkDir/1), ("", linkDir/2) and ("", linkDir/3); only
		// page 1's image is in this text.
		for (int i = 1; i <= count; i++) {
			chItem.addPage(mainImg, chItem.linkDir + "/" + i);
			mainImg = "";
		}
		return count > 0;
	}

	@Override
	protected String getPageImageFromString(StringBuilder text)
	{
		// The src of the tag marked id="manga-page", searched from the start of the text.
		return getLineValueSB(text, ImageUniq, ImageToken1, ImageToken2, 0);
	}
}
