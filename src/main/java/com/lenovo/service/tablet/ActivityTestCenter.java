/*
 * Entry screen of the test center. It sets up the shared menu, opens the one-key hardware test or
 * the saved report list, and returns to Main from the home button.
 */
package com.lenovo.service.tablet;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

public class ActivityTestCenter extends BaseActivity {

	@SuppressWarnings("unused")
	private GridView gvHardware;
	@SuppressWarnings("unused")
	private GridView gvSoftware;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_center);
		new MenuUtility(this, true, false, 1).initMenu();

		TextView tvOneKeyTest = (TextView) findViewById(R.id.test_center_onekey);
		tvOneKeyTest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(ActivityTestCenter.this,
						ActivityHardwareTestOneKey.class);
				startActivity(intent);

			}
		});
		
		ImageButton btnTestReport = (ImageButton) findViewById(R.id.btn_test_report);
		btnTestReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(ActivityTestCenter.this,
						ActivityTestReportList.class);
				startActivity(intent);
			}
		});

		ImageButton menuHome = (ImageButton) findViewById(R.id.menu_home);

		menuHome.setOnClickListener(menu_Listener);

		setClearParameter(R.id.root_hardware_test, null, gvHardware);

	}
	

	private View.OnClickListener menu_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_home:
				// finish() only marks this screen to close, so Main still starts and this screen
				// is not left on the back stack.
				finish();
				Intent intentTest = new Intent();
				intentTest.setClass(ActivityTestCenter.this, Main.class);
				startActivity(intentTest);
				break;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Before Eclair the framework does not call onBackPressed, so a first, non-repeated Back
	    // press is routed to it here; later versions take the default path.
	    if (event.getRepeatCount() == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
	    	switch (keyCode){
	    	case KeyEvent.KEYCODE_BACK:
	    		onBackPressed();
	    		return false;
	    	}
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back simply closes the screen rather than returning through Main.
	 */
	public void onBackPressed() {
		finish();
	}

}
