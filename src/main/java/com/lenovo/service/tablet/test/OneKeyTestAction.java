/*
 * Runs a one-key hardware test over the test list held in a ModelOneKeyHardwareTest. startTest
 * launches the first item, and testers such as ProximitySensorTester report back through
 * setTestResult and then runNextTest, which advances the shared current index and launches the
 * next item until the index passes the list end. runTestItem either starts an in-process
 * HardwareTester wired back to this object or launches a test activity for result. generateReport
 * stamps device details and writes the run and its items through the DatabaseProvider.
 */
package com.lenovo.service.tablet.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.service.tablet.ActivityBackCameraTest;
import com.lenovo.service.tablet.ActivityBackCameraTestFor2005;
import com.lenovo.service.tablet.ActivityBatteryChargingTest;
import com.lenovo.service.tablet.ActivityFormCameraTest;
import com.lenovo.service.tablet.ActivityHardwareTestOneKey;
import com.lenovo.service.tablet.ActivityLCDTest;
import com.lenovo.service.tablet.ActivityTouchPanelTest;
import com.lenovo.service.tablet.data.Constants;
import com.lenovo.service.tablet.data.DatabaseProvider;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.model.ModelOneKeyHardwareTest;

public class OneKeyTestAction {
	private ModelOneKeyHardwareTest oneKeyTest;
	private ActivityHardwareTestOneKey testActivity;
	/**
	 * Built from the test activity in the constructor and used only by generateReport.
	 */
	private DatabaseProvider dp;
	public OneKeyTestAction(ModelOneKeyHardwareTest oneKeyTest,ActivityHardwareTestOneKey testActivity){
	   this.oneKeyTest=oneKeyTest;
	   this.testActivity=testActivity;
	   dp=new DatabaseProvider(testActivity);
	}
	/**
	 * Stores firmware, IMEI and model on the run, then inserts the run row first so its returned
	 * id is set on the model before any item is written; items follow in list order, so an empty
	 * list writes only the run.
	 */
	public void generateReport(){
		 /*
		  * 保存测试信息
		  */
		 oneKeyTest.setFwVersion(Util.GET_FIRMWARE_VERSION());
		 oneKeyTest.setImei(Util.getIMEI(testActivity));
		 oneKeyTest.setModel(Util.GET_PHONE_MODEL());
		 int testId= dp.addOneKeyTest(oneKeyTest);
		 oneKeyTest.setId(testId);
		 for(int i=0;i<oneKeyTest.getTestList().size();i++){
			 dp.addOneKeyTestItem(oneKeyTest.getTestList().get(i));
		 }
		 
	}
	
	/**
	 * Every item whose hardware id equals testId is marked finished with the result, so duplicate
	 * ids are all updated; the status view is refreshed even when nothing matched.
	 */
	public void setTestResult(int testId,String testResult){
		for(int i=0;i<oneKeyTest.getTestList().size();i++){
			if (oneKeyTest.getTestList().get(i).getHardwareId()==testId){
				oneKeyTest.getTestList().get(i).setResult(testResult);
				oneKeyTest.getTestList().get(i).setStatus(Constants.HARDWARE_TEST_STATUS_FINISHED);
			}
		}
		testActivity.updateTestStatus();
	}
	public ModelOneKeyHardwareTest getOneKeyTest() {
		return oneKeyTest;
	}
	public void setOneKeyTest(
			ModelOneKeyHardwareTest oneKeyTest) {
		this.oneKeyTest = oneKeyTest;
	}
	public ActivityHardwareTestOneKey getTestActivity() {
		return testActivity;
	}
	public void setTestActivity(ActivityHardwareTestOneKey testActivity) {
		this.testActivity = testActivity;
	}
	/**
	 * Starts only if the list is non-empty and the stored index is below its size; item 0 is
	 * launched, marked testing, the index reset to 0 and the start time recorded.
	 */
	public void startTest(Activity activity){
		if(oneKeyTest.getTestList()!=null&&oneKeyTest.getTestList().size()>0){
			if(oneKeyTest.getCurrentTestIndex()<oneKeyTest.getTestList().size()){
				int testID=oneKeyTest.getTestList().get(0).getHardwareId();
				this.runTestItem(testID,activity);
				oneKeyTest.getTestList().get(0).setStatus(Constants.HARDWARE_TEST_STATUS_TESTING);
				oneKeyTest.setCurrentTestIndex(0);
				testActivity.updateTestStatus();
				oneKeyTest.setTestTime(Util.getTimeStr());
			}
		}
	}
	/**
	 * The index moves first, so finishing item k launches k+1. Example: three items, index 2
	 * becomes 3, 3 < 3 fails, nothing launches and only the status view refreshes, which ends the
	 * run.
	 */
	public void runNextTest(Activity activity){
		oneKeyTest.setCurrentTestIndex(oneKeyTest.getCurrentTestIndex()+1);
		if(oneKeyTest.getTestList()!=null&&oneKeyTest.getTestList().size()>0){
			if(oneKeyTest.getCurrentTestIndex()<oneKeyTest.getTestList().size()){
					oneKeyTest.getTestList().get(oneKeyTest.getCurrentTestIndex()).setStatus(Constants.HARDWARE_TEST_STATUS_TESTING);
					this.runTestItem(oneKeyTest.getTestList().get(oneKeyTest.getCurrentTestIndex()).getHardwareId(),activity);
				}
			testActivity.updateTestStatus();
        }
	}
	/**
	 * Tester items get the one-key flag and this action so their dialogs call back here. Activity
	 * items get the bundle with the flag and current index and are started for result with testID
	 * as request code, so the launching activity receives the outcome under that code. An id with
	 * no case starts nothing.
	 */
	public void runTestItem(int testID,Activity activity){
		Intent intent=new Intent();
		 Bundle mybundle = new Bundle();
		 mybundle.putBoolean("onKeyTest", true);
		 mybundle.putInt("onKeyTestSeq", oneKeyTest.getCurrentTestIndex());
		 intent.putExtras(mybundle);
		 HardwareTester tester;
		 switch (testID){
			case Constants.HARDWARE_ID_SPEAKER:
				tester=new SpeakerTester(activity);
				tester.setOneKeyTest(true);
				tester.setOneKeyTestAction(this);
				tester.start();
				
				break;
			case Constants.HARDWARE_ID_RECEIVER:
				tester=new ReceiverTester(activity);
				tester.setOneKeyTest(true);
				tester.setOneKeyTestAction(this);
				tester.start();
				break;
			case Constants.HARDWARE_ID_MIC:
				 tester=new MicTester(activity);
				 tester.setOneKeyTest(true);
				 tester.setOneKeyTestAction(this);
				 tester.start();
				break;
			case Constants.HARDWARE_ID_VIBRATOR:	
				tester=new VibratorTester(activity);
				tester.setOneKeyTest(true);
				tester.setOneKeyTestAction(this);
				tester.start();
				break;
			case Constants.HARDWARE_ID_FORMER_CAMERA:
				 intent.setClass(activity, ActivityFormCameraTest.class);
				 activity.startActivityForResult(intent, testID);
				break;
			case Constants.HARDWARE_ID_BACK_CAMERA:
				// Only the S2005A-H model uses its own back-camera activity.
				if(Util.GET_PHONE_MODEL().equals("S2005A-H"))
					 intent.setClass(activity, ActivityBackCameraTestFor2005.class);
				 else
					 intent.setClass(activity, ActivityBackCameraTest.class);
				 activity.startActivityForResult(intent, testID);
				break;
			case Constants.HARDWARE_ID_PROXIMITY_SENSOR:
				 tester=new ProximitySensorTester(activity);
				 tester.setOneKeyTest(true);
				 tester.setOneKeyTestAction(this);
				 tester.start();
				break;
			case Constants.HARDWARE_ID_G_SENSOR:
				 tester=new GSensorTester(activity);
				 tester.setOneKeyTest(true);
				 tester.setOneKeyTestAction(this);
				 tester.start();
				break;
			case Constants.HARDWARE_ID_BATTERY_CHARGE:
				 intent.setClass(activity, ActivityBatteryChargingTest.class);
				 activity.startActivityForResult(intent, testID);
				break;
			case Constants.HARDWARE_ID_LCD:
				 intent.setClass(activity, ActivityLCDTest.class);
				 activity.startActivityForResult(intent, testID);
				break;
			case Constants.HARDWARE_ID_TOUCH_PANEL:	
				 intent.setClass(activity, ActivityTouchPanelTest.class);
				 activity.startActivityForResult(intent, testID);
				break;
			case Constants.HARDWARE_ID_WLAN:
				 tester=new WifiTester(activity);
				 tester.setOneKeyTest(true);
				 tester.setOneKeyTestAction(this);
				 tester.start();
				break;
		}

	}
}
