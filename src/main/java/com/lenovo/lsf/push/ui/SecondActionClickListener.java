package com.lenovo.lsf.push.ui;

import android.content.DialogInterface;

/**
 * Dialog button that takes the user to the Wi-Fi settings.
 */
class SecondActionClickListener implements DialogInterface.OnClickListener {
    final DisplayActivity activity;

    SecondActionClickListener(DisplayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        activity.openWifiSettings();
    }
}
