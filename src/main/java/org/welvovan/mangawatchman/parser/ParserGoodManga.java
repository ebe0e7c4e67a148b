/*
 * Scrapes a manga site whose manga page holds the description and only a link to a separate
 * chapter list. The StringBuilder overload stores that link in MangaChaptersLink;
 * afterMangaComplete then fetches the list over HTTP through GetMangaChaptersComplete and clears
 * the field, so these must run in that order on the same instance. Chapter pages give page links
 * from a select list, plus the image of the page being shown. Every request made here sends a
 * fixed browser User-Agent through setCookieContent.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserGoodManga extends ParserClass
{
	private static final String TAG = "ParserGoodManga";
	public static final String TITLE = "GOOD MANGA";
	public static final String DIRECTORY_NAME = "goodmanga";
	public static final String HOST = "http://www.goodmanga.net/";
	public static final long ID = 0x1400;
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String CATALOG = "assets://goodmanga.dump";
	
	private static final String CoverUniq = "id=\"series_image\"";
	private static final String CoverToken1 = "src=\"";
	private static final String CoverToken2 = "\"";
	
	private static final String MangaNoteUniq = "<span id=\"full_notes\">";
	private static final String ChptersLineBefore = "<div id=\"chapters\">";
	private static final String LinkToken1 = "value=\"";
	private static final String LinkToken2 = "\"";

	private static final String ChapterPagesLineBefore = "id=\"asset_2\"";
	private static final String ChapterPagesToken1 = "value=\"";
	private static final String ChapterPagesToken2 = "\"";
	
	private static final String ChapterImageUniq = "id=\"manga_viewer\"";
	private static final String ChapterImageToken1 = "src=\"";
	private static final String ChapterImageToken2 = "\"";
	
	private static final String TitleToken1 = ">";
	private static final String TitleToken2 = "</";

	private static final String RealChaptersUniq = "class=\"chapter_select\"><";
	private static final String ChapterLinkToken1 = "<a href=\"";
	private static final String ChapterLinkToken2 = "\"";

	/**
	 * Shared between getMangaCompleteFromString and afterMangaComplete; null means no chapter list
	 * link was found.
	 */
	String MangaChaptersLink=null;

	public ParserGoodManga(int image_id)
	{
		super(TITLE,CATALOG,DIRECTORY,HOST,"http://w2.goodmanga.net/images/series/",ID,image_id);	
	}

	@Override
	public String getPublicCatalog() {
		return "http://www.goodmanga.net/manga-list";
	}
	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}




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
		}catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder builder, ArrayList<String> uniqChapters)
	{
		String sLink;
		int pos = builder.indexOf(MangaNoteUniq);
		int index;
		if(pos>=0)
		{
			// The description is the text after the full_notes span up to the first "<a href".
			sLink = getLineValueSB(builder,MangaNoteUniq,MangaNoteUniq,"<a href",pos);
			if(sLink!=null)
				mItem.setDescription(sLink);
		}
		
		// chapters are listed on a separate page, loaded in afterMangaComplete
		index = builder.indexOf(ChptersLineBefore);
		if(index>=0)
		{
			// The first anchor after the chapters div is taken as the chapter list link and made
			// absolute against host.
			sLink = getLineValueSB(builder,"<a href=\"","<a href=\"","\"",index);
			if(sLink!=null)
				MangaChaptersLink = getAbsolutLink(sLink, host);
		}
		return true;
	}
	protected void afterMangaComplete(BaseMangaItem mItem)
	{

		if(MangaChaptersLink!=null)
			GetMangaChaptersComplete(mItem,MangaChaptersLink);
		// Cleared even when nothing was fetched, so a later manga cannot reuse this manga's link.
		MangaChaptersLink = null;
	}

	public boolean GetMangaChaptersComplete(BaseMangaItem mItem, String link)
	{
		boolean result = false;
		try
		{
			URL url = new URL(GlobalLinksUtils.encodeURLPath(saveURLPercentSymbol,link));
			HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
			setCookieContent( httpConnection);
			// Any status other than 200 returns false without reading the body.
			if(httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				log(0, TAG, "ERROR Response code not HTTP OK");
				return result;
			}
			InputStream inputStream = getInputEncoding(httpConnection);
            
            if(inputStream==null)
            {

        		log(0, TAG, "ERROR Input Stream is null");
                return result;
            }
                  
            // The finally block closes the stream even if reading or parsing throws.
            try
            {
            	StringBuilder builder = getReaderToStringBuilder(new BufferedReader(new InputStreamReader(inputStream, "UTF-8")));

            	result = GetMangaChaptersCompleteFromString(mItem,builder);
            	
            }
            finally
            {
                inputStream.close();
            }
    		
    
			
		}
		catch (MalformedURLException e){	e.printStackTrace();} catch (IOException e){	e.printStackTrace();}
		
		return result;
	}

	protected boolean GetMangaChaptersCompleteFromString(BaseMangaItem mItem, StringBuilder builder)
	{
		String sTitle,sLink,sDir;
		String ChapterUniqName;
		long cDate = System.currentTimeMillis();
		int index,end;
		// With no chapter_select marker the method still returns true, having added no chapters.
		int pos = builder.indexOf(RealChaptersUniq);
		if(pos<=0)
			return true;
		index = pos;
		do
		{
			// Each pass reads a link between value=" and the next quote, then a title between ">"
			// and "</"; if any token is missing the loop stops. For example, <option
			// value="/x/2">Chapter 2</option> gives link "/x/2" and title "Chapter 2".
			index = builder.indexOf(LinkToken1,index);
			if(index<0)
				break;
			index+=LinkToken1.length();
			
			end = builder.indexOf(ChapterLinkToken2, index);
			if(end<0)
				break;
			
			sLink = builder.substring(index,end).trim();
			index = end;
			index = builder.indexOf(TitleToken1,index);
			if(index<0)
				break;
			index+=TitleToken1.length();
			
			end = builder.indexOf(TitleToken2, index);
			if(end<0)
				break;
			
			sTitle = builder.substring(index,end).trim();
			index = end;
			
			ChapterUniqName = getPageName(sLink);
			// Unlike the other parsers here, the store directory ends with a slash.
			sDir = mItem.Directory + ChapterUniqName + "/";
			if(mItem.getChapterBy(sTitle, sLink, sDir)==null)
			{
				BaseChapterItem chItem = mItem.createChapterItem();
				chItem.setTitle(sTitle);
				chItem.setLinkDir(sLink);
				chItem.setStoreDir(sDir);
				// New chapters get dates in page order, one millisecond apart, starting at the
				// current time.
				chItem.setDate(cDate);
				mItem.Chapters.add(chItem);
				cDate++;
			}
	
			
		}while(index>=0);


		
		return true;
	}
	

	@Override
	protected String getPageImageFromString(StringBuilder builder)
	{
		String link;

		// The viewer image is found from the start of the page.
		link = getLineValueSB(builder, ChapterImageUniq, ChapterImageToken1, ChapterImageToken2,0); 
		// link may be a relative path
		link = getAbsolutLink(link, host);
		
		return link;
	}
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder builder)
	{
		String mainImg;

		final ArrayList<String> pages = new ArrayList<>();
		// Page links are the option values after the asset_2 marker, up to the closing select tag.
		getPagesList(builder, pages, ChapterPagesLineBefore, ChapterPagesToken1, ChapterPagesToken2,"</select>","","");

		mainImg = getPageImageFromString(builder);


		for (String page : pages)
		{
			// Each page link is made absolute; only the first page carries the shown image, the
			// others get an empty string.
			chItem.addPage(mainImg,getAbsolutLink(page, host));
			mainImg = "";
		}
		// Returns true even when no pages were found.
		return true;
	}

	@Override
	public void setCookieContent(HttpURLConnection httpConnection)
	{
		// Only the User-Agent header is set here, and it is applied to the connection before the
		// response code is requested.
		httpConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");	        								
	}

	@Override
	public String getLanguage() {
		return "EN";
	}

	@Override
	public MangaTestTemplate getTestTemplate() {

		return new MangaTestTemplate() {{
			title = "Fairy Tail";
			author = "Mashima Hiro";
			mangaLink = "http://www.goodmanga.net/1/fairy_tail";
			genres = true;
			summary = true;
			cover = "http://w2.goodmanga.net/images/series/large/1.jpg";
			rating = 1;
			status = 1;
			readRightToLeft = true;
			minChapters = 330;
		}};
	}
}
