package com.lenovo.lsf.push.ui;

import android.content.DialogInterface;

/**
 * Negative button that takes the user to the Wi-Fi settings.
 */
class NegativeActionListener implements
        DialogInterface.OnClickListener {
    final DisplayActivity activity;

    NegativeActionListener(DisplayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        activity.openWifiSettings();
    }
}
