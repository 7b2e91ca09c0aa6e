package com.lenovo.lsf.push.ui;

import android.content.DialogInterface;

/**
 * Closes only the dialog; the activity stays open.
 */
class DismissClickListener implements DialogInterface.OnClickListener {
    final DisplayActivity activity;

    DismissClickListener(DisplayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
    }
}
