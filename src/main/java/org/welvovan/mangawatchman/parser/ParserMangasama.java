/*
 * Parses manga pages from a Spanish-language site that the constructor marks Deleted with a
 * message. GetMangaCompleteFromString walks the page once and picks out the cover link, author,
 * description and chapter rows by their marker strings. New chapters are added to the manga at
 * once and also collected, so that dates can be assigned after the loop. getImagePage reads an
 * image link from the fifth line of a reader and makes it absolute against HOST.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;

public class ParserMangasama extends ParserClass {
	public static final String TAG = "ParserMangasama";
	//-------------------------
	public static final long ID = 25 * 256; 
	public static final String DIRECTORY_NAME = "mangasama";
	//-------------------------
	public static final String TITLE = "mangasama.com";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://www.mangasama.com";
	public static final String HOST_MANGAS = HOST + "/manga";
	public static final String CATALOG = "assets://mangasama.dump";
	
	
	public String getDirectoryName() {return DIRECTORY_NAME;}
	
	public String getPublicCatalog() {return HOST_MANGAS + "/";}
	
	private static final String MangaAuthorUniq = "Sobre el Autor";
	private static final String MangaAuthorToken1 = "\">";
	private static final String MangaAuthorToken2 = "</a>";
	
	private static final String MangaDescriptionLineBefore = "Sobre";
	
	private static final String MangaCoverUniq = "property=\"og:image\"";
	private static final String MangaCoverToken1 = "content=\"";
	private static final String MangaCoverToken2 = "\"";
	
	private static final String ChapterLinkUniq = "<h3><a style=\"font-size:8pt\"";
	private static final String ChapterLinkToken1 = "href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = "\">";
	private static final String ChapterTitleToken2 = "</a>";
	
	private static final String ChapterImageToken1 = "<img src=\"";
	private static final String ChapterImageToken2 = "\"";
	
	
	public ParserMangasama(int imgId) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, imgId);
		HostDump = HOST_MANGAS;
		Deleted = true;
		DeletedMessage = "Was closed due to problems of Copyright!";
	}

	public String getLanguage() {
		return "SPA";
	}

	@Override
	protected MangaItems GetMangaListFromString(BufferedReader file) {
		return null;
	}

	@Override
	protected Boolean GetMangaCompleteFromString(MangaItem m_item, BufferedReader file) {
		String line;
		long curr = System.currentTimeMillis();
		ArrayList<ChapterItem> ch_adds = new ArrayList<ChapterItem>();
		try {
			int i;
			while((line = file.readLine()) != null) {
				// The cover line ends with continue, so any other marker on that line is ignored.
				i = line.indexOf(MangaCoverUniq);
				if(i >= 0) {
					String value = GetLineValue(line, MangaCoverUniq, MangaCoverToken1, MangaCoverToken2);
					if(value != null) {
						m_item.setImageLink(value);
					}
					continue;
				}
				i = line.indexOf(MangaAuthorUniq);
				if(i >= 0) {
					String value = GetLineValueAfterUniq(line, MangaAuthorUniq, MangaAuthorToken1, MangaAuthorToken2);
					if(value != null) {
						m_item.setAuthor(value);
					}
				}
				
				// Runs only while Description is empty, so the first match wins; the author marker
				// also contains "Sobre", so the author line itself can trigger this read.
				if(m_item.Description.equals("") && line.indexOf(MangaDescriptionLineBefore) >= 0) {
					// the description is two lines below the marker line
					file.readLine();
					line = file.readLine();
					// Break still lets the date loop below run for the chapters already collected.
					if(line == null) break;
					m_item.setDescription(line);
					continue;
				}
					
				i = line.indexOf(ChapterLinkUniq);
				if(i < 0) continue;
				String s_link = GetLineValue(line, ChapterLinkUniq, ChapterLinkToken1, ChapterLinkToken2);
				if(s_link == null) continue;
				s_link = GetAbsolutLink(s_link, HOST);
				// The store folder is the link's page name plus a slash under the manga directory.
				String s_uniq = GetPageName(s_link);
				String s_dir = m_item.Directory + s_uniq + "/";
				// The title is searched after the href token, so the text of the anchor is taken,
				// not the attribute.
				String s_title = GetLineValueAfterUniq(line, ChapterLinkToken1, ChapterTitleToken1, ChapterTitleToken2);
				if(s_title == null) continue;
				
				if(m_item.getChapterBy(s_title, s_link, s_dir) == null) {
					ChapterItem ch_item = ChapterItem.CreateChapterItem();
					ch_item.setTitle(s_title);
					ch_item.setLinkDir(s_link);
					ch_item.setStoreDir(s_dir);
					m_item.Chapters.add(ch_item);
					ch_adds.add(ch_item);
				}
			}
			// chapters are listed newest first, so dates are assigned in reverse order
			int j = 0;
			// Dates run in reverse of page order: added chapters A, B, C get C = curr, B = curr +
			// 1, A = curr + 2, so the first row gets the latest date.
			for(i = ch_adds.size() - 1; i >= 0; i--) {
				ChapterItem ch_item = ch_adds.get(i);
				ch_item.setDate(curr + j);
				j++;
			}
		} catch (IOException e) {
			// On failure, chapters already added keep their place but the date loop above is
			// skipped.
			e.printStackTrace(); return false;
		}
		return true;
	}
	
	String getImagePage(BufferedReader file) throws IOException {
		String line;
		// The four lines above the image line are discarded; if the reader ends before the fifth
		// line, null is returned.
		file.readLine();file.readLine();file.readLine();file.readLine();
		line = file.readLine();
		if(line == null) return null;
		String value = GetLineValue(line, ChapterImageToken1, ChapterImageToken1, ChapterImageToken2);
		if(value != null)
			value = GetAbsolutLink(value, HOST);
		return value;
	}
}
