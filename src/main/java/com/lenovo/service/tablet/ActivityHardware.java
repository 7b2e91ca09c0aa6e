/*
 * Shows a grid of hardware checks and runs the matching check when one is tapped. The click
 * listener gets the tapped item's hardware id through the adapter. It then either builds a
 * HardwareTester subclass bound to this activity and calls start(), or launches a separate camera
 * or battery activity with an Intent. The isFirst flag, reset in onCreate, limits usage tracking
 * to the first accepted tap of each activity instance.
 */
package com.lenovo.service.tablet;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.lenovo.service.tablet.adapter.HardwareMenuAdapter;
import com.lenovo.service.tablet.data.Constants;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.model.ModelHardwareTestItem;
import com.lenovo.service.tablet.test.GSensorTester;
import com.lenovo.service.tablet.test.HardwareTester;
import com.lenovo.service.tablet.test.LCDTester;
import com.lenovo.service.tablet.test.MicTester;
import com.lenovo.service.tablet.test.ProximitySensorTester;
import com.lenovo.service.tablet.test.ReceiverTester;
import com.lenovo.service.tablet.test.SpeakerTester;
import com.lenovo.service.tablet.test.TouchPanelTester;
import com.lenovo.service.tablet.test.VibratorTester;
import com.lenovo.service.tablet.test.WifiTester;

public class ActivityHardware extends BaseActivity  {
	private HardwareMenuAdapter adapter;
	private GridView gv;
	private ImageButton btnBack;
	/**
	 * True once a tap has been reported through Util.SendTrack; onCreate sets it back to false, so
	 * a recreated activity reports its first tap again.
	 */
	private boolean isFirst;
	/************************************************************
	 * 
	 * listener定义区
	 * 
	 **********************************************************/
	private AdapterView.OnItemClickListener menuClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A tap that Util.isFastDoubleClick rejects does nothing: it starts no test and does
			// not count toward tracking.
			if(!Util.isFastDoubleClick()){
				// Label sent with the tracking event; an id matched by no case leaves it empty and
				// starts nothing.
				String testName = "";
				// Only the camera and battery cases use this Intent; the tester cases ignore it.
				Intent intent = new Intent();
				// The id is read from the model item at the tapped position, so the grid order
				// chosen by HardwareMenuAdapter does not change which test runs.
				int menuId = ((ModelHardwareTestItem) adapter.getItem(position)).getHardwareId();
				
				switch (menuId) {
				case Constants.HARDWARE_ID_SPEAKER:// 喇叭
					testName = "\u55fd\u53ed";
					// Every tester case reuses this one variable; each tester gets the activity as
					// its context and is started at once.
					HardwareTester test = new SpeakerTester(ActivityHardware.this);
					test.start();
					break;
				case Constants.HARDWARE_ID_RECEIVER://听筒
					testName = "\u542c\u7b52";
					test = new ReceiverTester(ActivityHardware.this);
					test.start();
					break;
				case Constants.HARDWARE_ID_MIC:// 麦克
					testName = "\u9ea6\u514b";
					test = new MicTester(ActivityHardware.this);
					test.start();
					break;
				case Constants.HARDWARE_ID_VIBRATOR:// 振动器
					testName = "\u632f\u52a8\u5668";

					test = new VibratorTester(ActivityHardware.this);
					test.start();
					break;

				
				
				case Constants.HARDWARE_ID_FORMER_CAMERA:// 前置摄像头

					testName = "\u524d\u7f6e\u6444\u50cf\u5934";
					intent.setClass(ActivityHardware.this, ActivityFormCameraTest.class);
					startActivity(intent);
					
					break;
				case Constants.HARDWARE_ID_BACK_CAMERA:// 后置摄像头检测
					testName = "\u55fd\u53ed\u68c0\u6d4b";

					// One specific device model string selects a separate back-camera activity;
					// every other model gets ActivityBackCameraTest.
					if(Util.GET_PHONE_MODEL().equals("S2005A-H"))
						intent.setClass(ActivityHardware.this, ActivityBackCameraTestFor2005.class);
					else
						intent.setClass(ActivityHardware.this, ActivityBackCameraTest.class);	
					
					startActivity(intent);
					break;
				case Constants.HARDWARE_ID_PROXIMITY_SENSOR:// 距离感应器
					testName = "\u8ddd\u79bb\u611f\u5e94\u5668";
					test = new ProximitySensorTester(ActivityHardware.this);
					test.start();
					break;
				case Constants.HARDWARE_ID_G_SENSOR:// 重力感应器
					testName = "\u91cd\u529b\u611f\u5e94\u5668";
					test = new GSensorTester(ActivityHardware.this);
					test.start();
					break;
				case Constants.HARDWARE_ID_BATTERY_CHARGE:// 电池充电
					testName = "\u7535\u6c60\u5145\u7535";
					intent.setClass(ActivityHardware.this, ActivityBatteryChargingTest.class);
					startActivity(intent);
					break;
				case Constants.HARDWARE_ID_LCD:// LCD显示屏
					testName = "LCD";
					test = new LCDTester(ActivityHardware.this);
					test.start();
					break;
				case Constants.HARDWARE_ID_TOUCH_PANEL:// 触摸屏
					testName = "\u89e6\u6478\u5c4f";
				
					test = new TouchPanelTester(ActivityHardware.this);
					test.start();
					break;
				case Constants.HARDWARE_ID_WLAN:// WIFI
					testName = "WIFI";
					
					test = new WifiTester(ActivityHardware.this);
					test.start();
					break;
				}
				// Tracking runs after the switch, so the first accepted tap is reported whichever
				// branch it took.
				if(!isFirst){
					isFirst = true;
					Util.SendTrack(ActivityHardware.this,"hardware",testName);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 窗口无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 需放于super.oncreate前面
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.hardware_test);
		
		gv = (GridView) findViewById(R.id.gv_hardware);
		adapter = new HardwareMenuAdapter(this);
		gv.setAdapter(adapter);
		// A transparent selector hides the grid's default press highlight.
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		btnBack = (ImageButton) findViewById(R.id.btn_exit_hardware_test);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityHardware.this.finish();
			}
		});
		isFirst = false;
		gv.setOnItemClickListener(menuClick);
		
		setClearParameter(R.id.root_hardware_test,null, gv);
	}
}
