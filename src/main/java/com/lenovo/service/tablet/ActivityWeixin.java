/*
 * Shows the layout that explains how to follow the official WeChat account and registers its root
 * for drawable cleanup. Each onCreate logs one visit on a background thread. Analytics sessions
 * follow onResume and onPause.
 */
package com.lenovo.service.tablet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.lenovo.service.tablet.data.DataFactory;
import com.mobclick.android.MobclickAgent;

/**
 * 官方微信：说明如何关注官方服务号，并向服务器记录一次访问
 */
public class ActivityWeixin extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This must run before any content is set, which setContentView below does.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weixin);
		MenuUtility menuUtility = new MenuUtility(this, true, false);
		menuUtility.initMenu();
		setClearParameter(R.id.root_weixin, null, null);
		// Recreating the activity, for example on rotation, starts a new task and records another
		// visit.
		new HitWeixinTask().execute();
	}

	/**
	 * 在后台记录访问，失败时只打印
	 */
	private class HitWeixinTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			try {
				DataFactory.getInstance().getDataProvider().hitWeixin(ActivityWeixin.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
