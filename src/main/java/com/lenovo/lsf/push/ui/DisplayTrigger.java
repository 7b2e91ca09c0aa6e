/*
 * Stores every incoming SysMessage and shows messages only from that store, so new arrivals,
 * network-up and the alarm all run through showStored. Each pass tries every stored message,
 * deletes the ones show reports as finished, and then sets one wakeup alarm for the earliest
 * pending start, or cancels it when none waits. The instance is a singleton on the application
 * context, and its synchronized methods allow only one pass over the store at a time.
 */
package com.lenovo.lsf.push.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.net.handler.MessageNotificationHandler;
import com.lenovo.lsf.push.service.PackageIntentHelper;
import com.lenovo.lsf.push.service.PushService;
import com.lenovo.lsf.push.stat.FeedBackDataImpl;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The display step of system messages. Each SysMessage of a received body is shown through
 * DisplayManager when the conditions of its Show part hold (NetModes: the network types it may
 * come on, "wifi" and/or "mobile"; RangeBegin/RangeEnd: epoch ms; PreInstalls: packages that must,
 * or with include="false" must not, be installed within VerCodeBegin..VerCodeEnd), and its display
 * is recorded for the statistics report. A message whose conditions fail is stored and checked
 * again on network-up and on the display alarm (request code 1001, set for the earliest
 * RangeBegin to come); one past its RangeEnd is dropped.
 */
public class DisplayTrigger {
	public static final int ALARM_REQUEST_CODE = 1001;
	/**
	 * Non-greedy with DOTALL, so each match is exactly one SysMessage element, even across lines,
	 * and a body holding several gives several.
	 */
	private static final Pattern SYS_MESSAGE = Pattern.compile("<SysMessage\\b.*?</SysMessage>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static DisplayTrigger instance;
	private final Context context;
	private final SysMsgDao store;
	/**
	 * Earliest future RangeBegin seen in the current pass; Long.MAX_VALUE means no message waits
	 * on a time.
	 */
	private long nextAlarm;

	private DisplayTrigger(Context context) {
		this.context = context.getApplicationContext();
		this.store = new SysMsgShareDaoImpl(this.context);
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
		showStored();
	}

	public void onAlarmTimer() {
		showStored();
	}

	public synchronized void addNewMsg(String body) {
		Matcher m = SYS_MESSAGE.matcher(body);
		while (m.find()) {
			// Each element is saved before any display attempt, so one that cannot show yet is
			// already kept.
			store.insertContent(m.group());
		}
		showStored();
	}

	private synchronized void showStored() {
		// Reset every pass, so an alarm for a message already shown or dropped does not survive.
		nextAlarm = Long.MAX_VALUE;
		Map stored = store.queryAll();
		for (Object id : stored.keySet()) {
			if (show((String) stored.get(id))) {
				store.deleteById((Integer) id);
			}
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = PackageIntentHelper.withPackageName(context,
				PushService.buildServiceIntent(context, "com.lenovo.lsf.intent.internal.ALARM_TIMER_SERVICE"));
		intent.putExtra("requestCode", ALARM_REQUEST_CODE);
		PendingIntent alarm = PendingIntent.getService(context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// When nothing lowered nextAlarm, the alarm is cancelled; otherwise the same PendingIntent
		// is set to the earliest start. For example, messages waiting for 10:00 and 12:00 give an
		// alarm at 10:00.
		if (nextAlarm == Long.MAX_VALUE) {
			am.cancel(alarm);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, nextAlarm, alarm);
		}
	}

	/** Shows the message when its conditions hold; false while it has to wait for them. */
	private boolean show(String xml) {
		// A message that throws, for example on a non-numeric range, also returns true and so
		// leaves the store.
		try {
			PushMessage message = (PushMessage) MessageNotificationHandler.parseMessages(xml).get(0);
			MessageConditions conditions = message.show == null ? null : message.show.conditions;
			if (conditions != null) {
				long now = System.currentTimeMillis();
				// Expiry is checked first, so a message past its end is dropped even while its
				// network or packages do not fit.
				if (!TextUtils.isEmpty(conditions.rangeEnd) && now > Long.parseLong(conditions.rangeEnd)) {
					LogDispatcher.log(context, LogLevel.INFO, "DisplayTrigger.show", "out of date:" + message.feedbackId);
					return true;
				}
				if (!TextUtils.isEmpty(conditions.rangeBegin) && now < Long.parseLong(conditions.rangeBegin)) {
					// Only start times feed the alarm; messages waiting on network or packages are
					// retried on the next pass or network-up.
					nextAlarm = Math.min(nextAlarm, Long.parseLong(conditions.rangeBegin));
					return false;
				}
				// NetModes is a comma list whose entries must equal "wifi" or "mobile" exactly;
				// "wifi,mobile" passes on either, and "none" never appears in it.
				if (!TextUtils.isEmpty(conditions.netModes)
						&& !Arrays.asList(conditions.netModes.split(",")).contains(getNetworkType(context))) {
					return false;
				}
				for (Object o : conditions.preInstalls == null ? Arrays.asList() : conditions.preInstalls) {
					if (!installed((PreInstallCondition) o)) {
						return false;
					}
				}
			}
			DisplayManager.getInstance(context).showNotification(message);
			FeedBackDataImpl.getInstance(context).displayMessages(message.feedbackId);
		} catch (Exception e) {
			LogDispatcher.log(context, LogLevel.ERROR, "DisplayTrigger.show", "bad message:" + e);
		}
		return true;
	}

	/** True when the package is installed within the version range as the condition wants it. */
	private boolean installed(PreInstallCondition pkg) {
		int version = -1;
		try {
			version = context.getPackageManager().getPackageInfo(pkg.packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// A missing package has version -1 and so is never in range; empty bounds are open.
		// Example: begin 10, end 20, installed 15 is in range, so the condition holds with include
		// true and fails with include false.
		boolean inRange = version >= 0 && (TextUtils.isEmpty(pkg.versionCodeBegin) || version >= Integer.parseInt(pkg.versionCodeBegin))
				&& (TextUtils.isEmpty(pkg.versionCodeEnd) || version <= Integer.parseInt(pkg.versionCodeEnd));
		return inRange == pkg.include;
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
		// The url is the key and the save time its value; commit writes before returning.
		prefs.edit().putLong(url, System.currentTimeMillis()).commit();
	}
}
