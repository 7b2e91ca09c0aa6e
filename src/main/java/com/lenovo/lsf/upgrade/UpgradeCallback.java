/*
 * Callback fired once after UpgradeDownloadThread has processed its whole list.
 */
package com.lenovo.lsf.upgrade;

public interface UpgradeCallback {
    void onComplete();
}
