/*
 * Adapter over a list of one-key hardware test runs that shows each run's time and device model in
 * a freshly inflated row; a null list shows as empty.
 */
package com.lenovo.service.tablet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.model.ModelOneKeyHardwareTest;

import java.util.List;

/**
 * 检测报告列表，每行一次检测（时间和机型），行号即列表下标
 */
public class TestReportAdapter extends BaseAdapter {
	private List<ModelOneKeyHardwareTest> testList;
	private Context context;

	public TestReportAdapter(List<ModelOneKeyHardwareTest> testList, Context context) {
		this.testList = testList;
		this.context = context;
	}

	@Override
	public int getCount() {
		return testList == null ? 0 : testList.size();
	}

	@Override
	public Object getItem(int position) {
		return testList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so an item's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ModelOneKeyHardwareTest test = testList.get(position);
		// convertView is ignored, so every call inflates a new row.
		View view = LayoutInflater.from(context).inflate(R.layout.item_test_report, null);
		((TextView) view.findViewById(R.id.report_test_time)).setText(test.getTestTime());
		((TextView) view.findViewById(R.id.report_model)).setText(test.getModel());
		return view;
	}
}
