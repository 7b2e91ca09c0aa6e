/*
 * Keeps HTTP client cookies in an in-memory list and mirrors the whole list to a private app file
 * named by m_FileName, opened through PelsavexApplication's context. Every change to the list
 * rewrites the file. getCookies loads the file only while the list is empty, so the file is what
 * carries cookies across process restarts. The CookieStore methods are synchronized on the
 * instance.
 */
package com.pelsavex.framework.http;

import android.content.Context;

import com.pelsavex.framework.PelsavexApplication;
import com.pelsavex.framework.exjson.ExJSONArray;
import com.pelsavex.framework.exjson.ExJSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;

public class FileCookieStore implements CookieStore {
	protected List<Cookie> m_CookieList = new ArrayList<Cookie>();
	protected String m_FileName;

	public FileCookieStore() {
	}

	public FileCookieStore(String p_FileName) {
		super();
		this.m_FileName = p_FileName;
	}

	@Override
	synchronized public void addCookie(Cookie cookie) {
		// Cookies are matched by name alone, so a cookie with the same name but a different domain
		// or path replaces the earlier one. The new cookie goes to the end of the list.
		for (int i = 0; i < m_CookieList.size(); i++) {
			Cookie oCookie = m_CookieList.get(i);
			if (oCookie.getName().equals(cookie.getName())) {
				m_CookieList.remove(i);
				break;
			}
		}
		m_CookieList.add(cookie);
		saveCookie(m_CookieList);
	}

	@Override
	synchronized public void clear() {
		m_CookieList.clear();
		// Passing null writes an empty array, "[]", to the file.
		saveCookie(null);
	}

	@Override
	synchronized public boolean clearExpired(Date date) {
		return true;
	}

	@Override
	synchronized public List<Cookie> getCookies() {
		List<Cookie> oCookieList = m_CookieList;
		// Nothing in memory yet: load the cookies saved in the file
		if (oCookieList == null || oCookieList.size() == 0) {
			oCookieList = readCookie();
			for (int i = 0; i < oCookieList.size(); i++) {
				m_CookieList.add(oCookieList.get(i));
			}
			// This returns the freshly read list, which is a separate list holding the same
			// cookies. When the field was already filled, the field itself is returned, so callers
			// then share the store's live list.
			return oCookieList;
		} else {
			return oCookieList;
		}
	}

	protected synchronized void saveCookie(List<Cookie> p_CookieList) {
		StringBuilder oCookieJSONBuilder = new StringBuilder();
		oCookieJSONBuilder.append("[");

		List<Cookie> oCookieList = p_CookieList;
		// A null list writes no entries.
		for (int i = 0; oCookieList != null && i < oCookieList.size(); i++) {
			Cookie oCookie = oCookieList.get(i);
			if (i > 0) {
				oCookieJSONBuilder.append(", {");
			} else {
				oCookieJSONBuilder.append("{");
			}

			int version = oCookie.getVersion();
			// Each cookie becomes an object with unquoted keys and single-quoted values, for
			// example
			// {version:0,name:'sid',value:'abc',domain:'example.com',path:'/',comment:'null',commentUrl:'null'}.
			// A null string field is formatted as the text null.
			oCookieJSONBuilder.append(String.format("version:%d,", version));

			String name = oCookie.getName();
			oCookieJSONBuilder.append(String.format("name:'%s',", name));

			String value = oCookie.getValue();
			oCookieJSONBuilder.append(String.format("value:'%s',", value));

			String domain = oCookie.getDomain();
			oCookieJSONBuilder.append(String.format("domain:'%s',", domain));

			String path = oCookie.getPath();
			oCookieJSONBuilder.append(String.format("path:'%s',", path));

			String comment = oCookie.getComment();
			oCookieJSONBuilder.append(String.format("comment:'%s',", comment));

			String commentUrl = oCookie.getCommentURL();
			oCookieJSONBuilder.append(String.format("commentUrl:'%s'", commentUrl));

			oCookieJSONBuilder.append("}");
		}
		oCookieJSONBuilder.append("]");

		FileOutputStream fos;
		try {
			String fileName = getFileName();
			String cookieString = oCookieJSONBuilder.toString();
			Context oContext = PelsavexApplication.getContext();

			// MODE_PRIVATE without append replaces the file's earlier contents. Write errors are
			// printed, and the in-memory list is kept.
			fos = oContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(cookieString.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected List<Cookie> readCookie() {
		List<Cookie> oCookieList = new ArrayList<Cookie>();

		try {
			String fileName = getFileName();
			Context oContext = PelsavexApplication.getContext();

			// When no file exists yet, FileNotFoundException is caught below and an empty list is
			// returned.
			FileInputStream fis = oContext.openFileInput(fileName);
			BufferedReader oReader = new BufferedReader(new InputStreamReader(
					fis));

			StringBuilder oStringBuilder = new StringBuilder();
			try {
				String line;
				// Lines are joined without separators. saveCookie writes no line breaks of its
				// own.
				while ((line = oReader.readLine()) != null) {
					oStringBuilder.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				ExJSONArray oCookieArrayJSON = new ExJSONArray(oStringBuilder.toString());
				for (int i = 0; i < oCookieArrayJSON.length(); i++) {
					ExJSONObject oCookieJSON = oCookieArrayJSON.getExtJSONObject(i);
					// Only name, value, domain, path and comment are restored. A JSONException
					// stops the loop but keeps the cookies already added.
					BasicClientCookie oCookie = new BasicClientCookie(
							oCookieJSON.optString("name"),
							oCookieJSON.optString("value"));
					oCookie.setDomain(oCookieJSON.optString("domain"));
					oCookie.setPath(oCookieJSON.optString("path"));
					oCookie.setComment(oCookieJSON.optString("comment"));
					oCookieList.add(oCookie);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return oCookieList;
	}

	public String getFileName() {
		return m_FileName;
	}

	public void setFileName(String p_FileName) {
		this.m_FileName = p_FileName;
	}

}
