/*
 * Round-trips a manga through JSON and through a Parcel. It also checks how pages, chapters and
 * characters derive their names and lookups. sample builds the fixture most tests start from: one
 * chapter with one page, one genre and a fixed date, so each round trip can be compared against
 * known values.
 */
package org.welvovan.mangawatchman.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;

@RunWith(RobolectricTestRunner.class)
public class MangaItemTest {

	/**
	 * The parser id is the only input that varies, which lets the JSON test compare hashes across
	 * parsers.
	 */
	static MangaItem sample(long parserId) {
		MangaItem manga = MangaItem.CreateMangaItem();
		manga.parserId = parserId;
		manga.Title = "Sample";
		manga.setMangaLink("http://site.example/manga/sample");
		manga.addGenre(BaseMangaItem.MangaGenre.Yuri);
		manga.setDateLong(42L);
		ChapterItem ch = (ChapterItem) manga.createChapterItem();
		ch.setTitle("One");
		ch.setLinkDir("http://site.example/manga/sample/1");
		ch.addPage("http://img.example/a/p1.png", "http://site.example/manga/sample/1/1");
		manga.Chapters.add(ch);
		return manga;
	}

	@Test
	public void syncJsonFindsTheParserByItsUriOrGivesNone() throws Exception {
		ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
		ParserClass parser = app.Parsers.get(0);
		JSONObject json = sample(parser.parserId).toJson(app);
		MangaItem back = new MangaItem(json, app);
		assertEquals(parser.parserId, back.parserId);
		assertEquals("Sample", back.Title);
		// A manga built with parser id 0 comes out with the same hash, so here the hash does not
		// change with the parser.
		assertEquals(sample(0).hash, back.hash);
		assertEquals(back.hash, back.syncId);
		assertTrue(back.containGenre(BaseMangaItem.MangaGenre.Yuri));

		// A parser URI that no registered parser claims leaves parserId at 0 instead of failing.
		json.put(MangaItem.JSON_PARSER, "unknown://parser");
		assertEquals(0, new MangaItem(json, app).parserId);
	}

	@Test
	public void parcelKeepsMangaChaptersAndPages() {
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(sample(5L), 0);
		// Rewinding to position 0 is needed, or reading would start after the data just written.
		parcel.setDataPosition(0);
		MangaItem back = parcel.readParcelable(MangaItem.class.getClassLoader());
		assertEquals("Sample", back.Title);
		assertEquals(42L, back.dateLong);
		ChapterItem ch = (ChapterItem) back.Chapters.get(0);
		// The page name is the last segment of the image link, "p1.png".
		assertEquals("p1.png", ch.pages.get(0).PageName);
		// The chapter hash is recomputed on read from the manga hash and the chapter's link.
		assertEquals(BaseChapterItem.makeHash(back.hash, ch.linkDir), ch.chapterHash);
	}

	@Test
	public void pageFileNameFollowsTheImageLink() {
		PageItem page = new PageItem("", "http://site.example/page/3");
		assertTrue(page.IsEmpty());
		page.setLink("http://img.example/x/003.jpg?v=2");
		// The query string stays part of the name, giving "003.jpg?v=2", and a clone keeps it.
		assertEquals("003.jpg?v=2", page.PageName);
		assertEquals("003.jpg?v=2", page.getClone().PageName);
	}

	@Test
	public void aZippedChapterOnTheCardIsRestoredAsDownloaded() throws Exception {
		File zip = File.createTempFile("chapter", ".cbz");
		zip.deleteOnExit();
		ChapterItem ch = new ChapterItem("hash");
		ch.setLinkDir(zip.getPath());
		// With the card parser, a link that names an existing .cbz file counts as an already
		// downloaded chapter.
		ch.restoreFromFolder(ParserSDCard.ID);
		assertTrue(ch.isDownloaded);
	}

	@Test
	public void aCharacterWithoutLinkIsPassedOverInTheSearch() {
		CharacterItem noLink = new CharacterItem(), hero = new CharacterItem();
		noLink.link = null; // as a row with no link loads
		hero.link = "http://site.example/character/1";
		ArrayList<CharacterItem> list = new ArrayList<CharacterItem>();
		list.add(noLink);
		list.add(hero);
		// The entry with a null link is passed over rather than compared, and the match returned
		// is the same instance.
		assertSame(hero, CharacterItem.getCharacterByLink(list, hero.link));
	}
}
