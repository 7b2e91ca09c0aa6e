/*
 * Runs a manual accelerometer check. start registers a listener whose readings refresh three text
 * labels and progress bars inside a dialog. The user then reports whether the values changed.
 * Either button unregisters the listener. In one-key mode the result goes to the OneKeyTestAction,
 * which runs the next test. Otherwise showResult records the result and offers a retest or the
 * service station screen. The oneKeyTestAction and isOneKeyTest fields must be set before start
 * when one-key mode is used.
 */
package com.lenovo.service.tablet.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.service.tablet.ActivityStation;
import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.data.Constants;
import com.lenovo.service.tablet.data.Util;

public class GSensorTester implements HardwareTester {

	private Activity activity;
	private OneKeyTestAction oneKeyTestAction;
	private String title;
	private static final String TEST_NAME = "重力感应器检测";
	private String testResult;

	private TextView tv_x;
	private TextView tv_y;
	private TextView tv_z;
	private ProgressBar pb_x;
	private ProgressBar pb_y;
	private ProgressBar pb_z;
	private boolean isOneKeyTest;

	public GSensorTester(Activity activity) {
		this.activity = activity;
		// Starts as the test name. In one-key mode, start prefixes it with the step number.
		this.title = TEST_NAME;
	}

	@Override
	public void saveRecord() {
		// Tracks under "g_sensor_test" with the result that showResult has just set.
		Util.SendTrack(activity.getApplicationContext(), "g_sensor_test",
				testResult);
	}

	/**
	 * The most recent accelerometer reading, written by the listener just before updateInfo shows
	 * it.
	 */
	private float valueX, valueY, valueZ;

	private void updateInfo() {
		tv_x.setText(valueX + "");
		tv_y.setText(valueY + "");
		tv_z.setText(valueZ + "");

		// Maps -g..+g onto 0..100 with 0 at the midpoint. For example, 4.9 gives 4.9/9.80665*50+50
		// ≈ 74.98, which the cast truncates to 74.
		pb_x.setProgress((int) (valueX / SensorManager.GRAVITY_EARTH * 50 + 50));
		pb_y.setProgress((int) (valueY / SensorManager.GRAVITY_EARTH * 50 + 50));
		pb_z.setProgress((int) (valueZ / SensorManager.GRAVITY_EARTH * 50 + 50));
	}

	@Override
	public void start() {
		
		if(isOneKeyTest){
			// The current index is zero-based, so index 2 gives the title "3. " followed by the
			// test name.
			title = (getOneKeyTestAction().getOneKeyTest().getCurrentTestIndex() + 1)+". "+title;
		}
		// 变量及对象声明
		final SensorManager mSensorManager = (SensorManager) activity
				.getSystemService(Context.SENSOR_SERVICE);
		// 获取加速度传感器对象
		final Sensor mSensor = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		final SensorEventListener myAccelerometerListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent sensorEvent) {
				// 检测到加速度传感器
				if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					valueX = sensorEvent.values[0];
					valueY = sensorEvent.values[1];
					valueZ = sensorEvent.values[2];
					updateInfo();
				}
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		// The listener stays registered until one of the dialog's buttons is pressed.
		mSensorManager.registerListener(myAccelerometerListener, mSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		LinearLayout contentLayout = (LinearLayout) activity
				.getLayoutInflater().inflate(R.layout.hardware_test_g_sensor,
						null);

		pb_x = (ProgressBar) contentLayout.findViewById(R.id.pb_g_sensor_x);
		pb_y = (ProgressBar) contentLayout.findViewById(R.id.pb_g_sensor_y);
		pb_z = (ProgressBar) contentLayout.findViewById(R.id.pb_g_sensor_z);

		tv_x = (TextView) contentLayout.findViewById(R.id.tv_g_sensor_x);
		tv_y = (TextView) contentLayout.findViewById(R.id.tv_g_sensor_y);
		tv_z = (TextView) contentLayout.findViewById(R.id.tv_g_sensor_z);
		// Only the z row is hidden. Its views still exist, so updateInfo can keep writing to them.
		if(!Util.isGSensorSupportZ()){
			contentLayout.findViewById(R.id.layout_z_sensor).setVisibility(View.GONE);
		}
		new AlertDialog.Builder(activity).setTitle(title)
				.setView(contentLayout)
				.setPositiveButton("有变化", new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stop listening before handing over, so the next test or a retest does not
						// keep receiving sensor updates.
						mSensorManager.unregisterListener(myAccelerometerListener);
						if(isOneKeyTest){
							// The result is matched to the list item by its hardware id.
							getOneKeyTestAction().setTestResult(Constants.HARDWARE_ID_G_SENSOR, "正常");
							getOneKeyTestAction().runNextTest(activity);
						}else{
							showResult(true);
						}
					}
				}).setNegativeButton("无变化", new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSensorManager.unregisterListener(myAccelerometerListener);
						if(isOneKeyTest){
							getOneKeyTestAction().setTestResult(Constants.HARDWARE_ID_G_SENSOR, "有问题");
							getOneKeyTestAction().runNextTest(activity);
						}else{
							showResult(false);
						}
					}
				}).setCancelable(false).show();
	}

	private void showResult(boolean isOK) {
		String result = "您的重力感应器没有问题！";
		// Defaults to the passing result and is switched to the failing text only when isOK is
		// false.
		testResult = "正常";
		if (!isOK) {
			result = "您的重力感应器有问题，请至维修站进一步检测维修！";
			testResult = "有问题";
		}
		// The result is recorded before the dialog appears, so it is saved even if the user leaves
		// the dialog.
		saveRecord();
		if (isOK) {
			new AlertDialog.Builder(activity).setTitle(title)
					.setMessage(result)
					.setPositiveButton("确定", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setNegativeButton("再测一次", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Starts a fresh run, which registers a new listener and shows a new
							// dialog.
							start();
						}
					}).show();
		} else {
			new AlertDialog.Builder(activity).setTitle(title)
					.setMessage(result)
					.setPositiveButton("服务网点", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens the service-station screen from the failure dialog.
							Intent intent = new Intent();
							intent.setClass(activity, ActivityStation.class);
							activity.startActivity(intent);							
						}

					})
					.setNeutralButton("再测一次", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							start();
						}
					}).setNegativeButton("关闭", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}
	}

	@Override
	public boolean isOneKeyTest() {
		return isOneKeyTest;
	}

	@Override
	public void setOneKeyTest(boolean isOneKeyTest) {
		this.isOneKeyTest = isOneKeyTest;
	}

	@Override
	public OneKeyTestAction getOneKeyTestAction() {
		// Set by the one-key runner. start and both answer buttons call through it when
		// isOneKeyTest is true.
		return oneKeyTestAction;
	}

	@Override
	public void setOneKeyTestAction(OneKeyTestAction oneKeyTestAction) {
		this.oneKeyTestAction = oneKeyTestAction;
	}

}
