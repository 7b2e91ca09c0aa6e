/*
 * Forwards a dialog button press to the activity, ignoring which dialog and button it came from;
 * the activity does the sending.
 */
package com.lenovo.lsf.push.ui;

import android.content.DialogInterface;

/**
 * Dialog button that asks the activity to send the download broadcast.
 */
class StartDownloadClickListener implements DialogInterface.OnClickListener {
    final DisplayActivity activity;

    StartDownloadClickListener(DisplayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        activity.sendDownloadBroadcast();
    }
}
