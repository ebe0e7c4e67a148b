package org.welvovan.mangawatchman.parser;

import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

/**
 * The ReadManga engine: readmanga itself and, through the second constructor, the sites built on
 * the same markup (AdultManga, AllHentai). Chapters are the links of the chapters table; the page
 * images of a chapter are all listed in the rm_h.init script of its page.
 */
public class ParserReadManga extends ParserClass
{
	public static final String TITLE = "ReadManga";
	public static final String DIRECTORY_NAME = "readmanga";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://readmanga.me";
	public static final String CATALOG = "assets://readmanga.dump";
	public static final long ID = 11 * 256;

	private static final String DescriptionUniq = "class=\"manga-description\"";
	private static final String ChaptersUniq = "chapters-link";
	private static final String ChaptersEnd = "</table>";
	private static final String ChapterLinkToken1 = "<a href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = ">";
	private static final String ChapterTitleToken2 = "</a>";

	// rm_h.init( [['auto/01/','http://e1.site/',"01.jpg",800,1200],...], 0, false);
	private static final String ImagesToken1 = "rm_h.init(";
	private static final String ImagesToken2 = "]]";

	public ParserReadManga(int imageId)
	{
		this(TITLE, CATALOG, DIRECTORY, HOST, ID, imageId);
	}

	public ParserReadManga(String title, String catalog, String directory, String host, long id, int imageId)
	{
		super(title, catalog, directory, host, host, id, imageId);
	}

	@Override
	public String getPublicCatalog() {
		return HOST + "/list";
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

		pos = text.indexOf(ChaptersUniq);
		if (pos >= 0) {
			// Only the links of the chapters table are chapters.
			int end = text.indexOf(ChaptersEnd, pos);
			pos = text.indexOf(ChapterLinkToken1, pos);
			while (pos > 0 && pos < end) {
				String link = getLineValueSB(text, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, pos);
				String title = getLineValueSB(text, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2, pos);
				if (link != null && title != null) {
					title = htmlToText(title).trim();
					link = getAbsolutLink(link, host);
					// "/name/vol2/15" is stored in the folder "vol2_15"
					String dir = mItem.Directory + getPageName(link.substring(0, link.lastIndexOf('/'))) + "_" + getPageName(link);
					if (mItem.getChapterBy(title, link, dir) == null) {
						BaseChapterItem chItem = mItem.createChapterItem();
						chItem.setTitle(title);
						chItem.setLinkDir(link);
						chItem.setStoreDir(dir);
						mItem.Chapters.add(chItem);
						chAdds.add(chItem);
					}
				}
				pos += ChapterLinkToken1.length();
				pos = text.indexOf(ChapterLinkToken1, pos);
			}
		}

		// The table lists the newest chapter first: it gets the latest date.
		int j = 0;
		for (int i = chAdds.size() - 1; i >= 0; i--) {
			chAdds.get(i).setDate(time + j);
			j++;
		}
		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text)
	{
		String value = getLineValueSB(text, ImagesToken1, "[[", ImagesToken2, 0);
		if (value == null)
			return false;
		// Each entry is [path, server, file, width, height]; the image is server + path + file.
		for (String entry : value.split("\\],\\s*\\[")) {
			String[] parts = entry.replace("'", "").replace("\"", "").split(",");
			if (parts.length >= 3)
				chItem.addPage(parts[1].trim() + parts[0].trim() + parts[2].trim(), "");
		}
		return chItem.pages.size() > 0;
	}
}
