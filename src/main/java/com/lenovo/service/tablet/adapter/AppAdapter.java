/*
 * Lists apps from ModelAppInfo with name and icon, plus an uninstall button when isUninstall is
 * set. A button tap starts the system uninstall screen through ActivitySoftware with request code
 * GET_UNINSTALL_RESULT. The package name is stored on the activity and the row position here, for
 * the activity to read through getUninstallAppPosition. refreshList removes entries by package
 * name but does not itself notify the list view.
 */
package com.lenovo.service.tablet.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.service.tablet.ActivitySoftware;
import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.model.ModelAppInfo;

import java.util.List;

public class AppAdapter extends BaseAdapter {
	private List<ModelAppInfo> appList;
	private ActivitySoftware activity;
	private boolean isUninstall;
	/**
	 * Time of the last started uninstall, shared by all rows; 0 means none yet.
	 */
	private long lastClickTime;
	public static final int GET_UNINSTALL_RESULT = 0;
	/**
	 * Position of the row whose uninstall was last started.
	 */
	private int uninstallAppPosition;

	public int getUninstallAppPosition() {
		return uninstallAppPosition;
	}

	public AppAdapter(List<ModelAppInfo> appList, boolean isUninstall,
			ActivitySoftware activity) {
		this.appList = appList;
		this.activity = activity;
		this.isUninstall = isUninstall;
	}

	@Override
	public int getCount() {
		return appList == null ? 0 : appList.size();
	}

	@Override
	public Object getItem(int position) {
		return appList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	/**
	 * Compares package names with equals and removes matches in place from the list given to the
	 * constructor.
	 */
	public void refreshList(String packageName){
		for(int i=0;i<appList.size();i++){
			if(appList.get(i).getPackageName().equals(packageName)){
				appList.remove(i);
			}
		}
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ModelAppInfo app;

		TextView name_text;
		ImageView app_icon;
		ImageButton btn_app_uninstall;

		app = appList.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(activity.getApplicationContext())
					.inflate(R.layout.item_app, parent, false);
		}
		name_text = (TextView) convertView.findViewById(R.id.app_name);
		app_icon = (ImageView) convertView.findViewById(R.id.app_icon);
		btn_app_uninstall = (ImageButton) convertView
				.findViewById(R.id.btn_app_uninstall);
		name_text.setText(app.getAppName());
		// The icon is loaded from the PackageManager on every bind.
		app_icon.setImageDrawable(app.getAppInfo().loadIcon(
				activity.getPackageManager()));

		// A new listener is set on each bind, so it captures this row's app and position even when
		// the view is reused.
		btn_app_uninstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Util.isAppExisting(activity, app.getPackageName())) {
					Toast.makeText(activity, "应用已卸载！", Toast.LENGTH_SHORT).show();
				} else {
					// Taps within 500 ms of the last started uninstall are ignored: with a start
					// at time t, a tap at t+300 does nothing and a tap at t+600 proceeds.
					if (lastClickTime == 0||System.currentTimeMillis() - lastClickTime>500) {
						try {
							lastClickTime = System.currentTimeMillis();
							uninstallAppPosition = position;
							Uri packageURI = Uri.parse("package:"
									+ app.getPackageName());
							activity.uninstallPackageName = app.getPackageName();
							Intent uninstallIntent = new Intent(
									Intent.ACTION_DELETE, packageURI);
							activity.startActivityForResult(uninstallIntent,
									GET_UNINSTALL_RESULT);

						} catch (Exception e) {
							Toast.makeText(activity, "卸载失败，请通过系统设置中的应用尝试卸载", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		if (isUninstall) {
			// The package "com.lenovo.service" never shows the button, even in uninstall mode.
			if (!app.getPackageName().equals("com.lenovo.service")) {
				btn_app_uninstall.setVisibility(View.VISIBLE);
			} else {
				btn_app_uninstall.setVisibility(View.GONE);
			}
		} else {
			btn_app_uninstall.setVisibility(View.GONE);
		}
		return convertView;
	}
}
