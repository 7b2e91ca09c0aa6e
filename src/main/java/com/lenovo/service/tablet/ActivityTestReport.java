/*
 * Shows one saved one-key hardware test. It reads testId from the intent extras, loads the test
 * record and its items through DatabaseProvider, fills the header text views and binds the items
 * to a list. generateTestReportHTML builds an HTML summary of the same record.
 */
package com.lenovo.service.tablet;

import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.service.tablet.adapter.HardwareTestReportItemAdapter;
import com.lenovo.service.tablet.data.DatabaseProvider;
import com.lenovo.service.tablet.model.ModelHardwareTestItem;
import com.lenovo.service.tablet.model.ModelOneKeyHardwareTest;

import java.util.List;

public class ActivityTestReport extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_report1);
		new MenuUtility(this, true, false, 2).initMenu();
		// getExtras() must be non-null, which ActivityTestReportList ensures by putting a bundle;
		// if the key is absent, getInt returns 0.
		int testId = getIntent().getExtras().getInt("testId");
		DatabaseProvider dp = new DatabaseProvider(this);
		// The header lines below dereference test directly, so the id must match a stored record.
		ModelOneKeyHardwareTest test = dp.getTest(testId);
		List<ModelHardwareTestItem> testItemList = dp.getTestItems(testId);

		TextView tv_model = (TextView) findViewById(R.id.tv_model);
		TextView tv_firmware_version = (TextView) findViewById(R.id.tv_firmware_version);
		TextView tv_test_time = (TextView) findViewById(R.id.tv_test_time);

		tv_model.setText("机型名称：" + test.getModel());
		tv_firmware_version.setText("固件版本：" + test.getFwVersion());
		tv_test_time.setText("检测时间：" + test.getTestTime());

		ListView lv = (ListView) findViewById(R.id.lv_test_item);
		HardwareTestReportItemAdapter adapter = new HardwareTestReportItemAdapter(
				this, testItemList);
		lv.setAdapter(adapter);

	}

	/**
	 * Reloads the same record rather than reusing onCreate's data. Each item becomes one indented
	 * line, e.g. "&nbsp;&nbsp;A: B<br>". A null or empty item list leaves only the header.
	 */
	public String generateTestReportHTML() {
		int testId = getIntent().getExtras().getInt("testId");
		DatabaseProvider dp = new DatabaseProvider(this);
		ModelOneKeyHardwareTest test = dp.getTest(testId);
		List<ModelHardwareTestItem> testItemList = dp.getTestItems(testId);

		// Header order is test time, model, then firmware, followed by an empty line before the
		// results heading.
		String html = "<br>体检时间：" + test.getTestTime() + "<br>机型名称：" + test.getModel()
				+ "<br>系统固件版本：" + test.getFwVersion() + "<br><br>检测结果：<br>";

		if (testItemList != null && testItemList.size() > 0) {
			for (int i = 0; i < testItemList.size(); i++) {

				html += "&nbsp;&nbsp;" + testItemList.get(i).getName() + ": "
						+ testItemList.get(i).getResult() + "<br>";

			}
		}

		return html;

	}

}
