/*
 * Delivers one loaded image to a list row: the adapter's drawables array, indexed by position,
 * caches it, and the ImageView shows it while its tag still holds that position.
 */
package com.lenovo.lsf.push.ui;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Handles an image load for one list position and stores the result in the adapter cache.
 */
class ImageListItemCallback implements ImageLoadCallback {

    final ImageListAdapter adapter;
    final ImageView imageView;
    final int position;

    ImageListItemCallback(ImageListAdapter adapter, ImageView imageView, int position) {
        this.adapter = adapter;
        this.imageView = imageView;
        this.position = position;
    }

    @Override
    public void onImageLoaded(Drawable img) {
        // A null image leaves the cache slot empty, so the next getView for this position tries
        // again. A view recycled for another position since keeps its image.
        if (img != null) {
            // The tag is a boxed Integer, so equals compares its value.
            if (Integer.valueOf(position).equals(imageView.getTag())) {
                imageView.setImageDrawable(img);
            }
            adapter.drawables[position] = img;
        }
    }

}
