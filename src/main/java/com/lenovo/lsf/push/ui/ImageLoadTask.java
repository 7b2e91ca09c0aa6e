/*
 * Background job that downloads one image URL and hands the result, which may be null, to
 * ResourcesManager for delivery on the main thread. It always removes the URL from the in-flight
 * list in finally, so later requests for that URL can start again.
 */
package com.lenovo.lsf.push.ui;

import android.graphics.drawable.Drawable;

final class ImageLoadTask implements Runnable {

    final String url;
    final ImageLoadCallback callback;

    ImageLoadTask(ImageLoadCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            Drawable drawable = ResourcesManager.fetchDrawable(this.url);
            ResourcesManager.publishImage(this.callback, drawable);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ResourcesManager.loadingUrls.remove(this.url);
        }

    }

}
