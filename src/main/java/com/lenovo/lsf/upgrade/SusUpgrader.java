/*
 * Runs one SUS upgrade session for the host package. startUpgrade reads the version code and the
 * SUS_CHANNEL metadata, configures SUS with the cache directory and this object's listener, and
 * fires an asynchronous latest-version query. The listener then posts download and install tasks
 * to handler and reads downloadPath and fileName from here. running marks a live session;
 * finishSus clears it and calls SUS.finish once, and isRunning ends any session older than ten
 * minutes.
 */
package com.lenovo.lsf.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.StatFs;

import com.lenovo.lps.sus.SUS;
import com.lenovo.lps.sus.SUSListener;
import com.lenovo.lsf.push.PushApplication;
import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.support.CommandThread;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SusUpgrader {

	Context context;
	String downloadPath = "";
	/**
	 * Created in startUpgrade on the calling thread, which must have a Looper; the download and
	 * install tasks run on that thread.
	 */
	Handler handler = null;
	/**
	 * Set at construction, so the ten-minute timeout counts from when this upgrader was built.
	 */
	private long startTime = System.currentTimeMillis();
	String fileName = null;
	private boolean running = false;

	public SusUpgrader(String name, Context ctx) {
		LogDispatcher.log(ctx, LogLevel.INFO, "SUSUpgrade",
				"SUSUpgrade name : " + name);
		context = ctx;
	}

	SUSListener susListener = new SusUpgradeListener(this);
	
	public void startUpgrade() {
		String channelKey = null;

		handler = new Handler();
		try {
			LogDispatcher.log(context, LogLevel.DEBUG, "SUSUpgrade.runUpgrade",
					"run");

			PackageManager packageManager = context.getPackageManager();
			final String packageName = context.getPackageName();
			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					packageName, PackageManager.GET_META_DATA);
			PackageInfo packageInfo = packageManager.getPackageInfo(
					packageName, 0);

			int versionCode = packageInfo.versionCode;
			if (appInfo.metaData != null) {
				channelKey = appInfo.metaData.getString("SUS_CHANNEL");
			}

			// set flag to disable all SUS prompts
			SUS.setAllPromptDisableFlag(true);

			LogDispatcher.log(context, LogLevel.DEBUG,
					"SUSUpgrade.runUpgrade", "packName:" + packageName
							+ "|versionCode:" + versionCode + "|channelKey:"
							+ channelKey);

			// set SUS call back listener
			SUS.setSUSListener(susListener);

			// set SUS debug mode
			SUS.setDebugModeFlag(true);

			// set SUS work directory, free space and reserved space
			downloadPath = context.getCacheDir().getAbsolutePath();
			// check free space
			StatFs stat = new StatFs(downloadPath);
			// The cast happens before the multiply so the byte count cannot overflow int. For
			// example, 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000.
			long size = (long) stat.getBlockSize() * stat.getAvailableBlocks();
			chmodFile(downloadPath);
			// 10 * 1024 * 1024 is 10,485,760 bytes.
			SUS.setDownloadPath(downloadPath, size, 10 * 1024 * 1024);

			SUS.silentUpdateEnable();

			LogDispatcher.log(context, LogLevel.DEBUG,
					"SUSUpgrade.runUpgrade", "SUS.AsyncQuery");
			SUS.AsyncQueryLatestVersionByPackageName_AutoProcessOnlyForWLAN(
					context, packageName, versionCode, channelKey,
					!PushApplication.isLogEnabled());

			// Set only after every call above succeeds; an exception leaves it false, so
			// UpgradeManager builds a fresh upgrader on the next attempt.
			running = true;
		} catch (Exception e) {
			LogDispatcher.log(context, LogLevel.ERROR,
					"SUSUpgrade.runUpgrade", e.getMessage());
			e.printStackTrace();
		}

	}

	public boolean isRunning() {
		if (running) {
			long ct = System.currentTimeMillis();
			// 10 * 60 * 1000 is 600,000 ms; past that the session is ended and false is returned.
			if ((ct - startTime) > 10 * 60 * 1000) {
				LogDispatcher.log(context, LogLevel.DEBUG, "SUSUpgrade.run",
						"SUSUpgrade timeout");
				finishSus();
			}
		}
		return running;
	}

	final void finishSus() {
		try {
			// Several listener events can reach here, and the flag makes sure SUS.finish runs at
			// most once per session.
			if (running) {
				LogDispatcher.log(context, LogLevel.DEBUG,
						"SUSUpgrade.susFinish", "Call SUS.finish");
				running = false;
				SUS.finish();
			} else {
				LogDispatcher.log(context, LogLevel.DEBUG,
						"SUSUpgrade.susFinish", "Not running");
			}
		} catch (Exception e) {
			LogDispatcher.log(context, LogLevel.ERROR, "SUSUpgrade.susFinish",
					e.getMessage());
			e.printStackTrace();
		}
	}

	final void chmodFile(String filePath) {
		StringBuffer sb = new StringBuffer();
		new CommandThread("chmod 755 " + filePath, sb, context).start();

		try {
			// Blocks the caller for one second so the command thread can run before its output in
			// sb is logged.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		LogDispatcher.log(context, LogLevel.DEBUG, "SUSUpgrade.chmod777",
				"filePath=" + filePath + ",sb:" + sb);
	}
	
	final String getDecodedField(JSONObject jo, String fieldName) {
		try {
			String value = jo.getString(fieldName);
			// Returns an empty string rather than null for a missing or empty field, so callers
			// can concatenate and log the value without null checks.
			if (value != null && value.length() > 0) {
				return URLDecoder.decode(value);
			}
		} catch (JSONException e) {
			LogDispatcher.log(context, LogLevel.ERROR, "SUSUpgrade.getString", e.toString());
		}

		return "";
	}
	



}
