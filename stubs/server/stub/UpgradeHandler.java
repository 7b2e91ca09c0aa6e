/*
 * Stand-in for the update server (what the SUS SDK asks) and its APK downloads, under /upgrade/.
 * Answers from data/upgrade/versions.txt (package|versionCode|versionName|file|description) and
 * the APK files beside it:
 *   GET sus?PackageName=&VerCode=&ChannelKey=   the package's highest version: RES=SUCCESS with
 *       its fields URL-encoded (DownloadURL points at apk/<file>, Size is the file's length) when
 *       it is newer than VerCode, else RES=LATESTVERSION; RES=NOTFOUND for a package it lacks
 *   GET apk/<file>   the APK's bytes with Content-Length
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class UpgradeHandler implements HttpHandler {
	private static final File DIR = new File(StubServer.DATA, "upgrade");

	/** Every request received, as "path?query", for a test or user to look at. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/upgrade/".length());
		String query = ex.getRequestURI().getRawQuery();
		requests.add(path + (query == null ? "" : "?" + query));
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		try {
			if (path.equals("sus")) {
				send(ex, 200, "application/json", latest(q).getBytes("UTF-8"));
			} else if (path.startsWith("apk/") && new File(DIR, path.substring(4)).isFile() && !path.contains("..")) {
				send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(new File(DIR, path.substring(4)).toPath()));
			} else {
				send(ex, 404, "text/plain", ("not found: " + path).getBytes("UTF-8"));
			}
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	/** The SUS reply for the package, channel and installed versionCode asked. */
	private static String latest(Map<String, String> q) throws IOException {
		String packageName = q.get("PackageName");
		int versionCode = Integer.parseInt(q.get("VerCode"));
		String[] best = null;
		for (String line : Files.readAllLines(new File(DIR, "versions.txt").toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (!line.startsWith("#") && f.length == 5 && f[0].equals(packageName)
					&& (best == null || Integer.parseInt(f[1]) > Integer.parseInt(best[1]))) {
				best = f;
			}
		}
		if (best == null) {
			return "{\"RES\":\"NOTFOUND\"}";
		}
		if (Integer.parseInt(best[1]) <= versionCode) {
			return "{\"RES\":\"LATESTVERSION\"}";
		}
		String[][] fields = { { "ChannelKey", q.get("ChannelKey") == null ? "" : q.get("ChannelKey") }, { "VerCode", best[1] }, { "VerName", best[2] },
				{ "DownloadURL", "http://127.0.0.1:" + StubServer.PORT + "/upgrade/apk/" + best[3] },
				{ "Size", String.valueOf(new File(DIR, best[3]).length()) }, { "UpdateDesc", best[4] }, { "CustKey", "" },
				{ "ForceUpdate", "0" }, { "PackageId", best[0] + "-" + best[1] }, { "FileName", best[3] } };
		StringBuilder json = new StringBuilder("{\"RES\":\"SUCCESS\"");
		for (String[] f : fields) {
			json.append(",\"").append(f[0]).append("\":\"").append(URLEncoder.encode(f[1], "UTF-8")).append('"');
		}
		return json.append('}').toString();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
