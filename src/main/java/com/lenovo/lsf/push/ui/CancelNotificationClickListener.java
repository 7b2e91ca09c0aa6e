/*
 * Button click handler for the display activity: it first runs the activity's download-click
 * handling, then broadcasts a cancel-notification intent.
 */
package com.lenovo.lsf.push.ui;

import android.content.Intent;
import android.view.View;

class CancelNotificationClickListener implements View.OnClickListener {
    final DisplayActivity activity;

    CancelNotificationClickListener(DisplayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.handleDownloadClick();

        Intent msg = new Intent();
        msg.setAction("com.lenovo.lsf.intent.CANCEL_NOTIFICATION");
        // The message id is read from the activity at click time, not when the listener is built.
        msg.putExtra("messageFBID", activity.messageFbid);
        view.getContext().sendBroadcast(msg);
    }
}
