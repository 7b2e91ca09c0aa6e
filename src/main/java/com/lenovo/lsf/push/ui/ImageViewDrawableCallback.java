/*
 * Image-load callback that puts the loaded drawable straight into one ImageView, without checking
 * what that view shows by then.
 */
package com.lenovo.lsf.push.ui;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

class ImageViewDrawableCallback implements ImageLoadCallback {

    final ImageView imageView;
    final DisplayActivity activity;

    ImageViewDrawableCallback(DisplayActivity activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    @Override
    public void onImageLoaded(Drawable img) {
        imageView.setImageDrawable(img);
    }

}
