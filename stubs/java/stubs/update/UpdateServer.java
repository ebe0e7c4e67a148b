// Stand-in for the app maker's update server (AutoUpdater, R.string.update_server_url or the preference
// prefUpdateServerUrl), which can't be had: a small HTTP server on 127.0.0.1 that offers the newest of the
// .apk files in a folder, named <name>-<version>.apk. "<path>/version" answers {"version": v, "apk": file}
// for the highest version; "<path>/<file>" sends that file. Requests are answered by their path, so the
// JVM's http.proxyHost/http.proxyPort may point the app's address here.
package stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer implements HttpHandler {
	private final File folder;

	public UpdateServer(File folder) {
		this.folder = folder;
	}

	/** Starts the server on 127.0.0.1 at port (0: any free one). */
	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new UpdateServer(folder));
		server.start();
		return server;
	}

	static String versionOf(String apk) {
		return apk.substring(apk.lastIndexOf('-') + 1, apk.length() - ".apk".length());
	}

	/** Compares dotted versions part by part, numbers as numbers. */
	static int compareVersions(String v1, String v2) {
		String[] p1 = v1.split("\\."), p2 = v2.split("\\.");
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			String a = i < p1.length ? p1[i] : "0", b = i < p2.length ? p2[i] : "0";
			int res = a.matches("\\d+") && b.matches("\\d+") ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b);
			if (res != 0)
				return res;
		}
		return 0;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		byte[] body = null;
		String type = "application/json";
		if (name.equals("version")) {
			String newest = null;
			File[] files = folder.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.getName().endsWith(".apk") && f.getName().contains("-")
							&& (newest == null || compareVersions(versionOf(f.getName()), versionOf(newest)) > 0))
						newest = f.getName();
				}
			}
			if (newest != null)
				body = ("{\"version\":\"" + versionOf(newest) + "\",\"apk\":\"" + newest + "\"}").getBytes("UTF-8");
		} else if (name.endsWith(".apk") && new File(folder, name).isFile()) {
			body = Files.readAllBytes(new File(folder, name).toPath());
			type = "application/vnd.android.package-archive";
		}
		if (body == null) {
			body = "<html><body>Not found</body></html>".getBytes("UTF-8");
			type = "text/html";
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(404, body.length);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
		}
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
