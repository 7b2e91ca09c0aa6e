/*
 * Runs on the upgrader's handler once SUS reports the download complete. It reschedules the next
 * check, confirms the downloaded file sits directly inside the download directory, and opens its
 * permissions. It then hands the file to SUS for installation together with the upgrader's
 * listener.
 */
package com.lenovo.lsf.upgrade;

import com.lenovo.lps.sus.SUS;
import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

import java.io.File;

class InstallTask implements Runnable {

	final SusUpgradeListener listener;

	InstallTask(SusUpgradeListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			LogDispatcher.log(listener.upgrader.context, LogLevel.DEBUG,
					"SUSUpgrade.mLsn", "setNextUpgradeDate");
			// Rescheduling comes first, so the next check moves out by the interval even if the
			// install below fails.
			UpgradeManager.setNextUpgradeDate(listener.upgrader.context);

			File downloadDir = new File(listener.upgrader.downloadPath);
			File apkFile = new File(downloadDir, listener.upgrader.fileName);
			String dirPath = downloadDir.getCanonicalPath();
			// The trailing separator stops a sibling such as /data/x/cacheOther from passing a
			// prefix test against /data/x/cache.
			if (!apkFile.getCanonicalPath().startsWith(dirPath + File.separator)) {
				LogDispatcher.log(listener.upgrader.context, LogLevel.ERROR,
						"SUSUpgrade.mLsn", "invalid file: " + listener.upgrader.fileName);
				return;
			}
			String filePath = listener.upgrader.downloadPath + File.separator
					+ listener.upgrader.fileName;
			// The file becomes readable and executable by everyone, while write access stays with
			// the owner only.
			apkFile.setReadable(true, false);
			apkFile.setWritable(true, true);
			apkFile.setExecutable(true, false);

			SUS.installAppExt(this.listener.upgrader.context, filePath,
					listener.upgrader.context.getPackageName(),
					this.listener.upgrader.susListener, 1);
		} catch (Exception e) {
			LogDispatcher.log(listener.upgrader.context, LogLevel.DEBUG,
					"SUSUpgrade.mLsn", e.toString());
			e.printStackTrace();
		}

	}

}
