package org.welvovan.mangawatchman.parser;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.welvovan.common.AppUtils;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.WrapFile;

/**
 * The manga kept in the app's folder on Yandex Disk, read through its REST API: resources lists a
 * folder, resources/download gives the link a file is downloaded from.
 */
public class YandexDiskParser2 extends CloudDiskParser {
	public static final String TITLE = "Yandex Disk";
	public static final String DIRECTORY_NAME = "yandexdisk";
	public static final long ID = 0x8020;
	/** The preference holding the account's token. */
	public static final String PREF_TOKEN = "yandex_disk_token";
	/** The API's address: a setting (system property mangawatchman.yandexdisk). */
	public static String apiUri = System.getProperty("mangawatchman.yandexdisk", "https://cloud-api.yandex.net/v1/disk/");

	public YandexDiskParser2(ApplicationEx app, int icon) {
		super(app, TITLE, DIRECTORY_NAME, ID, icon, PREF_TOKEN, "OAuth");
	}

	@Override
	public String getPublicCatalog() {
		return "https://disk.yandex.ru/";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	@Override
	public WrapFile getStartDir() {
		return new WrapFile("app:/", TITLE, true);
	}

	@Override
	protected ArrayList<WrapFile> list(String path) {
		JSONObject answer = callApi(apiUri + "resources?limit=10000&path=" + AppUtils.encodeUrl(path), null);
		Object embedded = answer == null ? null : answer.get("_embedded");
		if (!(embedded instanceof JSONObject) || !(((JSONObject) embedded).get("items") instanceof JSONArray))
			return null;
		ArrayList<WrapFile> files = new ArrayList<WrapFile>();
		for (Object o : (JSONArray) ((JSONObject) embedded).get("items")) {
			JSONObject item = (JSONObject) o;
			files.add(new WrapFile((String) item.get("path"), (String) item.get("name"), "dir".equals(item.get("type"))));
		}
		return files;
	}

	@Override
	public long downloadFile(String src, String dst) {
		JSONObject answer = callApi(apiUri + "resources/download?path=" + AppUtils.encodeUrl(src), null);
		if (answer == null || !(answer.get("href") instanceof String))
			return 0;
		long size = ImageDownloader.downloadAndSaveFile((String) answer.get("href"), dst, null);
		// 1 is an HTML page in place of the file
		return size > 1 ? size : 0;
	}
}
