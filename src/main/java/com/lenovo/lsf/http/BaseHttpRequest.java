/*
 * execute is the single entry point: it gets the request from buildRequest, sends it on the shared
 * client, routes the answer by status to the hooks and drains the response body every time. A
 * failure to send aborts the request and surfaces as the unchecked HttpRequestException, and
 * exceptions from the hooks pass through once the body is drained.
 */
package com.lenovo.lsf.http;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * One HTTP exchange: a subclass builds the request (buildRequest or createRequest) and reads the
 * answer (handleResponse on 200, handleErrorResponse or handleError otherwise).
 */
public abstract class BaseHttpRequest {
	private final HttpClient client;

	protected BaseHttpRequest(HttpClient client) {
		this.client = client;
	}

	/**
	 * Delegates to createRequest, so a subclass may override either one; left alone, both give
	 * null.
	 */
	protected HttpUriRequest buildRequest() {
		return createRequest();
	}

	protected HttpUriRequest createRequest() {
		return null;
	}

	protected abstract void handleResponse(HttpResponse response);

	protected void handleErrorResponse(HttpResponse response) {
		handleError(response);
	}

	/**
	 * Empty, so a non-200 answer is ignored unless a subclass overrides this or
	 * handleErrorResponse.
	 */
	protected void handleError(HttpResponse response) {
	}

	/** A GET of the url, its spaces escaped. */
	protected HttpUriRequest buildRequest(String url) {
		// Only spaces are escaped, e.g. "a b" becomes "a%20b"; other illegal characters make
		// HttpGet throw IllegalArgumentException.
		return createGetRequest(url.replace(" ", "%20"));
	}

	protected HttpUriRequest createGetRequest(String url) {
		return new HttpGet(url);
	}

	protected HttpUriRequest createPostRequest(String url, String formBody) {
		HttpPost post = new HttpPost(url);
		// The body is sent as given, so the caller must form-encode keys and values.
		post.setEntity(new StringEntity(formBody, ContentType.create("application/x-www-form-urlencoded", "UTF-8")));
		return post;
	}

	/** key=value pairs split on '&' or line breaks. */
	protected Map<String, String> parseParams(String text) {
		Map<String, String> params = new HashMap<String, String>();
		if (text == null) {
			return params;
		}
		// Example: "a=1&b=x=y\nc" gives a=1 and b=x=y, since only the first '=' splits; c has no
		// '=' and is skipped, as is a pair starting with '=', and a repeated key keeps its last
		// value.
		for (String pair : text.trim().split("[&\r\n]+")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
		return params;
	}

	/** Sends the request; true when the server answered 200. */
	public boolean execute(boolean needTips) {
		HttpUriRequest request = buildRequest();
		HttpResponse response;
		try {
			response = client.execute(request);
		} catch (IOException e) {
			// abort frees the connection the failed request held before the exception propagates.
			request.abort();
			throw new HttpRequestException("Sending " + request.getURI() + " failed", e);
		}
		try {
			// Only exactly 200 counts as success; 201, 204 or a redirect take the error path.
			if (response.getStatusLine().getStatusCode() == 200) {
				handleResponse(response);
				return true;
			}
			handleErrorResponse(response);
			return false;
		} finally {
			try {
				// Reading out and closing the body lets the connection be reused. It runs in
				// finally so it also happens when a hook throws, and its IOException is dropped so
				// it cannot replace the hook's result or exception.
				EntityUtils.consume(response.getEntity());
			} catch (IOException e) {
			}
		}
	}
}
