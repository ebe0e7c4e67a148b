/*
 * Scrapes a Vietnamese-language manga site. Constants give the site, storage folder, catalog dump
 * and the HTML markers the scanning methods search for. A manga page is read line by line, and
 * each line goes to the base class's mangaComleteReadLine. The joined text is then scanned for
 * chapter links inside the chapter table. A chapter page yields its image URLs directly, while
 * getPageImageFromString reads a single image from a page's HTML.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserManga24h extends ParserClass
{
	public static final String TITLE = "Manga24h.com";    
	public static final String DIRECTORY_NAME = "manga24h";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://manga24h.com/";
	public static final String CATALOG = "assets://manga24h.dump";
	public static final long ID = 16896L;
	private static final String ChapterImagesLinkToken1 = "src=\"";
	private static final String ChapterImagesLinkToken2 = "\"";
	private static final String ChapterImageToken1 = "src=\"";
	private static final String ChapterImageToken2 = "\"";
	private static final String ChapterImageUniq = "<div id=\"image\"";
	public static final String ChaptersStart = "table_chapter";
	public static final String ChaptersEnd = "</tbody>";
	public static final String ChapterLinkToken1 = "href=\"";
	public static final String ChapterLinkToken2 = "\"";
	public static final String ChapterTitleToken1 = ">";
	public static final String ChapterTitleToken2 = "</";
	public static final String DescriptionLineBefore = "<p>";
	
	public ParserManga24h(int image_id) {
		// The host is passed twice, as the site host and as the cover host.
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST, ID, image_id);
	}
	
	@Override
	public String getDirectoryName(){
		return DIRECTORY_NAME;
	}
	
	@Override
	public String getPublicCatalog() {
		return HOST;
	}
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
		try {
			// Lines are appended without line breaks, so a marker split across two lines in the
			// HTML cannot be matched in the joined text.
			StringBuilder text = new StringBuilder();
			while (true) {
				String line = reader.readLine();
				if (line == null)
					break;

				mangaComleteReadLine(mItem, line, reader);	
				
				text.append(line);					
			}
			// The chapters argument is not forwarded; the string overload does not use it.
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
				
		
		int pos = text.indexOf(ChaptersStart);
		// Chapters are scanned only when the table marker sits past index 0. If "</tbody>" is
		// missing, end is -1 and the loop condition fails at once, so no chapters are added.
		if (pos >0){
			int end = text.indexOf(ChaptersEnd, pos);
			pos = text.indexOf(ChapterLinkToken1, pos);
			while (pos > 0 && pos < end) {

				// Both lookups start at pos, the current href, so the link and the title are read
				// relative to this anchor.
				String link = getLineValueSB(text, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, pos);
				String title = getLineValueSB(text, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2, pos);
				
				link = getAbsolutLink(link, HOST);
				String dir = GlobalLinksUtils.addPathSlash(mItem.Directory) + getPageName(link);
				
				// Chapters that getChapterBy already finds are skipped, so a repeated parse
				// appends only new entries to mItem.Chapters and ch_adds.
				if (title != null && mItem.getChapterBy(title, link, dir) == null)
				{
					BaseChapterItem chItem = mItem.createChapterItem();
					chItem.setTitle(title);
					chItem.setLinkDir(link);
					chItem.setStoreDir(dir);
					mItem.Chapters.add(chItem);
					ch_adds.add(chItem);
				}
				// Stepping past the token before searching again keeps indexOf from matching the
				// same href twice.
				pos += ChapterLinkToken1.length();
				pos = text.indexOf(ChapterLinkToken1, pos);
			}
		}					
		
		
		int j = 0;
		// New chapters get consecutive timestamps in reverse page order. If a, b and c are found
		// in that order, c gets time, b gets time+1 and a gets time+2, so the first one listed has
		// the largest value.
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
		ArrayList<String> images = new ArrayList<String>();
		
		// Handles two layouts. A single-quoted row class ends the list at "</Div>"; otherwise the
		// double-quoted row class is used and the list ends at "<div style".
		if (text.indexOf("<div class='row'>") >=0){
			getPagesList(text, images, "<div class='row'>", ChapterImagesLinkToken1, ChapterImagesLinkToken2, "</Div>", "", "");
		}else{
			getPagesList(text, images, "<div class=\"row\">", ChapterImagesLinkToken1, ChapterImagesLinkToken2, "<div style", "", "");	
		}
		
		int i = 1;
		for (String image:images){
			// For images on this host, the counter replaces "1.jpg", so the third image
			// ".../1.jpg" becomes ".../3.jpg". String.replace changes every occurrence in the URL.
			if (image.contains("bp.blogspot.com")){
				image = image.replace("1.jpg", i +".jpg");
				// Each page gets its image URL and an empty page link, since the images come
				// straight from this HTML.
				chItem.addPage(image, "");
			}else{
				chItem.addPage(image, "");
			}
			i++;
		}		
		return true;
	}

	@Override
	protected String getPageImageFromString(StringBuilder text)
	{
		String link = getLineValueSB(text, ChapterImageUniq, ChapterImageToken1, ChapterImageToken2, 0);				
		// Resolved against the inherited host field, which the constructor fills from HOST.
		return getAbsolutLink(link, host);
	}

	@Override
	public void setCookieContent(HttpURLConnection httpConnection) {		
		// Sets a 20-second connect timeout and browser-like request headers on the connection
		// passed in.
		httpConnection.setConnectTimeout(20000);
		httpConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
	    httpConnection.setRequestProperty("Accept-Charset", "windows-1251,utf-8;q=0.7,*;q=0.3");
    	httpConnection.setRequestProperty("Accept-Encoding", "gzip,deflate,sdch");
	    httpConnection.setRequestProperty("Cookie", "location.href");
	    httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_3) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.78 Safari/535.11");
	}

	@Override
	public String getLanguage() {
		return "VIE";
	}
	
	@Override
	public MangaTestTemplate getTestTemplate() {
		// An anonymous subclass fills the expected values in an instance initializer; minChapters
		// is the expected minimum chapter count.
		return new MangaTestTemplate() {
			{
				super.title = "Fairy Tail";
				super.author = "Hiro Mashima";
				super.mangaLink = "http://manga24h.com/66/Fairy-Tail.html";
				super.genres = true;
				super.summary = true;
				super.cover = "https://lh3.googleusercontent.com/-uGQ-bCIgHlg/UUxaRyqXV2I/AAAAAAAA_i4/guVpwU6Ai5I/s512/fairy-tail-3270599.jpg";
				super.rating = 1;
				super.status = 1;
				super.minChapters = 332;
			}
		};
	}
}
