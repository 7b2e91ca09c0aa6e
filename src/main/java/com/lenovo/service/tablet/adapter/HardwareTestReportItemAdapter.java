/*
 * Feeds a list of hardware test items to a list view; each row shows the item's icon, name and
 * result. Recycled rows are blanked and then rebound from the item at the same position. The list
 * is stored by reference, so later changes to it appear once the host calls notifyDataSetChanged.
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
import com.lenovo.service.tablet.model.ModelHardwareTestItem;

import java.util.List;

/**
 * Binds hardware test results to list rows, reusing row views through a ViewHolder kept in each
 * view's tag.
 */
public class HardwareTestReportItemAdapter extends BaseAdapter {

	private Activity activity;
	private List<ModelHardwareTestItem> testItemList;
	
	public HardwareTestReportItemAdapter(Activity activity, List<ModelHardwareTestItem> testItemList){
		this.activity = activity;
		this.testItemList = testItemList;
	}
	
	@Override
	public int getCount() {
		// A null list reports zero rows, so getView and getItem are never reached for it.
		return testItemList == null ? 0 : testItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return testItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart; hasStableIds keeps BaseAdapter's
		// default of false.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ModelHardwareTestItem testItem = testItemList.get(position);
		ViewHolder viewHolder = null;
		
		if(convertView == null)
		{
			// Inflating with a null parent means the layout parameters on the row layout's root
			// are not applied, and the list supplies defaults.
			convertView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.item_hardware_test_one_key, null);
			
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.hardware_icon);
			viewHolder.name = (TextView)convertView.findViewById(R.id.hardware_name);
			viewHolder.status = (TextView)convertView.findViewById(R.id.test_status);
			convertView.setTag(viewHolder);
		}else
		{
			viewHolder = (ViewHolder)convertView.getTag();
			// A recycled row still shows the previous item's text and icon, so they are cleared
			// before rebinding.
			this.resetViewHolder(viewHolder);
		}
		
		// getIconId must be a drawable resource id, otherwise Resources throws NotFoundException.
		Drawable iconDrawable = activity.getApplicationContext().getResources().getDrawable(testItem.getIconId());
		// The icon is set as the view's background, not its image content, which is why
		// resetViewHolder clears the background.
		viewHolder.icon.setBackgroundDrawable(iconDrawable);
		viewHolder.name.setText(testItem.getName());
		viewHolder.status.setText(testItem.getResult());
		
		return convertView;
	}

	/**
	 * Child views of one row, looked up once when the row is inflated.
	 */
	private class ViewHolder
	{
		public ImageView icon;
		public TextView name;
		public TextView status;
	}
	
	/**
	 * Blanks the name, the status and the icon background; it is called only for recycled rows,
	 * just before they are rebound.
	 */
	protected void resetViewHolder(ViewHolder holder)
	{
	       holder.name.setText("");
	       holder.status.setText("");
	       holder.icon.setBackgroundDrawable(null);
	}
}
