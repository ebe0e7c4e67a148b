/*
 * Pins the behaviour of the app's shared helpers: natural sorting of chapter titles, the code
 * AppUtils.getConnectionStatus returns for each kind of active network, and the URL and text
 * conversions in GlobalLinksUtils, GlobalStringUtils, HtmlUtils and GlobalTypeUtils. Each
 * assertion states an input and its expected output, so a change in any helper shows up as the one
 * assertion that fails.
 */
package org.welvovan.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;

@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {

	/** A manga's chapters in natural order (MangaItem.UseNatureSort). */
	@Test
	public void naturalOrder() {
		// Numbers compare by value, not as text: Chapter 2 comes before Chapter 010, and 1.5 falls
		// between 1 and 2. The lower-case title still sorts between its neighbours, and Extra,
		// which has no number, comes first.
		List<String> expected = Arrays.asList("Extra", "Vol 1 Chapter 1", "vol 1 chapter 1.5", "Vol 1 Chapter 2",
				"Vol 1 Chapter 010", "Vol 1 Chapter 11", "Vol 2 Chapter 1");
		MangaItem manga = new MangaItem();
		// Added in reverse of the expected order, so the sort has to move every chapter.
		for (int i = expected.size() - 1; i >= 0; i--) {
			BaseChapterItem chapter = manga.createChapterItem();
			chapter.setTitle(expected.get(i));
			manga.Chapters.add(chapter);
		}
		// A static switch that is not reset here, so it stays set for any later code in the same
		// JVM.
		MangaItem.UseNatureSort = true;
		manga.SortChapters();
		List<String> titles = new ArrayList<String>();
		for (BaseChapterItem chapter : manga.Chapters)
			titles.add(chapter.title);
		assertEquals(expected, titles);
	}

	static int status(NetworkInfo info, boolean allowRoaming) {
		Context context = RuntimeEnvironment.getApplication();
		// Installs info as the shadow ConnectivityManager's active network before asking for the
		// status; null means there is no active network.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		return AppUtils.getConnectionStatus(context, allowRoaming);
	}

	/**
	 * Builds a NetworkInfo whose detailed and coarse states agree, either both connected or both
	 * disconnected.
	 */
	static NetworkInfo network(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void connectionCodes() {
		// The codes as asserted below: 3 for Wi-Fi, 2 for mobile, 1 for no network, a disconnected
		// one, or roaming when roaming is not allowed, and 0 for a connected Ethernet network.
		assertEquals(1, status(null, true));
		assertEquals(1, status(network(ConnectivityManager.TYPE_WIFI, false), true));
		assertEquals(3, status(network(ConnectivityManager.TYPE_WIFI, true), false));
		assertEquals(2, status(network(ConnectivityManager.TYPE_MOBILE, true), false));
		NetworkInfo roaming = network(ConnectivityManager.TYPE_MOBILE, true);
		roaming.setRoaming(true);
		assertEquals(1, status(roaming, false));
		assertEquals(2, status(roaming, true));
		assertEquals(0, status(network(ConnectivityManager.TYPE_ETHERNET, true), false));
	}

	@Test
	public void linkRules() {
		// A link starting with / replaces the base's whole path. A relative one is joined to the
		// base under a slash even when the base has none, and a full URL is returned unchanged.
		assertEquals("http://h.com/manga/a", GlobalLinksUtils.getAbsolutLink("/manga/a", "http://h.com/dir/"));
		assertEquals("http://h.com/m/ch/1", GlobalLinksUtils.getAbsolutLink("ch/1", "http://h.com/m"));
		assertEquals("http://x.org/p", GlobalLinksUtils.getAbsolutLink("http://x.org/p", "http://h.com/"));
		assertEquals("http://h.com/m/img/2.jpg", GlobalLinksUtils.getAbsolutTrueUrl("http://h.com/m/ch/1.html", "../img/2.jpg"));
		// From a path with a trailing slash, depth 2 keeps the last two segments without that
		// slash.
		assertEquals("/700/1", GlobalLinksUtils.getPathDeepBy("http://h.com/en/naruto/700/1/", 2));
		assertEquals("http://h.com/a", GlobalLinksUtils.getDirName("http://h.com/a/b.html"));
		assertEquals("/dir/", GlobalLinksUtils.addPathSlash("/dir"));
		assertEquals("/dir", GlobalLinksUtils.delPathSlash("/dir/"));
		// The Cyrillic letter, spaces and brackets are percent-encoded, while the %41 already in
		// the query is left alone.
		assertEquals("http://h.com/%D0%AF%20%5B1%5D/a%20b.jpg?x=%41",
				GlobalLinksUtils.getEncodeUrl("http://h.com/\u042F [1]/a b.jpg?x=%41"));
		// With false the % sign itself is encoded, so an existing %20 becomes %2520.
		assertEquals("/a%2520b", GlobalLinksUtils.encodeURLPath(false, "/a%20b"));
	}

	@Test
	public void textRules() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", GlobalStringUtils.md5Hex(""));
		// the sync password hash: each byte's hex without its leading zero
		assertEquals("d41d8cd98f0b24e980998ecf8427e", GlobalStringUtils.getWrongStringToMD5(""));
		// Named, decimal and hexadecimal entities are all decoded, while an unknown entity is kept
		// as written.
		assertEquals("Tom & \"Jerry\" \u00A9 'x' &bogus;", HtmlUtils.unescape("Tom &amp; &quot;Jerry&quot; &copy; &#39;x&#x27; &bogus;"));
		assertEquals("a\nb", GlobalStringUtils.fromHtmlToString("<b>a</b><br/>b"));
		// 3666000 minus 1000 is 3665000 ms, or 3665 s, which is 3600 + 60 + 5 and so gives 1 h 1 m
		// 5 s.
		assertEquals("1 h 1 m 5 s", GlobalStringUtils.getTimeLength(1000, 3666000, "h", "m", "s"));
		// With true both bracketed parts go, leaving trailing space, which the test trims.
		assertEquals("Oda", GlobalStringUtils.removeBraces("Oda (story) (art)", true).trim());
		// Leading space is tolerated, text that cannot be parsed gives the default, and "1" reads
		// as true.
		assertEquals(7L, GlobalTypeUtils.getLongDef(" 7", 0));
		assertEquals(-1, GlobalTypeUtils.getIntDef("x", -1));
		assertEquals(true, GlobalTypeUtils.getBoolDef("1", false));
	}
}
