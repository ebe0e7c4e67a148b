/*
 * Scrapes a site flagged as adult and external, marking every manga it completes with Mature = 1
 * in both overloads. A chapter row is found by its "View Chapter" text, then its title and link
 * are read from the nearest listLeft cell before that text. A chapter page lists the other pages
 * under "PAGE LIST"; the chapter's own link is placed first, and only that first page gets the
 * image found on the page.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class ParserHbrowser extends ParserClass
{
	public static final String TITLE = "Hbrowser";
	public static final String DIRECTORY_NAME = "hbrowser";
	public static final String HOST = "http://www.hbrowse.com";
	public static final long ID = 0x2900;
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String CATALOG = "assets://hbrowser.dump";

	public static final String ChapterLinkUniq = "View Chapter";
	public static final String ChapterLinkToken1 = "href=\"";
	public static final String ChapterLinkToken2 = "\"";

	public static final String ChapterTitleToken1 = "\">";
	public static final String ChapterTitleToken2 = "</a>";

	public static final String PageUniq = "PAGE LIST";
	public static final String PageToken1 = "<a href=\"";
	public static final String PageToken2 = "\"";
	public static final String PageEndToken = "</td>";
	

	public static final String ImageUniq = "class=\"pageImage\"";
	public static final String ImageToken1 = "src=\"";
	public static final String ImageToken2 = "\"";


	@Override
	public String getPublicCatalog() {
		return "http://www.hbrowse.com/browse/title";
	}
	@Override
	public String getDirectoryName() {
		return null;
	}
	@Override
	public String getLanguage() {
		return "EN";
	}


	public ParserHbrowser(int image_id)
	{
		super(TITLE,CATALOG,DIRECTORY,HOST,HOST+"/data/",ID,image_id);

		// Both flags are set after the base constructor runs.
		isAdultContent = true;
		external = true;
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> uniqChapters	)
	{
		// Set before reading, so it applies even when reading fails.
		mItem.Mature = 1;
		try
		{
			StringBuilder builder = new StringBuilder();
	    	String sLine;

			while ((sLine = reader.readLine()) != null)
			{
				mangaComleteReadLine(mItem, sLine, reader);

				// lines are joined without line breaks
				builder.append(sLine);
			}
	    	return getMangaCompleteFromString(mItem, builder, null);
		} catch (IOException e) { e.printStackTrace(); }
		return false;
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder builder, ArrayList<String> uniqChapters	)
	{
		mItem.Mature = 1;
		long cDate = System.currentTimeMillis();
		String sLink,sTitle, sDir;

		int index = builder.indexOf(ChapterLinkUniq);
		while(index>0)
		{
			BaseChapterItem chItem;
			// Title and link are read from the start of the row, found by searching back from the
			// marker.
			int listStart = builder.lastIndexOf("class=\"listLeft\"",index);

			sTitle = getLineValueSB(builder, "class=\"listLeft\"",">","</",listStart);
			sLink = getLineValueSB(builder, ChapterLinkToken1,ChapterLinkToken1,ChapterLinkToken2,listStart);

			// a link whose last part is ".." would name the folder above the manga's
			if(sTitle!=null && sLink!=null && !getPageName(sLink).equals(".."))
			{
				// Every "View" is removed before trimming; for example "View Chapter 1" becomes
				// "Chapter 1".
				sTitle = sTitle.replace("View", "").trim();
				sDir = mItem.Directory+getPageName(sLink);
				// A chapter already known by title, link or directory is skipped.
				if(mItem.getChapterBy(sTitle, sLink,sDir)==null)
				{
					chItem = mItem.createChapterItem();
					chItem.setTitle(sTitle);
					chItem.setLinkDir(sLink);
					chItem.setStoreDir(sDir);
					// New chapters get dates in page order, one millisecond apart.
					chItem.setDate(cDate);
					mItem.Chapters.add(chItem);
					cDate++;
				}
			}
			// Stepping past the marker makes the next search find the following row.
			index += ChapterLinkUniq.length(); 
			index = builder.indexOf(ChapterLinkUniq,index);
		}
		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder builder)
	{
		ArrayList<String> pages = new ArrayList<>();
		// The chapter link is added first, ahead of the links from the PAGE LIST cell.
		pages.add(chItem.linkDir);

		getPagesList(builder, pages, PageUniq, PageToken1, PageToken2, PageEndToken,"","");

		String mainImg = getPageImageFromString(builder);
		System.out.println("main_img: "+mainImg);
		// If no image is found, no pages are added, yet the method still returns true.
		if(mainImg!=null)
			for (String page : pages)
			{
				chItem.addPage(mainImg,page);
				mainImg = "";
			}

		return true;
	}

	@Override
	protected String getPageImageFromString(StringBuilder builder)
	{
		return getLineValueSB(builder, ImageUniq, ImageToken1, ImageToken2,0);
	}

	

}
