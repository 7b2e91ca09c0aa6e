/*
 * Handles internal APP_INSTALL and ENGINE_UPGRADE requests. It reads the target package, version
 * and download URL from the extras and compares the installed versionCode with the requested one.
 * When the installed version is older, it starts an UpgradeDownloadThread. Every accepted request
 * also records an AppInstall entry in the shared AbstractData.appInstallMap, keyed by package
 * name, whether or not a download began. setServiceClass redirects a caller's intent to this class
 * only when running inside the device package.
 */
package com.lenovo.lsf.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.receiver.PushReceiverAware;
import com.lenovo.lsf.push.stat.AbstractData;
import com.lenovo.lsf.push.stat.vo.AppInstall;
import com.lenovo.lsf.upgrade.UpgradeDownloadThread;

public class AppInstallService extends Service {
	
	public AppInstallService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogDispatcher.log(this, LogLevel.INFO, "AppInstallService.onCreate",
				"AppInstallService instance has been created !!!");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogDispatcher.log(this, LogLevel.INFO, "AppInstallService.onDestroy",
				"AppInstallService instance has been destroyed !!!");
	}

	/**
	 * Points the intent at this service only when the context belongs to the device package;
	 * otherwise the intent comes back unchanged, and it is always the same object that was passed
	 * in.
	 */
	public static Intent setServiceClass(Context context, Intent intent) {
		if (PushReceiverAware.isCurrentPackage(context, "com.lenovo.lsf.device")){
			intent.setClass(context, AppInstallService.class);
		}
		return intent;
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			try {
				String action = intent.getAction();
				String invokerPackageName = intent.getStringExtra("packageName");
				String currentPackageName = this.getPackageName();

				LogDispatcher.log(this, LogLevel.INFO, "AppInstallService.onStartCommand", 
						"invokerPackageName:" + invokerPackageName 
						+ ",currentPackageName:" + currentPackageName
						+ ",action:" + action);

				// 判断是否本Service Package要求的启钛,如果不是,则不处理
				if (currentPackageName.equals(invokerPackageName)) {

					// A null action throws here and is caught by the outer handler, which logs it.
					if (action.equals("com.lenovo.lsf.intent.internal.APP_INSTALL") || action.equals("com.lenovo.lsf.intent.internal.ENGINE_UPGRADE")) {

						Bundle bundle = intent.getExtras();
						String lastVer = bundle.getString("lastver");
						String packName = bundle.getString("packname");
						String url = bundle.getString("url");
						boolean visible = bundle.getBoolean("visible");
						boolean active = bundle.getBoolean("active");
						AppInstall appInstall = new AppInstall();
						appInstall.setMessageFBID(bundle.getString("messagefbid"));
						appInstall.setTargetVersion(lastVer);
						appInstall.setPackageName(packName);
						appInstall.setNeedActive(active);
						LogDispatcher.log(this, LogLevel.INFO, "AppInstallService.onStartCommand", 
								"messageFBID:" + bundle.getString("messagefbid") 
								+ " packname:" + packName 
								+ " url:" + url 
								+ " visible:" + visible 
								+ " lastver:" + lastVer);

						// These defaults make a missing package look older than any request: if
						// getPackageInfo throws, version stays -1 and targetVersion stays 0, so -1
						// < 0 starts a download. If the package is installed (say 12) but lastver
						// does not parse, targetVersion stays 0 and nothing downloads; with
						// lastver "15" the compare 12 < 15 starts one.
						int version = -1;
						int targetVersion = 0;

						try {
							version = this.getPackageManager().getPackageInfo(packName, PackageManager.GET_CONFIGURATIONS).versionCode;
							targetVersion = Integer.valueOf(lastVer);
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						try {
							LogDispatcher.log(this, LogLevel.INFO, "AppInstallService.onStartCommand", 
									"version compare, version:" + version
									+ " targetVersion:" + targetVersion);
						
							if (version < targetVersion) {
								UpgradeDownloadThread downloadThread = new UpgradeDownloadThread(this, url, visible, appInstall);
								downloadThread.start();
							} 

						} catch (Exception ex) {
							ex.printStackTrace();
						}

						// Stored even when no download ran, so the map always holds the latest
						// request per package; a repeated package name replaces the earlier entry.
						appInstall.setCurrentVersion(version + "");
						AbstractData.appInstallMap.put(packName, appInstall);
					}
				}
			} catch (Exception ex) {
				LogDispatcher.log(this, LogLevel.ERROR, "AppInstallService.onStartCommand", "Exception:" + ex.getMessage());
			}
		}

		/**
		 * should we rebroadcast the intent if we are killed?
		 */
		boolean needExist = "true".equalsIgnoreCase("false");
		if (needExist) {
			LogDispatcher.log(this, LogLevel.INFO, "AppInstallService.onStartCommand", "need exit,return START_NOT_STICKY");
			return START_NOT_STICKY;
		} else {
			return START_STICKY;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
