/*
 * Checks that a shelf cell's cover, given by URL, is fetched from a local HTTP server once,
 * written to a covers folder, and then served from disk or from a fetcher's memory. setUp starts
 * the server and points ApplicationEx.CoversDir at a fresh temporary folder, so each test begins
 * with an empty disk cache. The server counts every request in hits and answers with whatever PNG
 * cover holds at that moment. shelfCover binds a LightManga to a real cell view, and waitShown
 * runs the main looper until the bitmap arrives.
 */
package org.welvovan.android.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welvovan.mangawatchman.adapters.MangaShelveAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.LightManga;

/** Covers given by URL on shelf cells, through the app's cover fetchers (ApplicationEx.getImageFetcher). */
@RunWith(RobolectricTestRunner.class)
public class CoverFetcherTest {
	HttpServer server;
	/**
	 * Incremented on the server's thread and read on the test thread, hence atomic; it is the
	 * number of network fetches the tests assert on.
	 */
	final AtomicInteger hits = new AtomicInteger();
	/**
	 * Volatile so the server thread sees a cover swapped in by the test, which is how a refetch is
	 * told apart by its width.
	 */
	volatile byte[] cover;
	String url;
	File coversDir;
	ApplicationEx app;
	FragmentActivity activity;

	/**
	 * Encodes a blank RGB image of w by h as PNG; only the width is read back, 40 before the swap
	 * and 80 after it.
	 */
	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Before
	public void setUp() throws Exception {
		cover = png(40, 60);
		// Port 0 lets the system pick a free port, which url then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			ex.getResponseHeaders().set("Content-Type", "image/png");
			ex.sendResponseHeaders(200, cover.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(cover);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/covers/naruto.png";
		coversDir = Files.createTempDirectory("covers").toFile();
		// Set before any fetcher is built, so covers land in this test's folder, where
		// coversDir.list() counts them.
		ApplicationEx.CoversDir = coversDir.getPath() + "/";
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** A shelf cell showing a catalogue manga (as LoaderActivity's recommendation tiles do). */
	ImageView shelfCover(ImageFetcher fetcher) {
		View cell = LayoutInflater.from(activity).inflate(MangaShelveAdapter.getCoverRes(), null);
		MangaShelveAdapter.ViewHolder holder = new MangaShelveAdapter.ViewHolder(cell, fetcher, MangaShelveAdapter.CoverMode);
		LightManga manga = new LightManga(null);
		manga.title = "Naruto";
		// The cover field carries the URL that the cell's fetcher loads.
		manga.cover = url;
		holder.setLightManga(manga);
		return holder.coverImage;
	}

	static boolean shown(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable;
	}

	/**
	 * Polls every 10 ms for up to 20 s, idling the main looper each time so results posted by the
	 * fetcher's background work are delivered. It fails if no bitmap appears, and otherwise
	 * returns its width so a test can tell which PNG it got.
	 */
	static int waitShown(ImageView v) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !shown(v) && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		assertTrue("cover shown", shown(v));
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void coverIsFetchedOnceAndFoundAgainOnDisk() throws Exception {
		ImageView row = shelfCover(app.getImageFetcher(activity));
		// The fetch runs off the main thread, so right after binding the cell has no bitmap yet.
		assertFalse("placeholder while it loads", shown(row));
		waitShown(row);
		assertEquals(1, hits.get());
		// One file in the fresh folder: the fetched cover was saved to disk.
		assertEquals(1, coversDir.list().length);

		// another screen: a new memory cache, the same disk cache
		ImageFetcher other = app.getImageFetcher(activity);
		waitShown(shelfCover(other));
		assertEquals("read from the disk cache", 1, hits.get());
		assertTrue("from the memory cache at once", shown(shelfCover(other)));
	}

	@Test
	public void removedCoverIsFetchedAnewByEveryFetcher() throws Exception {
		// After the next three lines both fetchers hold the cover in memory, yet only one network
		// hit was made, so the second was read from disk.
		ImageFetcher library = app.getImageFetcher(activity), catalog = app.getImageFetcher(activity);
		waitShown(shelfCover(library));
		waitShown(shelfCover(catalog));
		assertEquals(1, hits.get());

		// A wider image makes a refetch visible: waitShown returns 80 instead of 40.
		cover = png(80, 120);
		// If removal missed either fetcher's memory copy or the file, v1 or v2 would be shown at
		// once with width 40, and the assertions below would fail.
		app.removeFromCache(url);

		ImageView v1 = shelfCover(library);
		assertFalse(shown(v1));
		assertEquals(80, waitShown(v1));
		assertEquals(2, hits.get());
		ImageView v2 = shelfCover(catalog);
		assertFalse(shown(v2));
		assertEquals(80, waitShown(v2));
		// hits stays 2 after catalog's load, so the second fetcher read the file library had just
		// saved rather than the network.
		assertEquals(2, hits.get());
	}
}
