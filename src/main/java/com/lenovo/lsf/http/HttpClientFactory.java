/*
 * Hands out one HttpClient per name with 20-second connect and read timeouts; the static map is
 * guarded by the class lock that getClient and releaseClient take.
 */
package com.lenovo.lsf.http;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/** Named HttpClient pool: one client per name until it is released. */
public class HttpClientFactory {
	private static final int TIMEOUT = 20000;
	private static final Map<String, HttpClient> clients = new HashMap<String, HttpClient>();

	public static synchronized HttpClient getClient(String name) {
		HttpClient client = clients.get(name);
		if (client == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);
			client = new DefaultHttpClient(params);
			clients.put(name, client);
		}
		return client;
	}

	/**
	 * Same as getClient; the lock is taken inside getClient.
	 */
	public static HttpClient getHttpClient(String name) {
		return getClient(name);
	}

	public static synchronized void releaseClient(String name) {
		HttpClient client = clients.remove(name);
		if (client != null) {
			// Shutting down closes the client's connections, so a caller still holding it cannot
			// send any more; the next getClient for this name builds a fresh client.
			client.getConnectionManager().shutdown();
		}
	}
}
