/*
 * Checks the proximity sensor by letting the user judge whether a hint image switches as readings
 * arrive. start registers a throttled listener and shows a non-cancelable dialog; the listener
 * tracks the highest and lowest readings and redraws the image through updateInfo. In one-key mode
 * each answer button stops the listener, reports to the OneKeyTestAction and advances the run;
 * otherwise showResult stops it, sends a tracking record and offers a retest.
 */
package com.lenovo.service.tablet.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lenovo.service.tablet.ActivityStation;
import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.data.Constants;
import com.lenovo.service.tablet.data.Util;

/*
 * 距离感应器测试
 */
public class ProximitySensorTester implements HardwareTester{
	private Activity activity;
	private String title;
	private boolean isOneKeyTest;
	private OneKeyTestAction oneKeyTestAction;
	/**
	 * Set only by showResult, so one-key runs leave it unset and never call saveRecord.
	 */
	private String testResult;
	@Override
	public  void saveRecord() {
 		Util.SendTrack(activity.getApplicationContext(), "proximity_sensor_test", testResult);
	}
	public ProximitySensorTester(Activity activity ){
		this.activity=activity;
		title="距离感应器检测";
	}
	private SensorManager mSensorManager;
	private int mRate=SensorManager.SENSOR_DELAY_NORMAL;
	/**
	 * Milliseconds that must pass between handled readings (mCycle) and between max/min updates
	 * (mEventCycle).
	 */
	private int mCycle = 100;
	private int mEventCycle = 100;
	private float mAccuracy = 0;
	/**
	 * -1 means nothing handled yet, so the first reading always passes the time checks.
	 */
	private long lastUpdate = -1;
	private long lastEvent = -1;
	private float value=-999;
	/**
	 * The bounds are never reset, so retests keep the extremes from earlier runs.
	 */
	private float maxValue = 1;
	private float minValue = -1;
	private ImageView iv_proximity_hint;
	
	  private final SensorEventListener mSensorListener = new SensorEventListener(){
    	
	    	
	        @Override
	        public void onAccuracyChanged(Sensor sensor, int accuracy) {
	          Log.e("proximity sensor",String.valueOf(accuracy));	
	      }
	        @Override
	        public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
					long curTime = System.currentTimeMillis();
					// 只允许一定时间间隔更新
					if ((lastUpdate == -1) || 
							(curTime - lastUpdate) > mCycle) {
						lastUpdate = curTime;
						float lastValue = value;
						value = event.values[0];
						Log.e("proximity sensor",String.valueOf(value));
						// 只允许一定时间间隔记录
						if ((lastEvent == -1) || 
								(curTime - lastEvent) > mEventCycle) {
							// 大于变化幅度时记录最大值或最小值
							if (Math.abs(value - lastValue) > mAccuracy) {
								lastEvent = curTime;
								if (value >= maxValue) {
									maxValue = value;
								} else if (value <= minValue) {
									minValue = value;
								}
							}
						}

						// Runs for every throttled reading. Example: a first reading 5 raises
						// maxValue from 1 to 5 and shows proximity_hint; a later 0 changes neither
						// bound (0 > -1) and shows proximity_hint2.
						updateInfo();
					}
				}
			}
	        
	      };
	@Override
	public boolean isOneKeyTest() {
			return this.isOneKeyTest;
	}
	/**
	 * The first image shows only while the latest reading is at or above the highest kept reading.
	 */
	public void updateInfo() {

			if (this.value >= this.maxValue) {
				this.iv_proximity_hint.setBackgroundResource(R.drawable.proximity_hint);
			} else {
				this.iv_proximity_hint.setBackgroundResource(R.drawable.proximity_hint2);
			}
		}
		@Override
		public void start() {
			// Prefixes the run position, e.g. index 2 gives "3. ".
			if (isOneKeyTest){
				this.title=(this.getOneKeyTestAction().getOneKeyTest().getCurrentTestIndex()+1)+". "+this.title;
			}
			 // 获得传感器管理器
			mSensorManager = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
			Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

			// 注册事件监听
			mSensorManager.registerListener(mSensorListener, mSensor, mRate);
			
			LayoutInflater factory = activity.getLayoutInflater();
			LinearLayout contentLayout = (LinearLayout) factory.inflate(
					R.layout.hardware_test_proximity_sensor, null);
			 iv_proximity_hint=(ImageView)contentLayout.findViewById(R.id.iv_proximity_hint);
			 
			 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			 
			 builder.setTitle(this.title);
			 builder.setView(contentLayout);
			 builder.setPositiveButton("有变化",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// The result is recorded before runNextTest, so this item
									// shows finished when the next one starts.
									if(isOneKeyTest()){
										mSensorManager.unregisterListener(mSensorListener);
										getOneKeyTestAction().setTestResult(Constants.HARDWARE_ID_PROXIMITY_SENSOR, "正常");
										getOneKeyTestAction().runNextTest(activity);
									}
									else
										showResult(true);
								}
							});

			 builder.setNeutralButton("无变化",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									if(isOneKeyTest()){
										mSensorManager.unregisterListener(mSensorListener);
										getOneKeyTestAction().setTestResult(Constants.HARDWARE_ID_PROXIMITY_SENSOR, "有问题");
										getOneKeyTestAction().runNextTest(activity);
									} else
								showResult(false);
								}
							});
			 // Only standalone runs get an exit button; one-key runs must be answered to keep the
			 // sequence moving, and neither variant can be cancelled with back.
			 if(!isOneKeyTest()){
			 builder.setCancelable(false)
			 .setNegativeButton("退出",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
										int arg1) {
									mSensorManager.unregisterListener(mSensorListener);
									dialog.dismiss();
								}
				});
			 }else{
					builder.setCancelable(false);
				 }
			
			 builder.show();  
		}
	/**
	 * Unregisters before saving and showing the outcome; each retest button calls start again,
	 * which re-registers and reopens the test dialog.
	 */
	private void showResult(boolean isOK){
		mSensorManager.unregisterListener(mSensorListener);
		String msg="您的距离感应器没有问题！";
		this.testResult="正常";
		if (!isOK){
			msg="您的距离感应器有问题，请至维修站进一步检测维修！";
			this.testResult ="有问题";
		}
		this.saveRecord();
		if(isOK){
			new AlertDialog.Builder(activity)
			.setTitle(this.title)
			.setMessage(msg)
			.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
						}
					})
			.setNegativeButton("再测一次",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							start();
						}
					})
			.show();
		}
		else{
		new AlertDialog.Builder(activity)
		.setTitle(this.title)
		.setMessage(msg)
		.setPositiveButton("服务网点",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						Intent intent=new Intent();
						intent.setClass(activity,ActivityStation.class);
						activity.startActivity(intent);
					}
				})
		.setNeutralButton("再测一次",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						start();
					}
				})
		.setNegativeButton("关闭",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
					}
				})
		.show();
		}
	}
	@Override
	public void setOneKeyTest(boolean isOneKeyTest) {
			this.isOneKeyTest=isOneKeyTest;
	}
	
	@Override
	public OneKeyTestAction getOneKeyTestAction() {
		return oneKeyTestAction;
	}
	@Override
	public void setOneKeyTestAction(OneKeyTestAction oneKeyTestAction) {
		this.oneKeyTestAction=oneKeyTestAction;
	}


}
