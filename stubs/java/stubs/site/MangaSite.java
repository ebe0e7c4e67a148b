// Stand-in for the manga sites the parsers read, which can't be had here: a small HTTP server on 127.0.0.1
// holding a few manga of its own (titles, authors, summaries, chapters and page images it draws) and serving
// them in the markup of a site engine (one Markup class each, registered in MARKUPS), with their covers and
// pages as PNG images. The app's URLs stay as they are: the JVM's http.proxyHost/http.proxyPort point them
// here, and each request is answered by its Host and path.
package stubs.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import stubs.yql.YqlProxy;

public class MangaSite implements HttpHandler {

	/** The site engines whose markup this site serves; one line each. */
	static final Markup[] MARKUPS = {
		new MangaEdenMarkup(),
		new ReadMangaMarkup(),
		new YqlProxy(),
		new ContentSite(),
	};

	public static class Chapter {
		public final String number;
		public final String title;
		public final int pages;

		Chapter(String number, String title, int pages) {
			this.number = number;
			this.title = title;
			this.pages = pages;
		}
	}

	public static class Manga {
		public final String slug, title, author, summary;
		/** Genre names as the sites write them. */
		public final String[] genres;
		public final List<Chapter> chapters = new CopyOnWriteArrayList<Chapter>();

		Manga(String slug, String title, String author, String summary, String... genres) {
			this.slug = slug;
			this.title = title;
			this.author = author;
			this.summary = summary;
			this.genres = genres;
		}
	}

	public static class Answer {
		public final int status;
		public final String type;
		public final byte[] body;

		public Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public static Answer html(int status, String html) {
			return new Answer(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
		}
	}

	public final List<Manga> library = new CopyOnWriteArrayList<Manga>();

	public MangaSite() {
		Manga m = new Manga("lantern-keeper", "Lantern Keeper", "Oda Rin",
				"A girl tends the last lighthouse of a drowned city.", "Adventure", "Fantasy");
		m.chapters.add(new Chapter("1", "Lantern Keeper 1", 3));
		m.chapters.add(new Chapter("2", "Lantern Keeper 2", 2));
		library.add(m);
		m = new Manga("paper-moon-cafe", "Paper Moon Cafe", "Sato Mika",
				"Four friends run a cafe that opens only at night.", "Comedy", "Slice of Life");
		m.chapters.add(new Chapter("1", "Paper Moon Cafe 1", 2));
		m.chapters.add(new Chapter("2", "Paper Moon Cafe 2", 2));
		m.chapters.add(new Chapter("3", "Paper Moon Cafe 3", 3));
		library.add(m);
		m = new Manga("iron-meadow", "Iron Meadow", "Kato Jun",
				"Farmers build a giant machine to save their valley.", "Mecha", "Drama");
		m.chapters.add(new Chapter("1", "Iron Meadow 1", 4));
		library.add(m);
	}

	public Manga getManga(String slug) {
		for (Manga m : library)
			if (m.slug.equals(slug))
				return m;
		return null;
	}

	/** The chapter of a manga by its number, or null. */
	public Chapter getChapter(String slug, String number) {
		Manga m = getManga(slug);
		if (m != null)
			for (Chapter c : m.chapters)
				if (c.number.equals(number))
					return c;
		return null;
	}

	/** Publishes a new chapter, as a site does between two library updates. */
	public Chapter addChapter(String slug, int pages) {
		Manga m = getManga(slug);
		String number = String.valueOf(m.chapters.size() + 1);
		Chapter c = new Chapter(number, m.title + " " + number, pages);
		m.chapters.add(c);
		return c;
	}

	/**
	 * The images every markup links to, on any host: .../covers/<slug>.png and
	 * .../pages/<slug>/<chapter>/<page>.png; null for none.
	 */
	Answer image(String path) {
		String[] p = path.split("/");
		int n = p.length;
		if (n >= 2 && p[n - 2].equals("covers") && p[n - 1].endsWith(".png") && getManga(p[n - 1].replace(".png", "")) != null)
			return new Answer(200, "image/png", png(120, 180, p[n - 1].hashCode()));
		if (n >= 4 && p[n - 4].equals("pages") && p[n - 1].endsWith(".png")) {
			Chapter c = getChapter(p[n - 3], p[n - 2]);
			int page = parseInt(p[n - 1].replace(".png", ""));
			if (c != null && page >= 1 && page <= c.pages)
				return new Answer(200, "image/png", png(200, 300, path.hashCode()));
		}
		return null;
	}

	static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** A solid-colour PNG image of the given size. */
	static byte[] png(int width, int height, int seed) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			byte r = (byte) (0x40 + (seed & 0x7F)), g = (byte) (0x40 + ((seed >> 8) & 0x7F)), b = (byte) (0x40 + ((seed >> 16) & 0x7F));
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < height; y++) {
					z.write(0);
					for (int x = 0; x < width; x++)
						z.write(new byte[] { r, g, b });
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			byte[] header = new byte[13];
			putInt(header, 0, width);
			putInt(header, 4, height);
			header[8] = 8; // bit depth
			header[9] = 2; // RGB
			chunk(out, "IHDR", header);
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void putInt(byte[] b, int at, int v) {
		b[at] = (byte) (v >>> 24);
		b[at + 1] = (byte) (v >>> 16);
		b[at + 2] = (byte) (v >>> 8);
		b[at + 3] = (byte) v;
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] len = new byte[4];
		putInt(len, 0, data.length);
		out.write(len);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		putInt(len, 0, (int) crc.getValue());
		out.write(len);
	}

	/** The answer to a request for host, path and query (or null), by the images and the markups. */
	public Answer answer(String host, String rawPath, String query) {
		String path = rawPath.replaceAll("/{2,}", "/");
		Answer answer = image(path);
		for (int i = 0; answer == null && i < MARKUPS.length; i++)
			if (MARKUPS[i].answers(host, path))
				answer = MARKUPS[i].answer(this, host, path, query);
		return answer != null ? answer : Answer.html(404, "<html><body><h1>404 Not Found</h1><p>" + host + path + "</p></body></html>");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
		Answer answer = answer(host, uri.getRawPath(), uri.getRawQuery());
		ex.getResponseHeaders().set("Content-Type", answer.type);
		ex.sendResponseHeaders(answer.status, answer.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer.body);
		}
	}

	/** Serves this site on 127.0.0.1 (port 0: any free port). */
	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}
}
