/*
 * Builds a fixed menu of hardware tests once, in the constructor. Receiver, back camera, front
 * camera and proximity sensor entries are added only when the matching Util check passes. A test's
 * position therefore differs between devices and is tied to a test only through the item's id.
 * Each row is freshly inflated and shows the item's pressed-state icon as background with its
 * name.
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
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.model.ModelHardwareTestItem;

import java.util.ArrayList;
import java.util.List;

public class HardwareMenuAdapter extends BaseAdapter {
	private Activity activity;
	private List<ModelHardwareTestItem> menuList;

	/**
	 * The order of the adds is the menu order, and the hardware checks run only here.
	 */
	public HardwareMenuAdapter(Activity activity) {
		this.activity = activity;
		menuList = new ArrayList<ModelHardwareTestItem>();
		menuList.add(new ModelHardwareTestItem("喇叭",
				R.drawable.menu_test_speaker_pressed,
				Constants.HARDWARE_ID_SPEAKER));
		// Optional entries shift the ones after them: without a receiver, the microphone is at
		// position 1 instead of 2.
		if (Util.hasReceiver()){
			menuList.add(new ModelHardwareTestItem("听筒",
					R.drawable.menu_test_receiver_pressed,
					Constants.HARDWARE_ID_RECEIVER));
		}
		menuList.add(new ModelHardwareTestItem("话筒",
				R.drawable.menu_test_mic_pressed, Constants.HARDWARE_ID_MIC));
		menuList.add(new ModelHardwareTestItem("振动器",
				R.drawable.menu_test_vibrator_pressed,
				Constants.HARDWARE_ID_VIBRATOR));
		if (Util.hasBackCamera()) {
			menuList.add(new ModelHardwareTestItem("后置摄像头",
					R.drawable.menu_test_back_camera_pressed,
					Constants.HARDWARE_ID_BACK_CAMERA));
		}
		if (Util.hasFormCamera()) {
			menuList.add(new ModelHardwareTestItem("前置摄像头",
					R.drawable.menu_test_form_camera_pressed,
					Constants.HARDWARE_ID_FORMER_CAMERA));
		}
		menuList.add(new ModelHardwareTestItem("显示屏",
				R.drawable.menu_test_lcd_pressed, Constants.HARDWARE_ID_LCD));
		menuList.add(new ModelHardwareTestItem("触摸屏",
				R.drawable.menu_test_touch_panel_pressed,
				Constants.HARDWARE_ID_TOUCH_PANEL));
		menuList.add(new ModelHardwareTestItem("电池充电",
				R.drawable.menu_test_battery_pressed,
				Constants.HARDWARE_ID_BATTERY_CHARGE));
		if (Util.hasProximitySensor()) {
			menuList.add(new ModelHardwareTestItem("距离感应器",
					R.drawable.menu_test_proximity_pressed,
					Constants.HARDWARE_ID_PROXIMITY_SENSOR));
		}
		menuList.add(new ModelHardwareTestItem("重力感应器",
				R.drawable.menu_test_g_sensor_pressed,
				Constants.HARDWARE_ID_G_SENSOR));
		menuList.add(new ModelHardwareTestItem("WLAN",
				R.drawable.menu_test_wlan_pressed,
				Constants.HARDWARE_ID_WLAN));
	}

	@Override
	public int getCount() {
		return menuList == null ? 0 : menuList.size();
	}

	@Override
	public Object getItem(int position) {
		return menuList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item id is 0, so callers get the test from getItem.
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ModelHardwareTestItem item = menuList.get(position);
		// The icon is looked up through the application context's resources on every bind.
		Drawable menuIcon = activity.getApplicationContext().getResources()
				.getDrawable(item.getMenuIconId());
		String menuTitle = item.getName();
		View view = LayoutInflater.from(activity.getApplicationContext())
				.inflate(R.layout.item_test_menu, null);
		ImageView btn_menuImage = (ImageView) view.findViewById(R.id.menu_icon);
		TextView tv_menuTitle = (TextView) view.findViewById(R.id.menu_title);
		tv_menuTitle.setText(menuTitle);
		btn_menuImage.setBackgroundDrawable(menuIcon);
		return view;
	}
}
