/*
 * Builds the test menu as a software group and a hardware group, in display order, and renders
 * each row with the shared item layout. Several hardware entries appear only when the device
 * reports that hardware. Each row shows either its header part or its icon-and-title part, hides
 * the divider when asked and carries its icon resource id as its tag. Those ids are the same
 * R.drawable constants that TestCenterMenuAdapter's click switch routes on.
 */
package com.lenovo.service.tablet.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.model.ModelMenu;

import java.util.ArrayList;
import java.util.List;

public class TestLeftMenuAdapter extends BaseAdapter {

	private Activity activity;
	private SharedPreferences prefs;
	private ProgressDialog progressDialog;
	private List<ModelMenu> menuList;

	public TestLeftMenuAdapter(Activity activity) {
		this.activity = activity;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Entries are appended in the order they appear on screen.
		menuList = new ArrayList<ModelMenu>();
		menuList.add(new ModelMenu("软件检测", 0, true, false));
		menuList.add(new ModelMenu("性能检测", R.drawable.menu_software_pressed, false, true));
		menuList.add(new ModelMenu("系统升级", R.drawable.menu_firmware_pressed, false, false));
		menuList.add(new ModelMenu("硬件检测", 0, true, false));
		menuList.add(new ModelMenu("喇叭", R.drawable.menu_test_speaker_pressed, false, true));
		// Four entries depend on Util checks: receiver, back camera, front camera and proximity
		// sensor. Each missing one shifts the later rows up. A device with all four shows 16 rows,
		// and one with none shows 12.
		if(Util.hasReceiver()){
			menuList.add(new ModelMenu("听筒", R.drawable.menu_test_receiver_pressed, false, true));
		}
		menuList.add(new ModelMenu("话筒", R.drawable.menu_test_mic_pressed, false, true));
		menuList.add(new ModelMenu("振动器", R.drawable.menu_test_vibrator_pressed, false, true));
		if(Util.hasBackCamera()){
			menuList.add(new ModelMenu("后置摄像头", R.drawable.menu_test_back_camera_pressed, false, true));
		}
		if(Util.hasFormCamera()){
			menuList.add(new ModelMenu("前置摄像头", R.drawable.menu_test_form_camera_pressed, false, true));
		}
		
		menuList.add(new ModelMenu("显示屏", R.drawable.menu_test_lcd_pressed, false, true));
		menuList.add(new ModelMenu("触摸屏", R.drawable.menu_test_touch_panel_pressed, false, true));
		menuList.add(new ModelMenu("电池充电", R.drawable.menu_test_battery_pressed, false, true));
		if(Util.hasProximitySensor()){
			menuList.add(new ModelMenu("距离感应器", R.drawable.menu_test_proximity_pressed, false, true));
		}
		menuList.add(new ModelMenu("重力感应器", R.drawable.menu_test_g_sensor_pressed, false, true));
		menuList.add(new ModelMenu("WLAN", R.drawable.menu_test_wlan_pressed, false, false));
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ModelMenu menu = menuList.get(position);

		// A fresh row is inflated on every call and convertView is not used, so nothing from an
		// earlier row carries over.
		View view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.item_menu, null);
		// Header rows hide the entry part and entry rows hide the header part, so exactly one part
		// is visible.
		if (menu.isCategory()) {
			view.findViewById(R.id.layout_menu).setVisibility(View.GONE);
			TextView tv_category_name = (TextView) view.findViewById(R.id.category_name);
			tv_category_name.setText(menu.getMenuName());
			
			view.setClickable(false);
		} else {
			view.findViewById(R.id.layout_category).setVisibility(View.GONE);
			ImageView service_menu_icon = (ImageView) view.findViewById(R.id.menu_icon);
			service_menu_icon.setBackgroundResource(menu.getMenuIconId());
			TextView service_menu_title = (TextView) view.findViewById(R.id.menu_title);
			service_menu_title.setText(menu.getMenuName());
		}
		
		// The tag holds the icon id, which stays stable even when the optional entries shift
		// positions.
		view.setTag(menu.getMenuIconId());
		
		// The divider stays visible unless the row reports that it should not be shown.
		if (!menu.isShowDivider()) {
			view.findViewById(R.id.menu_divider).setVisibility(View.GONE);
		}

	    return view;
	}
}
