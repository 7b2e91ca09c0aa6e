package com.lenovo.lsf.push.ui;

import android.content.DialogInterface;

/**
 * Dialog button that asks the activity to send the download broadcast.
 */
class FirstActionClickListener implements DialogInterface.OnClickListener {
    final DisplayActivity activity;

    FirstActionClickListener(DisplayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        activity.sendDownloadBroadcast();
    }
}
