/*
 * Stand-in for the servers the app talks to: one process on one loopback port, one handler per
 * server (service data, images and downloads, live chat, push, upgrade and registration).
 * Data that the handlers serve sits in stubs/server/data/.
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class StubServer {
	/** The port the app's address settings name (res/values: http://127.0.0.1:18080/...). */
	public static final int PORT = 18080;
	/** Folder of the data files the handlers answer from. */
	public static final File DATA = new File("stubs/server/data");

	private static HttpServer server;

	/** Starts the server once per process; later calls return the running one. */
	public static synchronized HttpServer start() throws IOException {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			} catch (java.net.BindException e) {
				// a test in another Robolectric sandbox of this JVM (its own copy of this class) serves the port
				return null;
			}
			// one handler per server; each part registers its own below
			server.createContext("/service/", new ServiceHandler());
			server.createContext("/files/", new FilesHandler());
			server.createContext("/chat/", new ChatHandler());
			server.createContext("/push/", new PushHandler());
			server.createContext("/upgrade/", new UpgradeHandler());
			server.createContext("/sdac/", new RegistrationHandler());
			server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			server.start();
		}
		return server;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stub server on http://127.0.0.1:" + PORT + "/");
	}
}
