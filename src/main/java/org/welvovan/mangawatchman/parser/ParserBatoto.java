/*
 * Scrapes one manga site's HTML by plain text search. A manga page yields the description and the
 * chapter rows marked as English, and a chapter page yields its page links and the first image.
 * The reader overload joins every line into one StringBuilder, passing each line to
 * mangaComleteReadLine on the way, then hands the text to the StringBuilder overload. Chapter
 * pages come in three layouts, chosen by which markers are present, and the result is true only
 * when the page list ends up non-empty.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserBatoto extends ParserClass
{
	public static final String TITLE = "Batoto";
	public static final String DIRECTORY_NAME = "batoto";
	public static final String HOST = "http://www.batoto.net";
	public static final long ID = 0x3300;
	/**
	 * Built from the shared AppDirectory plus this parser's folder name, with a trailing slash,
	 * and passed to the base constructor.
	 */
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String CATALOG = "assets://batoto.dump";
	
	private static final String MangaDescriptionLineBefore = "Description:";
	private static final String MangaDescriptionToken1 = "<td>";
	private static final String MangaDescriptionToken2 = "</td>";
	
	/**
	 * Only chapter rows that contain this marker are collected; every link and title is read
	 * relative to one of its occurrences.
	 */
	private static final String ChapterLineUniq = "lang_English";
	private static final String ChapterLinkToken1 = "href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = "/>";
	private static final String ChapterTitleToken2 = "</a>";
	

	private static final String PagesUniq = "page_select";
	private static final String PagesToken1 = "<option value=\"";
	private static final String PagesToken2 = "\"";
	private static final String PagesEndToken = "</select>";
	
	private static final String ImageUniq = "comic_page";
	private static final String ImageToken1 = "src=\"";
	private static final String ImageToken2 = "\"";
	
	
	@Override
	public String getPublicCatalog() {
		return "http://www.batoto.net/comic/_/comics/";
	}
	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}
	@Override
	public String getLanguage() {
		return "EN";
	}

	
	public ParserBatoto(int image_id)
	{
		super(TITLE,CATALOG,DIRECTORY,HOST, HOST+"/forums/uploads",ID,image_id);
		
		// Assigned after super, so it replaces whatever the base constructor left in hostDump.
		hostDump = "http://www.batoto.net/comic/_/comics";
	}

	
	/**
	 * The uniqChapters argument is not used. Each line goes through mangaComleteReadLine first and
	 * is then appended. If reading throws IOException, the stack trace is printed and false is
	 * returned.
	 */
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> uniqChapters	)
	{
		try
		{
			StringBuilder builder = new StringBuilder();
	    	String sLine;

			while ((sLine = reader.readLine()) != null)
			{
				mangaComleteReadLine(mItem,sLine, reader);

				// lines are joined without line breaks
				builder.append(sLine);
			}
	    	return getMangaCompleteFromString(mItem,builder,null);
		} catch (IOException e) { e.printStackTrace(); }
		return false;
	}
	
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder builder, ArrayList<String> uniqChapters)
	{
		long cDate = System.currentTimeMillis();
		ArrayList<BaseChapterItem> chAdds = new ArrayList<>();
		// The description is taken from the table cell after the label, and each "<br />" inside
		// it becomes a newline.
		int index = builder.indexOf(MangaDescriptionLineBefore);
		if(index>=0)
		{
			String value = getLineValueSB(builder, MangaDescriptionToken1, MangaDescriptionToken1, MangaDescriptionToken2, index);
			if(value!=null)
				mItem.setDescription(value.replace("<br />","\n"));
		}

		index = builder.indexOf(ChapterLineUniq);
		// Each pass handles one marker occurrence: the link is read from the marker, and the title
		// from the first "/>" to "</a>" after it.
		while(index>0)
		{
			String sLink = getLineValueSB(builder, ChapterLineUniq, ChapterLinkToken1, ChapterLinkToken2, index);
			
			// Stepping past the marker before the title lookup and the next indexOf keeps the loop
			// from finding the same occurrence again.
			index += ChapterLineUniq.length();
			String sTitle = getLineValueSB(builder, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2,index);
			
			// Unlike GoodManga, no trailing "/" is added to the store directory. A link whose last
			// part is ".." would name the folder above the manga's, so it is not added.
			String sDir = mItem.Directory + getPageName(sLink);
			// A non-null result from getChapterBy means the chapter is already known, so it is
			// only printed and never added twice.
			if(!getPageName(sLink).equals("..") && mItem.getChapterBy(sTitle, sLink, sDir)==null)
			{
				BaseChapterItem chItem = mItem.createChapterItem();
				chItem.setTitle(sTitle);
				chItem.setLinkDir(sLink);
				chItem.setStoreDir(sDir);
				mItem.Chapters.add(chItem);
				chAdds.add(chItem);
				
			}
			else
			{
				System.out.println(sTitle+"</>"+sLink);
			}
				
			index = builder.indexOf(ChapterLineUniq, index);
		}
		// newly added chapters get increasing dates in reverse order of appearance
		int j=0;
		// Dates count up from the newest entry backwards. For example, new chapters A, B, C in
		// page order get cDate+2, cDate+1 and cDate, so the last listed is the oldest.
		for(int i= chAdds.size()- 1;i>=0;i--)
		{
			BaseChapterItem chItem = chAdds.get(i);
			chItem.setDate(j+cDate);
			j++;
		}
		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder builder)
	{
		ArrayList<String> pages = new ArrayList<>();

		// With a page select list the options give the pages; without one the images are read
		// straight from the page body.
		if(builder.indexOf(PagesUniq)>0)
		{
			getPagesList(builder, pages, PagesUniq, PagesToken1,PagesToken2, PagesEndToken,"","");
			if(pages.size()==0)
			{
				// Fallback for a select list with no options: image URLs in single quotes are
				// collected up to the closing div.
				String token1 = "\"><img src='";

				getPagesList(builder, pages, token1, "<img src='","'", "</div>","","");
				for (String page : pages)
					chItem.addPage(page,"");

			}
			else
			{

				String mainImg = getPageImageFromString(builder);
				if(mainImg!=null)
					for (String page : pages)
					{
						// Only the first page gets the image URL already found on this page; the
						// remaining pages get an empty string.
						chItem.addPage(mainImg,page);
						mainImg = "";
					}

			}
		}
		else
		{

			// The image block is searched from the last "<div " that comes before the last
			// "moderation_bar" marker.
			int index = builder.lastIndexOf("moderation_bar");
			index = builder.lastIndexOf("<div ", index);
			getPagesList(builder, pages, "<div","src=\"","\"", "</div>", "","", index);
			for (String img : pages)
				chItem.addPage(img,"");
		}
		return pages.size()>0;
	}

	@Override
	protected String getPageImageFromString(StringBuilder builder)
	{
		// Searches from the start of the page, so the first image after the marker is used.
		return getLineValueSB(builder, ImageUniq, ImageToken1, ImageToken2,0);
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		// Expected values for one known title, set in an instance initializer of an anonymous
		// MangaTestTemplate subclass.
		return new MangaTestTemplate() {{
			title = "+C: sword and cornett";
			author = "Yugyoji Tama";
			mangaLink = "http://www.batoto.net/comic/_/comics/c-sword-and-cornett-r3063";
			genres = true;
			summary = true;
			cover = "http://www.batoto.net/forums/uploads/fed8547c022ec818c833ef4f85dbb2a4.jpg";
			rating = 1;
			status = 1;
			readRightToLeft = true;
			minChapters = 37;
		}};
	}
}
