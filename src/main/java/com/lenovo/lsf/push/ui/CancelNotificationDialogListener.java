/*
 * Dialog-button counterpart of the view click handler: it dismisses the dialog, runs the
 * activity's download-click handling, then broadcasts a cancel-notification intent carrying the
 * activity's message id.
 */
package com.lenovo.lsf.push.ui;

import android.content.DialogInterface;
import android.content.Intent;

class CancelNotificationDialogListener implements DialogInterface.OnClickListener {
    final DisplayActivity activity;

    CancelNotificationDialogListener(DisplayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
        activity.handleDownloadClick();
        Intent msg = new Intent();
        msg.setAction("com.lenovo.lsf.intent.CANCEL_NOTIFICATION");
        msg.putExtra("messageFBID", activity.messageFbid);
        // The broadcast goes through the activity, since a dialog callback has no view to supply a
        // context.
        activity.sendBroadcast(msg);
    }

}
