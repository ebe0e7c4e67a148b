/*
 * Implements IPlatformWrap for desktop tests, sending log lines to the console and reading assets
 * from CatalogDir, and adds testParser, which drives one ParserClass from the manga list down to
 * page image links under JUnit assertions. testParser picks a random manga and completes it, then
 * picks a random chapter and completes it, then checks that up to three of its pages have
 * non-empty image links. An empty manga or chapter gets one retry with a new random pick before
 * the test fails.
 */
package org.welvovan.mangawatchman;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Random;

import org.junit.Assert;
import org.welvovan.common.IPlatformWrap;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class TestHelper {
	
	public static final String CatalogDir = "D:\\Work\\Eclipse\\manga-watcher-full\\assets\\";
	public static final String AppDir = "D:\\Garbage\\test\\";
	
	public static IPlatformWrap sPlatformWrap = new IPlatformWrap() {
		@Override
		public void log(int lvl, String tag, String msg) {
			// Levels 3, 2 and 1 print debug, info and warning lines to stdout, level 0 prints to
			// stderr, and any other level prints nothing.
			switch(lvl) {
			case 3:
				System.out.println("DBG:: " + tag + " : " + msg);
				break;
			case 2:
				System.out.println("INF:: " + tag + " : " + msg);
				break;
			case 1:
				System.out.println("WRN:: " + tag + " : " + msg);
				break;
			case 0:
				System.err.println("ERR:: " + tag + " : " + msg);
				break;				
			}
		}
		@Override
		public InputStream getInputStream(String stream) {
			InputStream inp = null;
			// The stream name is joined to CatalogDir by plain string concatenation, and a missing
			// file returns null instead of throwing.
			File f = new File(CatalogDir+stream);
			if(!f.exists()) {
				return null;
			} else {
				try {
					inp = new FileInputStream(f);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				return inp;
			}											
		}
		
		@Override
		public String getFromHtml(String html) {
			// Returns the markup unchanged, so parsers under test see raw HTML rather than
			// converted text.
			return html;
		}
		@Override
		public String encodeUrl(String url) {
			try {
				// UTF-8 is a charset every Java platform must support, so the null return in the
				// catch is not expected to happen.
				return URLEncoder.encode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
			
		}
		@Override
		public String decodeUrl(String url) {
			try {
				return URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			} 
		}		
	};

	public static void testParser(ParserClass parser) {
		MangaItems items = parser.GetMangaList();
		int count = 0;
	
		Assert.assertNotNull("MangaItems is NULL!", items);
		Assert.assertTrue("MangaItems == 0", (items.size() > 0));
		
		

		Random rndGen= new Random();
		// nextInt(size) yields an index from 0 to size-1, and the size > 0 assertion above keeps
		// this call valid.
		MangaItem mItem = items.get(rndGen.nextInt(items.size()));
		if(!parser.GetMangaComplete(mItem)) {
			Assert.fail("Manga Compleate Fail : " + mItem.Title);
			return;
		} else {
			// Retries once with a new random manga, and that pick may be the same item again.
			if (mItem.Chapters.size() == 0) {
				mItem = items.get(rndGen.nextInt(items.size()));
				if (!parser.GetMangaComplete(mItem)) {
					Assert.fail("Manga Compleate Fail : " + mItem.Title);
					return;
				} else {
					if (mItem.Chapters.size() == 0) {
						Assert.fail("Manga is EMPTY : MangaTitle = "
								+ mItem.Title);
						return;
					}
				}
			}
			
			// Chapters is non-empty at this point, because Assert.fail throws in both empty-manga
			// branches above.
			ChapterItem chItem = mItem.Chapters.get(rndGen.nextInt(mItem.Chapters.size()));
			if(parser.GetChapterComplete(chItem)) {
				
				if(chItem.Pages.size() == 0) {
					chItem = mItem.Chapters.get(rndGen.nextInt(mItem.Chapters.size()));
					if (!parser.GetChapterComplete(chItem)) {
						Assert.fail("Chapter Compleate Fail : MangaTitle = "
								+ mItem.Title + " ; ChapterTitle = "
								+ chItem.Title);
						return;
					} else {
						if (chItem.Pages.size() == 0) {
							Assert.fail("Chapter is EMPTY : MangaTitle = "
									+ mItem.Title + " ; ChapterTitle = "
									+ chItem.Title);
							return;
						}
					}
				}
				
				count = chItem.Pages.size();
				// Caps the pages checked at three, so a 20-page chapter checks only pages 0, 1 and
				// 2.
				if(count > 3) count = 3;
				
				for(int i = 0; i < count; i++) {
					PageItem pItem = chItem.Pages.get(i);
					String link = pItem.getLink();
					// An empty link means chapter parsing did not resolve the image, so it is
					// fetched from the page's LinkPage before the non-empty check.
					if(link.equals("")) {
						link = parser.GetChapterPageImage(pItem.LinkPage);
						Assert.assertNotNull("Link is NULL", link);
					}
					Assert.assertTrue("Empty Link", !link.equals(""));
				}
			} else {
				Assert.fail("Chapter Compleate Fail : MangaTitle = "
						+ mItem.Title + " ; ChapterTitle = " + chItem.Title);
				return;
			}
		}		
	}	
}
