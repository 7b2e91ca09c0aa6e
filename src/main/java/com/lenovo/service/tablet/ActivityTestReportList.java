/*
 * Lists saved hardware test runs from the local database. Tapping a run opens ActivityTestReport
 * with that run's id, and an empty history shows a toast and closes the screen.
 */
package com.lenovo.service.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lenovo.service.tablet.adapter.TestReportAdapter;
import com.lenovo.service.tablet.data.DatabaseProvider;
import com.lenovo.service.tablet.model.ModelOneKeyHardwareTest;

import java.util.List;

public class ActivityTestReportList extends BaseActivity {
	/**
	 * ActivityTestReport reads the same key as the literal "testId", so the two must stay equal.
	 */
	public static final String PARAM_TEST_ID = "testId";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_report_list1);
		new MenuUtility(this, true, false, 2).initMenu();
		
		DatabaseProvider dp = new DatabaseProvider(this);
		// Declared final so the click listener can capture it; position indexes the same list the
		// adapter was built from.
		final List<ModelOneKeyHardwareTest> testList = dp.getTestList();
		
		if(testList!=null && testList.size()>0){
			ListView lv_test_list = (ListView) findViewById(R.id.lv_test_report);
			TestReportAdapter adapter = new TestReportAdapter(testList, this);
			lv_test_list.setAdapter(adapter);
			lv_test_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					
					Intent intent = new Intent();
					intent.setClass(ActivityTestReportList.this, ActivityTestReport.class);
					
					Bundle bundle = new Bundle();
					bundle.putInt(PARAM_TEST_ID, testList.get(position).getId());
					intent.putExtras(bundle);
					startActivity(intent);
					
				}
			});
		}else{
			// The toast still shows after finish() because it is not tied to this activity's
			// window.
			Toast.makeText(this, "暂无报告记录", Toast.LENGTH_SHORT).show();
			finish();
		}
		

	}

}
