/*
 * Builds the views for an ad slideshow. Each getSlideImageLayout overload wraps one ImageView in a
 * full-size LinearLayout and records it in imageList. The image comes either from a drawable
 * resource or from an image file that is cached on storage or fetched over the network. Indicator
 * dots come from setCircleImageLayout followed by one getCircleImageLayout call per index. Every
 * slide's click listener acts on the ad at pageIndex, so the caller keeps that index in step with
 * the visible page through setPageIndex. A click opens a link or the ad detail screen and then
 * reports the hit in the background.
 */
package com.lenovo.service.tablet.ad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lenovo.service.tablet.ActivityAd;
import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.data.AsyncImageLoader;
import com.lenovo.service.tablet.data.Constants;
import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.exception.SocketNotConnectException;
import com.lenovo.service.tablet.model.ModelAd;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取滑动图片布局
 */
public class SlideImageLayout {

	/**
	 * Collects each slide's ImageView in the order the overloads created them.
	 */
	private ArrayList<ImageView> imageList = null;
	private Activity activity = null;
	/**
	 * Indicator dots by page index; it is null until setCircleImageLayout sizes it, so
	 * getCircleImageLayout must come after that call.
	 */
	private ImageView[] imageViews = null;
	private ImageView imageView = null;
	/**
	 * Index into adList of the page now shown; clicks and the hit record use it, not which
	 * ImageView was tapped.
	 */
	private int pageIndex = 0;
	private AsyncImageLoader imageLoader = new AsyncImageLoader();
	private List<ModelAd> adList;
	private DownloadHelper downloadHelper;

	public SlideImageLayout(Activity activity, List<ModelAd> adList) {
		this.activity = activity;
		imageList = new ArrayList<ImageView>();
		this.adList = adList;
		downloadHelper = new DownloadHelper();
	}

	/**
	 * The title, type, url and adId arguments are not used here, because clicks look the ad up in
	 * adList at pageIndex; FILL_PARENT with weight 1.0 makes the image fill its slot.
	 */
	public View getSlideImageLayout(int resID, String title, int type,
			String url, int adId) {
		LinearLayout imageLinerLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams imageLinerLayoutParames = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
		ImageView iv = new ImageView(activity);
		iv.setBackgroundResource(resID);
		iv.setOnClickListener(new ImageOnClickListener());
		imageLinerLayout.addView(iv, imageLinerLayoutParames);
		imageList.add(iv);
		return imageLinerLayout;
	}

	/**
	 * A URL ad with a non-blank url opens it with ACTION_VIEW, and a content ad opens ActivityAd
	 * with adTitle and adId extras only when the network check passes.
	 */
	private void adClick(String title, int type, String url, int adId) {
		if (type == Constants.AD_TYPE_URL && url != null && !url.trim().equals("")) {
			Log.e("ad click", "url:" + url);
			Uri u = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, u);
			activity.startActivity(it);
		} else if (type == Constants.AD_TYPE_CONTENT) {
			if (Util.CheckNetwork(activity)) {
				Intent intent = new Intent();
				intent.setClass(activity, ActivityAd.class);
				Bundle bundle = new Bundle();
				bundle.putString("adTitle", title);
				bundle.putInt("adId", adId);
				intent.putExtras(bundle);
				activity.startActivity(intent);
			}
		}
		// Runs after either branch and also when neither did (blank url, no network, another
		// type), so every click is reported.
		new AdClickRecordTask().execute();
	}

	public View getSlideImageLayout(String imageFileName, String title,
			int type, String url, int id) {

		LinearLayout imageLinerLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams imageLinerLayoutParames = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
		ImageView iv = new ImageView(activity);
		setViewImage(iv, imageFileName);
		iv.setOnClickListener(new ImageOnClickListener());
		imageLinerLayout.addView(iv, imageLinerLayoutParames);
		imageList.add(iv);
		return imageLinerLayout;
	}

	/**
	 * If the file is already in the download directory, it is decoded at full size (inSampleSize
	 * 1) on the calling thread. Otherwise a placeholder is shown while the file name, appended to
	 * image_base_url, is loaded asynchronously. A successful load is cached in IMAGE_MAP under
	 * that full URL and saved as a file, so the next call for the name takes the file branch.
	 */
	public void setViewImage(final ImageView v, final String imageFileName) {
		if (downloadHelper.isImageFileExist(imageFileName)) {
			// 读取SD卡的文件
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inSampleSize = 1;
			Bitmap bm = BitmapFactory.decodeFile(downloadHelper.getDirPath()
					+ downloadHelper.getImageFileName(imageFileName), option);
			v.setImageBitmap(bm);
		} else {
			final String url = activity.getString(R.string.image_base_url)
					+ imageFileName;
			v.setBackgroundResource(R.drawable.ad_loading);
			imageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					// A null or zero-width drawable counts as a failed load: the ad_loading
					// placeholder stays and nothing is cached or saved.
					if (imageDrawable != null
							&& imageDrawable.getIntrinsicWidth() > 0) {
						v.setImageDrawable(imageDrawable);
						// Removes the ad_loading placeholder that was set as background behind the
						// image.
						v.setBackgroundDrawable(null);
						Util.IMAGE_MAP.put(url, imageDrawable);
						downloadHelper.saveFile(imageDrawable, imageFileName);
					}
				}
			});
		}
	}

	/**
	 * Wraps the view at the given width and height, weight 1.0, with 10 px padding on the left and
	 * right.
	 */
	public View getLinearLayout(View view, int width, int height) {
		LinearLayout linerLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams linerLayoutParames = new LinearLayout.LayoutParams(
				width, height, 1.0f);
		linerLayout.setPadding(10, 0, 10, 0);
		linerLayout.addView(view, linerLayoutParames);
		return linerLayout;
	}

	/**
	 * Call with the page count before any getCircleImageLayout; calling again replaces the array
	 * and drops earlier dots.
	 */
	public void setCircleImageLayout(int size) {
		imageViews = new ImageView[size];
	}

	/**
	 * Creates a 10x10 dot for one page; index 0 starts as selected and all others as unselected,
	 * and index must be below the size passed to setCircleImageLayout.
	 */
	public ImageView getCircleImageLayout(int index) {
		imageView = new ImageView(activity);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageViews[index] = imageView;
		if (index == 0) {
			imageViews[index].setBackgroundResource(R.drawable.dot_selected);
		} else {
			imageViews[index].setBackgroundResource(R.drawable.dot_none);
		}
		return imageViews[index];
	}

	public void setPageIndex(int index) {
		this.pageIndex = index;
	}

	/**
	 * Reads the ad from adList at pageIndex, which must be a valid index there, so the same
	 * listener works for every slide.
	 */
	private class ImageOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			adClick(adList.get(pageIndex).getTitle(),
					adList.get(pageIndex).getType(),
					adList.get(pageIndex).getUrl(), adList.get(pageIndex)
							.getId());
			// Sends the tracking event after adClick has opened any screen.
			Util.SendTrack(activity, "ad_click", adList.get(pageIndex)
					.getTitle());
		}
	}

	/**
	 * pageIndex is read on the background thread when the task runs, not captured at the moment of
	 * the click.
	 */
	private class AdClickRecordTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... args) {
			// Any failure, including no connection, is printed and swallowed; the task always
			// returns null and onPostExecute does nothing.
			try {
				DataFactory.getInstance()
						.getDataProvider()
						.hitAd(activity, adList.get(pageIndex).getId());
			} catch (SocketNotConnectException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String errCode) {

		}
	}
}
