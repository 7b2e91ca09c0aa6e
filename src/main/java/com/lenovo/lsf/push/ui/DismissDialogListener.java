/*
 * Dialog-button handler that only dismisses the dialog and leaves the display activity running.
 */
package com.lenovo.lsf.push.ui;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final DisplayActivity activity;

    DismissDialogListener(DisplayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
    }
}
