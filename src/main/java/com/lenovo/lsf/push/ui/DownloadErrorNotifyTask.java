/*
 * Carries one failed download's details to the main thread and hands them to the manager's
 * callback, whose retryDownload decides what the user sees.
 */
package com.lenovo.lsf.push.ui;

/** On the main thread: a download could not start, so the user is offered a retry. */
class DownloadErrorNotifyTask implements Runnable {
	private final ResourcesManager manager;
	private final String title;
	private final String messagebodyUrl;
	private final String filePath;
	private final String messageFBId;

	DownloadErrorNotifyTask(ResourcesManager manager, String title, String messagebodyUrl, String filePath,
			String messageFBId, String downloadUrl) {
		this.manager = manager;
		this.title = title;
		this.messagebodyUrl = messagebodyUrl;
		this.filePath = filePath;
		this.messageFBId = messageFBId;
	}

	@Override
	public void run() {
		// The callback is read when the task runs, not when it is built.
		manager.callback.retryDownload(messagebodyUrl, title, filePath, messageFBId);
	}
}
