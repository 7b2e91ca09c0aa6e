/*
 * Wraps one UpgradeReceiver.dispatchAction call with its action, context and intent captured, so
 * it can be handed to any thread or executor and run later.
 */
package com.lenovo.lsf.upgrade;

import android.content.Context;
import android.content.Intent;

class ReceiverTask implements Runnable {
    final UpgradeReceiver receiver;
    final String action;
    final Context context;
    final Intent intent;

    ReceiverTask(UpgradeReceiver receiver, String action, Context context, Intent intent) {
        this.receiver = receiver;
        this.action = action;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        receiver.dispatchAction(action, context, intent);
    }
}
