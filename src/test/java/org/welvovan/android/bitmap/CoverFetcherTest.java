package org.welvovan.android.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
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
import org.welvovan.mangawatchman.full.R;

/** Covers given by URL, fetched as the app's cover fetcher does (ApplicationEx.getImageFetcher1). */
@RunWith(RobolectricTestRunner.class)
public class CoverFetcherTest {
	HttpServer server;
	final AtomicInteger hits = new AtomicInteger();
	volatile byte[] cover;
	String url;
	File coversDir;
	FragmentActivity activity;

	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Before
	public void setUp() throws Exception {
		cover = png(40, 60);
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
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** A fetcher built as ApplicationEx.getImageFetcher1 builds one for each screen. */
	ImageFetcher newFetcher() {
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(activity, coversDir.getPath());
		params.setMemCacheSizePercent(activity, 0.4f);
		ImageFetcher fetcher = new ImageFetcher(activity, ImageWorker.onImageViewWrapper, 100);
		fetcher.setLoadingImage(R.drawable.transparent);
		fetcher.addImageCache(activity.getSupportFragmentManager(), params);
		return fetcher;
	}

	static boolean shown(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable;
	}

	static int waitShown(ImageView v) throws InterruptedException {
		for (int i = 0; i < 500 && !shown(v); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("cover shown", shown(v));
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void coverIsFetchedOnceAndFoundAgainOnDisk() throws Exception {
		ImageView row = new ImageView(activity);
		newFetcher().loadImage(url, row);
		assertFalse("placeholder while it loads", shown(row));
		waitShown(row);
		assertEquals(1, hits.get());
		assertEquals(1, coversDir.list().length);

		// another screen: a new memory cache, the same disk cache
		ImageFetcher other = newFetcher();
		ImageView shelf = new ImageView(activity);
		other.loadImage(url, shelf);
		waitShown(shelf);
		assertEquals("read from the disk cache", 1, hits.get());

		ImageView again = new ImageView(activity);
		other.loadImage(url, again);
		assertTrue("from the memory cache at once", shown(again));
	}

	@Test
	public void removedCoverIsFetchedAnewByEveryFetcher() throws Exception {
		ImageFetcher library = newFetcher(), catalog = newFetcher();
		waitShown(load(library));
		waitShown(load(catalog));
		assertEquals(1, hits.get());

		cover = png(80, 120);
		// as ApplicationEx.removeFromCache does for each live fetcher
		library.removeFromCache(url);
		catalog.removeFromCache(url);

		ImageView v1 = load(library);
		assertFalse(shown(v1));
		assertEquals(80, waitShown(v1));
		assertEquals(2, hits.get());
		ImageView v2 = load(catalog);
		assertFalse(shown(v2));
		assertEquals(80, waitShown(v2));
		assertEquals(2, hits.get());
	}

	ImageView load(ImageFetcher fetcher) {
		ImageView v = new ImageView(activity);
		fetcher.loadImage(url, v);
		return v;
	}
}
