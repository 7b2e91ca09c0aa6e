/*
 * First step of a message's APK download. When ResourcesManager already has a file for the url,
 * the installer opens it at once; otherwise the callback queues the download and a start toast is
 * posted. Any exception, including one from the installer, ends in the error notification.
 */
package com.lenovo.lsf.push.ui;

import java.io.File;

/** Installs an APK already downloaded from the url, or starts its download; a failure posts a retry notification. */
class DownloadTask implements Runnable {
	private final ResourcesManager manager;
	private final String url;
	private final String title;
	private final String filePath;
	private final String fbid;

	DownloadTask(ResourcesManager manager, String url, String title, String filePath, String fbid) {
		this.manager = manager;
		this.url = url;
		this.title = title;
		this.filePath = filePath;
		this.fbid = fbid;
	}

	@Override
	public void run() {
		try {
			File exist = manager.findExistingTask(url);
			if (exist != null) {
				CompleteDownloadTask.install(manager, exist.getPath(), fbid);
			} else {
				manager.callback.enqueueDownload(url, title, filePath, fbid);
				manager.postDownloadStart(title, url, filePath, fbid);
			}
		} catch (Exception e) {
			manager.postErrorNotification(title, url, filePath, fbid, url);
		}
	}
}
