/*
 * Builds and reads the app's own links: ids are path segments after the show or read host, with
 * the title as an optional query parameter.
 */
package org.welvovan.mangawatchman.sys;

import android.net.Uri;

/**
 * The app's own links: mw-full://show/&lt;mangaId&gt;?title=.. opens the manga page and
 * mw-full://read/&lt;mangaId&gt;/&lt;chapterId&gt;?title=.. opens the reader (see the manifest).
 */
public class UriHelper {
	public static final String SCHEME = "mw-full";
	public static final String HOST_SHOW = "show";
	public static final String HOST_READ = "read";

	public static Uri makeShowMangaUri(long mangaId, String title) {
		return make(HOST_SHOW, title, mangaId);
	}

	public static Uri makeReadMangaUri(long mangaId, long chapterId, String chapterTitle) {
		return make(HOST_READ, chapterTitle, mangaId, chapterId);
	}

	static Uri make(String host, String title, long... ids) {
		Uri.Builder builder = new Uri.Builder().scheme(SCHEME).authority(host);
		for (long id : ids)
			builder.appendPath(String.valueOf(id));
		if (title != null)
			builder.appendQueryParameter("title", title);
		return builder.build();
	}

	public static long getMangaId(Uri uri) {
		return getId(uri, 0);
	}

	public static long getChapterId(Uri uri) {
		return getId(uri, 1);
	}

	/**
	 * A missing or non-numeric segment gives Long.MAX_VALUE, the unsaved-id value, so getChapterId
	 * of a show link gives that.
	 */
	static long getId(Uri uri, int index) {
		try {
			return Long.parseLong(uri.getPathSegments().get(index));
		} catch (Exception e) {
			return Long.MAX_VALUE;
		}
	}
}
