package org.welvovan.mangawatchman.cloud;

import android.database.Cursor;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvovan.mangawatchman.AppStart;
import org.welvovan.mangawatchman.AppTestSupport;
import org.welvovan.mangawatchman.CloudTestSupport;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;

@RunWith(RobolectricTestRunner.class)
public class ScratchCloudTest {
	@Test
	public void debug() throws Exception {
		HttpServer server = AppStart.startStandIns();
		ApplicationEx app = CloudTestSupport.device("device-b");
		MangaItem manga = AppTestSupport.addManga(0);
		ChapterItem read = (ChapterItem) manga.Chapters.get(0);
		read.isRead = true;
		app.DBAdapter.insertChapter(read, manga.id);
		app.globalData.loadItems();
		CloudTestSupport.signUp(app);
		System.out.println("DBG prefs " + MangaWatcherSync.PrefAllowReadedSync + " " + MangaWatcherSync.PrefAllowMangasSync);
		Cursor c = app.DBAdapter.getChaptersUnsync(0);
		System.out.println("DBG unsync " + c.getCount());
		c.close();
		c = app.DBAdapter.getAllChaptersCursor(manga.id);
		while (c.moveToNext()) { StringBuilder sb = new StringBuilder(); for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' '); System.out.println("DBG row " + sb); }
		c.close();
		CloudTestSupport.sync(app);
		System.out.println("DBG readed " + app.mw7sync.client.getReaded(0, 0));
		System.out.println("DBG mangas " + app.mw7sync.client.getMangas(0, 0, null));
		server.stop(0);
	}
}
