// Stand-in for the file storages Dropbox and Yandex Disk, which can't be had here: a small HTTP server on
// 127.0.0.1 that serves one local folder tree as the app's folder of both, in the calls that
// parser/DropboxParser2.java and parser/YandexDiskParser2.java make (Dropbox: POST /2/files/list_folder,
// /2/files/download with the Dropbox-API-Arg header; Yandex Disk: GET /v1/disk/resources?path=,
// /v1/disk/resources/download?path= giving an href that this server answers with the file). Their sign-in is a
// plain stand-in: the server takes one token, given at its start, which the app holds in its preferences
// (dropbox_token, yandex_disk_token). The app finds it through the settings mangawatchman.dropbox
// (http://127.0.0.1:<port>/2/) and mangawatchman.yandexdisk (http://127.0.0.1:<port>/v1/disk/).
package stubs.storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class StorageServer implements HttpHandler {
	final File root;
	final String token;

	public StorageServer(File root, String token) {
		this.root = root;
		this.token = token;
	}

	/** Serves on 127.0.0.1 (port 0: any free port). */
	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/** The file of a storage path ("/a/b", "app:/a/b", "disk:/a/b"), or null when it leaves the folder. */
	File file(String path) throws IOException {
		String p = path == null ? "" : path.replaceFirst("^(app|disk):", "");
		File f = new File(root, p).getCanonicalFile();
		return f.toPath().startsWith(root.getCanonicalFile().toPath()) ? f : null;
	}

	/** The storage path of a file, in the form of the service: "/a/b" or "app:/a/b". */
	String path(File f, String prefix) throws IOException {
		String rel = root.getCanonicalFile().toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		return prefix + "/" + rel;
	}

	static String query(HttpExchange ex, String name) {
		String q = ex.getRequestURI().getRawQuery();
		if (q != null)
			for (String pair : q.split("&"))
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		return null;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String route = ex.getRequestURI().getPath();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (!route.equals("/v1/disk/file") && !("Bearer " + token).equals(auth) && !("OAuth " + token).equals(auth)) {
			send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		switch (route) {
		case "/2/files/list_folder": {
			byte[] body = ex.getRequestBody().readAllBytes();
			JSONObject arg = (JSONObject) JSONValue.parse(new String(body, StandardCharsets.UTF_8));
			listing(ex, arg == null ? null : (String) arg.get("path"), "");
			break;
		}
		case "/2/files/download": {
			JSONObject arg = (JSONObject) JSONValue.parse(String.valueOf(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")));
			content(ex, arg == null ? null : (String) arg.get("path"));
			break;
		}
		case "/v1/disk/resources":
			listing(ex, query(ex, "path"), "app:");
			break;
		case "/v1/disk/resources/download": {
			String path = query(ex, "path");
			File f = file(path);
			if (f == null || !f.isFile()) {
				send(ex, 404, "application/json", "{\"error\":\"DiskNotFoundError\"}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			JSONObject link = new JSONObject();
			link.put("href", "http://" + ex.getRequestHeaders().getFirst("Host") + "/v1/disk/file?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8));
			link.put("method", "GET");
			send(ex, 200, "application/json", link.toJSONString().getBytes(StandardCharsets.UTF_8));
			break;
		}
		case "/v1/disk/file":
			content(ex, query(ex, "path"));
			break;
		default:
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** A folder's entries: Dropbox's {"entries":[...]} (prefix "") or Yandex Disk's {"_embedded":{"items":[...]}}. */
	void listing(HttpExchange ex, String path, String prefix) throws IOException {
		File dir = file(path);
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			send(ex, prefix.isEmpty() ? 409 : 404, "application/json", "{\"error\":\"path/not_found\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JSONArray entries = new JSONArray();
		for (File f : files) {
			JSONObject e = new JSONObject();
			e.put("name", f.getName());
			if (prefix.isEmpty()) {
				e.put(".tag", f.isDirectory() ? "folder" : "file");
				e.put("path_display", path(f, prefix));
			} else {
				e.put("type", f.isDirectory() ? "dir" : "file");
				e.put("path", path(f, prefix));
			}
			entries.add(e);
		}
		JSONObject answer = new JSONObject();
		if (prefix.isEmpty()) {
			answer.put("entries", entries);
			answer.put("has_more", false);
		} else {
			JSONObject embedded = new JSONObject();
			embedded.put("items", entries);
			embedded.put("total", entries.size());
			answer.put("_embedded", embedded);
			answer.put("type", "dir");
		}
		send(ex, 200, "application/json", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	void content(HttpExchange ex, String path) throws IOException {
		File f = file(path);
		if (f == null || !f.isFile())
			send(ex, ex.getRequestURI().getPath().startsWith("/2/") ? 409 : 404, "application/json", "{\"error\":\"path/not_found\"}".getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			in.readAllBytes();
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
