/*
 * Forwards a dialog button press to the activity, ignoring which dialog and button it came from;
 * the activity opens the settings.
 */
package com.lenovo.lsf.push.ui;

import android.content.DialogInterface;

/**
 * Dialog button that takes the user to the Wi-Fi settings.
 */
class WifiSettingsClickListener implements DialogInterface.OnClickListener {
    final DisplayActivity activity;

    WifiSettingsClickListener(DisplayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        activity.openWifiSettings();
    }
}
