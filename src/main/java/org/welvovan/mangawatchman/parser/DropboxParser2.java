package org.welvovan.mangawatchman.parser;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.WrapFile;

/**
 * The manga kept in the app's folder on Dropbox, read through its HTTP API (v2): files/list_folder
 * lists a folder, files/download gives a file.
 */
public class DropboxParser2 extends CloudDiskParser {
	public static final String TITLE = "Dropbox";
	public static final String DIRECTORY_NAME = "dropbox";
	public static final long ID = 0x8010;
	/** The preference holding the account's token. */
	public static final String PREF_TOKEN = "dropbox_token";
	/** The API's addresses: a setting (system property mangawatchman.dropbox) names both. */
	public static String apiUri = System.getProperty("mangawatchman.dropbox", "https://api.dropboxapi.com/2/");
	public static String contentUri = System.getProperty("mangawatchman.dropbox", "https://content.dropboxapi.com/2/");

	public DropboxParser2(ApplicationEx app, int icon) {
		super(app, TITLE, DIRECTORY_NAME, ID, icon, PREF_TOKEN, "Bearer");
	}

	@Override
	public String getPublicCatalog() {
		return "https://www.dropbox.com/home";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	/** The app's folder: "" is its root for the API. */
	@Override
	public WrapFile getStartDir() {
		return new WrapFile("", TITLE, true);
	}

	/** The path as the API takes it in JSON, with every non-ASCII character escaped. */
	static String pathArg(String path) {
		JSONObject arg = new JSONObject();
		arg.put("path", path);
		StringBuilder json = new StringBuilder();
		for (char c : arg.toJSONString().toCharArray())
			json.append(c < 0x7F ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return json.toString();
	}

	@Override
	protected ArrayList<WrapFile> list(String path) {
		JSONObject answer = callApi(apiUri + "files/list_folder", pathArg(path));
		if (answer == null || !(answer.get("entries") instanceof JSONArray))
			return null;
		ArrayList<WrapFile> files = new ArrayList<WrapFile>();
		for (Object o : (JSONArray) answer.get("entries")) {
			JSONObject entry = (JSONObject) o;
			files.add(new WrapFile((String) entry.get("path_display"), (String) entry.get("name"), "folder".equals(entry.get(".tag"))));
		}
		return files;
	}

	@Override
	public long downloadFile(String src, String dst) {
		long size = ImageDownloader.downloadAndSaveFile(contentUri + "files/download", dst, connection -> {
			connection.setRequestProperty("Authorization", getAuthorization());
			connection.setRequestProperty("Dropbox-API-Arg", pathArg(src));
		});
		// 1 is an HTML page in place of the file
		return size > 1 ? size : 0;
	}
}
