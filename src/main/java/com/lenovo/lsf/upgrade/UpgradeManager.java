/*
 * Keeps the schedule for upgrade checks as a day number since the epoch. The date is cached in
 * nextUpgradeDate and persisted under lsf_upgradedate, with the interval under lsf_intervaldate.
 * checkUpgrade decides from that date, the upgrade_req flag and an installed package whether to
 * call startUpgrade, which keeps at most one live SusUpgrader. Date-change and boot broadcasts
 * shift or rebase the date, and a finished download reschedules it through setNextUpgradeDate.
 * prefs is static state that other classes read after these methods load it.
 */
package com.lenovo.lsf.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class UpgradeManager {
	public static SharedPreferences prefs;
	private static long nextUpgradeDate = 0;
	/**
	 * Days are whole UTC days since the epoch: milliseconds divided by 24, 3600 and 1000.
	 */
	private static long lastCheckDay = System.currentTimeMillis() / 24 / 3600
			/ 1000;
	public static String settingsFileName = "lsf_upgrade_settings";

	public static UpgradeCheckThread upgradeCheckThread = null;

	public static SusUpgrader susUpgrader = null;


	private static AtomicInteger sequence = new AtomicInteger(1);
	/**
	 * Hands out 1 through 256; the call that draws 257 replaces the counter with a new one
	 * starting at 1 and itself returns 1.
	 */
	public static int nextSequence() {
		int s = sequence.getAndIncrement();
		if (s > 256)
			sequence = new AtomicInteger(1);
		else
			return s;
		return 1;
	}
	
	private static SharedPreferences getPrefs(Context context){
		prefs = context.getSharedPreferences(settingsFileName,
					Context.MODE_PRIVATE);
		
		return prefs;
	}

	public static synchronized void checkUpgrade(Context context) {
		prefs = getPrefs(context);
		
		boolean needToUpdate = false;
		long newCurrentDateDays = System.currentTimeMillis() / 24 / 3600 / 1000;
		LogDispatcher.log(context, LogLevel.INFO,
				"UpgradeAPKManager.checkUpgrade", "nextUpgradeDate:"
						+ nextUpgradeDate);
		// Zero means the date is not yet loaded in this process. If the stored value is also zero,
		// the first check is scheduled interval days ahead: day 19000 with the default of 7 gives
		// 19007.
		if (nextUpgradeDate == 0) {
			int intervalTime = prefs.getInt("lsf_intervaldate", 7);
			nextUpgradeDate = prefs.getLong("lsf_upgradedate", 0);
			LogDispatcher.log(context, LogLevel.INFO,
					"UpgradeAPKManager.checkUpgrade", "nextUpgradeDate:"
							+ nextUpgradeDate + "|intervalDate:" + intervalTime);
			if (nextUpgradeDate == 0) {
				nextUpgradeDate = newCurrentDateDays + intervalTime;
				saveUpgradeDate(context, nextUpgradeDate);
			}
		}
		
		int upgradeReq = prefs.getInt("upgrade_req", 0);

		if (newCurrentDateDays >= nextUpgradeDate) {
			LogDispatcher.log(context, LogLevel.INFO,
					"UpgradeAPKManager.checkUpgrade",
					"newCurrentDateDays>=nextUpgradeDate");
			needToUpdate = true;
		} else {
			// Before the due date, checking is skipped only while no upgrade was requested and
			// com.lenovo.leos.pushengine is installed; any other case upgrades now.
			if (upgradeReq == 0
					&& isPackageInstalled(context, "com.lenovo.leos.pushengine"))
				LogDispatcher.log(context, LogLevel.INFO,
						"UpgradeAPKManager.checkUpgrade",
						"upgrade_req:0 and installed:com.lenovo.leos.pushengine");
			else
				needToUpdate = true;
		}
		if (needToUpdate)
			startUpgrade(context);
	}

	public static synchronized void startUpgrade(Context context) {
		LogDispatcher.log(context, LogLevel.INFO,
				"UpgradeAPKManager.startUpgrade", "start upgrade");

		// A running upgrader is left alone; isRunning also ends one older than ten minutes, which
		// lets a new upgrader replace it.
		if (susUpgrader == null || !susUpgrader.isRunning()) {

			prefs = getPrefs(context);
			susUpgrader = new SusUpgrader("SUSUpgrade-" + nextSequence(), context);
			susUpgrader.startUpgrade();
		}
	}

	public static void advanceUpgradeDate(Context context, long diffDays) {
		prefs = getPrefs(context);
		
		nextUpgradeDate = prefs.getLong("lsf_upgradedate", 0);
		LogDispatcher.log(context, LogLevel.INFO,
				"UpgradeAPKManager.setNextUpgradeDays", "nextUpgradeDate:"
						+ nextUpgradeDate);
		// A zero stored date means no schedule exists yet, so nothing is shifted.
		if (nextUpgradeDate != 0) {
			Log.v("upgrade", "date change");
			nextUpgradeDate += diffDays;
			saveUpgradeDate(context, nextUpgradeDate);

		}
	}

	public synchronized static void setIntervalDate(Context context,
			int intervalDate) {
		try {
			prefs = getPrefs(context);
			
			prefs.edit().putInt("lsf_intervaldate", intervalDate).commit();
		} catch (Exception e) {
			e.printStackTrace();
			LogDispatcher.log(context, LogLevel.INFO,
					"UpgradeAPKManager.setIntervalDate", "intervalTime:"
							+ intervalDate);
		}
	}

	public synchronized static void setNextUpgradeDate(Context context) {
		// Uses prefs without reloading it, so an earlier call such as startUpgrade must already
		// have set it.
		int days = prefs.getInt("lsf_intervaldate", 7);
		LogDispatcher.log(context, LogLevel.INFO,
				"UpgradeAPKManager.setNextUpgradeDate", "nextUpgrade after "
						+ days + " days");
		nextUpgradeDate = days
				+ (int) (System.currentTimeMillis() / 24 / 3600 / 1000);
		saveUpgradeDate(context, nextUpgradeDate);
	}

	public static void checkDateChange(Context context) {
		long newCurrentDateDays = System.currentTimeMillis() / 24 / 3600 / 1000;
		// A one-day step is the normal midnight change and leaves the schedule alone; any other
		// jump shifts it by the full difference. For example, a last day of 100 and a current day
		// of 103 move the date 3 days later, and a clock set back to 98 moves it 2 days earlier.
		if (newCurrentDateDays != lastCheckDay + 1) {
			long diffDays = newCurrentDateDays - lastCheckDay;
			advanceUpgradeDate(context, diffDays);
		}
		lastCheckDay = newCurrentDateDays;
	}

	public static void resetLastCheckDay() {
		lastCheckDay = System.currentTimeMillis() / 24 / 3600 / 1000;
	}

	public synchronized static void saveUpgradeDate(Context context,
			long upgradeDate) {
		try {
			prefs = getPrefs(context);
			prefs.edit().putLong("lsf_upgradedate", upgradeDate).commit();
		} catch (Exception e) {
			e.printStackTrace();
			LogDispatcher.log(context, LogLevel.INFO,
					"UpgradeAPKManager.setNextUpgradeDate",
					"date change, nextUpgradeDate:" + upgradeDate);
		}
	}

	// check whether an application named with packageName exists or not
	public static boolean isPackageInstalled(Context context, String packageName) {
		final PackageManager pm = context.getPackageManager();
		List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
		for (PackageInfo packageInfo : packageInfos) {
			if (packageInfo.packageName.equals(packageName)) {
				LogDispatcher.log(context, LogLevel.INFO,
						"UpgradeAPKManager.isPackageInstalled",
						"targetPackageName:" + packageName
								+ " is exist,return true");
				return true;
			}
		}
		LogDispatcher.log(context, LogLevel.INFO,
				"UpgradeAPKManager.isPackageInstalled", "targetPackageName:"
						+ packageName + " is not exist,return false");
		return false;
	}

}
