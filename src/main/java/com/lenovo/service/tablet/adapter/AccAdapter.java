/*
 * Binds a ModelAccessoryList to rows showing name, a match marker and an image. Rows are recycled
 * through a ViewHolder stored in the view tag, and reused rows are reset to the loading
 * placeholder before binding. Images come from the shared Util.IMAGE_MAP keyed by image URL, or
 * are loaded asynchronously and then put into that map. Later rows with the same URL then show at
 * once.
 */
package com.lenovo.service.tablet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.data.AsyncImageLoader;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.model.ModelAccessory;
import com.lenovo.service.tablet.model.ModelAccessoryList;

public class AccAdapter extends BaseAdapter {

	private ModelAccessoryList list;
	private Context context;
	private AsyncImageLoader imageLoader = new AsyncImageLoader();

	public AccAdapter(ModelAccessoryList list, Context context) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		// The count comes from getCurrentSize, while getView indexes getAccList, so that list must
		// hold at least that many items.
		return list.getCurrentSize();
	}

	@Override
	public Object getItem(int position) {
		return list.getAccList().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item id is 0.
		return 0;
	}

	private class ViewHolder {
		public TextView name_text;
		public ImageView acc_img;
		public ImageView acc_match_img;
	}

	/**
	 * Clears the name and the previous image and shows the loading background, so a reused row
	 * does not show the earlier accessory's picture; the match marker is not reset because getView
	 * always sets its visibility.
	 */
	protected void resetViewHolder(final ViewHolder holder) {
		holder.name_text.setText("");
		holder.acc_img.setBackgroundResource(R.drawable.imageloading);
		holder.acc_img.setImageDrawable(null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ModelAccessory acc = list.getAccList().get(position);
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_acc, null);
			viewHolder.name_text = (TextView) convertView
					.findViewById(R.id.acc_Name);
			viewHolder.acc_img = (ImageView) convertView
					.findViewById(R.id.acc_image);
			viewHolder.acc_match_img = (ImageView) convertView
					.findViewById(R.id.acc_match_img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			resetViewHolder(viewHolder);
		}
		viewHolder.name_text.setText(acc.getName());
		if (acc.isMatch()) {
			viewHolder.acc_match_img.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the marker's space, so rows with and without it line up the same.
			viewHolder.acc_match_img.setVisibility(View.INVISIBLE);
		}
		// On a cache hit the image is set at once. On a miss it loads asynchronously and the
		// placeholder from reset stays until then. The tag names the image the row now shows, so
		// a late load for the row's earlier accessory is not set.
		viewHolder.acc_img.setTag(acc.getImage());
		if (Util.IMAGE_MAP.containsKey(acc.getImage())) {
			Drawable drawable=Util.IMAGE_MAP.get(acc.getImage());
			viewHolder.acc_img.setImageDrawable(drawable);
		}
		else{
			final ImageView v = viewHolder.acc_img;
			setViewImage(v, acc.getImage());
		}

		return convertView;
	}

	/**
	 * The drawable is cached whenever it is valid, but it is shown only if the view's tag still
	 * equals this url; a white background covers the placeholder. A failed load leaves the
	 * placeholder and caches nothing, so the next bind tries again.
	 */
	public void setViewImage(final ImageView v, final String url) {
		imageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				if (imageDrawable != null
						&& imageDrawable.getIntrinsicWidth() > 0) {
					if (url.equals(v.getTag())) {
						v.setBackgroundColor(Color.WHITE);
						v.setImageDrawable(imageDrawable);
					}
					Util.IMAGE_MAP.put(url, imageDrawable);
				}
			}
		});
	}

}
