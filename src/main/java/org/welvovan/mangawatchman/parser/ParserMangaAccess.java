/*
 * Parses an English manga site whose catalog is not read from a stream here, since
 * GetMangaListFromString returns null. A manga page is read through mangaComleteReadLine line by
 * line and joined. The joined text is then scanned for the summary and for chapter entries
 * anchored at the download-link class. On a chapter page, the option values of the page selector
 * become page links, and only the first page receives the image found in that HTML.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserMangaAccess extends ParserClass
{
	public static final String	TITLE = "STARKANA";    
	public static final String DIRECTORY_NAME = "manga_access";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "https://starkana.org";
	public static final String CATALOG = "assets://manga_access.dump";
	public static final long ID = 10240L;
	public static final String TAG = "ParserMangaAccess";
	private static final String ChapterImageToken1 = "src=\"";
	private static final String ChapterImageToken2 = "\"";
	private static final String ChapterImageLineBefore = "id=\"pic\"";
	private static final String ChapterLinkToken1 = "href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = "\">";
	private static final String ChapterTitleToken2 = "</a>";
	private static final String ChapterPagesToken1 = "value=\"";
	private static final String ChapterPagesToken2 = "\"";
	private static final String ChapterPagesLineBefore = " id=\"page_switch\"";
	private static final String ChptersLineBefore = "class=\"download-link\"";
	private static final String MangaDescriptionLineBefore = ">Summary:<";
	
	static String coverBaseHost = "https://starkana.org/upload/thumbs/default_eyeshield21.jpg"; 
	public ParserMangaAccess(int imageId)
	{
		// coverBaseHost, a full image URL, is passed in the cover host position.
		super(TITLE, CATALOG, DIRECTORY, HOST, coverBaseHost, ID, imageId);
		useRatingSort = false; // не поддерживает рейтинг		
		// Sets the base-class postfix field to the mature-content confirmation query string.
		super.mangaUriPostfix="?mature_confirm=1";
	}

	@Override
	public String getPublicCatalog() {
		return HOST + "/manga/list";
	}
	
	@Override
	public String getDirectoryName(){
		return DIRECTORY_NAME;
	}
	
	
	@Override
	public String getLanguage() {
		return "EN";
	}
	
	@Override
	protected MangaItems GetMangaListFromString(BufferedReader reader)
	{		
		return null;
	}
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters)
	{			
		try {
			StringBuilder text = new StringBuilder();
			while (true) {
				String line = reader.readLine();
				if (line == null)
					break;
				mangaComleteReadLine(mItem, line, reader);	
				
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
		ArrayList<BaseChapterItem> chAdds = new ArrayList<BaseChapterItem>();		
		int pos = text.indexOf(MangaDescriptionLineBefore);
		// The summary is the value between "<div>" and "</div>" that follows the ">Summary:<"
		// marker.
		if (pos >=0){
			String value = getLineValueSB(text, MangaDescriptionLineBefore, "<div>", "</div>", pos);
			if (value != null)
				mItem.setDescription(value);
		}
		// If the summary marker is missing, pos is -1, which indexOf treats as 0, so the chapter
		// scan starts at the beginning of the text.
		pos = text.indexOf(ChptersLineBefore, pos);
		while(pos >=0){
			String link = getLineValueSB(text, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, pos);
			String title = getLineValueSB(text, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2, pos);
			
			// The scan stops at the first marker whose link or title cannot be read, even if more
			// markers follow.
			if (link == null || title == null){				
				break;
			}
			
			link = getAbsolutLink(link, host);
			// The page name is appended straight to mItem.Directory, with no slash added here.
			String dir = mItem.Directory + getPageName(link);
			if (mItem.getChapterBy(title, link, dir) == null)
			{
				BaseChapterItem chItem = mItem.createChapterItem();
				chItem.setTitle(title);
				chItem.setLinkDir(link);
				chItem.setStoreDir(dir);
				mItem.Chapters.add(chItem);
				chAdds.add(chItem);
			}			
			
			// Moving past the marker keeps the next indexOf from finding the same entry.
			pos += ChptersLineBefore.length();
			pos = text.indexOf(ChptersLineBefore, pos);
		}	
		
		// Reverse order gives the first-listed chapter the largest timestamp. With two new
		// chapters, the second gets time and the first gets time+1.
		int j = 0;
		for (int i = chAdds.size()-1; i >=0 ; i--)
		{					
			BaseChapterItem ch_item = chAdds.get(i);					
			ch_item.setDate(j + time);
			j++;
		}		
		return true;
	}
	
	
	
	
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text)
	{
		ArrayList<String> pages = new ArrayList<String>();
		// Page links are the option values inside the page_switch select, up to "</select>". Each
		// one is made absolute with host below.
		getPagesList(text, pages, ChapterPagesLineBefore, ChapterPagesToken1, ChapterPagesToken2, "</select>", "", "");		
		String mainImg = getPageImageFromString(text);
		for (String page:pages){
			// Only the first page gets mainImg. Clearing it after the first call leaves the later
			// pages with just their link.
			chItem.addPage (mainImg, getAbsolutLink(page, host));
			mainImg ="";
		}
		return true;
	}

	@Override
	protected String getPageImageFromString(StringBuilder text)
	{			
		String link = getLineValueSB(text, ChapterImageLineBefore, ChapterImageToken1, ChapterImageToken2, 0);				
		// The src after the id="pic" marker is made absolute with the inherited host.
		return getAbsolutLink(link, host);
	}
	
	@Override
	public MangaTestTemplate getTestTemplate() {
		// The expected values include right-to-left reading and a minimum of 330 chapters.
		return new MangaTestTemplate() {
			{
				super.title = "Fairy Tail";
				super.author = "Mashima Hiro";
				super.mangaLink = "https://starkana.org/manga/F/Fairy_Tail";
				super.genres = true;
				super.summary = true;
				super.cover = "https://starkana.org/upload/thumbs/default_fairytail.jpg";
				super.rating = 1;
				super.status = 1;
				super.readRightToLeft = true;
				super.minChapters = 330;
			}
		};
	}
}
