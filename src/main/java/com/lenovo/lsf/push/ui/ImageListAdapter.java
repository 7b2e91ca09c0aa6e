/*
 * Adapter that feeds a list of image source strings into ImageViews for the display activity. Each
 * row reuses a recycled view or inflates a layout found by name through DisplayManager. A drawable
 * array, one slot per item, sits beside the list. When a position has no drawable yet, an
 * asynchronous load starts through ResourcesManager, and its callback receives the adapter, the
 * view and the position.
 */
package com.lenovo.lsf.push.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

class ImageListAdapter extends BaseAdapter {

    final DisplayActivity activity;
    private final ArrayList items;
    final Drawable[] drawables;

    public ImageListAdapter(DisplayActivity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
        // The array is sized once from the list, so positions beyond the initial size would fall
        // outside it.
        this.drawables = new Drawable[items.size()];
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids stay stable only while the list order does.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ImageView imageView;
        if (view == null) {
            // The layout is looked up by name at runtime, and attachToRoot is false so the list
            // can attach the row itself.
            imageView = (ImageView) this.activity.
                    getLayoutInflater().inflate(DisplayManager.getResourceId(this.activity,
                    this.activity.getPackageName(), "layout", "push_msg_img_item"), viewGroup, false);
        } else {
            imageView = (ImageView) view;
        }
        // The position the view shows now: a load still pending for its earlier position leaves it alone.
        imageView.setTag(i);
        // A null slot means no drawable has been stored for this position yet, so a load is
        // started instead.
        Drawable img = drawables[i];
        DisplayActivity.logDebug(activity, "get view at position " + i + ", img=" + img);
        if (img != null) {
            imageView.setImageDrawable(img);
        } else {
            ResourcesManager.loadImage((String) getItem(i), new ImageListItemCallback(this, imageView, i));
        }
        return imageView;
    }
}
