package org.welvovan.common;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Link and path helpers, and reading a text answer from a URL.
 */
public class GlobalLinksUtils {

	private static final String TAG = "GlobalLinksUtils";
	private static final String UNSAFE_CHARS = " \"<>\\^`{|}[]";

	/** Sets up a request and tells whether the content type of its answer is wanted. */
	public interface OnContentTypeListener {
		void setRequests(URLConnection c);
		boolean correctContentType(String contentType);
	}

	/** Asks for text and accepts text, JSON, XML and script answers, or an answer of no type. */
	public static OnContentTypeListener onTextContentTypelistener = new OnContentTypeListener() {
		@Override
		public void setRequests(URLConnection c) {
			c.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml,application/json,*/*;q=0.8");
		}

		@Override
		public boolean correctContentType(String contentType) {
			if (contentType == null)
				return true;
			String t = contentType.toLowerCase();
			return t.startsWith("text/") || t.contains("json") || t.contains("xml") || t.contains("javascript");
		}
	};

	public static String addPathSlash(String path) {
		return path.endsWith("/") ? path : path + "/";
	}

	public static String delPathSlash(String path) {
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	/** The link up to its last '/', without it. */
	public static String getDirName(String link) {
		int pos = link.lastIndexOf('/');
		return pos < 0 ? link : link.substring(0, pos);
	}

	/** The last deep parts of a path, each after a '/': ("a/b/c/", 2) gives "/b/c". */
	public static String getPathDeepBy(String path, int deep) {
		String p = delPathSlash(path);
		int pos = p.length();
		for (int i = 0; i < deep && pos > 0; i++)
			pos = p.lastIndexOf('/', pos - 1);
		return pos < 0 ? "/" + p : p.substring(pos);
	}

	/** A link made whole: one from the site's root or relative to host gets host's address. */
	public static String getAbsolutLink(String link, String host) {
		if (link.startsWith("http://") || link.startsWith("https://"))
			return link;
		if (link.startsWith("//"))
			return "http:" + link;
		if (link.startsWith("/")) {
			int pos = host.indexOf('/', host.indexOf("//") + 2);
			return (pos < 0 ? host : host.substring(0, pos)) + link;
		}
		return addPathSlash(host) + link;
	}

	/** The link resolved as a browser does against the page at base. */
	public static String getAbsolutTrueUrl(String base, String link) {
		try {
			return new URL(new URL(base), link.trim()).toString();
		} catch (Exception e) {
			return getAbsolutLink(link, base);
		}
	}

	/** Percent-encodes (as UTF-8) the characters a URL may not hold as they are; '%' stays. */
	public static String getEncodeUrl(String url) {
		return encodeURLPath(true, url);
	}

	/**
	 * As getEncodeUrl; without savePercentSymbol a '%' is encoded too, for links whose '%' is
	 * part of a name.
	 */
	public static String encodeURLPath(boolean savePercentSymbol, String url) {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(Charset.forName("UTF-8"))) {
			int ch = b & 0xFF;
			if (ch <= 0x20 || ch >= 0x7F || UNSAFE_CHARS.indexOf(ch) >= 0 || (ch == '%' && !savePercentSymbol))
				sb.append('%').append(String.format("%02X", ch));
			else
				sb.append((char) ch);
		}
		return sb.toString();
	}

	/** The answer's body, unpacked when it came gzip- or deflate-encoded. */
	public static InputStream getInputEncoding(URLConnection c) throws IOException {
		InputStream in = c.getInputStream();
		String enc = c.getContentEncoding();
		if ("gzip".equalsIgnoreCase(enc))
			return new GZIPInputStream(in);
		if ("deflate".equalsIgnoreCase(enc))
			return new InflaterInputStream(in);
		return in;
	}

	/**
	 * Opens the uri; null when it fails or the listener refuses the content type. A missing
	 * page throws FileNotFoundException, so callers can tell it apart.
	 */
	public static InputStream getStreamFromUri(String uri, OnContentTypeListener listener) throws FileNotFoundException {
		try {
			URLConnection c = new URL(uri).openConnection();
			c.setReadTimeout(10000);
			c.setConnectTimeout(10000);
			c.setRequestProperty("Accept-Encoding", "gzip, deflate");
			if (listener != null)
				listener.setRequests(c);
			if (listener == null || listener.correctContentType(c.getContentType()))
				return getInputEncoding(c);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			DebugUtils.Logging(1, TAG, "Can't read " + uri + ": " + e);
		}
		return null;
	}

	/** The text at the uri, read in the answer's charset (UTF-8 when it names none); null on failure. */
	public static String getStringFromUri(String uri) {
		InputStream in = null;
		try {
			URLConnection c = new URL(uri).openConnection();
			c.setReadTimeout(10000);
			c.setConnectTimeout(10000);
			if (c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() >= 400)
				return null;
			in = getInputEncoding(c);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
			String charset = "UTF-8";
			String type = c.getContentType();
			if (type != null && type.toLowerCase().contains("charset="))
				charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).replace("\"", "").trim();
			return out.toString(charset);
		} catch (IOException e) {
			DebugUtils.Logging(1, TAG, "Can't read " + uri + ": " + e);
			return null;
		} finally {
			GlobalFilesUtils.closeQuietly(in);
		}
	}
}
