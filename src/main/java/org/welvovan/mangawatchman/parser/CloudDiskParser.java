package org.welvovan.mangawatchman.parser;

import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.welvovan.common.AlphanumComparator;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;

/**
 * The manga kept on a file storage (DropboxParser2, YandexDiskParser2), as the SD-card source
 * reads the device's: each folder of the storage's start folder is a manga, its sub-folders are
 * its chapters and their images the pages. A page is downloaded into its chapter's store folder
 * to be read. The storage is reached with the account's token, which its sign-in keeps in the
 * preferences.
 */
public abstract class CloudDiskParser extends BrowserParser {
	final ApplicationEx app;
	private final String prefToken;
	private final String authScheme;

	public CloudDiskParser(ApplicationEx app, String title, String directoryName, long id, int icon, String prefToken, String authScheme) {
		super(title, "", AppDirectory + directoryName + "/", "", "", id, icon);
		this.app = app;
		this.prefToken = prefToken;
		this.authScheme = authScheme;
	}

	/** The entries of a folder of the storage, or null when it can't be listed. */
	protected abstract ArrayList<WrapFile> list(String path);

	protected String getToken() {
		return PreferenceManager.getDefaultSharedPreferences(app).getString(prefToken, "");
	}

	protected String getAuthorization() {
		return authScheme + " " + getToken();
	}

	@Override
	public boolean isAuth() {
		return !GlobalStringUtils.isEmpty(getToken());
	}

	@Override
	protected WrapFile getWrapFile(String fileLink) {
		return new WrapFile(fileLink, getPageName(fileLink), true);
	}

	@Override
	public WrapDir getFromUri(WrapFile dir, ContentBrowser.OnWrapFileListener listener) {
		ArrayList<WrapFile> files = list(dir.getFileLink());
		if (files == null)
			return null;
		WrapDir result = new WrapDir(dir);
		// folders are always listed, files only when the listener takes them
		for (WrapFile f : files)
			if (f.isDirectory || (listener != null && listener.onFileAdd(f.getName())))
				result.files.add(f);
		return result;
	}

	/** Entries of the folder, folders or image files, in the natural order of their names. */
	ArrayList<WrapFile> listSorted(String path, boolean folders) {
		ArrayList<WrapFile> files = list(path);
		if (files == null)
			return null;
		ArrayList<WrapFile> result = new ArrayList<WrapFile>();
		for (WrapFile f : files)
			if (folders ? f.isDirectory : !f.isDirectory && isImage(f.getName()))
				result.add(f);
		Collections.sort(result, (f1, f2) -> AlphanumComparator.compareStrings(f1.getName(), f2.getName()));
		return result;
	}

	/** The folders of the start folder. */
	@Override
	public ArrayList<LightManga> getLightMangaList(boolean forceDownload) {
		ArrayList<WrapFile> dirs = listSorted(getStartDir().getFileLink(), true);
		if (dirs == null)
			return null;
		ArrayList<LightManga> list = new ArrayList<LightManga>();
		for (WrapFile dir : dirs) {
			LightManga manga = new LightManga(this);
			manga.title = dir.getName();
			manga.link = dir.getFileLink();
			manga.cover = "";
			list.add(manga);
		}
		return list;
	}

	@Override
	public boolean getMangaComplete(BaseMangaItem mItem, ArrayList<String> chapters) {
		ArrayList<WrapFile> dirs = listSorted(mItem.getMangaLink(), true);
		if (dirs == null)
			return false;
		long time = System.currentTimeMillis();
		for (WrapFile dir : dirs) {
			BaseChapterItem chItem = mItem.createChapterItem();
			chItem.setTitle(dir.getName());
			chItem.setLinkDir(dir.getFileLink());
			makeChapterDir(mItem, chItem);
			if (mItem.getChapterBy(chItem.title, chItem.linkDir, chItem.storeDir) != null)
				continue;
			chItem.setDate(time++);
			mItem.Chapters.add(chItem);
		}
		LastGetMangaComplete = System.currentTimeMillis();
		return true;
	}

	/** The chapter's images, by their links on the storage. */
	@Override
	public boolean getChapterComplete(BaseChapterItem chItem, String mangaLink) {
		ArrayList<WrapFile> images = listSorted(chItem.linkDir, false);
		if (images == null)
			return false;
		chItem.clearPages();
		for (WrapFile image : images)
			chItem.addPage(image.getFileLink(), "");
		return chItem.pages.size() > 0;
	}

	/** Calls the storage's API: a GET, or a POST of body as JSON. Its JSON answer, or null. */
	protected JSONObject callApi(String address, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Authorization", getAuthorization());
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes("UTF-8"));
				}
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				log(1, title, address + ": HTTP " + connection.getResponseCode());
				return null;
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					data.write(buffer, 0, n);
			}
			Object answer = JSONValue.parse(data.toString("UTF-8"));
			return answer instanceof JSONObject ? (JSONObject) answer : null;
		} catch (IOException e) {
			log(1, title, address + ": " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
