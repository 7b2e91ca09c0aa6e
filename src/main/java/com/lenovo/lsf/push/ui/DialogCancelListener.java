/*
 * Ends the display activity when a dialog is cancelled rather than closed by one of its buttons.
 */
package com.lenovo.lsf.push.ui;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final DisplayActivity activity;

    DialogCancelListener(DisplayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        activity.finish();
    }
}
