/*
 * Adapter backed by a fixed one-entry array, so the about list always has exactly one row, and
 * each row's id equals its position.
 */
package com.lenovo.service.tablet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lenovo.service.tablet.R;

/**
 * 关于界面的列表，第 0 行为检查更新
 */
public class AboutListAdapter extends BaseAdapter {
	private static final String[] ITEMS = { "检查更新" };
	private Context context;

	public AboutListAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return ITEMS.length;
	}

	@Override
	public Object getItem(int position) {
		return ITEMS[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, so convertView is never reused. The layout's root
		// must be a TextView for the cast to succeed.
		TextView view = (TextView) LayoutInflater.from(context).inflate(
				R.layout.about_list_item, null);
		view.setText(ITEMS[position]);
		return view;
	}
}
