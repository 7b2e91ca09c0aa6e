package com.lenovo.lsf.upgrade;

class UpgradeDownloadListener implements UpgradeCallback {
    final UpgradeDownloadThread downloadThread;

    UpgradeDownloadListener(UpgradeDownloadThread upgradedownloadthread) {
        downloadThread = upgradedownloadthread;
    }

    @Override
    public void onComplete() {
    }
}
