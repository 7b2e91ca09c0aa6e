/*
 * Starts a new thread for each request and decodes the image from the URL there. It then posts the
 * drawable, or null, to the main looper, so the callback always runs on the UI thread.
 */
package com.lenovo.service.tablet.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * 在后台线程下载图片，在界面线程把图片交给回调；下载失败时交回 null
 */
public class AsyncImageLoader {
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public Drawable loadDrawable(final String imageUrl, final ImageCallback callback) {
		new Thread() {
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		// Always returns null; the image arrives only through the callback.
		return null;
	}

	private static Drawable loadImageFromUrl(String url) {
		InputStream in = null;
		try {
			in = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// Undecodable data yields a null bitmap and so a null drawable, the same result as a
			// network failure.
			return bitmap == null ? null : new BitmapDrawable(null, bitmap);
		} catch (Exception e) {
			Log.e("AsyncImageLoader", url + ": " + e);
			return null;
		} finally {
			// Errors on close are ignored because the result has already been decided.
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}
}
