/*
 * Click handler that toggles a text view between a four-line limit and no limit, and swaps the
 * arrow image between the push_retract and push_expand drawables, which DisplayManager looks up by
 * name.
 */
package com.lenovo.lsf.push.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ExpandToggleListener implements View.OnClickListener {

    final DisplayActivity activity;
    final TextView contentView;
    final ImageView arrowView;
    /**
     * Starts false, so the first click expands. It tracks only this listener's own clicks, not the
     * line limit the view actually has.
     */
    boolean expanded;

    ExpandToggleListener(DisplayActivity aty, TextView content, ImageView arrow) {
        activity = aty;
        contentView = content;
        arrowView = arrow;
    }

    @Override
    public void onClick(View v) {
        if (!expanded) {
            contentView.setMaxLines(Integer.MAX_VALUE);
            arrowView.setImageResource(DisplayManager.getResourceId(activity,
                    activity.getPackageName(), "drawable", "push_retract"));
            expanded = true;
        } else {
            contentView.setMaxLines(4);
            arrowView.setImageResource(DisplayManager.getResourceId(activity,
                    activity.getPackageName(), "drawable", "push_expand"));
            expanded = false;
        }
    }
}
