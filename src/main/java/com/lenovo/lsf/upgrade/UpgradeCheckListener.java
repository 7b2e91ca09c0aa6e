/*
 * No-op callback that UpgradeCheckThread gives its download thread, so completion triggers
 * nothing.
 */
package com.lenovo.lsf.upgrade;

class UpgradeCheckListener implements UpgradeCallback {
    final UpgradeCheckThread checkThread;

    UpgradeCheckListener(UpgradeCheckThread checkThread) {
        this.checkThread = checkThread;
    }

    @Override
    public void onComplete() {
    }
}
