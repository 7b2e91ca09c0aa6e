/*
 * Runs the available hardware checks one after another, showing each item's status and then a
 * summary report. onCreate builds the check list in initTestList and wraps it in a
 * OneKeyTestAction. The run starts only after the user confirms the opening dialog. Check
 * activities report back through result codes to onActivityResult, which records the result on the
 * current item and asks OneKeyTestAction for the next check. updateTestStatus redraws the list
 * and, once the current index reaches the test count, shows completion and generates the report.
 */
package com.lenovo.service.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.service.tablet.adapter.HardwareOneKeyTestAdapter;
import com.lenovo.service.tablet.data.Constants;
import com.lenovo.service.tablet.data.DatabaseProvider;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.model.ModelHardwareTestItem;
import com.lenovo.service.tablet.model.ModelOneKeyHardwareTest;
import com.lenovo.service.tablet.test.OneKeyTestAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 一键硬件检测，负责首次显示列表，和一键检测每完成一项检测的现实，及最后一项检测结束的时的汇总结果
 */
public class ActivityHardwareTestOneKey extends BaseActivity   {
	private HardwareOneKeyTestAdapter adapter;
	private ListView lv;
	private TextView tv_status;
	private DatabaseProvider dp;
	/**
	 * Created in initTestList; the adapter and the dialog text below both read from it.
	 */
	private OneKeyTestAction testAction;// 一键硬件工具类

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 窗口无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 需放于super.oncreate前面
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hardware_test_one_key1);
		// 添加底部菜单栏
		new MenuUtility(this, true, false, 2).initMenu();
		tv_status = (TextView) findViewById(R.id.tv_status);
        // Must run before the adapter is built, because the adapter reads
        // testAction.getOneKeyTest().
        initTestList();
		lv = (ListView) findViewById(R.id.gv_hardware);

		adapter = new HardwareOneKeyTestAdapter(this, testAction.getOneKeyTest());
		
		lv.setAdapter(adapter);

		setClearParameter(R.id.root_hardware_test_one_key, lv,null);
		// The count comes from the model built in initTestList: with every optional item present
		// the list holds 12 entries, and with none present it holds 7.
		String msg = "共有" + testAction.getOneKeyTest().getTestNumber() + "个检测项，请根据界面提示依次完成检测操作。\n" + "\n" + "检测过程中，请勿进行锁屏或其他操作中断检测，以免影响检测结果";
		new AlertDialog.Builder(this).setTitle("检测提示").setMessage(msg)
				.setPositiveButton("开始检测", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						testAction.startTest(ActivityHardwareTestOneKey.this);
					}
				}).setNegativeButton("退出", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityHardwareTestOneKey.this.finish();
					}
				}).setCancelable(false).show();
	}
	/**
	 * 初始化检测集合；
	 */
	private void initTestList() {
			
        // List order is the run order. The receiver, both cameras and the proximity sensor are
        // added only when the matching Util check reports that hardware; the other items are
        // always listed.
        ModelOneKeyHardwareTest oneKeyTest = new ModelOneKeyHardwareTest();
        //测试列表
        List<ModelHardwareTestItem> lst = new ArrayList<ModelHardwareTestItem>();
        lst.add(new ModelHardwareTestItem("喇叭", R.drawable.menu_test_speaker, Constants.HARDWARE_ID_SPEAKER, Constants.HARDWARE_TEST_STATUS_WAITING,""));
        if(Util.hasReceiver())
        	lst.add(new ModelHardwareTestItem("听筒", R.drawable.menu_test_receiver, Constants.HARDWARE_ID_RECEIVER, Constants.HARDWARE_TEST_STATUS_WAITING,""));        
        lst.add(new ModelHardwareTestItem("话筒", R.drawable.menu_test_mic, Constants.HARDWARE_ID_MIC, Constants.HARDWARE_TEST_STATUS_WAITING,""));
        lst.add(new ModelHardwareTestItem("振动器", R.drawable.menu_test_vibrator, Constants.HARDWARE_ID_VIBRATOR, Constants.HARDWARE_TEST_STATUS_WAITING,""));
        if(Util.hasBackCamera())
        	lst.add(new ModelHardwareTestItem("后置摄像头", R.drawable.menu_test_back_camera, Constants.HARDWARE_ID_BACK_CAMERA, Constants.HARDWARE_TEST_STATUS_WAITING,""));
        if(Util.hasFormCamera())
        	lst.add(new ModelHardwareTestItem("前置摄像头", R.drawable.menu_test_form_camera, Constants.HARDWARE_ID_FORMER_CAMERA, Constants.HARDWARE_TEST_STATUS_WAITING,""));
        lst.add(new ModelHardwareTestItem("显示屏", R.drawable.menu_test_lcd, Constants.HARDWARE_ID_LCD, Constants.HARDWARE_TEST_STATUS_WAITING,""));
        lst.add(new ModelHardwareTestItem("触摸屏", R.drawable.menu_test_touch_panel, Constants.HARDWARE_ID_TOUCH_PANEL, Constants.HARDWARE_TEST_STATUS_WAITING,""));
        lst.add(new ModelHardwareTestItem("电池充电", R.drawable.menu_test_battery, Constants.HARDWARE_ID_BATTERY_CHARGE, Constants.HARDWARE_TEST_STATUS_WAITING,""));
        if(Util.hasProximitySensor())
        	lst.add(new ModelHardwareTestItem("距离感应器", R.drawable.menu_test_proximity, Constants.HARDWARE_ID_PROXIMITY_SENSOR, Constants.HARDWARE_TEST_STATUS_WAITING,""));
        lst.add(new ModelHardwareTestItem("重力感应器", R.drawable.menu_test_g_sensor, Constants.HARDWARE_ID_G_SENSOR, Constants.HARDWARE_TEST_STATUS_WAITING,""));
        		       
        //只有WIFI连接是才加入WIFI测试
        if (Util.isWifiConnected(this))
        {
        	// WLAN is included only if Wi-Fi is connected when the list is built; connecting later
        	// does not add it.
        	lst.add(new ModelHardwareTestItem("WLAN", R.drawable.menu_test_wlan, Constants.HARDWARE_ID_WLAN, Constants.HARDWARE_TEST_STATUS_WAITING,""));
        }
        
        oneKeyTest.setTestList(lst);
        testAction = new OneKeyTestAction(oneKeyTest,this);
       
	}
	/**
	 * 更新状态
	 */
	public void updateTestStatus() {

		// A new adapter is set on every update instead of notifying the old one, so the list
		// always reflects the model's current statuses and results.
		adapter = new HardwareOneKeyTestAdapter(this, testAction.getOneKeyTest());
	
		lv.setAdapter(adapter);
		// An index equal to or past the count means every item has run. For example, with 9 items,
		// index 9 shows "检测完成" and generates the report.
		if (testAction.getOneKeyTest().getCurrentTestIndex() >= testAction.getOneKeyTest().getTestNumber()) {
			tv_status.setText("检测完成");
			testAction.generateReport();
			
		} else {
			tv_status.setText("正在检测:" + testAction.getOneKeyTest().getCurrentTestItem().getName());
			
		}
	}
   /**
    * 处理检测结果：正常，有问题，检测失败。
    */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 0 is ignored and does not advance the run. 1 keeps the default result "正常". 2 and 3 set
		// the other two results. 4 ends the run without recording a result.
		if (resultCode != 0) {
			// Any nonzero code other than 2, 3 or 4 also records "正常", so code 1 and an unexpected
			// code such as 5 both count as normal.
			String result = "正常";
			if (resultCode == 2)
				result = "有问题";
			else if (resultCode == 3)
				result = "检测失败";
			else if (resultCode == 4) {
				finish();
				return;
			}
			// The result and the finished status are stored on the current item before runNextTest
			// is called, so the item is complete when the action moves on.
			testAction.getOneKeyTest().getCurrentTestItem().setResult(result);
			testAction.getOneKeyTest().getCurrentTestItem().setStatus(Constants.HARDWARE_TEST_STATUS_FINISHED);// 标志当前检测已经完成
			testAction.runNextTest(this);
		}

	}
	
	// 处理软件返回按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getRepeatCount() == 0) {
			// Before API level 5 the framework does not route the back key to onBackPressed, so on
			// those devices it is called here and the key is consumed.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					onBackPressed();
					return false;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// Leaving mid-run closes the activity without generating a report.
		this.finish();
	}
}
