/*
 * Runs on the upgrader's handler after a successful version query. It records in shared
 * preferences that an upgrade was requested, then asks SUS to download the package. The download
 * uses the fields parsed from the query response and the file name already stored on the upgrader.
 */
package com.lenovo.lsf.upgrade;

import com.lenovo.lps.sus.SUS;
import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

class DownloadTask implements Runnable {

	final String url;
	final long size;
	final String packageName;
	final String channelKey;
	final String packageId;
	final SusUpgradeListener listener;

	DownloadTask(SusUpgradeListener listener, String url, long size,
			String packageName, String channelKey, String packageId) {
		this.listener = listener;
		this.url = url;
		this.size = size;
		this.packageName = packageName;
		this.channelKey = channelKey;
		this.packageId = packageId;
	}

	@Override
	public void run() {

		try {
			
			// mark upgrade request (1) before starting the download
			LogDispatcher.log(listener.upgrader.context, LogLevel.INFO, "SUSUpgrade.mLsn", "Set UPGRADE_REQ=1");
			// commit() writes synchronously, so the flag is on disk before the download starts;
			// UpgradeManager.checkUpgrade reads it, and UpgradeManager.prefs must already have
			// been loaded there.
			UpgradeManager.prefs.edit().putInt("upgrade_req",1).commit();
					
			LogDispatcher.log(listener.upgrader.context, LogLevel.DEBUG,
					"SUSUpgrade.mLsn", "Post SUS.downloadApp");
			SUS.downloadApp(listener.upgrader.context, url, listener.upgrader.fileName,
					size, packageName, channelKey, this.packageId);

		} catch (Exception e) {
			LogDispatcher.log(listener.upgrader.context, LogLevel.DEBUG, "SUSUpgrade.mLsn",
					e.toString());
			e.printStackTrace();
		}
	}

}
