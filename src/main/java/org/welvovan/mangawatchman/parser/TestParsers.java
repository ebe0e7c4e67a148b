/*
 * JUnit tests that run TestHelper.testParser against each site parser, each built with image id 0.
 * Before each test, setUp installs TestHelper's platform wrapper in the static fields of
 * MangaItem, ChapterItem and ParserClass and sets AppDirectory. After each test, tearDown clears
 * the wrappers but leaves AppDirectory as it is. Because these are shared statics, each test
 * relies on setUp having run first.
 */
package org.welvovan.mangawatchman.parser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.welvovan.mangawatchman.TestHelper;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;

public class TestParsers {
	
	@Before
	public void setUp() throws Exception {
		MangaItem.platformWrap = TestHelper.sPlatformWrap;
		ChapterItem.platformWrap = TestHelper.sPlatformWrap;
		ParserClass.platformWrap = TestHelper.sPlatformWrap;
		// Parser DIRECTORY constants read AppDirectory when their class is first initialized, so a
		// parser class loaded before this line keeps the earlier directory.
		ParserClass.AppDirectory = "D:\\Garbage\\test\\";
	}

	@After
	public void tearDown() throws Exception {
		MangaItem.platformWrap = null;
		ChapterItem.platformWrap = null;
		// AppDirectory is not reset, so its test path stays in place for code that runs later.
		ParserClass.platformWrap = null;
	}
	
	@Test
	public void testMangaFox() {
		// Each test builds a fresh parser, so no parser state is carried from one test to the
		// next.
		TestHelper.testParser(new ParserMangaFox(0));
	}
	
	@Test
	public void testMangaReader() {
		TestHelper.testParser(new ParserMangaReader(0));
	}
	
	@Test
	public void testOurManga() {
		TestHelper.testParser(new ParserOurManga(0));
	}
	
	@Test
	public void testGoodManga() {
		TestHelper.testParser(new ParserGoodManga(0));
	}
	
	@Test
	public void testMangaToshokan() {
		TestHelper.testParser(new ParserMangaToshokan(0));
	}
	
	@Test
	public void testDoujinToshokan() {
		TestHelper.testParser(new ParserDoujinToshokan(0));
	}
	
	@Test
	public void testMangaAccess() {
		TestHelper.testParser(new ParserMangaAccess(0));
	}
	
	@Test
	public void testMangaEdenEn() {
		TestHelper.testParser(new ParserMangaEdenEn(0));
	}
	
	@Test
	public void testMangaEdenIt() {
		TestHelper.testParser(new ParserMangaEdenIt(0));
	}
	
	@Test
	public void testHentaiParadEn() {
		TestHelper.testParser(new ParserHentaiParadEn(0));
	}
	
	@Test
	public void testHbrowser() {
		TestHelper.testParser(new ParserHbrowser(0));
	}
	
	@Test
	public void testAnimeA() {
		TestHelper.testParser(new ParserAnimeA(0));
	}
	
	@Test
	public void testMangaHere() {
		TestHelper.testParser(new ParserMangaHere(0));
	}
	
	@Test
	public void testManga24() {
		TestHelper.testParser(new ParserManga24(0));
	}
	
	@Test
	public void testReadManga() {
		TestHelper.testParser(new ParserReadManga(0));
	}
	
	@Test
	public void testAdultManga() {
		TestHelper.testParser(new ParserAdultManga(0));
	}
	
	@Test
	public void testAnimeStory() {
		TestHelper.testParser(new ParserAnimeStory(0));
	}
	
	@Test
	public void testSubmanga() {
		TestHelper.testParser(new ParserSubmanga(0));
	}
	
	@Test
	public void testMeinManga() {
		TestHelper.testParser(new ParserMeinManga(0));
	}
	
	@Test
	public void testMangaAr() {
		TestHelper.testParser(new ParserMangaAr(0));
	}
	
	@Test
	public void testTurkcraft() {
		TestHelper.testParser(new ParserTurkcraft(0));
	}
	
	@Test
	public void testLectureEnLigne() {
		TestHelper.testParser(new ParserLectureEnLigne(0));
	}
	
}
