/*
 * Keeps a registry of push registrations, each an sid, a package and a realtime_level, as a JSON
 * array in RegStatus.txt under the app's files directory. regStatus rewrites the file, and
 * saveRegStatus then recomputes two static caches, the AlarmManager type and the realtime-poll
 * flag. getAlarmType and isRealtimePoll load them from the file on first use, which they detect by
 * alarmType still being -1. resetPollLimit separately records a start time in system settings.
 * Errors are logged and swallowed, so a failed read behaves like an empty registry.
 */
package com.lenovo.lsf.push.support;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

public class PushUtil {
	// Whether realtime poll mode.
	private static boolean realtimePoll = false;
	// Current AlarmManager type.
	private static int alarmType = -1;

	public static int getAlarmType(Context context) {
		if (alarmType < 0) {
			updateStatus(context, readRegStatus(context));
		}
		return alarmType;
	}

	public static boolean isRealtimePoll(Context context) {
		if (alarmType < 0) {
			updateStatus(context, readRegStatus(context));
		}
		return realtimePoll;
	}

	// Register or unregister an sid or package.
	public static void regStatus(Context context, String sid, String pkg,
			Intent intent) {
		LogDispatcher.log(context, LogLevel.DEBUG,
				"PushUtil.regStatus", "sid=" + sid
						+ ", pkg=" + pkg);
		try {
			JSONArray oldStatus = readRegStatus(context);
			JSONArray newStatus = new JSONArray();
			// Filter old status
			for (int i = 0; i < oldStatus.length(); i++) {
				JSONObject aRegObj = oldStatus.getJSONObject(i);
				// An old entry is dropped if either its sid or its pkg matches, so registering a
				// package again replaces its earlier entry even under a new sid.
				if (sid.equals(aRegObj.getString("sid"))
						|| pkg.equals(aRegObj.getString("pkg"))) {
					LogDispatcher.log(context, LogLevel.DEBUG,
							"PushUtil.regStatus",
							"Remove old status");
				} else {
					newStatus.put(aRegObj);
				}
			}
			// Add new status
			if (intent != null) {
				JSONObject aRegObj = new JSONObject();
				aRegObj.put("sid", sid);
				aRegObj.put("pkg", pkg);
				aRegObj.put("realtime_level",
						intent.getIntExtra("realtime_level", 0));
				newStatus.put(aRegObj);
			}
			saveRegStatus(context, newStatus);
		} catch (Exception e) {
			LogDispatcher.log(context, LogLevel.DEBUG,
					"PushUtil.regStatus", e.toString());
		}
	}

	/**
	 * If the intent's realtime_level is 1 or 3, reset the realtime poll
	 * start time when it is unset or lies in the future.
	 */
	public static void resetPollLimit(Context context, Intent intent) {
		int realtimeLevel = intent.getIntExtra("realtime_level", 0);
		// Only levels 1 and 3 turn on realtime polling in updateStatus, so only they reset the
		// start time.
		if (realtimeLevel == 1 || realtimeLevel == 3) {
			long newTime = System.currentTimeMillis();
			long oldTime = Settings.System.getLong(
					context.getContentResolver(), "lsf_start_time", 0);
			// An existing start time that is not in the future is kept, so repeated registrations
			// don't restart the limit.
			if (oldTime <= 0 || oldTime > newTime) {
				LogDispatcher.log(
						context,
						LogLevel.INFO,
						"PushUtil.resetPollLimit",
						"Reset time limit when RealtimePoll. newTime="
								+ newTime);
				Settings.System.putLong(context.getContentResolver(),
						"lsf_start_time", newTime);
				return;
			}
		}
		LogDispatcher.log(context, LogLevel.INFO,
				"PushUtil.resetPollLimit",
				"Need not reset the poll start time.");
	}

	// Unregister an sid.
	public static void unregSid(Context context, String sid) {
		// pkg is empty here, so entries stored with an empty pkg are removed too.
		regStatus(context, sid, "", null);
	}

	// Unregister a pkg.
	public static void unregPkg(Context context, String pkg) {
		regStatus(context, "", pkg, null);
	}

	// Refresh realtimePoll and alarmType according to the status file.
	private static void updateStatus(Context context, JSONArray status) {
		boolean needRealtime = false;
		boolean needWakeUp = false;
		try {
			for (int i = 0; i < status.length(); i++) {
				JSONObject aRegObj = status.getJSONObject(i);
				int realtimeLevel = aRegObj.getInt("realtime_level");
				// Entries with levels 2 and 3 give RTC_WAKEUP from the 2 and realtime polling from
				// the 3. No entries, or only level 0, give RTC and no realtime polling.
				if (realtimeLevel == 1) {
					needRealtime = true;
					needWakeUp = true;
				} else if (realtimeLevel == 2) {
					needWakeUp = true;
				} else if (realtimeLevel == 3) {
					needRealtime = true;
				}
			}
		} catch (Exception e) {
			// If an entry lacks realtime_level, the entries read before it still count toward the
			// flags.
			LogDispatcher.log(context, LogLevel.INFO,
					"PushUtil.updateStatus", e.toString());
		}
		// If has any app need WAKEUP, we need set RTC_WAKEUP in AlarmManager.
		if (needWakeUp) {
			LogDispatcher.log(context, LogLevel.INFO,
					"PushUtil.updateStatus",
					"Set AlarmManager.RTC_WAKEUP");
			alarmType = AlarmManager.RTC_WAKEUP;
		} else {
			LogDispatcher.log(context, LogLevel.INFO,
					"PushUtil.updateStatus",
					"Set AlarmManager.RTC, NOT wake up.");
			alarmType = AlarmManager.RTC;
		}
		realtimePoll = needRealtime;
		LogDispatcher.log(context, LogLevel.INFO,
				"PushUtil.updateStatus", "Set REALTIME_POLL="
						+ realtimePoll);
	}

	// Read the JSONArray in reg status file.
	// { sid:, pkg:, realtime_level: }
	private static JSONArray readRegStatus(Context context) {
		JSONArray json = new JSONArray();
		try {
			String fn = context.getFilesDir() + "/RegStatus.txt";
			FileInputStream fis = new FileInputStream(fn);
			byte[] buf = new byte[8192];
			// This is a single read of at most 8192 bytes. On an empty file, read returns -1 and
			// new String throws, which the catch turns into an empty array.
			int read = fis.read(buf);
			String regStatus = new String(buf, 0, read);
			fis.close();
			json = new JSONArray(regStatus);
		} catch (Exception e) {
			LogDispatcher.log(context, LogLevel.DEBUG,
					"PushUtil.readRegStatus", e.toString());
		}
		LogDispatcher.log(context, LogLevel.DEBUG,
				"PushUtil.readRegStatus", "return : " + json);
		return json;
	}

	// Save the JSONArray to reg status file.
	// And update the status.
	private static void saveRegStatus(Context context, JSONArray json) {
		String buf = json.toString();
		LogDispatcher.log(context, LogLevel.DEBUG,
				"PushUtil.saveRegStatus", buf);
		try {
			String fn = context.getFilesDir() + "/RegStatus.txt";
			FileOutputStream output = new FileOutputStream(fn);
			output.write(buf.getBytes());
			output.close();
		} catch (Exception e) {
			LogDispatcher.log(context, LogLevel.DEBUG,
					"PushUtil.saveRegStatus", e.toString());
		}
		// Runs even when the write failed, so the caches follow the array passed in rather than
		// the file.
		updateStatus(context, json);
	}
}
