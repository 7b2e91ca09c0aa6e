/*
 * Callback that holds a download thread reference and ignores completion.
 */
package com.lenovo.lsf.upgrade;

class UpgradeDownloadListener implements UpgradeCallback {
    final UpgradeDownloadThread downloadThread;

    UpgradeDownloadListener(UpgradeDownloadThread downloadThread) {
        this.downloadThread = downloadThread;
    }

    /**
     * Completion has no effect here; the stored thread is left untouched.
     */
    @Override
    public void onComplete() {
    }
}
