/*
 * Parses an adult-content manga site whose manga list is not parsed (null is returned) and whose
 * requests carry a fixed cookie. A manga page is scanned for a plot description, which may span
 * several lines, and for chapter table cells whose links become new chapters, dated afterwards
 * from one timestamp. A chapter page gives page URLs from a header selector plus the first page's
 * image.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;

public class ParserDoujinToshokan extends ParserClass
{
	private static final String TAG = "ParserDoujinToshokan";

	public static final long ID = 4096L;
	public static final String TITLE = "DOUJINtoshakan";
	public static final String DIRECTORY_NAME = "MANGAtoshakan";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	
	public static final String CATALOG = "assets://doujintoshokan.dump";
	
	public static final String HOST = "http://www.doujintoshokan.com/";
	private static final String HOST_MANGAS = "http://www.doujintoshokan.com/series";

	@Override
	public String getPublicCatalog()
	{
		return  HOST + "read";
	}	
	
	@Override
	public String getDirectoryName()
	{
		return DIRECTORY_NAME;
	}
	
	private static final String ChapterLinkToken1 = "<a href='";
	private static final String ChapterLinkToken2 = "'";
	private static final String ChapterTitleToken1 = "\">";
	private static final String ChapterTitleToken2 = "</a>";
	private static final String ChapterLinkUniq = "class='ccell'><a href='/read/";

	private static final String ChapterImageUniq = "class='rpage'";
	private static final String ChapterImageToken1 = "<img src=\"";
	private static final String ChapterImageToken2 = "\"";
	

	private static final String MangaDescripitionUniq = "Plot:";
	
	private static final String ChapterImagesLineBefore = "<select class=\"headerSelect\"";
	private static final String ChapterImagesLinkToken1 = "<option value=\"";
	private static final String ChapterImagesLinkToken2 = "\"";
	

	/**
	 * Uses this site's constants and flags the parser as full-version only and as adult content.
	 */
	public ParserDoujinToshokan(int ImagePreviewSmallResource) 
	{
		this(TITLE
				, CATALOG
				, DIRECTORY
				, HOST
				, ID, ImagePreviewSmallResource);
		isOnlyForFull = true;
		isAdultContent = true;
	}
	
	/**
	 * Takes other title, catalog, directory and host values, but HostDump is always set to this
	 * site's series URL.
	 */
	public ParserDoujinToshokan(String Title
			, String Catalog
			, String Directory
			, String Host
			, long id
			, int ImagePreviewSmallResource) 
	{
		super(Title, Catalog, Directory, Host, "", id, ImagePreviewSmallResource);
		HostDump = HOST_MANGAS;
	}


	@Override
	protected MangaItems GetMangaListFromString(BufferedReader _reader)
	{
		return null;
	}

	@Override
	protected Boolean GetMangaCompleteFromString(MangaItem m_item, BufferedReader _reader)
	{
		// Mature is set from the manga's genres before parsing: 1 when Adult is among them,
		// otherwise 0.
		m_item.setMature(m_item.containGenre(MangaItem.MangaGenre.Adult) ? 1 : 0);
		
		long miliseconds = System.currentTimeMillis();
		String line;
		
		ArrayList<ChapterItem> ch_adds = new ArrayList<ChapterItem>(); 
		try
		{
			while ( (line = _reader.readLine())!= null)
			{
				int i = line.indexOf(MangaDescripitionUniq);
				if (i>=0)
				{
					// The description starts after the first "<td>" following "Plot:"; a header
					// line without one falls through to the chapter link check.
					i = line.indexOf("<td>", i);
					if (i>=0)
					{
						String s_descr = line.substring(i+"<td>".length(), line.length());
						
						// Multi-line case: lines are appended with newlines up to and including
						// the first one containing "</tr>", or until end of stream.
						if (!line.contains("</tr>"))
						{
							// the line right after the plot header is skipped
							_reader.readLine();
							do
							{
								line = _reader.readLine();
								if (line != null)
								{
									s_descr += '\n' + line;
								}
							}
							while (line != null && !line.contains("</tr>"));
						}
						else
						{
							// stop at first line
							s_descr = s_descr.replace("</tr>", "");
						}
						
						// Example: "Plot:</td><td>Quiet town.<br /></td></tr>" yields "Quiet
						// town." once the row, cell and break tags are stripped and the text
						// trimmed.
						if (s_descr != null)
							m_item.setDescription(	s_descr.replace("</tr>", "")
													.replace("</td>", "")
													.replace("<br />", "")
													.trim() );
						
						// A line that held the plot is not checked for chapter links.
						continue;
					}
				}
			
				if (line.indexOf(ChapterLinkUniq)>=0)
				{
					String d1 = ChapterLinkUniq;
					// The link is taken between "<a href='" after the cell marker and the next
					// single quote; the title is then taken between "\">" and "</a>".
					String item = GetLineValue(line, d1, ChapterLinkToken1, ChapterLinkToken2);
					if (item != null)
					{
						String s_link = item;
						item = GetLineValue(line, ChapterLinkToken1, ChapterTitleToken1, ChapterTitleToken2);
						if (item != null)
						{
							s_link = GetAbsolutLink(s_link, Host);
							String s_title = item;
							
							// The store dir is the manga directory plus the page name GetPageName
							// takes from the absolute link.
							String s_dir = m_item.Directory + GetPageName(s_link);
							
							// Skipped when getChapterBy matches an existing chapter; ch_adds
							// collects only the new ones for dating.
							if (m_item.getChapterBy(s_title, s_link, s_dir)==null)
							{
								ChapterItem chItem = ChapterItem.CreateChapterItem();
								chItem.setTitle(s_title);  
								chItem.setLinkDir(s_link);
								chItem.setStoreDir(s_dir);
								m_item.Chapters.add(chItem);
								ch_adds.add(chItem);
							}
						}
					}
				}
			}
			
			// newly added chapters get ascending dates, last one in the list first
			long shift_date = 0;
			// Counting from the end means, for new chapters A, B, C at time T, that C gets T, B
			// gets T+1 and A gets T+2, so the first one listed is the newest.
			for (int i = ch_adds.size()-1; i >= 0; i--)
			{
				ChapterItem ch_item = ch_adds.get(i); 
				ch_item.setDate(shift_date + miliseconds);
				shift_date++;
			}
			
		}
		catch (IOException e)
		{
			// On a read error, chapters added so far stay in the list, the dating loop is skipped
			// and false is returned.
			e.printStackTrace();
			return false;
		}
		
		return true;
	}


	@Override
	protected boolean GetChapterCompleteFromString(ChapterItem chItem, StringBuilder b)
	{
		platformWrap.log(2, TAG, "Start GetChapterCompleteFromString");
		ArrayList<String> pages = new ArrayList<String>();
		
		// Option values are used as they are, with no prefix or suffix.
		GetPagesList(b, pages, ChapterImagesLineBefore, ChapterImagesLinkToken1, ChapterImagesLinkToken2, "</select>", "", "");

		String main_page = GetPageImageFromString(b);
		// Each page is resolved against Host; only the first carries the image URL and the rest an
		// empty string, and the method returns true even with no pages.
		for (String str: pages)
		{
		    chItem.AddPage(main_page, GetAbsolutLink(str, Host));
		    main_page = "";
		}
		
		return true;
	}

	@Override
	protected String GetPageImageFromString(StringBuilder b)
	{
		// Takes the first img src after the "rpage" class marker.
		String line = GetLineValueSB(b
				, ChapterImageUniq 
				, ChapterImageToken1
				, ChapterImageToken2
				, 0);		
		
		return GetAbsolutLink(line, Host);
	}
	
	@Override
	protected void setCookieContent(HttpURLConnection _httpConnection)
	{
		// Adds a fixed Cookie header to the connection passed in.
		_httpConnection.setRequestProperty("Cookie", "filter=3");
	}

	@Override
	public String getLanguage()
	{
		return "EN";
	}

}
