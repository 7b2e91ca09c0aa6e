/*
 * Builds and sends one HTTP request, with a fresh client for each execute. Adding any part creates
 * the multipart builder, and execute uses the builder's presence to choose POST over GET, so a
 * request with no parts goes out as a GET of the url alone. Streams given to addStreamPart are
 * held until execute ends and are closed there.
 */
package com.pelsavex.framework.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 一次 HTTP 请求：没有表单项时用 GET，有表单项时用 multipart/form-data 的 POST
 */
public class HttpRequest {
	protected String m_Url;
	protected MultipartEntityBuilder m_Builder;
	/**
	 * Streams registered by addStreamPart, which execute closes in its finally block.
	 */
	protected List<InputStream> m_Streams = new ArrayList<InputStream>();

	public HttpRequest(String p_Url) {
		m_Url = p_Url;
	}

	protected MultipartEntityBuilder getBuilder() {
		if (m_Builder == null) {
			// 浏览器兼容模式下头部按 ISO-8859-1 写出，调用方已把 UTF-8 文件名转成这种形式
			m_Builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(Consts.ISO_8859_1);
		}
		return m_Builder;
	}

	/**
	 * 添加文本项，按 UTF-8 发送；null 作为空串
	 */
	public void addStringPart(String p_Name, String p_Value) {
		getBuilder().addTextBody(p_Name, p_Value == null ? "" : p_Value, ContentType.create("text/plain", Consts.UTF_8));
	}

	/**
	 * 添加文件项，流在请求结束后关闭
	 */
	public void addStreamPart(String p_Name, InputStream p_Stream, String p_FileName, long p_Length) {
		// The stream is read only when execute writes the body, so it must stay open until then;
		// adding it to the list below makes execute close it.
		getBuilder().addBinaryBody(p_Name, p_Stream, ContentType.DEFAULT_BINARY, p_FileName);
		m_Streams.add(p_Stream);
	}

	/**
	 * 执行请求并返回 UTF-8 的应答正文；非 200 的应答抛出 IOException
	 */
	public String execute() throws IOException {
		HttpClient oClient = new DefaultHttpClient();
		HttpUriRequest oRequest;
		if (m_Builder == null) {
			oRequest = new HttpGet(m_Url);
		} else {
			HttpPost oPost = new HttpPost(m_Url);
			oPost.setEntity(m_Builder.build());
			oRequest = oPost;
		}
		try {
			HttpResponse oResponse = oClient.execute(oRequest);
			// The body is read before the status is checked, so even a non-200 answer is fully
			// consumed. Its text is then dropped, and only the status code and url go into the
			// exception message, for example HTTP 404 followed by the url.
			String sBody = EntityUtils.toString(oResponse.getEntity(), "UTF-8");
			if (oResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException("HTTP " + oResponse.getStatusLine().getStatusCode() + " " + m_Url);
			}
			return sBody;
		} finally {
			// Runs on success and on every failure, so the client's connections are released and
			// the part streams closed even when execute throws.
			oClient.getConnectionManager().shutdown();
			for (InputStream oStream : m_Streams) {
				oStream.close();
			}
		}
	}
}
