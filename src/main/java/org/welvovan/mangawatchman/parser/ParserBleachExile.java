/*
 * Parses another manga site; its constructor flags the parser as deleted and gives a message for
 * users. On a manga page, the chapter selector gives a manga key and one option per chapter, and
 * each chapter URL is built from that key and the option value. On a chapter page, the page
 * selector gives the pieces of each page URL, and the page image marker gives the first image.
 * Chapters are dated as they are added, one millisecond apart in list order.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;

public  class ParserBleachExile extends ParserClass
{
	private static final String TAG = "ParserBleachExile";

	public static final long ID = 1024L;
	public static final String TITLE = "BleachExile.com";
	public static final String DIRECTORY_NAME = "bleachexile";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	
	public static final String CATALOG = "assets://bleachexile.dump";
	
	public static final String HOST = "http://www.bleachexile.com/";
	public static final String HOST_MANGAS = "http://manga.bleachexile.com/";

	/**
	 * The manga key is the text between "changeChapter('" and the next single quote on the chapter
	 * selector line.
	 */
	private static final String MangaUniqToken1 = "changeChapter('";
	private static final String MangaUniqToken2 = "'";
	
	private static final String ChapterLinkToken1 = "<option value=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = "\">";
	private static final String ChapterTitleToken2 = "</option>";

	/**
	 * Marks the element that holds the page image; the image URL is the next img src after it.
	 */
	private static final String ChapterImageUniq = "class=\"page_image\" align=\"center\"";
	private static final String ChapterImageToken1 = "<img src=\"";
	private static final String ChapterImageToken2 = "\"";
	
	private static final String ChapterLinkLineBefore = "<select name=\"chapter\"";
	private static final String ChapterLinkLineAfter = "</select>";
	private static final String ChapterImagesLineBefore = "<select name=\"pages\"";
	private static final String ChapterImagesLinkToken1 = "<option value=\"";
	private static final String ChapterImagesLinkToken2 = "\"";

	@Override
	public String getPublicCatalog()
	{
		return  HOST_MANGAS + "series.html";
	}	
	
	/**
	 * Site dumps come from the manga subdomain, rating sort is off, and the parser is flagged
	 * Deleted with a user message.
	 */
	public ParserBleachExile(int ImagePreviewSmallResource) 
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, ImagePreviewSmallResource);
		HostDump = HOST_MANGAS;
		useRatingSort = false;
		Deleted = true;
		DeletedMessage = "BleachExile.com change domain name to Manga-Access.com!";
	}

	@Override
	protected MangaItems GetMangaListFromString(BufferedReader _reader)
	{
		return null;
	}

	/**
	 * Returns true once the chapter list has been read, either to its "</select>" or to end of
	 * stream; returns false if no selector line with a key is found or reading fails.
	 */
	@Override
	protected Boolean GetMangaCompleteFromString(MangaItem m_item, BufferedReader _reader)
	{
		long miliseconds = System.currentTimeMillis();
		try
		{
			String line;
			String m_uniq = "";

			while ( (line = _reader.readLine())!= null)
			{
				int i1 = line.indexOf(ChapterLinkLineBefore);
				if (i1>=0)
				{
					// A selector line without the key does not stop the scan; reading goes on with
					// the next lines.
					m_uniq = GetLineValue(line, MangaUniqToken1, MangaUniqToken1, MangaUniqToken2);
					if (m_uniq != null)
					{
						m_item.setUniq( m_uniq );
						
						while ( (line = _reader.readLine())!= null)
						{
							if (line.indexOf(ChapterLinkLineAfter)>=0)
								return true;
							
							String s_value = GetLineValue(line, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2);
							if (s_value != null)
							{
								// The title is the option value with every occurrence of the manga
								// title removed and no trimming: value "Name 12" for manga "Name"
								// gives " 12".
								String s_title = s_value.replace(m_item.Title, "");
								// Example: key "abc" and value "12" give HOST_MANGAS with a slash
								// ensured, followed by "abc-chapter-12.html".
								String s_link = GlobalLinksUtils.AddPathSlash(HOST_MANGAS) + m_item.Uniq + "-chapter-" + s_value + ".html";
								
								// The store directory is the manga directory plus the option value,
								// with no trailing slash added; a value that is no plain file name
								// (a path, "." or "..") is skipped, so the store stays inside it.
								String s_dir = m_item.Directory + s_value;
								
								// The option's title text must also be present on the line, even
								// though the title itself comes from the value.
								if (GlobalFilesUtils.isValidName(s_value)
										&& GetLineValue(line, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2) != null
										&& m_item.getChapterBy(s_title, s_link, s_dir)==null)
								{
									ChapterItem chItem = ChapterItem.CreateChapterItem();
									chItem.setTitle(s_title);
									chItem.setLinkDir(s_link);
									chItem.setStoreDir(s_dir);
									// The date is the current list size plus the start time, so
									// each chapter added is one millisecond later than the one
									// before, and existing chapters count toward the offset.
									chItem.setDate(m_item.Chapters.size() + miliseconds);
									m_item.Chapters.add(chItem);
								}
							}
						}
						// end of stream inside the chapter list
						return true;
					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return false;
	}

	@Override
	protected boolean GetChapterCompleteFromString(ChapterItem chItem, StringBuilder b)
	{
		ArrayList<String> pages = new ArrayList<String>();

		int i1 = b.indexOf(ChapterImagesLineBefore);
		if (i1 >= 0)
		{
			// manga name and chapter number are the first quoted values after the page selector
			String m_uniq = GetLineValueSB(b, "'", "'", "'", i1);
			String m_link_pref = m_uniq + "-chapter-";
			// Example: key "abc" and chapter "12" give the prefix "abc-chapter-12-page-", and each
			// page option value v becomes "abc-chapter-12-page-" + v + ".html".
			String ch_link_pref = m_link_pref + GetLineValueSB(b, ", '", ", '", "'", i1) + "-page-";
			
			GetPagesList(b, pages, ChapterImagesLineBefore, ChapterImagesLinkToken1, ChapterImagesLinkToken2, "</select>", ch_link_pref, ".html");			
		}

		// Without a page image, no pages are added and false is returned; with an image but no
		// page selector, true is returned and no pages are added.
		String main_page = GetPageImageFromString(b);
		if (main_page != null)
		{
			for (String l: pages)
			{
			    // Each built page name is resolved against HOST_MANGAS; only the first page
			    // carries the image URL, the rest get an empty string.
			    chItem.AddPage(main_page, GetAbsolutLink(l, HOST_MANGAS));
			    main_page = "";
			}
			
			return true;
		}

		return false;
	}

	@Override
	protected String GetPageImageFromString(StringBuilder b)
	{
		platformWrap.log(2, TAG, "Start GetPageImageFromString");

		String uniq = ChapterImageUniq;
		String line = GetLineValueSB(b
				, uniq 
				, ChapterImageToken1
				, ChapterImageToken2
				, 0);		
		
		// Returns null when the marker or its img tag is absent, which makes the caller return
		// false.
		if (line != null)
		{
			line = GetAbsolutLink(line, HOST_MANGAS);
			return line;
		}
		
		return null;
	}

	@Override
	public String getDirectoryName()
	{
		return DIRECTORY_NAME;
	}
	
	@Override
	public String getLanguage()
	{
		return "EN";
	}
}
