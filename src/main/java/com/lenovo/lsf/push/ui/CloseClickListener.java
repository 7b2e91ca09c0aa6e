/*
 * Click handler that closes the display activity by finishing it, whichever view was clicked.
 */
package com.lenovo.lsf.push.ui;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final DisplayActivity activity;

    CloseClickListener(DisplayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
