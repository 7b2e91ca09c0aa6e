/*
 * Of its constructor arguments this task keeps only the title, which it shows as a short toast.
 */
package com.lenovo.lsf.push.ui;

import android.widget.Toast;

/** On the main thread: tells the user that the download of a message's app has started. */
class DownloadStartNotifyTask implements Runnable {
	private final ResourcesManager manager;
	private final String title;

	DownloadStartNotifyTask(ResourcesManager manager, String title, String messagebodyUrl, String filePath,
			String messageFBId) {
		this.manager = manager;
		this.title = title;
	}

	@Override
	public void run() {
		// A download without a title shows nothing.
		if (title != null) {
			Toast.makeText(manager.context, title, Toast.LENGTH_SHORT).show();
		}
	}
}
