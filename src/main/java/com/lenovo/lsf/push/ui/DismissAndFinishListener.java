/*
 * Dialog-button handler that dismisses the dialog and then finishes the display activity,
 * whichever button was pressed.
 */
package com.lenovo.lsf.push.ui;

import android.content.DialogInterface;

class DismissAndFinishListener implements DialogInterface.OnClickListener {
    final DisplayActivity activity;

    DismissAndFinishListener(DisplayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        // Dismissing first lets the dialog close before its owning activity's window goes away.
        dialog.dismiss();
        activity.finish();
    }

}
