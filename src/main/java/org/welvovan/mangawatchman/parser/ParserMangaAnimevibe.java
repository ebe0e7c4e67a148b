/*
 * Builds a manga's chapter list from the chapter selector on its page. GetMangaCompleteFromString
 * reads lines until the first one that holds the chapter select marker. It takes every option
 * value on that line as a chapter title and joins it to the manga link and directory to form the
 * chapter link and store folder. It returns true after that line, and false when no such line
 * exists or reading fails. The manga list parse returns null.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;

public class ParserMangaAnimevibe extends ParserClass {
	//-------------------------
	public static final long ID = 22 * 256; 
	public static final String DIRECTORY_NAME = "mangaanimevibe";
	//-------------------------
	public static final String TITLE = "Manga Animevibe";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://manga.animevibe.net/";
	public static final String HOST_MANGAS = "http://manga.animevibe.net/";
	public static final String CATALOG = "assets://mangaanimevibe.dump";

	public String getDirectoryName() {return DIRECTORY_NAME;}
	
	public String getPublicCatalog() {return HOST_MANGAS;}
	
	private static final String ChapterLinkToken1 = "<option value=\"";
	private static final String ChapterLinkToken2 = "\"";

	private static final String ChapterLinkUniq = "name=\"chapter\"";
	
	public ParserMangaAnimevibe(int imgId) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, imgId);
		HostDump = HOST_MANGAS;
	}

	@Override
	protected MangaItems GetMangaListFromString(BufferedReader file) {return null;}

	@Override
	protected Boolean GetMangaCompleteFromString(MangaItem m_item, BufferedReader file) {
		String line;
		long curr = System.currentTimeMillis();
		try {
			while((line = file.readLine()) != null) {
				int j = line.indexOf(ChapterLinkUniq);
				if(j >= 0) {
					// j finds each option tag and moves past its token, k finds the closing quote,
					// and the next search starts from j; for <option value="12"> the title is
					// "12".
					for(j = line.indexOf(ChapterLinkToken1, j); j >= 0; j = line.indexOf(ChapterLinkToken1, j)) {
						j = j + ChapterLinkToken1.length();
						int k = line.indexOf(ChapterLinkToken2, j);
						// An option with no closing quote ends the scan of the line.
						if(j < 0 || k < 0) break;
						String title = line.substring(j, k);
						// Titles that are empty, "." or "..", or that contain a path separator,
						// are skipped so they cannot leave the manga directory.
						if(!isPlainName(title)) continue;
						
						String s_link = GlobalLinksUtils.AddPathSlash(m_item.MangaLink) + title;
						
						String s_dir = GlobalLinksUtils.AddPathSlash(m_item.Directory) + title;
						if(m_item.getChapterBy(title, s_link, s_dir) == null) {
							ChapterItem ch_item = ChapterItem.CreateChapterItem();
							ch_item.setTitle(title);
							ch_item.setLinkDir(s_link);
							ch_item.setStoreDir(s_dir);
							// The date grows with the chapter count, so a manga holding 3 chapters
							// gives the next two additions curr + 3 and curr + 4.
							ch_item.setDate(curr + m_item.Chapters.size());
							m_item.Chapters.add(ch_item);
						}
					}
					// Only the first marker line is parsed; the rest of the page is never read.
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace(); return false;
		}
		return false;
	}

	public String getLanguage() {
		return "EN";
	}

	private static boolean isPlainName(String name) {
		return name.length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !name.equals(".") && !name.equals("..");
	}
}
