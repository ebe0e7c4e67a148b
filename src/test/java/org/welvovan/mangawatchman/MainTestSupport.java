package org.welvovan.mangawatchman;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.LinkCategory;
import org.welvovan.mangawatchman.items.MangaItem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Library data for the main screen's tests, stored as the app stores it. */
public class MainTestSupport {
	public static ApplicationEx app() {
		return (ApplicationEx) RuntimeEnvironment.getApplication();
	}

	/** A stored manga of the given source with chapters "Chapter 1".."Chapter n". */
	public static MangaItem addManga(String title, long parserId, int chapters) {
		ApplicationEx app = app();
		MangaItem manga = new MangaItem();
		manga.parserId = parserId;
		manga.Title = title;
		manga.Author = "Author of " + title;
		manga.setMangaLink("http://site.example/manga/" + title.replace(' ', '_'));
		manga.Uniq = title.replace(' ', '_');
		manga.Directory = ApplicationEx.AppDir + manga.Uniq + "/";
		for (int i = 1; i <= chapters; i++) {
			ChapterItem chapter = new ChapterItem(manga.hash);
			chapter.setTitle("Chapter " + i);
			chapter.setLinkDir(manga.getMangaLink() + "/" + i);
			chapter.setStoreDir(manga.Directory + i + "/");
			chapter.setDate((long) i);
			manga.Chapters.add(chapter);
		}
		app.DBAdapter.insertManga(manga);
		return manga;
	}

	public static CategoryItem addCategory(String title, MangaItem... mangas) {
		CategoryItem category = new CategoryItem(title);
		app().DBAdapter.insertCategory(category);
		for (MangaItem manga : mangas)
			app().DBAdapter.insertLinkToCategories(new LinkCategory(manga, category));
		return category;
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}
}
