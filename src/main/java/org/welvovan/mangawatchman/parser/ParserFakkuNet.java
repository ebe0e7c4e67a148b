/*
 * Parses a manga page from one site into chapter items and adds to the given manga each chapter it
 * does not already hold. GetMangaCompleteFromString scans the reader line by line. On each marker
 * line it skips one line and reads link and title from the next. The link is made absolute against
 * Host, and its tail becomes the chapter's store folder under the manga directory. The manga list
 * parse returns null, and the constructor sets isOnlyForFull and isAdultContent.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;

import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;

public class ParserFakkuNet extends ParserClass {
	public static final String TAG = "ParserFakku";
	//-------------------------
	public static final long ID = 9 * 256;
	public static final String DIRECTORY_NAME = "fakku";
	//-------------------------
	public static final String TITLE = "FAKKU!";
	public static final String DIRECTORY = AppDirectory + "fakku.net" + "/";
	public static final String HOST = "http://www.fakku.net";
	public static final String CATALOG = "assets://fakkunet.dump";
	
	public String getDirectoryName() {return DIRECTORY_NAME;}
	
	private static final String ChapterTitleLineBefore = "manga_row1";
	private static final String ChapterLinkToken1 = "href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = "TITLE=\"";
	private static final String ChapterTitleToken2 = "\"";
	
	
	public ParserFakkuNet(int imgId) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, imgId);
		isOnlyForFull = true;
		isAdultContent = true;
	}

	@Override
	protected MangaItems GetMangaListFromString(BufferedReader file) {return null;}

	@Override
	protected Boolean GetMangaCompleteFromString(MangaItem m_item, BufferedReader file) {
		String line;
		// Each new chapter's date is curr plus the counter j, so dates follow page order: the
		// first chapter added gets curr, the second curr + 1, and so on.
		long curr = System.currentTimeMillis();
		int j = 0;
		try {
			while((line = file.readLine()) != null) {
				int i = line.indexOf(ChapterTitleLineBefore);
				if(i >= 0) {
					// the chapter link is two lines below the marker line
					line = file.readLine();
					if(line == null) break;
					line = file.readLine();
					if(line == null) break;
					String title;
					String s_link = GetLineValue(line, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2);
					// A row with no link or no title is dropped, and scanning resumes with the
					// line after the one just read, so two marker lines in a row can be missed.
					if(s_link == null) continue;
					s_link = GetAbsolutLink(s_link, Host);
					title = GetLineValue(line, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2);
					if(title == null) continue;
					
					// The store folder name is the link after its first "=", so a link ending
					// "?id=15" yields "15"; a link with no "=" yields the whole link.
					String s_uniq = s_link.substring(s_link.indexOf("=") + 1);
					// Rejecting empty, ".", ".." and names with a path separator keeps s_dir
					// directly inside the manga directory.
					if(!isPlainName(s_uniq)) continue;
					String s_dir = m_item.Directory + s_uniq;
					// a chapter the manga already holds is not added again
					if(m_item.getChapterBy(title, s_link, s_dir) != null) continue;
					ChapterItem ch_item = ChapterItem.CreateChapterItem();
					ch_item.setTitle(title);
					ch_item.setLinkDir(s_link);
					ch_item.setStoreDir(s_dir);
					ch_item.setDate(curr + j);
					m_item.Chapters.add(ch_item);
					j++;
				}
			}
		} catch (IOException e) {
			// Chapters added before the read failure stay in m_item.Chapters even though false is
			// returned.
			e.printStackTrace(); return false;
		}
		return true;
	}

	public String getLanguage() {
		return "EN";
	}

	/**
	 * True only for a non-empty name with no '/' or '\\' that is neither "." nor "..", so "15"
	 * passes and "a/b" or ".." fail.
	 */
	private static boolean isPlainName(String name) {
		return name.length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !name.equals(".") && !name.equals("..");
	}

}
