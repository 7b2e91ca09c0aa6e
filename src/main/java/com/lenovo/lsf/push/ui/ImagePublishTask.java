/*
 * Main-thread runnable that logs one drawable, which may be null, and delivers it to its callback.
 * ResourcesManager.publishImage posts it to the main-looper handler.
 */
package com.lenovo.lsf.push.ui;

import android.graphics.drawable.Drawable;
import android.util.Log;

final class ImagePublishTask implements Runnable {

    final ImageLoadCallback callback;
    final Drawable drawable;

    ImagePublishTask(Drawable drawable, ImageLoadCallback callback) {
        this.drawable = drawable;
        this.callback = callback;
    }

    @Override
    public void run() {
        Log.d("ResourcesManager", "publishResult >> drawable:" + drawable);
        this.callback.onImageLoaded(drawable);
    }
}
