/*
 * Looks up one finished download in the system DownloadManager by its id and acts on its status.
 * On success the file is recorded against the message's feedback id and opened in the package
 * installer; any other status logs the reason and posts the error notification. DownloadTask also
 * uses install, for a file already on disk.
 */
package com.lenovo.lsf.push.ui;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

import java.io.File;

/** A finished download: a successful APK is recorded and handed to the installer, a failed one gets a retry notification. */
class CompleteDownloadTask implements Runnable {
	private final ResourcesManager manager;
	private final long downloadId;

	CompleteDownloadTask(ResourcesManager manager, long downloadId) {
		this.manager = manager;
		this.downloadId = downloadId;
	}

	@Override
	public void run() {
		Cursor c = manager.downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
		try {
			// A download removed in the meantime has no row, and nothing is done.
			if (c == null || !c.moveToFirst()) {
				return;
			}
			String url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
			String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
			// The feedback id travels in the download's description column.
			String fbid = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
			String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			// The local file URI is turned into a plain path for the records and the installer; it
			// is null when the system has no file.
			String path = localUri == null ? null : Uri.parse(localUri).getPath();
			if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
				manager.recordAppDownload(path, fbid);
				install(manager, path, fbid);
			} else {
				LogDispatcher.log(manager.context, LogLevel.ERROR, "CompleteDownloadTask", "download " + downloadId + " failed: "
						+ manager.errorReason(c.getString(c.getColumnIndex(DownloadManager.COLUMN_REASON))));
				manager.postErrorNotification(title, url, path, fbid, url);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	static void install(ResourcesManager manager, String path, String fbid) {
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// The context here is the application context, not an activity, and starting an activity
		// from it needs a new task.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		manager.context.startActivity(install);
	}
}
