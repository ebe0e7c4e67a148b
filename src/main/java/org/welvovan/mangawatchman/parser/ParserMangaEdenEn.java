/*
 * Parses the English edition of a manga site, and its protected constructor lets subclasses reuse
 * the same parsing with other titles, catalogs and hosts. GetMangaListFromString returns null, and
 * both constructors set hostDump. A manga page is read through mangaComleteReadLine, joined, then
 * scanned for a description paragraph and for anchors marked with the chapterLink class. On a
 * chapter page, the pagination links, minus the first and last, become page links, with the main
 * image attached to the first.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.HtmlUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserMangaEdenEn extends ParserClass
{
	private static final String TAG = "ParserMangaEdenEn";
	public static final String TITLE = "MangaEden English";
	public static final String DIRECTORY_NAME = "mangaedenEn";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://www.mangaeden.com/";
	public static final String CATALOG = "assets://" + DIRECTORY_NAME + ".dump"; 
	public static final long ID = 9472L;
	private static final String ChapterLinkToken1 = "href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterLinkUniq = "class=\"chapterLink\"";	
	private static final String ChapterImageToken1 = "src=\"";
	private static final String ChapterImageToken2 = "\"";
	private static final String ChapterImageUniq = "id=\"mainImg\"";
	
	
	private static final String MangaDescriptionUniq = "id=\"chapterBlocks\"";
	private static final String MangaDescriptionToken1 = "<p>";
	private static final String MangaDescriptionToken2 = "</p>";

	public ParserMangaEdenEn(int imageId)
	{
		// The cover host points at a separate image path instead of HOST.
		super(TITLE, CATALOG, DIRECTORY, HOST, "http://cdn.mangaeden.com/mangasimg/", ID, imageId);
		
		hostDump = "http://www.mangaeden.com//en-manga/";		
	}
	
	
	
	/**
	 * A subclass supplies its own title, catalog, directory, hosts and id, and keeps this class's
	 * parsing and the same hostDump.
	 */
	protected ParserMangaEdenEn(String title, String catalog, String dir, String host, String coverHost, long id, int imageId)
	{
		super(title, catalog, dir, host, coverHost, id, imageId);
		hostDump = "http://www.mangaeden.com//en-manga/";		
	}
	
	@Override
	public String getPublicCatalog() {
		return HOST + "en-directory/";
	}

	@Override
	public String getDirectoryName(){
		return DIRECTORY_NAME;
	}
	
	@Override
	protected MangaItems GetMangaListFromString(BufferedReader reader)
	{		
		return null;
	}
	
	@Override
	public void setCookieContent(HttpURLConnection httpConnection)
	{		
		// Only the User-Agent header is set on the connection.
		httpConnection.setRequestProperty("User-Agent", 
				"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");
	}	
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
		
		try {
			StringBuilder text = new StringBuilder();
			while (true) {
				String line = reader.readLine();
				if (line == null)
					break;
				
				mangaComleteReadLine(mItem, line, reader);				
				// Lines are joined without separators, so the scan below works on one long string.
				text.append(line);					
			}
			return getMangaCompleteFromString(mItem, text, null);
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}		
	}
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder text, ArrayList<String> chapters) {
		long time = System.currentTimeMillis();		
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();		
		int pos = text.indexOf(MangaDescriptionUniq);
		if (pos >=0){
			// The description is the last "<p>" before the chapter block, and it is used only if
			// it follows the last "<hr" before that block. With "<hr" at 500, "<p>" at 620 and the
			// block at 900, it is taken; with "<p>" at 400, it is skipped. If neither exists, both
			// are -1 and nothing is set.
			int pos_hr = text.lastIndexOf("<hr", pos);
			pos = text.lastIndexOf(MangaDescriptionToken1, pos);
			if (pos_hr < pos){
				String value = getLineValueSB(text, MangaDescriptionToken1, MangaDescriptionToken1, MangaDescriptionToken2, pos);
				if (value != null)
					mItem.setDescription(value);			
			}
		}
		pos = text.indexOf(ChapterLinkUniq);
		while(pos >0){			
			// Backs up to the opening "<a", so the href is found even when it comes before the
			// class attribute.
			pos = text.lastIndexOf("<a", pos);
			
			String link = getLineValueSB(text, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, pos);
			if (link == null){				
				break;
			}			
					
			
			pos += ChapterLinkUniq.length();
			// After the skip, the next ">" is taken as the end of the opening tag, and the title
			// runs from there to "</a>".
			pos = text.indexOf(">", pos);			
			int end = text.indexOf("</a>", pos);			
			if (pos < 0 || end < 0){
				break;
			}
			String title = text.substring(pos + 1, end);
			// Tags are stripped, entities unescaped and whitespace trimmed, so the title matches
			// what getChapterBy compares.
			title = GlobalStringUtils.fromHtmlToString(title);
			title = HtmlUtils.unescape(title);
			title = title.trim();
		
			link = getAbsolutLink(link, host);
			// The manga directory loses its trailing slash and gets the link's path from
			// getPathDeepBy with depth 2.
			String dir = GlobalLinksUtils.delPathSlash(mItem.Directory) + GlobalLinksUtils.getPathDeepBy(link, 2);			
			
			if (mItem.getChapterBy(title, link, dir) == null)
			{
				BaseChapterItem chItem = mItem.createChapterItem();
				chItem.setTitle(title);
				chItem.setLinkDir(link);
				chItem.setStoreDir(dir);
				mItem.Chapters.add(chItem);
				ch_adds.add(chItem);
			}

			// The search resumes at the tag end, which is past the current marker, so the loop
			// always moves forward.
			pos = text.indexOf(ChapterLinkUniq, pos);
		}	
		
		// Reverse order gives the first-listed chapter the largest timestamp, time plus the count
		// of new chapters minus one.
		int j = 0;
		for (int i = ch_adds.size()-1; i >=0 ; i--)
		{					
			BaseChapterItem ch_item = ch_adds.get(i);					
			ch_item.setDate(j + time);
			j++;
		}		
		return true;
	}
	
	
	
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text)
	{		
		ArrayList<String> pages = new ArrayList<String>();
		getPagesList(text, pages, " class=\"pagination", "href=\"", "\"", "</div>", "", "");
		// When more than one link is found, the first and last are dropped: 22 links leave 20
		// pages. A single link is kept as it is.
		if (pages.size() > 1){
			pages.remove(0);
			pages.remove(pages.size()-1);
		}
		
		String mainImg = getPageImageFromString(text);			
		log(2, "ParserMangaEdenEn", "main_img: " + mainImg);
		// Without a main image, no pages are added, although the method still returns true.
		if (mainImg != null)
			for (String page:pages){						
				// Each pagination href is resolved against the chapter's own link.
				chItem.addPage(mainImg, GlobalLinksUtils.getAbsolutTrueUrl(chItem.linkDir, page));		
				mainImg = "";
			}
		return true;
	}

	@Override
	protected String getPageImageFromString(StringBuilder text)
	{	
		// The src is returned as found and is not made absolute here.
		return getLineValueSB(text, ChapterImageUniq, ChapterImageToken1, ChapterImageToken2, 0);
	}
	
	@Override
	public String getLanguage() {
		return "EN";
	}
	
	@Override
	public MangaTestTemplate getTestTemplate() {
		// The expected values include right-to-left reading and a minimum of 330 chapters.
		return new MangaTestTemplate() {
			{ 
				super.title = "Fairy Tail";
				super.author = "MASHIMA Hiro";
				super.mangaLink = HOST + "en-manga/fairy-tail/";
				super.genres = true;
				super.summary = true;
				super.cover = "http://cdn.mangaeden.com/mangasimg/16/16ce1af742827a7ce506dc585a5893ba97e6d04f40f81785d3ab6e00.png";
				super.rating = 1;
				super.status = 1;
				super.readRightToLeft = true;
				super.minChapters = 330;
			}
		};
	}
}
