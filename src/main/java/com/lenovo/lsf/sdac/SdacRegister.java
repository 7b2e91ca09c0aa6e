/*
 * register checks the SDAC flag in Settings.System and, when it is not set, sends the record once
 * through send. On success it sets the flag and saves the call log position through
 * CallLogChecker. send is shared with PushRegistrar and logs every failure, then returns false.
 */
package com.lenovo.lsf.sdac;

import android.content.Context;
import android.provider.Settings;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the SDAC record to the sales registration server (setting "sdac_salereg_url", the record
 * as its query); on 200 it is registered and the call log seen so far is marked.
 */
public class SdacRegister {
	private final Context context;

	public SdacRegister(Context context) {
		this.context = context;
	}

	public boolean register(SdacRequest request, int attempt) {
		// An already registered device gets true without any request, so callers may retry freely.
		if (RegistrationState.flag(context, RegistrationState.SDAC_REGISTERED)) {
			return true;
		}
		LogDispatcher.log(context, LogLevel.INFO, "sdac", "sdac register attempt " + attempt);
		if (send(context, "sdac_salereg_url", "?" + request.toString(), null)) {
			Settings.System.putInt(context.getContentResolver(), RegistrationState.SDAC_REGISTERED, 1);
			CallLogChecker.saveLastCallLogMaxId(context);
			return true;
		}
		return false;
	}

	/** A GET of the setting's address plus query, or a POST of body; true on HTTP 200. */
	static boolean send(Context context, String setting, String query, String body) {
		try {
			// The setting names a string resource of the host package that holds the base address;
			// a missing one gives id 0, getString throws, and the result is false.
			int id = context.getResources().getIdentifier(setting, "string", context.getPackageName());
			// Only spaces are escaped; every other character of the query is sent as it is.
			HttpURLConnection conn = (HttpURLConnection) new URL(context.getString(id)
					+ query.replace(" ", "%20")).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			conn.disconnect();
			// Any other response code, redirects included, counts as failure.
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			LogDispatcher.log(context, LogLevel.ERROR, "sdac", "send failed: " + e);
			return false;
		}
	}
}
