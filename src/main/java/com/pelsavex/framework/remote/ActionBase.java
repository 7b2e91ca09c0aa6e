/*
 * Each subclass names its endpoint with getApiUrl and may add form parts by overriding
 * initHttpRequest. doAction builds the request, sends it, parses the body and keeps both the JSON
 * and the message. The getters expose these until the next doAction call.
 */
package com.pelsavex.framework.remote;

import com.pelsavex.framework.exjson.ExJSONObject;
import com.pelsavex.framework.http.HttpRequest;

/**
 * 一次对聊天服务器的调用。应答格式为 {"result":int,"message":str,"data":{...}}；
 * result 为 1 表示成功，-10 表示不在服务时间。doAction 不抛出异常，网络或解析失败时返回负值。
 */
public abstract class ActionBase {
	protected HttpRequest m_HttpRequest;
	protected ExJSONObject m_ResponseJSON = new ExJSONObject();
	protected String m_ServerMessage;

	public abstract String getApiUrl();

	/**
	 * 应答中数据对象的字段名
	 */
	protected String getDataFieldName() {
		return "data";
	}

	/**
	 * 为 getApiUrl() 创建请求；子类在调用本方法后添加表单项
	 */
	protected void initHttpRequest() {
		m_HttpRequest = new HttpRequest(getApiUrl());
	}

	protected HttpRequest getHttpRequest() {
		return m_HttpRequest;
	}

	public int doAction() {
		// Reset first so that a failed call never leaves the previous call's answer behind.
		m_ResponseJSON = new ExJSONObject();
		String sBody;
		try {
			initHttpRequest();
			sBody = m_HttpRequest.execute();
		} catch (Exception e) {
			m_ServerMessage = String.valueOf(e.getMessage());
			return -1; // 网络失败
		}
		try {
			m_ResponseJSON = new ExJSONObject(sBody);
		} catch (Exception e) {
			m_ServerMessage = String.valueOf(e.getMessage());
			return -2; // 应答不是 JSON
		}
		m_ServerMessage = m_ResponseJSON.optString("message");
		// optInt gives 0 when the result field is missing or not a number, so such an answer reads
		// as neither success nor one of the failure codes above.
		return m_ResponseJSON.optInt("result");
	}

	/**
	 * 整个应答；请求失败时为空对象，不会是 null
	 */
	public ExJSONObject getResponseJSON() {
		return m_ResponseJSON;
	}

	/**
	 * 应答中的数据对象，没有时为 null
	 */
	public ExJSONObject getJSONData() {
		return m_ResponseJSON.optExtJSONObject(getDataFieldName());
	}

	/**
	 * 服务器返回的提示信息，请求失败时为失败原因
	 */
	public String getMessage() {
		return m_ServerMessage;
	}
}
