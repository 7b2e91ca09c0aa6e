package com.lenovo.lsf.upgrade;

class UpgradeCheckListener implements UpgradeCallback {
    final UpgradeCheckThread checkThread;

    UpgradeCheckListener(UpgradeCheckThread upgradecheckthread) {
        checkThread = upgradecheckthread;
    }

    @Override
    public void onComplete() {
    }
}
