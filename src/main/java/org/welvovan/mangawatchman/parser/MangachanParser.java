/*
 * Reads Mangachan pages into the app's items: ParserClass fetches a page, joins its lines and
 * hands the text to the two hooks here. The manga hook takes the description and adds each chapter
 * not yet known; the chapter hook turns the "fullimg" array into page images.
 */
package org.welvovan.mangawatchman.parser;

import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

/**
 * Parser for Mangachan. The chapters are the "manga2" links of the chapters table
 * ("/online/123-name_v1_ch1.html"); a chapter page carries the images of all its pages in the
 * "fullimg" array of its script.
 */
public class MangachanParser extends ParserClass
{
	public static final String TITLE = "Mangachan";
	public static final String DIRECTORY_NAME = "mangachan";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://mangachan.ru";
	public static final String CATALOG = "assets://mangachan.dump";
	public static final long ID = 13 * 256;

	private static final String DescriptionUniq = "id=\"description\"";
	private static final String ChapterUniq = "class=\"manga2\"";
	private static final String ChapterLinkToken1 = "href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = "\">";
	private static final String ChapterTitleToken2 = "</a>";

	private static final String ImagesToken1 = "\"fullimg\":[";
	private static final String ImagesToken2 = "]";

	public MangachanParser(int imageId)
	{
		// The site root is both host and coverHost, so relative cover and chapter links resolve
		// against it.
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST, ID, imageId);
	}

	@Override
	public String getPublicCatalog() {
		return HOST + "/catalog";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	@Override
	public String getLanguage() {
		return "RU";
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
		while (pos > 0) {
			// The href is searched from the class marker, so it must follow class="manga2" in the
			// anchor.
			String link = getLineValueSB(text, ChapterUniq, ChapterLinkToken1, ChapterLinkToken2, pos);
			String title = getLineValueSB(text, ChapterUniq, ChapterTitleToken1, ChapterTitleToken2, pos);
			// Stops at the first incomplete entry; chapters added before it stay.
			if (link == null || title == null)
				break;
			title = htmlToText(title).trim();
			link = getAbsolutLink(link, host);
			String dir = mItem.Directory + getPageName(link).replace(".html", "") + "/";
			// Chapters already known are left as they are, so reading the page again adds no
			// duplicates.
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
		// With three new chapters, the last on the page gets time and the first gets time + 2.
		for (int i = chAdds.size() - 1; i >= 0; i--) {
			chAdds.get(i).setDate(time + j);
			j++;
		}
		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text)
	{
		// uniq and token1 are the same, so the value runs from just after "[" to the first "]".
		String value = getLineValueSB(text, ImagesToken1, ImagesToken1, ImagesToken2, 0);
		if (value == null)
			return false;
		// "\"a.jpg\",\"b.jpg\"," : the list may end with a comma
		for (String image : value.split(",")) {
			image = image.replace("\"", "").trim();
			if (image.length() > 0)
				chItem.addPage(getAbsolutLink(image, host), "");
		}
		// An empty or all-blank array gives false.
		return chItem.pages.size() > 0;
	}
}
