/*
 * Parses one manga site's pages: the manga page is scanned line by line for a description and
 * chapter links, and each chapter page gives its page URLs from a page selector plus the image
 * shown on that page. New chapters are appended to the manga's chapter list and then dated from a
 * single timestamp so their page order is kept. The manga list is not parsed from the site (null
 * is returned), and the catalog points at a bundled asset dump.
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

public class Parser17kkmh extends ParserClass
{
	public static final String TAG = "Parser17kkmh";
	
	public static final long ID = 8704L;
	public static final String TITLE = "17kkmh.com";
	public static final String DIRECTORY_NAME = "17kkmh";
	/**
	 * Store root for this site: the application directory plus the site folder, ending in a slash
	 * so chapter folder names can be appended.
	 */
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	
	public static final String CATALOG = "assets://17kkmh.dump";
	
	public static final String HOST = "http://www.17kkmh.com/";

	@Override
	public String getPublicCatalog()
	{
		return  HOST + "index/allindex.htm";
	}	
	
	@Override
	public String getDirectoryName()
	{
		return DIRECTORY_NAME;
	}

	/**
	 * A chapter link is the text between this anchor opening and the next double quote; its title
	 * lies between the following "\">" and "</a>".
	 */
	private static final String ChapterLinkToken1 = "<a target=\"_blank\" href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = "\">";
	private static final String ChapterTitleToken2 = "</a>";
	
	private static final String ChapterImageUniq = "<td><a href=\"";
	private static final String ChapterImageToken1 = "<img src=\"";
	private static final String ChapterImageToken2 = "\"";
	
	/**
	 * Page URLs come from the option values of the page selector, read up to "</select>".
	 */
	private static final String ChapterPagesUniq = "<select name=\"page\"";
	private static final String ChapterPagesToken1 = "<option value=\"";
	private static final String ChapterPagesToken2 = "\"";
	
	private static final String MangaDescriptionLineBefore = "<div id=\"bookintro\">";

	public Parser17kkmh(int ImagePreviewSmallResource) 
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST, ID, ImagePreviewSmallResource);
	}

	@Override
	protected String GetEncoding()
	{
		return "Windows-1256";
	}

	@Override
	protected MangaItems GetMangaListFromString(BufferedReader _reader)
	{
		return null;
	}

	@Override
	protected Boolean GetMangaCompleteFromString(MangaItem mItem, BufferedReader reader)
	{
		ArrayList<ChapterItem> ch_adds = new ArrayList<ChapterItem>(); 
		// One timestamp serves the whole scan, so the new chapters' dates differ only by their
		// offsets.
		long miliseconds = System.currentTimeMillis();
		String line;
		try
		{
			while ( (line = reader.readLine())!= null)
			{
				// The description is on the line after the marker, after the first "\">" (the
				// whole line when it has none). Any "</div>" is removed.
				if (line.indexOf(MangaDescriptionLineBefore)>=0)
				{
					// Consumes the next line; at end of stream the description is left unchanged.
					line = reader.readLine();
					if (line != null)
					{
						int i2 = line.indexOf(ChapterTitleToken1);						
						mItem.setDescription( line.substring(i2 < 0 ? 0 : i2 + ChapterTitleToken1.length()).replace("</div>", "") );
					}
						
					continue;
				}

				if (line.indexOf(ChapterLinkToken1)>=0)
				{
					String s_link = GetLineValue(line, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2);
					// Relative hrefs are made absolute against HOST before the id is taken from
					// them.
					s_link = GetAbsolutLink(s_link, HOST);
					String s_title = GetLineValueAfterUniq(line, ChapterLinkToken1, ChapterTitleToken1, ChapterTitleToken2);

					// A chapter is kept only when its link yields a plain file name after "?id="
					// (not empty, no path, not "." or ".."). That value also names its store
					// directory.
					String s_dir = GetLineValue(s_link, "?id=", "?id=", "|");
					if (s_dir != null && GlobalFilesUtils.isValidName(s_dir))
					{
						// The chapter folder is placed under the manga directory, with a path
						// slash added by AddPathSlash.
						s_dir = mItem.Directory + GlobalLinksUtils.AddPathSlash(s_dir);	
						
						// Skipped when getChapterBy finds a match, so a rescan of the same page
						// does not re-add chapters it matches.
						if (s_link != null && s_title != null && mItem.getChapterBy(s_title, s_link, s_dir)==null)
						{
							ChapterItem chItem = ChapterItem.CreateChapterItem();
							chItem.setTitle(s_title);
							chItem.setLinkDir(s_link);
							chItem.setStoreDir(s_dir);
							mItem.Chapters.add(chItem);
							// ch_adds holds only this call's additions, so chapters already known
							// keep their dates.
							ch_adds.add(chItem);
						}
					}
				}
			}
			
			// newly added chapters get ascending dates, last one in the list first
			long shift_date = 0;
			// Example: new chapters A, B, C in page order at time T get C = T, B = T+1 and A =
			// T+2.
			for (int i = ch_adds.size()-1; i >= 0; i--)
			{
				ChapterItem ch_item = ch_adds.get(i); 
				ch_item.setDate(shift_date + miliseconds);
				shift_date++;
			}
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// On a read error the chapters added so far stay in the list, the dating loop is
			// skipped and false is returned.
			return false;
		}
		
		return true;
	}

	@Override
	protected boolean GetChapterCompleteFromString(ChapterItem chItem, StringBuilder b)
	{
		ArrayList<String> pages = new ArrayList<String>();
		
		// Each option value is prefixed with the current chapter URL string and given no suffix.
		GetPagesList(b, pages, ChapterPagesUniq, ChapterPagesToken1, ChapterPagesToken2, "</select>", ChapterCompleteUrl.toString(), "");

		String num_str = GetLineValueSB(b, "var imgallpage", "=\"", "\"", 0);
		if (num_str!=null)
		{
			int max_page = Integer.parseInt( num_str );
			for (int i = 1; i <= max_page; i++)
			{
			}
		}
		
		// use page image from first image page
		String page = GetPageImageFromString(b);
		
		// Only the first page gets the image found here; later pages get an empty string. With no
		// selector options nothing is added, and the method still returns true.
		for (String s_page: pages)
		{
			chItem.AddPage(page, s_page);
			page = "";
		}

		return true;
	}

	@Override
	protected String GetPageImageFromString(StringBuilder b)
	{
		String uniq = ChapterImageUniq;
		String line = GetLineValueSB(b
				, uniq 
				, ChapterImageToken1
				, ChapterImageToken2
				, 0);		
		
		// Takes the first img src after the table-cell anchor marker and makes it absolute against
		// the base Host.
		return GetAbsolutLink(line, Host);
	}

	@Override
	public String getLanguage()
	{
		// No language code is reported for this site.
		return "";
	}

}
