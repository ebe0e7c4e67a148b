/*
 * Parses an Arabic manga site whose pages are decoded as windows-1256. The manga page is parsed
 * while it is read: a marker line announces that the description or a chapter anchor is on the
 * next line. New chapters are dated in reverse order. Chapter pages yield option values that
 * become page links, with the image from the chapter HTML attached to the first page only.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserMangaAr extends ParserClass
{
	public static final String TITLE = "www.manga-ar.com";
	public static final String TAG = "ParserMangaAr";
	
	public static final String DIRECTORY_NAME = "manga-ar";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://manga-ar.com/";
	public static final String CATALOG = "assets://manga-ar.dump";
	/**
	 * 4096 shifted left by one is 8192.
	 */
	public static final long ID = 4096<<1;
	
	private static final String ChapterLinkToken1 = "<a href=\"";
	private static final String ChapterLinkToken2 = "\">";
	private static final String ChapterLineBefore = "<td style=\"text-align: left;\">";
	private static final String ChapterTitleToken1 = "\">";
	private static final String ChapterTitleToken2 = "</a>";
	private static final String DescriptionToken1 = "<p>";
	private static final String DescriptionToken2 = "</p>";
	private static final String DescriptionLineBefore = "القصة";
	
	private static final String ImageToken1 = "src=\"";
	private static final String ImageToken2 = "\"";
	private static final String ImageLineBefore = "id=\"PagePhoto\"";
	private static final String ChapterPagesToken1 = "value='";
	private static final String ChapterPagesToken2 = "'";
	private static final String ChapterPagesUniq = "class=\"page\">";
	public ParserMangaAr(int imageId)
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST, ID, imageId);
		
		// Turns off the base class's YQL proxy option for this source.
		allowYQLProxy = false;
	}

	@Override
	public String getEncoding() {
		return "windows-1256";
	}
	
	@Override
	public String getPublicCatalog() {
		return HOST + "directory";
	}
	
	@Override
	public String getDirectoryName(){
		return DIRECTORY_NAME;
	}
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters)
	{	
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		long time = System.currentTimeMillis();
		
		try
		{	
			while (true)
			{
				String line = reader.readLine();
				if (line == null)
					break;
				
				mangaComleteReadLine(mItem, line, reader);
							
				// When a marker matches, the next line is consumed here. That line never reaches
				// mangaComleteReadLine or the marker checks.
				if (line.contains(DescriptionLineBefore))
				{										
					line = reader.readLine();					
					// The description is the text between "<p>" and "</p>" on the line after the
					// marker.
					String value = getLineValue(line, DescriptionToken1, DescriptionToken1, DescriptionToken2);
					if (value != null)
						mItem.setDescription(value);				
				}
				else if (line.contains(ChapterLineBefore))
				{																				
					line = reader.readLine();											
					String link = getLineValue(line, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2);
					// The title is read after the anchor start, between "\">" and "</a>".
					String title = getLineValueAfterUniq(line, ChapterLinkToken1, ChapterTitleToken1, ChapterTitleToken2);										
					// The store directory comes from the link's directory name passed through
					// getPathDeepBy with depth 1. It is appended to the manga directory and given
					// a trailing slash.
					String dir = GlobalLinksUtils.addPathSlash(mItem.Directory + GlobalLinksUtils.getPathDeepBy(GlobalLinksUtils.getDirName(link), 1));
					
					if (link != null && title != null && mItem.getChapterBy(title, link, dir) == null)
					{
						BaseChapterItem chItem = mItem.createChapterItem();
						chItem.setTitle(title);
						chItem.setLinkDir(link);
						chItem.setStoreDir(dir);
						mItem.Chapters.add(chItem);
						ch_adds.add(chItem);
					}
				}				
			}
			
			// Dating runs inside the try, so an IOException leaves the chapters added so far
			// undated. With two new chapters, the later one gets time and the earlier one gets
			// time+1.
			int j = 0;
			for (int i = ch_adds.size()-1; i >=0 ; i--)
			{					
				BaseChapterItem ch_item = ch_adds.get(i);					
				ch_item.setDate(j + time);
				j++;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}	
		return true;
	}
	
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text)
	{
		ArrayList<String> pages = new ArrayList<String>();
		String mainDir = GlobalLinksUtils.getDirName(chItem.linkDir);		
		// The chapter link's directory, plus "/", goes in the getPagesList argument that the other
		// list-based calls leave empty.
		getPagesList(text, pages, ChapterPagesUniq, ChapterPagesToken1, ChapterPagesToken2, "</select>", mainDir + "/", "");
		
		String mainImg = getPageImageFromString(text);
		for (String page:pages){
			// Only the first page carries the image read from this HTML; later pages get an empty
			// image.
			chItem.addPage(mainImg, page);
			mainImg = ""; 
		}		
		return true;
	}

	@Override
	protected String getPageImageFromString(StringBuilder text)
	{
		// The src after the PagePhoto marker is made absolute with the inherited host.
		return getAbsolutLink(getLineValueSB(text, ImageLineBefore, ImageToken1, ImageToken2, 0), host);
	}
	
	@Override
	public String getLanguage() {
		return "ARA";
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		// The expected values include right-to-left reading and a minimum of 330 chapters.
		return new MangaTestTemplate() {
			{
				super.title = "Fairy Tail";
				super.author = "MASHIMA Hiro";
				super.mangaLink = "http://manga-ar.com/Fairy%20Tail/";
				super.genres = true;
				super.summary = true;
				super.cover = "http://manga-ar.com/upload/seriesphoto/1323257032.JPG";
				super.rating = 1;
				super.status = 1;
				super.readRightToLeft = true;
				super.minChapters = 330;
			}
		};
	}
}
