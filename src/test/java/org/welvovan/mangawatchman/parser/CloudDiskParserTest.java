/*
 * Builds a manga folder on disk and serves it through a local storage server. The Dropbox and
 * Yandex Disk parsers are each walked through the same path: sign-in check, catalogue, manga,
 * chapter and file download. Each parser's static endpoint addresses are pointed at the local
 * server. Its access token is stored in the default shared preferences, and the server is started
 * with "secret" as the token it accepts.
 */
package org.welvovan.mangawatchman.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.PageItem;

import stubs.storage.StorageServer;

/** A manga folder on the storage stand-in, listed and read through the Dropbox and Yandex Disk sources. */
@RunWith(RobolectricTestRunner.class)
public class CloudDiskParserTest {

	/**
	 * Missing parent folders are created first, since Files.write does not create them.
	 */
	static void write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	@Test
	public void mangaFolderListsAndReadsThroughEachSource() throws Exception {
		File root = Files.createTempDirectory("storage").toFile();
		write(new File(root, "Sky Tale/Ch 10/01.png"), new byte[] { 1, 2, 3 });
		write(new File(root, "Sky Tale/Ch 2/02.png"), new byte[] { 4, 5 });
		write(new File(root, "Sky Tale/Ch 2/10.png"), new byte[] { 6 });
		// The text file sits among the images so the chapter listing can be checked to keep only
		// images.
		write(new File(root, "Sky Tale/Ch 2/notes.txt"), new byte[] { 7 });
		// Port 0 lets the system pick a free port, and the real address is then read back from the
		// server.
		HttpServer server = new StorageServer(root, "secret").start(0);
		String address = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
		// Dropbox's API calls and content calls share one base address here.
		DropboxParser2.apiUri = DropboxParser2.contentUri = address + "/2/";
		YandexDiskParser2.apiUri = address + "/v1/disk/";
		ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
		try {
			for (CloudDiskParser parser : new CloudDiskParser[] { app.dropboxParser, app.yandexDiskParser }) {
				String prefToken = parser == app.dropboxParser ? DropboxParser2.PREF_TOKEN : YandexDiskParser2.PREF_TOKEN;
				// No token has been stored yet for this parser, so it is not signed in.
				assertFalse(parser.isAuth());
				PreferenceManager.getDefaultSharedPreferences(app).edit().putString(prefToken, "refused").commit();
				// A refused token makes the listing null, not an empty list.
				assertNull("a token the storage refuses lists nothing", parser.getLightMangaList(true));

				PreferenceManager.getDefaultSharedPreferences(app).edit().putString(prefToken, "secret").commit();
				ArrayList<LightManga> list = parser.getLightMangaList(true);
				assertEquals(1, list.size());
				LightManga light = list.get(0);
				assertEquals("Sky Tale", light.title);
				MangaItem manga = MangaItem.CreateMangaItem();
				manga.parserId = parser.parserId;
				manga.Directory = light.getDirectory(parser.directory);
				manga.setMangaLink(light.getLink());
				assertTrue(parser.getMangaComplete(manga, null));
				// Natural order puts "Ch 2" before "Ch 10"; plain string order would put "Ch 10"
				// first, since '1' sorts before '2'.
				assertEquals("chapters in natural order", "Ch 2", manga.Chapters.get(0).title);
				assertEquals("Ch 10", manga.Chapters.get(1).title);
				BaseChapterItem ch = manga.Chapters.get(0);
				// The chapter's store folder is the manga folder plus the chapter name and a
				// slash.
				assertEquals(manga.Directory + "Ch 2/", ch.storeDir);

				assertTrue(parser.getChapterComplete(ch, manga.getMangaLink()));
				assertEquals("images alone, in natural order", Arrays.asList("02.png", "10.png"),
						Arrays.asList(ch.pages.get(0).PageName, ch.pages.get(1).PageName));
				PageItem page = ch.pages.get(0);
				String file = ch.storeDir + page.PageName;
				// 2 is the byte count of the file holding {4, 5}, which is written into the
				// chapter's store folder.
				assertEquals(2, parser.downloadFile(page.getLink(), file));
				assertArrayEquals(new byte[] { 4, 5 }, Files.readAllBytes(new File(file).toPath()));
				// A link with no file behind it gives 0 bytes.
				assertEquals("a missing file is a failure", 0, parser.downloadFile(page.getLink() + "x", file + "x"));
			}
		} finally {
			server.stop(0);
		}
	}
}
