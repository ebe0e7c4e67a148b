package org.welvovan.mangawatchman.parser;

import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

/**
 * Parser for MyTakoyaki's online reader. A series page lists its chapters as "element" rows with a
 * titled link; a chapter page carries every page of the chapter in its "var pages" script, each
 * with the url of its image. The protected constructor lets other sites on the same reader
 * (Manga-Tube) reuse the parsing.
 */
public class MyTakoyakiParser extends ParserClass
{
	public static final String TITLE = "MyTakoyaki";
	public static final String DIRECTORY_NAME = "mytakoyaki";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://mytakoyaki.com/";
	public static final String CATALOG = "assets://mytakoyaki.dump";
	public static final long ID = 10 * 256;

	private static final String DescriptionUniq = "<b>Description</b>";
	private static final String ChapterUniq = "<div class=\"element\">";
	private static final String ChapterLinkToken1 = "href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = "title=\"";
	private static final String ChapterTitleToken2 = "\"";

	private static final String PagesUniq = "var pages";
	private static final String PagesToken1 = "\"url\":\"";
	private static final String PagesToken2 = "\"";
	private static final String ImageUniq = "class=\"open\"";
	private static final String ImageToken1 = "src=\"";
	private static final String ImageToken2 = "\"";

	public MyTakoyakiParser(int imageId)
	{
		this(TITLE, CATALOG, DIRECTORY, HOST, ID, imageId);
	}

	protected MyTakoyakiParser(String title, String catalog, String dir, String host, long id, int imageId)
	{
		super(title, catalog, dir, host, "", id, imageId);
		hostDump = host + "reader/series/";
	}

	@Override
	public String getPublicCatalog() {
		return HOST + "reader/list/";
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
			String value = getLineValueSB(text, DescriptionUniq, ":", "</li>", pos);
			if (value != null)
				mItem.setDescription(htmlToText(value).trim());
		}

		pos = text.indexOf(ChapterUniq);
		while (pos > 0) {
			String link = getLineValueSB(text, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, pos);
			String title = getLineValueSB(text, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2, pos);
			if (link == null || title == null)
				break;
			title = htmlToText(title).trim();
			// ".../read/name/en/0/12/" is stored in the folder "0_12"
			link = getAbsolutLink(link, host);
			String chapter = getPageName(link);
			String dir = mItem.Directory + getPageName(link.substring(0, link.lastIndexOf(chapter))) + "_" + chapter + "/";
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
		getPagesList(text, images, PagesUniq, PagesToken1, PagesToken2, "];", "", "");
		// the script escapes the slashes of the urls
		for (String image : images)
			chItem.addPage(image.replace("\\/", "/"), "");
		return images.size() > 0;
	}

	@Override
	protected String getPageImageFromString(StringBuilder text)
	{
		return getLineValueSB(text, ImageUniq, ImageToken1, ImageToken2, 0);
	}
}
