/*
 * Passes both download callbacks straight to ResourcesManager; retryDownload starts nothing itself
 * but posts the error notification through notifyDownloadError.
 */
package com.lenovo.lsf.push.ui;

import android.content.Context;

/** Starts a message's APK download, and on failure offers a retry notification. */
class AppInstallListener implements DownloadCallback {
	private final ResourcesManager manager;

	AppInstallListener(ResourcesManager manager, Context context) {
		this.manager = manager;
	}

	@Override
	public void enqueueDownload(String messagebodyUrl, String title, String filePath, String messageFBId) {
		manager.startDownload(messagebodyUrl, title, filePath, messageFBId);
	}

	@Override
	public void retryDownload(String messagebodyUrl, String title, String filePath, String messageFBId) {
		// notifyDownloadError takes the title before the url, the reverse of this callback's
		// order.
		manager.notifyDownloadError(title, messagebodyUrl, filePath, messageFBId);
	}
}
