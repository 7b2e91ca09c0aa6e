/*
 * Shows the items of a ModelOneKeyHardwareTest with icon, name and status text, recycling rows
 * through a ViewHolder kept in the view tag. The status text is chosen from the status the item
 * holds when the row is bound.
 */
package com.lenovo.service.tablet.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.data.Constants;
import com.lenovo.service.tablet.model.ModelHardwareTestItem;
import com.lenovo.service.tablet.model.ModelOneKeyHardwareTest;

public class HardwareOneKeyTestAdapter extends BaseAdapter {
	private Activity activity;
	private ModelOneKeyHardwareTest test;

	public HardwareOneKeyTestAdapter(Activity activity,
			ModelOneKeyHardwareTest test) {
		this.activity = activity;
		this.test = test;
	}

	@Override
	public int getCount() {
		// The count comes from getTestNumber, so getTestList must hold at least that many items.
		return test == null ? 0 : test.getTestNumber();
	}

	@Override
	public Object getItem(int position) {
		return test.getTestList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private class ViewHolder {
		public ImageView icon;
		public TextView name;
		public TextView status;
	}

	/**
	 * Clears text and icon, so a status matching none of the three constants leaves empty text
	 * instead of the reused row's old status.
	 */
	protected void resetViewHolder(final ViewHolder holder) {
		holder.name.setText("");
		holder.status.setText("");
		holder.icon.setBackgroundDrawable(null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ModelHardwareTestItem item = test.getTestList().get(position);
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater
					.from(activity.getApplicationContext()).inflate(
							R.layout.item_hardware_test_one_key, null);
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView
					.findViewById(R.id.hardware_icon);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.hardware_name);
			viewHolder.status = (TextView) convertView
					.findViewById(R.id.test_status);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			resetViewHolder(viewHolder);
		}
		Drawable icon = activity.getApplicationContext().getResources()
				.getDrawable(item.getIconId());
		viewHolder.icon.setBackgroundDrawable(icon);
		viewHolder.name.setText(item.getName());
		// status: 1 = not checked, 2 = checking, 3 = checked
		if(item.getStatus()==Constants.HARDWARE_TEST_STATUS_WAITING){
			viewHolder.status.setText("未检测");
		}
		else if(item.getStatus()==Constants.HARDWARE_TEST_STATUS_TESTING){
			viewHolder.status.setText("正在检测");
		}
		else if(item.getStatus()==Constants.HARDWARE_TEST_STATUS_FINISHED){
			// A finished test shows the result string stored on the item.
			viewHolder.status.setText(item.getResult());
		}
		
		return convertView;
	}
}
