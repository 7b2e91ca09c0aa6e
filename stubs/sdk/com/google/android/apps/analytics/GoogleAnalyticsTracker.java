/*
 * Stand-in for the Google Analytics for Android v1 SDK's GoogleAnalyticsTracker, which no registry
 * serves. Analytics are not rebuilt: page views are kept until dispatch, which only logs them.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
	private final List<String> pending = new ArrayList<String>();
	private String account;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void start(String account, int dispatchPeriod, Context context) {
		this.account = account;
	}

	public synchronized void trackPageView(String page) {
		pending.add(page);
	}

	public synchronized boolean dispatch() {
		for (String page : pending)
			Log.d("GoogleAnalyticsTracker", account + " page " + page);
		pending.clear();
		return true;
	}
}
