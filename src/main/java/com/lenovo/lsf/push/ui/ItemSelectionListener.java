/*
 * Keeps the activity's indicator in step with the list, passing the selected position to
 * selectIndicator.
 */
package com.lenovo.lsf.push.ui;

import android.view.View;
import android.widget.AdapterView;

class ItemSelectionListener implements AdapterView.OnItemSelectedListener {

    final DisplayActivity activity;

    ItemSelectionListener(DisplayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        activity.selectIndicator(i);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // With no selection, the indicator falls back to position 0.
        activity.selectIndicator(0);
    }
}
