package com.lenovo.lsf.upgrade;

import android.content.Context;
import android.content.Intent;

class ReceiverTask implements Runnable {
    final UpgradeReceiver receiver;
    final String action;
    final Context context;
    final Intent intent;

    ReceiverTask(UpgradeReceiver upgradereceiver, String s, Context context1, Intent intent1) {
        receiver = upgradereceiver;
        action = s;
        context = context1;
        intent = intent1;
    }

    @Override
    public void run() {
        receiver.dispatchAction(action, context, intent);
    }
}
