/*
 * Shows an instruction dialog and, when the user confirms, opens ActivityTouchPanelTest, which
 * carries out the touch check itself. A result reaches this class only through setTestResult, and
 * saveRecord sends whatever value was set there via Util.SendTrack. The one-key flag and action
 * are stored for the HardwareTester interface, but start does not read them.
 */
package com.lenovo.service.tablet.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lenovo.service.tablet.ActivityTouchPanelTest;
import com.lenovo.service.tablet.data.Util;

public class TouchPanelTester implements HardwareTester{
	
	private Activity activity;
	
	private String testResult;
	public static final String TEST_NAME="触摸屏检测";

	private boolean isOneKeyTest;
	private OneKeyTestAction oneKeyTestAction;

	/**
	 * saveRecord sends null unless this is called first.
	 */
	public void setTestResult(String testResult) {
		this.testResult = testResult;
	}
	public TouchPanelTester(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void saveRecord() {
		Util.SendTrack(activity, "touch_panel_test", testResult);

	}

	@Override
	public void start() {

		// Uses the fixed test name as title, so unlike the other testers it gets no sequence
		// number in one-key mode.
		new AlertDialog.Builder(activity).setTitle("触摸屏检测").setMessage(
				"请触击所有方块，如果方块所在触摸区域有效，则方块会变成绿色。\n\n"
						+ "按后退键可退出检测。").setPositiveButton("开始检测",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(activity, ActivityTouchPanelTest.class);
						activity.startActivity(intent);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		}).show();

	}
	@Override
	public boolean isOneKeyTest() {
		return this.isOneKeyTest;
	}
	@Override
	public void setOneKeyTest(boolean isOneKeyTest) {
		this.isOneKeyTest = isOneKeyTest;
		
	}
	@Override
	public OneKeyTestAction getOneKeyTestAction() {
		return this.oneKeyTestAction;
	}
	@Override
	public void setOneKeyTestAction(OneKeyTestAction oneKeyTestAction) {
		this.oneKeyTestAction = oneKeyTestAction;
		
	}

}
