/*
 * Holds process-wide push settings and shutdown logic in static state. onCreate loads the log
 * switch from the "pushlog" preferences, and setLogEnabled writes it back and updates the cached
 * flag. Once its guard and the all-registered check pass, exitIfNeeded resets the daily poll
 * counter and, when the registry table is empty, starts a single delayed kill thread through
 * startKillThread. resetDayPollCount keeps a per-day counter in its own preferences file and
 * zeroes it once per calendar date.
 */
package com.lenovo.lsf.push;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.lsf.push.db.PushDao;
import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.sdac.RegistrationState;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PushApplication extends Application {
	private static boolean logEnabled = false;
	/**
	 * Holds the running KillProcessThread, and a non-null value stops another kill thread from
	 * starting.
	 */
	static Thread killThread = null;

	public static boolean isLogEnabled() {
		return logEnabled;
	}

	public static void setLogEnabled(Context context, boolean enableLog) {
		SharedPreferences settings = context.getSharedPreferences("pushlog", Context.MODE_PRIVATE);
		// commit writes synchronously, so the value is stored before the cached flag changes.
		settings.edit().putBoolean("enablelog", enableLog).commit();
		logEnabled = enableLog;
		LogDispatcher.log(context, LogLevel.DEBUG,
				"PushApplication.setEnableLog", "ENABLELOG:" + logEnabled);
	}

	public static void exitIfNeeded(Context context) {
		if (RegistrationState.isEnabled(context)
				&& ("true".equalsIgnoreCase("false"))) {
			boolean flag = RegistrationState.isAllRegistered(context);
			LogDispatcher
					.log(context, LogLevel.DEBUG,
							"PushApplication.isNeedExit", "sdacAllRegistered:"
									+ flag);
			if (flag) {
				resetDayPollCount(context);
				// Creating a PushDao opens the shared database on first use and restores the
				// registry from system settings, so isEmpty also counts restored rows.
				PushDao dao = new PushDao(context);
				boolean empty = dao.isEmpty();
				LogDispatcher.log(context, LogLevel.DEBUG,
						"PushApplication.isNeedExit", "isEmpty:" + empty);
				if (empty) {
					startKillThread(context);
				}
			}
		}
	}

	/**
	 * Synchronized on the class so two callers can't both see killThread as null and start two
	 * threads.
	 */
	private static synchronized void startKillThread(Context context) {
		if (killThread == null) {
			killThread = new KillProcessThread(context);
			killThread.start();
		}
	}

	/**
	 * Compares today's date, formatted as yyyy-MM-dd in the default time zone, with the stored
	 * date of the last reset. Example: a call late in the day and another just after midnight give
	 * different strings, so the second call zeroes the count, while a second call on the same day
	 * only logs.
	 */
	public static void resetDayPollCount(Context context) {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String presentDate = sdf.format(date);

		SharedPreferences preferences = context.getSharedPreferences(
				"day_poll_count_share_preferences", MODE_PRIVATE);
		String lastCleanDate = preferences.getString("last_clean_day_poll_count_date",
				"");
		if (!(lastCleanDate.equals(presentDate))) {
			LogDispatcher
					.log(context,
							LogLevel.INFO,
							"PushApplication.resetDayPollCount",
							"currentDate:"
									+ presentDate
									+ ",lastPollDate:"
									+ lastCleanDate
									+ " begin to start clean day poll count !!!");
			SharedPreferences.Editor dayPreferencesEditor = preferences.edit();
			dayPreferencesEditor.putLong("day_poll_count", 0);
			dayPreferencesEditor.putString("last_clean_day_poll_count_date",
					presentDate);
			// The count and the date go in one edit, so they are stored together.
			dayPreferencesEditor.commit();
		} else {
			LogDispatcher
					.log(context,
							LogLevel.INFO,
							"PushApplication.resetDayPollCount",
							"currentDate:"
									+ presentDate
									+ ",lastPollDate:"
									+ lastCleanDate
									+ " same day, discard clean day poll count !!!");
		}
	}

	public void onCreate() {
		super.onCreate();
		SharedPreferences settings = getSharedPreferences("pushlog", Context.MODE_PRIVATE);
		// The default is false, so logging stays off until setLogEnabled has stored true.
		logEnabled = settings.getBoolean("enablelog", false);
	}

}
