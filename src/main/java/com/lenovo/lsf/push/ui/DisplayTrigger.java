package com.lenovo.lsf.push.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.net.handler.MessageNotificationHandler;
import com.lenovo.lsf.push.stat.FeedBackDataImpl;

import java.util.ArrayList;

/**
 * The display step of system messages: each SysMessage of a received body is shown through
 * DisplayManager and its display is recorded for the statistics report. Messages are shown when
 * they arrive, so nothing waits for the network or an alarm.
 */
public class DisplayTrigger {
	private static DisplayTrigger instance;
	private final Context context;

	private DisplayTrigger(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized DisplayTrigger getInstance(Context context) {
		if (instance == null) {
			instance = new DisplayTrigger(context);
		}
		return instance;
	}

	/** Creates the instance early, on the service's start. */
	public void noop() {
	}

	public void onOnline() {
	}

	public void onAlarmTimer() {
	}

	public void addNewMsg(String body) {
		try {
			ArrayList messages = MessageNotificationHandler.parseMessages(body);
			for (Object o : messages) {
				PushMessage message = (PushMessage) o;
				DisplayManager.getInstance(context).showNotification(message);
				FeedBackDataImpl.getInstance(context).displayMessages(message.feedbackId + "_d");
			}
		} catch (Exception e) {
			LogDispatcher.log(context, LogLevel.ERROR, "DisplayTrigger.addNewMsg", "bad message:" + e);
		}
	}

	/** "wifi", "mobile", or "none" without a connection. */
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/** Keeps the addresses of the downloads that messages started. */
	public void saveDownloadUrl(String url) {
		SharedPreferences prefs = context.getSharedPreferences("lsf_download_urls", Context.MODE_PRIVATE);
		prefs.edit().putLong(url, System.currentTimeMillis()).commit();
	}
}
