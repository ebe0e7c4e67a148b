package org.welvovan.mangawatchman;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.LinkCategory;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserMangaEdenEn;

import stubs.site.MangaSite;

/** The stand-in manga site (with a page that can be made to fail) and a library taken from it. */
public class AppTestSupport {
	/** Requests whose path ends so get a 404, an HTML page when failHtml. */
	public static volatile String failPath;
	public static volatile boolean failHtml;

	public static final MangaSite site = new MangaSite() {
		@Override
		public Answer answer(String host, String rawPath, String query) {
			if (failPath != null && rawPath.endsWith(failPath))
				return new Answer(404, failHtml ? "text/html" : "text/plain", new byte[0]);
			return super.answer(host, rawPath, query);
		}
	};
	private static HttpServer server;

	/** The site as at its start: no chapter added, no failing page. */
	public static synchronized void startSite() throws Exception {
		if (server == null)
			server = site.start(0);
		site.library.clear();
		site.library.addAll(new MangaSite().library);
		failPath = null;
		failHtml = false;
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** The app starts again, its external storage mounted as on a device, with no download queued or paused. */
	public static ApplicationEx startWithStorage() {
		DownloadService.taskQueue.clear();
		DownloadService.DownloadingPause = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app().onCreate();
		return app();
	}

	public static ApplicationEx app() {
		return (ApplicationEx) RuntimeEnvironment.getApplication();
	}

	public static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds the catalogue's manga at index to the library, as the catalogue screen does, nothing downloaded. */
	public static MangaItem addManga(int index) {
		ApplicationEx app = app();
		ParserClass eden = app.Parsers.getParserByLocalId(ParserMangaEdenEn.ID);
		LightManga light = eden.getLightMangaList(false).get(index);
		MangaItem manga = MangaItem.CreateMangaItem();
		manga.parserId = eden.parserId;
		manga.Title = light.title;
		manga.Directory = light.getDirectory(ApplicationEx.AppDir);
		GlobalFilesUtils.deleteDirectory(new java.io.File(manga.Directory));
		manga.setMangaLink(light.getLink());
		assertTrue(eden.getMangaComplete(manga, null));
		app.DBAdapter.insertManga(manga);
		app.globalData.loadItems();
		return app.globalData.getMangaById(manga.id);
	}

	public static ChapterItem chapter(MangaItem manga, String title) {
		for (BaseChapterItem ch : manga.Chapters)
			if (ch.title.equals(title))
				return (ChapterItem) ch;
		throw new AssertionError("no chapter " + title);
	}

	/** A stored category that the given mangas are linked to. */
	public static CategoryItem addCategory(String title, MangaItem... mangas) {
		CategoryItem category = new CategoryItem(title);
		app().DBAdapter.insertCategory(category);
		for (MangaItem manga : mangas)
			app().DBAdapter.insertLinkToCategories(new LinkCategory(manga, category));
		return category;
	}
}
