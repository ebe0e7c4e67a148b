/*
 * Reads MangaFox pages. The manga hook takes the summary and adds each chapter not yet known, with
 * its folder link and a volume_chapter store folder. The chapter hook lists the page numbers of
 * the dropdown. It gives the first page the image shown on the fetched page and the others only
 * their page link, whose image getChapterPageImage reads through the same read_img hook.
 */
package org.welvovan.mangawatchman.parser;

import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

/**
 * Parser for MangaFox. Chapter links ("…/v01/c001/1.html") carry class="tips"; a chapter page
 * numbers its pages in the change_page dropdown (value 0 is the comments page) and shows the image
 * of the page in "read_img".
 */
public class ParserMangaFox extends ParserClass
{
	public static final String TITLE = "MangaFox";
	public static final String DIRECTORY_NAME = "mangafox";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://mangafox.me/";
	public static final String CATALOG = "assets://mangafox.dump";
	public static final long ID = 2 * 256;

	private static final String DescriptionUniq = "class=\"summary\"";
	private static final String ChapterUniq = "class=\"tips\"";
	private static final String ChapterLinkToken1 = "href=\"";
	private static final String ChapterLinkToken2 = "\"";

	private static final String PagesUniq = "onchange=\"change_page(this)\"";
	private static final String PagesToken1 = "value=\"";
	private static final String PagesToken2 = "\"";
	private static final String ImageUniq = "class=\"read_img\"";
	private static final String ImageToken1 = "<img src=\"";
	private static final String ImageToken2 = "\"";

	public ParserMangaFox(int imageId)
	{
		// coverHost is empty, so getAbsolutLink leaves og:image cover links as the page gives
		// them.
		super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, imageId);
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
		return "EN";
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
		while (pos > 0) {
			// The href comes before the class in the anchor.
			int start = text.lastIndexOf("<a ", pos);
			// With no "<a " before the marker, start is -1, which getLineValueSB treats as 0.
			String link = getLineValueSB(text, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, start);
			String title = getLineValueSB(text, ChapterUniq, ">", "</a>", pos);
			if (link == null || title == null)
				break;
			title = htmlToText(title).trim();
			// The chapter is read from its folder: ".../v01/c001/1.html" gives ".../v01/c001/"
			link = getAbsolutLink(link.substring(0, link.lastIndexOf('/') + 1), host);
			// E.g. ".../manga/name/v01/c001/" gives "c001", and the next line gives "v01_c001";
			// with no volume, ".../manga/name/c001/" gives "name_c001". The folder has no closing
			// slash.
			String chapter = getPageName(link);
			String dir = mItem.Directory + getPageName(link.substring(0, link.lastIndexOf(chapter))) + "_" + chapter;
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
		// With two new chapters, the first on the page gets time + 1 and the second gets time.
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
		// Values are read only between the dropdown and its "</select>", e.g. "1", "2", ..., "0".
		getPagesList(text, pages, PagesUniq, PagesToken1, PagesToken2, "</select>", "", "");
		String mainImg = getPageImageFromString(text);
		// No image means no pages; getChapterComplete has already cleared the pages.
		if (mainImg == null)
			return false;
		for (String page : pages) {
			// "0" is the comments page, not an image
			if (page.equals("0"))
				continue;
			// Page "2" of ".../v01/c001/" gets the link ".../v01/c001/2.html".
			chItem.addPage(mainImg, chItem.linkDir + page + ".html");
			// Only the first page kept gets the image; the rest keep an empty image.
			mainImg = "";
		}
		return chItem.pages.size() > 0;
	}

	@Override
	protected String getPageImageFromString(StringBuilder text)
	{
		// Used both on the chapter's first page and by getChapterPageImage on each page link.
		return getLineValueSB(text, ImageUniq, ImageToken1, ImageToken2, 0);
	}
}
