/*
 * Runs a WLAN hardware check by showing a dialog with the current Wi-Fi connection details and a
 * bar list of nearby networks. start() first checks that Wi-Fi is enabled. If it is off, it offers
 * to open the system Wi-Fi settings. If it is on, it binds the views, reads the connection info
 * and a per-SSID deduplicated scan list, and fills the views through updateInfo and showWifiInfo.
 * In one-key mode every button records a WLAN result on the shared OneKeyTestAction and starts the
 * next test. A self-reposting runnable and a handler can repeat the same read-and-fill cycle every
 * second.
 */
package com.lenovo.service.tablet.test;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.data.Constants;
import com.lenovo.service.tablet.data.Util;

import java.util.ArrayList;
import java.util.List;

public class WifiTester implements HardwareTester{
	
	/**
	 * Dialog title base; in one-key mode start prepends the test's position number to it.
	 */
	private static final String TEST_NAME = "WLAN检测";
	private TextView tv_wifi_name,	tv_wifi_address, tv_wifi_ip_address, tv_wifi_speed, tv_wifi_mac,			
					tv_wifi_signal;
	/**
	 * Eight bar rows numbered 1 to 8, paired by number with the value views below; updateInfo
	 * fills them in scan-list order.
	 */
	private TextView tv_wifi_signal_1,tv_wifi_signal_2,tv_wifi_signal_3,tv_wifi_signal_4,tv_wifi_signal_5,
				tv_wifi_signal_6,tv_wifi_signal_7,tv_wifi_signal_8;
	private TextView tv_wifi_signal_value_1,tv_wifi_signal_value_2,tv_wifi_signal_value_3,tv_wifi_signal_value_4,
				tv_wifi_signal_value_5,tv_wifi_signal_value_6,tv_wifi_signal_value_7,tv_wifi_signal_value_8;

	private WifiManager wifiManager;
	private WifiInfo wifiInfo;
	private String title;
	
	/**
	 * Delay in milliseconds between two refreshes of the repeating update.
	 */
	private static final int INFO_UPDATE_DURATION = 1000;
	
	private Handler infoUpdateTimerHandler;
	private Activity activity;
	private boolean isOneKeyTest;
	private OneKeyTestAction oneKeyTestAction;
	private String testResult;
	/**
	 * Deduplicated scan list written by start and by the refresh handler, then read by updateInfo;
	 * it may be null or empty.
	 */
	private List<ScanResult> scanResults;

	/**
	 * Once posted to infoUpdateTimerHandler, it triggers one refresh and reposts itself after
	 * INFO_UPDATE_DURATION, so it keeps running until it is removed from that handler.
	 */
	private Runnable infoUpdateRunnable = new Runnable() {

		@Override
		public void run() {
			sendMessage(0, "");
			infoUpdateTimerHandler.postDelayed(infoUpdateRunnable,
					INFO_UPDATE_DURATION);
		}
	};
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the tester, and that thread must be the UI thread because the refresh touches views.
	 */
	private Handler infoUpdateControlHandler = new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			wifiInfo = wifiManager.getConnectionInfo();
			scanResults = getUnRepeatScanResult();
			updateInfo();
			super.handleMessage(msg);
		};
	};
	
	@SuppressWarnings("deprecation")
	public WifiTester(Activity activity){
		this.activity = activity;
		infoUpdateTimerHandler = new Handler();
		wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		title = TEST_NAME;
		Util.SendTrack(activity.getApplicationContext(), "wifi_test", Util.GET_PHONE_MODEL());
	}
	
	/**
	 * The handler reads neither what nor obj, so every message causes exactly one refresh.
	 */
	private void sendMessage(int type, String obj) {
		Message msg = Message.obtain();
		msg.what = type;
		msg.obj = obj;
		infoUpdateControlHandler.sendMessage(msg);
	}
	
	@Override
	public void saveRecord() {
	}

	@SuppressLint("InflateParams")
	@Override
	public void start() {	
		// Example: with a current test index of 3, the title becomes "4. " followed by TEST_NAME.
		if(isOneKeyTest)
		title = (getOneKeyTestAction().getOneKeyTest().getCurrentTestIndex() + 1) + ". " + title;

		// With Wi-Fi off only the prompt is shown and no views are inflated, so the view fields
		// stay unset on this path. In one-key mode either button records slot 12 as failed and
		// starts the next test.
		if (!wifiManager.isWifiEnabled()) {
			// The dialog can be cancelled only outside one-key mode, so in that mode the user must
			// press a button and the chain of tests always moves on.
			new AlertDialog.Builder(activity)
					.setTitle("WLAN网络未打开").setMessage("请先打开WLAN网络连接，再进行测试！")
					.setPositiveButton("打开WLAN", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The action given here is replaced by ACTION_VIEW below; the explicit
							// component is what routes the intent to the system Wi-Fi settings
							// screen.
							Intent mIntent = new Intent("/");  
					        ComponentName comp = new ComponentName("com.android.settings", 
					"com.android.settings.wifi.WifiSettings");     
					        mIntent.setComponent(comp);  
					        mIntent.setAction(Intent.ACTION_VIEW);  
					        activity.startActivity(mIntent);  
					        if (isOneKeyTest) {
					        	getOneKeyTestAction().setTestResult(Constants.HARDWARE_ID_WLAN, TEST_FAIL);
					        	getOneKeyTestAction().runNextTest(activity);
					        }
						}
					}).setNegativeButton("取消", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (isOneKeyTest) {
								getOneKeyTestAction().setTestResult(Constants.HARDWARE_ID_WLAN, TEST_FAIL);
								getOneKeyTestAction().runNextTest(activity);
							}
						}
					}).setCancelable(!isOneKeyTest).show();
		}	else{
		// Inflated without a parent because the layout becomes the dialog's content view, which is
		// why the inflate lint warning is suppressed.
		LinearLayout contentLayout = (LinearLayout) activity
				.getLayoutInflater().inflate(R.layout.hardware_test_wifi, null);
		tv_wifi_signal_1 = (TextView) contentLayout.findViewById(R.id.tv_wifi_signal_1);
		tv_wifi_signal_2 = (TextView) contentLayout.findViewById(R.id.tv_wifi_signal_2);
		tv_wifi_signal_3 = (TextView) contentLayout.findViewById(R.id.tv_wifi_signal_3);
		tv_wifi_signal_4 = (TextView) contentLayout.findViewById(R.id.tv_wifi_signal_4);
		tv_wifi_signal_5 = (TextView) contentLayout.findViewById(R.id.tv_wifi_signal_5);
		tv_wifi_signal_6 = (TextView) contentLayout.findViewById(R.id.tv_wifi_signal_6);
		tv_wifi_signal_7 = (TextView) contentLayout.findViewById(R.id.tv_wifi_signal_7);
		tv_wifi_signal_8 = (TextView) contentLayout.findViewById(R.id.tv_wifi_signal_8);
		
		tv_wifi_signal_value_1 = (TextView) contentLayout.findViewById(R.id.tv_wifi_signal_value_1);
		tv_wifi_signal_value_2 = (TextView) contentLayout.findViewById(R.id.tv_wifi_signal_value_2);
		tv_wifi_signal_value_3 = (TextView) contentLayout.findViewById(R.id.tv_wifi_signal_value_3);
		tv_wifi_signal_value_4 = (TextView) contentLayout.findViewById(R.id.tv_wifi_signal_value_4);
		tv_wifi_signal_value_5 = (TextView) contentLayout.findViewById(R.id.tv_wifi_signal_value_5);
		tv_wifi_signal_value_6 = (TextView) contentLayout.findViewById(R.id.tv_wifi_signal_value_6);
		tv_wifi_signal_value_7 = (TextView) contentLayout.findViewById(R.id.tv_wifi_signal_value_7);
		tv_wifi_signal_value_8 = (TextView) contentLayout.findViewById(R.id.tv_wifi_signal_value_8);
		
		tv_wifi_name = (TextView) contentLayout.findViewById(R.id.tv_wifi_name);
		tv_wifi_address = (TextView) contentLayout.findViewById(R.id.tv_wifi_address);
		tv_wifi_ip_address = (TextView) contentLayout.findViewById(R.id.tv_wifi_ip_address);
		tv_wifi_speed = (TextView) contentLayout.findViewById(R.id.tv_wifi_speed);
		tv_wifi_mac = (TextView) contentLayout.findViewById(R.id.tv_wifi_mac);
		tv_wifi_signal = (TextView) contentLayout.findViewById(R.id.tv_wifi_signal);
		// Filled once before the dialog is shown, so it opens already populated.
		wifiInfo = wifiManager.getConnectionInfo();
		scanResults = getUnRepeatScanResult();
		updateInfo();

		if (isOneKeyTest) {
		
			// One-key dialog is not cancellable, so a result is always stored before runNextTest
			// is called.
			new AlertDialog.Builder(activity).setTitle(title)
					.setView(contentLayout)
					.setPositiveButton("有WLAN信息", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The positive button records a normal result and the negative button
							// records a problem result, both under the WLAN hardware id.
							getOneKeyTestAction().setTestResult(
									Constants.HARDWARE_ID_WLAN, "正常");
							getOneKeyTestAction().runNextTest(activity);
						}
					})
					.setNegativeButton("没有WLAN信息",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									getOneKeyTestAction().setTestResult(
											Constants.HARDWARE_ID_WLAN, "有问题");
									getOneKeyTestAction().runNextTest(activity);
								}
							}).setCancelable(false).show();
		} else {
			// Outside one-key mode nothing is recorded, and the button only dismisses the dialog.
			new AlertDialog.Builder(activity)
					.setTitle(title)
					.setView(contentLayout)
					.setPositiveButton("关闭",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();

		}
		}
	}

	/**
	 * Redraws the connection fields and the eight bar rows from wifiInfo and scanResults, which
	 * callers must refresh first.
	 */
	private void updateInfo() {
		// Every row is hidden first, so rows left over from an earlier, longer scan list do not
		// stay on screen when fewer networks are found.
		tv_wifi_signal_1.setVisibility(View.INVISIBLE);
		tv_wifi_signal_2.setVisibility(View.INVISIBLE);
		tv_wifi_signal_3.setVisibility(View.INVISIBLE);
		tv_wifi_signal_4.setVisibility(View.INVISIBLE);
		tv_wifi_signal_5.setVisibility(View.INVISIBLE);
		tv_wifi_signal_6.setVisibility(View.INVISIBLE);
		tv_wifi_signal_7.setVisibility(View.INVISIBLE);
		tv_wifi_signal_8.setVisibility(View.INVISIBLE);
		
		tv_wifi_signal_value_1.setVisibility(View.INVISIBLE);
		tv_wifi_signal_value_2.setVisibility(View.INVISIBLE);
		tv_wifi_signal_value_3.setVisibility(View.INVISIBLE);
		tv_wifi_signal_value_4.setVisibility(View.INVISIBLE);
		tv_wifi_signal_value_5.setVisibility(View.INVISIBLE);
		tv_wifi_signal_value_6.setVisibility(View.INVISIBLE);
		tv_wifi_signal_value_7.setVisibility(View.INVISIBLE);
		tv_wifi_signal_value_8.setVisibility(View.INVISIBLE);
		
		tv_wifi_name.setText(wifiInfo.getSSID() == null ? "未连接WLAN" : wifiInfo.getSSID());
		// An all-zero BSSID is treated the same as a null one.
		tv_wifi_address.setText(wifiInfo.getBSSID() == null 
				|| wifiInfo.getBSSID().equals("00:00:00:00:00:00") 
				? "未连接WLAN" : wifiInfo.getBSSID());
		tv_wifi_ip_address.setText(Formatter.formatIpAddress(wifiInfo
				.getIpAddress()));
		// A negative link speed is shown as zero, for example -1 gives "0Mbps".
		tv_wifi_speed.setText((wifiInfo.getLinkSpeed() < 0 ? "0" : wifiInfo
				.getLinkSpeed()) + "Mbps");
		tv_wifi_mac.setText(wifiInfo.getMacAddress());
		
		// When connected, this field is set only by showWifiInfo, and only if the connected
		// network appears among the rows shown.
		if(!Util.isWifiConnected(activity.getApplicationContext())) 
			tv_wifi_signal.setText("未连接WLAN");
		
		if(scanResults != null){
			for (int i = 0; i < scanResults.size(); i++) {
				ScanResult result = scanResults.get(i);
				if(i >= 8){
					// beyond the eighth row only the connected network is shown, in the last row
					String s = "\"" + result.SSID + "\"";
					// The scanned name is wrapped in double quotes to match the quoted form used
					// in this comparison; showWifiInfo strips the quotes instead.
					if(s.equals(wifiInfo.getSSID())){
						showWifiInfo(tv_wifi_signal_8, tv_wifi_signal_value_8, result);
						// At most one entry past the eighth overwrites row 8, and the loop stops
						// there.
						break;
					}
				}else{
					switch (i) {
						case 0:
							showWifiInfo(tv_wifi_signal_1, tv_wifi_signal_value_1, result);
							break;
						case 1:
							showWifiInfo(tv_wifi_signal_2, tv_wifi_signal_value_2, result);
							break;
						case 2:
							showWifiInfo(tv_wifi_signal_3, tv_wifi_signal_value_3, result);
							break;
						case 3:
							showWifiInfo(tv_wifi_signal_4, tv_wifi_signal_value_4, result);
							break;
						case 4:
							showWifiInfo(tv_wifi_signal_5, tv_wifi_signal_value_5, result);
							break;
						case 5:
							showWifiInfo(tv_wifi_signal_6, tv_wifi_signal_value_6, result);
							break;
						case 6:
							showWifiInfo(tv_wifi_signal_7, tv_wifi_signal_value_7, result);
							break;
						case 7:
							showWifiInfo(tv_wifi_signal_8, tv_wifi_signal_value_8, result);
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Overwrites only the width, in pixels, on the view's existing layout params, so the view must
	 * already have params from inflation.
	 */
	private void setTextViewWidth(TextView tv, int width){
		ViewGroup.LayoutParams params = tv.getLayoutParams();
		params.width = width;
		tv.setLayoutParams(params);
	}
	
	/**
	 * Makes one row visible, sizes its bar by signal strength, writes the raw level, and
	 * highlights the row if it is the connected network.
	 */
	private void showWifiInfo(TextView tv_name, TextView tv_signal, ScanResult result){
		
		tv_name.setVisibility(View.VISIBLE);
		tv_name.setText(" " + result.SSID);
		// The level is bucketed into 10 steps, 0 to 9, so the width ranges from 0 to 405 px; for
		// example, level 6 gives a 270 px bar.
		int signalLevel = WifiManager.calculateSignalLevel(result.level, 10);
		
		Log.e("wifi",  result.level + ": " + signalLevel);
		
		// bar length grows with the signal level
		setTextViewWidth(tv_name, 45 * signalLevel);
		tv_signal.setVisibility(View.VISIBLE);
		tv_signal.setText(result.level + "dB");
		// For the connected network, the row is highlighted and its level is copied into the main
		// signal field.
		if(wifiInfo.getSSID() != null && result.SSID.equals(wifiInfo.getSSID().replace("\"", ""))){
			tv_name.setBackgroundColor(0xFFFCB329);
			tv_wifi_signal.setText(result.level + "dB");
		}
	}
	
	// keeps one entry per SSID, the last scanned one winning
	private List<ScanResult> getUnRepeatScanResult(){
		// Returns null or an empty list unchanged; otherwise the list itself is rebuilt in place.
		List<ScanResult> scanResults = wifiManager.getScanResults();
		List<ScanResult> tempList = new ArrayList<ScanResult>();
		if(scanResults != null && scanResults.size() > 0){
			for (ScanResult scanResult : scanResults) {
				tempList.add(scanResult);
			}
			// The returned list is reused as the output, and entries keep the order in which each
			// SSID first appears. Example: A(-50), B(-60), A(-40) becomes A(-40), B(-60).
			scanResults.clear();
			for(int j = 0; j < tempList.size(); j++){
				boolean isRepeat = false;
				int repeatPosition = 0;
				// Linear search over the entries already kept, so the cost grows with the square
				// of the scan size.
				for(int m = 0; m < scanResults.size(); m++){
					if(tempList.get(j).SSID.equals(scanResults.get(m).SSID)){
						isRepeat = true;
						repeatPosition = m;
						break;
					}
				}
				if(!isRepeat){
					scanResults.add(tempList.get(j));
				}else{
					scanResults.set(repeatPosition, tempList.get(j));
				}
			}
			return scanResults;
		}
		// A null result reaches updateInfo, which skips the rows in that case.
		return scanResults;
	}

	@Override
	public boolean isOneKeyTest() {
		return isOneKeyTest;
	}

	@Override
	public void setOneKeyTest(boolean isOneKeyTest) {
		// Must be set before start, which reads it to choose the title, the buttons and whether
		// the dialog can be cancelled.
		this.isOneKeyTest = isOneKeyTest;
	}

	@Override
	public OneKeyTestAction getOneKeyTestAction() {
		return oneKeyTestAction;
	}

	@Override
	public void setOneKeyTestAction(OneKeyTestAction action) {
		// In one-key mode this must be set before start, because the title and every button call
		// read it.
		this.oneKeyTestAction = action;
	}
}
