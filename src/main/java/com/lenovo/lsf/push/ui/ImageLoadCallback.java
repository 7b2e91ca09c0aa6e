/*
 * Receives a loaded drawable on the main thread; null means there is no image.
 */
package com.lenovo.lsf.push.ui;

import android.graphics.drawable.Drawable;

interface ImageLoadCallback {

    void onImageLoaded(Drawable result);
}
