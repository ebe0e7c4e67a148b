/*
 * Drives ImageDownloader.downloadAndSaveFile against local HTTP servers to pin its return codes
 * and what it leaves on disk. The first server routes by path and Referer: the first page only
 * with the expected Referer, two pages as HTML, a PNG under another extension, and 404 for
 * anything else. The second sends part of a body and then stalls until the test releases it. The
 * header callback is how a caller adds request headers.
 */
package org.welvovan.common.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** downloadAndSaveFile: 0 failed, 1 an HTML page came back, else the bytes saved. */
@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {
	/**
	 * 3000 bytes in a repeating 0 to 255 pattern, so a truncated or reordered save fails
	 * assertArrayEquals.
	 */
	static final byte[] IMAGE = new byte[3000];
	static {
		for (int i = 0; i < IMAGE.length; i++)
			IMAGE[i] = (byte) i;
	}

	static void answer(com.sun.net.httpserver.HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	@Test
	public void downloadReturnConvention() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Only a request carrying the Referer set by the callback gets the image; without it
			// the same path answers 403.
			if (path.equals("/ch1/01.jpg") && "http://site/ch1/".equals(ex.getRequestHeaders().getFirst("Referer")))
				answer(ex, 200, "image/jpeg", IMAGE);
			else if (path.equals("/ch1/01.jpg"))
				answer(ex, 403, "text/plain", "no referer".getBytes());
			else if (path.equals("/ch1/02.jpg") || path.equals("/ch1/03.jpg"))
				answer(ex, 200, "text/html; charset=UTF-8", "<html>not now</html>".getBytes());
			else if (path.equals("/ch1/03.png"))
				answer(ex, 200, "image/png", IMAGE);
			else
				answer(ex, 404, "text/plain", "missing".getBytes());
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/ch1/";
		File dir = Files.createTempDirectory("pages").toFile();
		ImageDownloader.OnHttpHeaderSet referer = conn -> conn.setRequestProperty("Referer", "http://site/ch1/");
		try {
			File page = new File(dir, "01.jpg");
			// A full save returns the number of bytes written, 3000 here.
			assertEquals(IMAGE.length, ImageDownloader.downloadAndSaveFile(base + "01.jpg", page.getPath(), referer));
			assertArrayEquals(IMAGE, Files.readAllBytes(page.toPath()));

			File refused = new File(dir, "x/01.jpg");
			// Without the callback the server answers 403, so the result is 0 and no file is
			// created.
			assertEquals("error answer", 0, ImageDownloader.downloadAndSaveFile(base + "01.jpg", refused.getPath(), null));
			assertFalse(refused.exists());

			File html = new File(dir, "02.jpg");
			// A 200 answer typed text/html is reported as 1 and is not saved.
			assertEquals("HTML in place of the image", 1, ImageDownloader.downloadAndSaveFile(base + "02.jpg", html.getPath(), referer));
			assertFalse(html.exists());

			// A 404 is reported as 0, like the 403 above.
			assertEquals(0, ImageDownloader.downloadAndSaveFile(base + "04.jpg", new File(dir, "04.jpg").getPath(), referer));

			// an unknown extension: .jpg is asked first, .png after an HTML answer; saved as .jpg
			assertEquals(IMAGE.length, ImageDownloader.downloadAndSaveFile(base + "03.*", dir + "/03.*", referer));
			assertArrayEquals(IMAGE, Files.readAllBytes(new File(dir, "03.jpg").toPath()));
		} finally {
			server.stop(0);
		}
		// Once the server is stopped the connection itself fails, which also gives 0.
		assertEquals("no server", 0, ImageDownloader.downloadAndSaveFile(base + "01.jpg", new File(dir, "05.jpg").getPath(), referer));
	}

	/** The client without request headers: a server that stalls midway through the body times out. */
	@Test
	public void stalledDownloadTimesOut() throws Exception {
		// Holds the handler after the first 100 of 3000 bytes, so the client sees a stalled body
		// rather than a closed connection.
		CountDownLatch end = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, IMAGE.length);
			ex.getResponseBody().write(IMAGE, 0, 100);
			ex.getResponseBody().flush();
			try {
				end.await();
			} catch (InterruptedException e) {
			}
			ex.close();
		});
		server.start();
		String page = Files.createTempDirectory("pages").toFile() + "/01.jpg";
		// Run on another thread so that a hang is bounded by the 30 s wait below instead of
		// blocking the test.
		Future<Long> size = Executors.newSingleThreadExecutor().submit(() ->
				ImageDownloader.downloadAndSaveFile("http://127.0.0.1:" + server.getAddress().getPort() + "/ch1/01.jpg", page));
		try {
			// The client's own read timeout must end the download with 0; a TimeoutException here
			// fails the test.
			assertEquals(0L, (long) size.get(30, TimeUnit.SECONDS));
		} finally {
			// Released in finally so the handler thread is not left waiting.
			end.countDown();
			server.stop(0);
		}
	}
}
