/*
 * Reads Punch Mangás pages into a manga's description, chapters and pages.
 * getMangaCompleteFromString takes the synopsis, then each chapter link of the "capitulos" list up
 * to its "</ul>", adding only chapters not yet known and dating the new ones in page order.
 * getChapterCompleteFromString takes every image of the "leitor" block as one page.
 */
package org.welvovan.mangawatchman.parser;

import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

/**
 * Parser for Punch Mangás. The chapters are the links of the "capitulos" list; a chapter page shows
 * all its pages at once, as the images of its "leitor" block.
 */
public class PunchMangasParser extends ParserClass
{
	public static final String TITLE = "Punch Mangás";
	public static final String DIRECTORY_NAME = "punchmangas";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://mangareader.com.br/";
	public static final String CATALOG = "assets://punchmangas.dump";
	public static final long ID = 15 * 256;

	private static final String DescriptionUniq = "class=\"sinopse\"";
	private static final String ChaptersUniq = "class=\"capitulos\"";
	private static final String ChaptersEnd = "</ul>";
	private static final String ChapterLinkToken1 = "<a href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = ">";
	private static final String ChapterTitleToken2 = "</a>";

	private static final String ImagesUniq = "id=\"leitor\"";
	private static final String ImagesToken1 = "src=\"";
	private static final String ImagesToken2 = "\"";

	public PunchMangasParser(int imageId)
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST, ID, imageId);
	}

	@Override
	public String getPublicCatalog() {
		return HOST + "mangas";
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
			// The synopsis is the text from the block's ">" to "</div>", turned from HTML to plain
			// text; with no synopsis block the description is left as it was.
			String value = getLineValueSB(text, DescriptionUniq, ">", "</div>", pos);
			if (value != null)
				mItem.setDescription(htmlToText(value).trim());
		}

		pos = text.indexOf(ChaptersUniq);
		if (pos >= 0) {
			int end = text.indexOf(ChaptersEnd, pos);
			pos = text.indexOf(ChapterLinkToken1, pos);
			// If the list has no "</ul>", end is -1 and no chapter is read.
			while (pos > 0 && pos < end) {
				String link = getLineValueSB(text, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, pos);
				String title = getLineValueSB(text, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2, pos);
				if (link != null && title != null) {
					// Unlike the title-prefixed chapters of other parsers, the link text is the
					// whole chapter title here.
					title = htmlToText(title).trim();
					link = getAbsolutLink(link, host);
					// Chapter links are made absolute against the host, and the store folder is
					// named by getPageName of that link.
					String dir = mItem.Directory + getPageName(link) + "/";
					// Chapters matched by getChapterBy on title, link or folder are skipped, so a
					// repeated read adds nothing twice.
					if (mItem.getChapterBy(title, link, dir) == null) {
						BaseChapterItem chItem = mItem.createChapterItem();
						chItem.setTitle(title);
						chItem.setLinkDir(link);
						chItem.setStoreDir(dir);
						mItem.Chapters.add(chItem);
						chAdds.add(chItem);
					}
				}
				// Moving past the token keeps the next search from finding the same link.
				pos += ChapterLinkToken1.length();
				pos = text.indexOf(ChapterLinkToken1, pos);
			}
		}

		// The newest chapter comes first on the page and gets the latest date.
		int j = 0;
		// For new chapters A, B, C in page order, C is dated time, B time+1 and A time+2.
		for (int i = chAdds.size() - 1; i >= 0; i--) {
			chAdds.get(i).setDate(time + j);
			j++;
		}
		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text)
	{
		ArrayList<String> images = new ArrayList<String>();
		// Images are read up to the block's "</div>"; each becomes a page with its absolute link
		// and an empty second value, and the chapter fails when none is found.
		getPagesList(text, images, ImagesUniq, ImagesToken1, ImagesToken2, "</div>", "", "");
		for (String image : images)
			chItem.addPage(getAbsolutLink(image, host), "");
		return images.size() > 0;
	}
}
