/*
 * Walks every download the system DownloadManager lists and removes each one whose title equals
 * the name or whose local file has exactly that name, deleting the file as well.
 */
package com.lenovo.lsf.push.ui;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/** Removes the downloads whose title or file name is the given name, with their files. */
class DeleteResourcesTask implements Runnable {
	private final ResourcesManager manager;
	private final String name;

	DeleteResourcesTask(ResourcesManager manager, String name) {
		this.manager = manager;
		this.name = name;
	}

	@Override
	public void run() {
		// A query with no filter lists all downloads.
		Cursor c = manager.downloadManager.query(new DownloadManager.Query());
		while (c != null && c.moveToNext()) {
			String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			String path = localUri == null ? null : Uri.parse(localUri).getPath();
			// Matching on the separator plus the name keeps "a.apk" from matching "data.apk".
			if (name.equals(c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)))
					|| (path != null && path.endsWith(File.separator + name))) {
				manager.downloadManager.remove(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
				if (path != null) {
					new File(path).delete();
				}
			}
		}
		if (c != null) {
			c.close();
		}
	}
}
