/*
 * Contract for queuing a download, or retrying one, from its URL, title, file path and message id.
 */
package com.lenovo.lsf.push.ui;

interface DownloadCallback {

    void enqueueDownload(String messagebodyUrl, String title, String filePath,
            String messageFBId);
    void retryDownload(String messagebodyUrl, String title, String filePath,
            String messageFBId);
}
