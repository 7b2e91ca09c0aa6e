/*
 * Downloads each upgrade APK from its URL key under the name md5(url)+".apk", then installs
 * through ApkInstaller when no upgrade directory is available. When a directory exists, the
 * download is delegated by broadcasting a start-download intent and nothing is installed here.
 * Otherwise this thread fetches the file over HTTP into the app's files directory itself. After
 * each item, its value is set to the save directory, which ApkInstaller reads back. The list
 * constructor is used by UpgradeCheckThread; the single-URL one can show a toast and uses the
 * installer screen.
 */
package com.lenovo.lsf.upgrade;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.service.PackageIntentHelper;
import com.lenovo.lsf.push.stat.vo.AppInstall;
import com.lenovo.lsf.push.support.PushWakeLock;
import com.lenovo.lsf.push.ui.ResourcesManager;
import com.lenovo.lsf.upgrade.bean.UpgradeDetail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UpgradeDownloadThread extends Thread {
	private final UpgradeCallback listener;
	private final Context context;
	private final List apkList;
	/**
	 * Remembers the last APK name, so a download under a different name first removes the previous
	 * one through ResourcesManager.
	 */
	private final String prefKey = "last_upgrade_apk_name";
	/**
	 * Only the single-URL constructor can set this. It shows a toast at construction and routes
	 * installation to openInstallers instead of installApks.
	 */
	private boolean showToast = false;
	AppInstall appInfo;

	public UpgradeDownloadThread(Context ctx, List list, UpgradeCallback callback) {
		context = ctx;
		apkList = list;
		listener = callback;
	}

	public UpgradeDownloadThread(Context ctx, String url, boolean show,
			AppInstall appInstall) {
		context = ctx;
		showToast = show;
		appInfo = appInstall;
		// This item has only a key. downloadApks fills in its value before installation reads it.
		apkList = new ArrayList();
		UpgradeDetail detail = new UpgradeDetail();
		detail.setKey(url);
		apkList.add(detail);
		listener = new UpgradeDownloadListener(this);
		// Toast.makeText runs on the calling thread, which therefore needs a Looper, such as the
		// main thread.
		if (showToast)
			Toast.makeText(context, "\u4E0B\u8F7D\u4E2D\uFF0C\u8BF7\u7A0D\u540E...",
					Toast.LENGTH_SHORT).show();
	}

	@Override
	public void run() {
		// Acquired before any work and released in finally, so it is dropped even when downloading
		// throws.
		PushWakeLock.acquire(context,
				"APP_INSTALL_INTENT_SERVICE_WAKE_LOCK", 180);
		try {
			Log.i("UpgradeDownloadThread", "upgrade downloadApk");
			downloadApks(context, apkList);
			// A null directory means this thread wrote the files itself, so they can be installed
			// now. Otherwise only a broadcast was sent and no install happens here.
			if (UpgradeTools.getUpgradeDir() == null) {
				Log.i("UpgradeDownloadThread",
						"sdcard is unavailable,install apk by self");
				if (showToast)
					ApkInstaller.getInstance(context, appInfo).openInstallers(
							apkList);
				else
					ApkInstaller.getInstance(context, appInfo).installApks(
							apkList);
			} else {
				Log.i("UpgradeDownloadThread",
						"sdcard is available,install apk by downloadmanager");
			}
		} catch (Exception e) {
			Log.e("UpgradeDownloadThread", e.getMessage());
		} finally {
			PushWakeLock.release(context,
					"APP_INSTALL_INTENT_SERVICE_WAKE_LOCK");
		}
	}

	void downloadApks(Context ctx, List appList) {
		File storageDirectory = null;
		for (Iterator iterator = appList.iterator(); iterator.hasNext();) {
			UpgradeDetail appDetail = (UpgradeDetail) iterator.next();
			String url = appDetail.getKey();
			String apkName = (new StringBuilder()).append(
					UpgradeTools.md5(url)).append(".apk").toString();
			// prefs is a shared static in UpgradeManager. Loading it here is what also lets
			// postRequest record its upgrade_req flag later.
			UpgradeManager.prefs = ctx.getSharedPreferences(
					UpgradeManager.settingsFileName, Context.MODE_PRIVATE);
			String lastAPKName = UpgradeManager.prefs.getString(
					prefKey, "");
			LogDispatcher.log(ctx, LogLevel.INFO,
					"UpgradeDownloadThread.downloadApk", "lastAPKName:"
							+ lastAPKName);
			// If the saved name is "a.apk" and the current one is "b.apk", "a.apk" is removed
			// before "b.apk" is saved. An empty saved name or the same name skips removal. In a
			// multi-item list, each name replaces the previous one, so only the last is
			// remembered.
			if (!"".equals(lastAPKName) && !apkName.equals(lastAPKName)) {
				LogDispatcher.log(ctx, LogLevel.INFO,
						"UpgradeDownloadThread.downloadApk",
						"begin to clear last upgrade apk cache");
				ResourcesManager.getInstance(ctx).removeDownload(lastAPKName);
			}
			UpgradeManager.prefs.edit().putString(prefKey, apkName).commit();
			LogDispatcher.log(ctx, LogLevel.INFO,
					"UpgradeDownloadThread.downloadApk", "apkName:" + apkName
							+ " is saved!!!");
			storageDirectory = UpgradeTools.getUpgradeDir();
			String filePath = null;
			if (storageDirectory != null) {
				// The mkdirs result is only logged; the broadcast goes out with this path either
				// way.
				if (!storageDirectory.exists())
					Log.i("create storageDirectory ret:",
							(new StringBuilder()).append(
									storageDirectory.mkdirs()).toString());
				filePath = storageDirectory.getAbsolutePath();
				LogDispatcher.log(ctx, LogLevel.INFO,
						"UpgradeDownloadThread.downloadApk",
						"sdcard is avaliable,filePath:" + filePath
								+ ",apkName:" + apkName);
				Log.v("UpgradeDownloadThread", "upgrade begin dowload...");
				Intent downloadIntent = new Intent(
						"com.lenovo.les.device.intent.action.ACTION_START_DOWNLOAD");
				PackageIntentHelper.withPackageName(ctx, downloadIntent);
				downloadIntent.putExtra("url", url);
				downloadIntent.putExtra("title", apkName);
				downloadIntent
						.putExtra("filepath", (new StringBuilder()).append(
								filePath).append(File.separator).append(apkName)
								.toString());
				// The filepath extra is the directory plus separator plus name, the same path
				// ApkInstaller rebuilds from value + "/" + name.
				ctx.sendBroadcast(downloadIntent);

			} else {
				LogDispatcher
						.log(ctx, LogLevel.INFO,
								"UpgradeDownloadThread.downloadApk",
								"sdcard unavaliable，download file to data/data");
				filePath = ctx.getFilesDir().getAbsolutePath();
				InputStream input = null;
				FileOutputStream fos = null;
				int responseCode = 0;
				int contentLen = 0;
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) (new URL(url))
							.openConnection();
					connection.setConnectTimeout(30000);
					responseCode = connection.getResponseCode();
					contentLen = connection.getContentLength();
					LogDispatcher.log(ctx, LogLevel.INFO,
							"UpgradeDownloadThread.downloadApk", "contentLen:"
									+ contentLen);
					// A 206 partial response is also accepted, and its body is written to the file
					// as is.
					if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
						input = connection.getInputStream();
						// openFileOutput without the append mode truncates any earlier file of
						// this name, so a new download replaces the old bytes instead of adding to
						// them.
						fos = ctx.openFileOutput(apkName, Context.MODE_WORLD_READABLE);
						int k = 0;
						byte buff[] = new byte[1024];
						while ((k = input.read(buff)) != -1) {
							fos.write(buff, 0, k);
						}
					} else {
						Log.v("UpgradeDownloadThread", "response code is:"
								+ responseCode);
					}
				} catch (Exception e) {
					Log.v("UpgradeDownloadThread", e.getMessage());
				} finally {
					try {
						if (fos != null)
							fos.close();
					} catch (IOException e) {
					}
					try {
						if (input != null)
							input.close();
					} catch (IOException e) {
					}
					if (connection != null)
						connection.disconnect();
				}
			}
			// This runs for both branches and replaces the server's desc with the directory, which
			// ApkInstaller and openInstallers use to find the file.
			appDetail.setValue(filePath);
		}

		// Called once after all items. Both listener classes shown have an empty onComplete.
		if (listener != null)
			listener.onComplete();
	}

}
