package org.welvovan.mangawatchman.parser;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.welvovan.common.DebugUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.HtmlUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

/**
 * Base of every manga source. A source lists its catalogue from its dump (CATALOG), loads a
 * manga's page into the manga and its chapters, a chapter's page into its pages and a page into
 * its image link; subclasses read their site's markup in the get...FromString hooks.
 */
public abstract class ParserClass {
	private static final String TAG = "ParserClass";

	/** Root folder of the stored manga; set at start before the parsers are built. */
	public static String AppDirectory = "";
	public static MangaItemCreator mangaCreator;
	/** Set by ParserItems; its assets hold the catalogue dumps. */
	public static Context context;
	/** Pages go through the YQL proxy when this and the parser's allowYQLProxy are both on. */
	public static boolean useYQLProxy = false;
	/** The YQL proxy's address: a setting (system property mangawatchman.yql). */
	public static String yqlUri = System.getProperty("mangawatchman.yql", "http://query.yahooapis.com/v1/public/yql");
	/** Time of the last completed getMangaComplete. */
	public static long LastGetMangaComplete = 0;

	public interface MangaItemCreator {
		BaseMangaItem createMangaItem();
	}

	public String title;
	public String catalog;
	public String directory;
	public String host;
	/** Base of the manga links in the dump. */
	public String hostDump;
	/** Base of the cover links in the dump. */
	public String coverHost;
	public long parserId;
	public int imageId;

	public boolean isAdultContent = false;
	public boolean external = false;
	public boolean isOnlyForFull = false;
	public boolean Deleted = false;
	public String DeletedMessage = "";
	public boolean useRatingSort = true;
	public boolean allowYQLProxy = true;
	/** Added to a manga's link when its page is fetched. */
	public String mangaUriPostfix = "";
	public boolean canSync = true;
	public boolean useTwoHalfePage = false;
	public ArrayList<BaseMangaItem.MangaGenre> usingGenres = new ArrayList<BaseMangaItem.MangaGenre>(Arrays.asList(BaseMangaItem.MangaGenre.values()));
	/** Whether a '%' in a link is kept as an escape when the link is encoded. */
	public boolean saveURLPercentSymbol = true;

	private ArrayList<LightManga> lightMangaList;

	public ParserClass(String title, String catalog, String directory, String host, String coverHost, long parserId, int imageId) {
		this.title = title;
		this.catalog = catalog;
		this.directory = directory;
		this.host = host;
		this.hostDump = host;
		this.coverHost = coverHost;
		this.parserId = parserId;
		this.imageId = imageId;
	}

	public String getPublicCatalog() {
		return "";
	}

	public String getDirectoryName() {
		return "";
	}

	public String getLanguage() {
		return "";
	}

	public String getEncoding() {
		return "UTF-8";
	}

	/** The source's global id, the same on every device. */
	public String getParserUri() {
		return String.valueOf(parserId);
	}

	public MangaTestTemplate getTestTemplate() {
		return null;
	}

	/** Adds the headers the site needs. */
	public void setCookieContent(HttpURLConnection httpConnection) {
	}

	public String getPageItemSecondHalf(String pageItem) {
		return null;
	}

	// ---- catalogue

	/**
	 * The catalogue, one manga a line of the dump, fields split by tabs: title, link (relative to
	 * hostDump), cover (relative to coverHost), status, rating, author, summary, genres (ordinals
	 * as BaseMangaItem writes them). It is read once; forceDownload reads it again.
	 */
	public ArrayList<LightManga> getLightMangaList(boolean forceDownload) {
		if (lightMangaList != null && !forceDownload)
			return lightMangaList;
		ArrayList<LightManga> list = new ArrayList<LightManga>();
		BufferedReader reader = null;
		try {
			if (catalog.startsWith("assets://"))
				reader = new BufferedReader(new InputStreamReader(context.getAssets().open(catalog.substring(9)), "UTF-8"));
			else
				reader = getPageReader(catalog, null);
			if (reader == null)
				return null;
			String line;
			while ((line = reader.readLine()) != null) {
				String[] f = line.split("\t", -1);
				if (f.length < 2)
					continue;
				LightManga m = new LightManga(this);
				m.title = f[0];
				m.link = f[1];
				m.cover = f.length > 2 ? f[2] : "";
				m.status = f.length > 3 ? f[3] : "";
				m.rating = f.length > 4 ? f[4] : "";
				m.author = f.length > 5 ? f[5] : "";
				m.summary = f.length > 6 ? f[6] : "";
				m.setGenres(f.length > 7 ? f[7] : "");
				list.add(m);
			}
		} catch (IOException e) {
			log(0, TAG, "catalog " + catalog + ": " + e);
			return null;
		} finally {
			GlobalFilesUtils.closeQuietly(reader);
		}
		lightMangaList = list;
		return list;
	}

	protected MangaItems GetMangaListFromString(BufferedReader reader) {
		return null;
	}

	// ---- manga, chapter, page

	/**
	 * Fetches the manga's page and reads its description and chapters into it. The second argument
	 * is handed on to getMangaCompleteFromString.
	 */
	public boolean getMangaComplete(BaseMangaItem mItem, ArrayList<String> chapters) {
		String link = mItem.getMangaLink();
		if (!GlobalStringUtils.isEmpty(mangaUriPostfix) && !link.endsWith(mangaUriPostfix))
			link += mangaUriPostfix;
		BufferedReader reader = getPageReader(link, null);
		if (reader == null)
			return false;
		boolean result;
		try {
			Boolean r = getMangaCompleteFromString(mItem, reader, chapters);
			result = r != null && r;
		} finally {
			GlobalFilesUtils.closeQuietly(reader);
		}
		if (result) {
			afterMangaComplete(mItem);
			for (BaseChapterItem ch : mItem.Chapters)
				if (GlobalStringUtils.isEmpty(ch.storeDir))
					makeChapterDir(mItem, ch);
			LastGetMangaComplete = System.currentTimeMillis();
		}
		return result;
	}

	/** Fetches the chapter's page and reads its pages; no page found is a failure. */
	public boolean getChapterComplete(BaseChapterItem chItem, String mangaLink) {
		StringBuilder text = getPage(chItem.linkDir, mangaLink);
		if (text == null)
			return false;
		chItem.clearPages();
		return getChapterCompleteFromString(chItem, text) && chItem.pages.size() > 0;
	}

	/** The image link of a page, or null when the page can't be had or holds no image. */
	public String getChapterPageImage(String pageLink) {
		StringBuilder text = getPage(pageLink, null);
		if (text == null)
			return null;
		String image = getPageImageFromString(text);
		return GlobalStringUtils.isEmpty(image) ? null : image;
	}

	/** Reads the page line by line through mangaComleteReadLine, then the joined text. */
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
		StringBuilder text = new StringBuilder();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				mangaComleteReadLine(mItem, line, reader);
				text.append(line);
			}
		} catch (IOException e) {
			log(0, TAG, e.toString());
			return false;
		}
		return getMangaCompleteFromString(mItem, text, chapters);
	}

	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder text, ArrayList<String> chapters) {
		return false;
	}

	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text) {
		return false;
	}

	protected String getPageImageFromString(StringBuilder text) {
		return null;
	}

	protected void afterMangaComplete(BaseMangaItem mItem) {
	}

	/** Gives a chapter with no store folder one under the manga's folder. */
	protected void makeChapterDir(BaseMangaItem mItem, BaseChapterItem item) {
		item.setStoreDir(GlobalLinksUtils.addPathSlash(mItem.Directory) + getPageName(item.linkDir));
	}

	/** Takes the title and cover from the page's Open Graph tags when the manga has none yet. */
	protected boolean mangaComleteReadLine(BaseMangaItem mItem, String line, BufferedReader reader) {
		String v;
		if (GlobalStringUtils.isEmpty(mItem.Title) && (v = getLineValue(line, "property=\"og:title\"", "content=\"", "\"")) != null) {
			mItem.setTitle(v);
			return true;
		}
		if (GlobalStringUtils.isEmpty(mItem.ImageLink) && (v = getLineValue(line, "property=\"og:image\"", "content=\"", "\"")) != null) {
			mItem.setImageLink(getAbsolutLink(v, coverHost));
			return true;
		}
		return false;
	}

	// ---- fetching

	/** The page as one text, its lines joined with no separator; null on any failure. */
	protected StringBuilder getPage(String link, String referer) {
		BufferedReader reader = getPageReader(link, referer);
		if (reader == null)
			return null;
		try {
			return getReaderToStringBuilder(reader);
		} finally {
			GlobalFilesUtils.closeQuietly(reader);
		}
	}

	/**
	 * Opens a page with HttpURLConnection, through the YQL proxy when it is on for this parser.
	 * Gives null when the answer is not 200 OK or can't be read.
	 */
	protected BufferedReader getPageReader(String link, String referer) {
		if (GlobalStringUtils.isEmpty(link))
			return null;
		boolean yql = useYQLProxy && allowYQLProxy;
		try {
			String address = yql ? yqlUri + "?format=json&q=" + URLEncoder.encode("select * from htmlstring where url='" + link + "'", "UTF-8")
					: GlobalLinksUtils.encodeURLPath(saveURLPercentSymbol, link);
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(30000);
			if (!yql) {
				if (referer != null)
					connection.setRequestProperty("Referer", referer);
				setCookieContent(connection);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				log(1, TAG, link + ": HTTP " + connection.getResponseCode());
				connection.disconnect();
				return null;
			}
			InputStream stream = getInputEncoding(connection);
			if (stream == null)
				return null;
			if (!yql)
				return new BufferedReader(new InputStreamReader(stream, getEncoding()));
			// The proxy answers {"query":{"results":{"result":"<the page>"}}}, results null when it can't fetch it
			StringBuilder json = getReaderToStringBuilder(new BufferedReader(new InputStreamReader(stream, "UTF-8")));
			stream.close();
			Object query = JSONValue.parse(json.toString());
			Object results = query instanceof JSONObject ? ((JSONObject) query).get("query") : null;
			results = results instanceof JSONObject ? ((JSONObject) results).get("results") : null;
			Object page = results instanceof JSONObject ? ((JSONObject) results).get("result") : null;
			if (!(page instanceof String)) {
				log(1, TAG, link + ": no result from the YQL proxy");
				return null;
			}
			return new BufferedReader(new StringReader((String) page));
		} catch (IOException e) {
			log(1, TAG, link + ": " + e);
			return null;
		}
	}

	/** The answer's stream, unpacked when it is compressed; null on failure. */
	protected InputStream getInputEncoding(HttpURLConnection connection) {
		try {
			return GlobalLinksUtils.getInputEncoding(connection);
		} catch (IOException e) {
			log(1, TAG, e.toString());
			return null;
		}
	}

	protected StringBuilder getReaderToStringBuilder(BufferedReader reader) {
		StringBuilder text = new StringBuilder();
		try {
			String line;
			while ((line = reader.readLine()) != null)
				text.append(line);
		} catch (IOException e) {
			log(1, TAG, e.toString());
		}
		return text;
	}

	protected void log(int level, String tag, String msg) {
		DebugUtils.Logging(level, tag, msg);
	}

	// ---- text helpers

	/**
	 * Finds uniq at or after start, then token1 from there, and gives the text up to the next
	 * token2; null when one is missing.
	 */
	public static String getLineValueSB(StringBuilder text, String uniq, String token1, String token2, int start) {
		int pos = text.indexOf(uniq, Math.max(start, 0));
		if (pos < 0)
			return null;
		pos = text.indexOf(token1, pos);
		if (pos < 0)
			return null;
		pos += token1.length();
		int end = text.indexOf(token2, pos);
		return end < 0 ? null : text.substring(pos, end);
	}

	/** getLineValueSB on one line. */
	protected static String getLineValue(String line, String uniq, String token1, String token2) {
		return getLineValueSB(new StringBuilder(line), uniq, token1, token2, 0);
	}

	/** As getLineValue, but token1 is searched after the end of uniq. */
	protected static String getLineValueAfterUniq(String line, String uniq, String token1, String token2) {
		int pos = line.indexOf(uniq);
		return pos < 0 ? null : getLineValueSB(new StringBuilder(line), token1, token1, token2, pos + uniq.length());
	}

	public static void getPagesList(StringBuilder text, ArrayList<String> pages, String uniq, String token1, String token2, String endToken, String prefix, String suffix) {
		getPagesList(text, pages, uniq, token1, token2, endToken, prefix, suffix, 0);
	}

	/**
	 * Adds prefix + value + suffix for each token1...token2 value between uniq (found at or after
	 * start) and the next endToken.
	 */
	public static void getPagesList(StringBuilder text, ArrayList<String> pages, String uniq, String token1, String token2, String endToken, String prefix, String suffix, int start) {
		int pos = text.indexOf(uniq, Math.max(start, 0));
		if (pos < 0)
			return;
		int end = text.indexOf(endToken, pos + uniq.length());
		if (end < 0)
			end = text.length();
		while ((pos = text.indexOf(token1, pos)) >= 0 && pos < end) {
			pos += token1.length();
			int stop = text.indexOf(token2, pos);
			if (stop < 0 || stop > end)
				break;
			pages.add(prefix + text.substring(pos, stop) + suffix);
			pos = stop + token2.length();
		}
	}

	/** The last part of a link's path, without the slash that may end it; its query stays. */
	public static String getPageName(String link) {
		if (link == null)
			return "";
		String s = link;
		while (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s.substring(s.lastIndexOf('/') + 1);
	}

	/** A link made absolute against base: a site root or a folder. */
	public static String getAbsolutLink(String link, String base) {
		if (link == null || base == null || base.length() == 0 || link.contains("://"))
			return link;
		if (link.startsWith("//"))
			return base.substring(0, base.indexOf(':') + 1) + link;
		if (link.startsWith("/")) {
			int root = base.indexOf('/', base.indexOf("://") + 3);
			return (root < 0 ? base : base.substring(0, root)) + link;
		}
		return GlobalLinksUtils.addPathSlash(base) + link;
	}

	public static String htmlToText(String value) {
		return value == null ? null : HtmlUtils.unescape(GlobalStringUtils.fromHtmlToString(value)).trim();
	}

	/** A parser's language ("EN", "VIE"...) as the device's language code ("en", "vi"...). */
	public static String langToLanguageCode(String lang) {
		if (lang == null)
			return "";
		// the app's German code "GER" is the bibliographic form of Locale's "deu"
		String code = lang.equalsIgnoreCase("GER") ? "deu" : lang.toLowerCase(Locale.US);
		if (code.length() == 3)
			for (String iso : Locale.getISOLanguages())
				if (new Locale(iso).getISO3Language().equals(code))
					return new Locale(iso).getLanguage();
		return new Locale(code).getLanguage();
	}

	/** Adds the genre a site names ("Martial Arts", "Sci-fi"...), when the app knows it. */
	protected void addGenreFromString(BaseMangaItem mItem, String genreName) {
		String name = genreName.replaceAll("[^A-Za-z]", "");
		for (BaseMangaItem.MangaGenre g : BaseMangaItem.MangaGenre.values())
			if (g.name().equalsIgnoreCase(name))
				mItem.addGenre(g);
	}
}
