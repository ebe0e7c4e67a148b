/*
 * Configures a French-language site parser and reads the pages of a chapter.
 * GetChapterCompleteFromString collects the page entries from the page selector and the image of
 * the page currently loaded, then adds one page per entry to the chapter. Only the first added
 * page carries that image link; the rest get an empty one. The manga-details parse reads nothing
 * and reports success.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;

public class ParserLectureEnLigne extends ParserClass {
	//-------------------------
	public static final long ID = 49 * 256;
	public static final String DIRECTORY_NAME = "lecture-en-ligne";
	//-------------------------
	public static final String TITLE = "lecture-en-ligne.com";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://www.lecture-en-ligne.com/";
	public static final String CATALOG = "assets://lecture-en-ligne.dump";
	
	public String getDirectoryName() {return DIRECTORY_NAME;}
	
	private static final String MangaDescriptionLineBefore = "id=\"resume\"";
	private static final String MangaDescriptionToken1 = "<p>";
	private static final String MangaDescriptionToken2 = "</p>";
	
	private static final String ChapterLineUniq = "class=\"tr2\"";
	private static final String ChapterLinkToken1 = "<a href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = "\">";
	private static final String ChapterTitleToken2 = "</td>";
	
	private static final String PagesUniq = "change_page(this)";
	private static final String PagesToken1 = "<option value=\"";
	private static final String PagesToken2 = "\"";
	private static final String PagesEndToken = "</select>";
	
	private static final String ImageUniq = "id=\"viewer\"";
	private static final String ImageToken1 = "<img src=\"";
	private static final String ImageToken2 = "\"";
	
	
	public ParserLectureEnLigne(int imgId) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "http://www.lecture-en-ligne.com/images/mangas/", ID, imgId);
		
	}

	public String getLanguage() {
		return "FR";
	}

	@Override
	protected Boolean GetMangaCompleteFromString(MangaItem mItem,
				BufferedReader file) {
		return true;
	}
	
	@Override
	protected boolean GetChapterCompleteFromString(ChapterItem ch_item,
			StringBuilder file) {
		ArrayList<String> pages = new ArrayList<String>(); 
		// Page values are taken from option tags after the change_page marker, with the closing
		// select tag passed as the end token; the two trailing empty strings are passed as given.
		GetPagesList(file, pages, PagesUniq, PagesToken1, PagesToken2, PagesEndToken, "",  "");
		String s_img = GetPageImageFromString(file);
		// With no viewer image no pages are added, yet the method still returns true.
		if(s_img != null) {
			// only the first page gets the image of the current page
			for(String page : pages) {
				ch_item.AddPage(s_img, page);
				// After the first pass s_img is empty, so with pages ["1","2","3"] the chapter
				// gets (img,"1"), ("","2"), ("","3").
				s_img = "";
			}
		}
		return true;
	}
	
	@Override
	protected String GetPageImageFromString(StringBuilder file) {
		// The image link is the src of the img tag found with the viewer id marker.
		return GetLineValueSB(file, ImageUniq, ImageToken1, ImageToken2, 0);
	}
}
