/*
 * Stand-in for the image and download host: serves the files under stubs/server/data/files/
 * (GET /files/<path>) with their Content-Length, or 404.
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class FilesHandler implements HttpHandler {
	public static final File DIR = new File(StubServer.DATA, "files");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		File file = new File(DIR, exchange.getRequestURI().getPath().substring("/files/".length()));
		boolean found = file.isFile() && file.getCanonicalPath().startsWith(DIR.getCanonicalPath());
		byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
		String type = URLConnection.guessContentTypeFromName(file.getName());
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
