/*
 * Drives ActivityHardwareTestOneKey item by item. After device() the list offers twelve items.
 * Each item is answered with answer() and a button text, or through the child screen the one-key
 * screen starts, whose result is handed back with returnResult. The full run's row texts are then
 * compared with the items and results that DatabaseProvider saved. The other tests cover the
 * ten-item list without device(), finishing on cancel or on a child's code 4, WLAN switched off,
 * and cameras that end with code 3.
 */
package com.lenovo.service.tablet;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.service.tablet.data.DatabaseProvider;
import com.lenovo.service.tablet.model.ModelHardwareTestItem;
import com.lenovo.service.tablet.model.ModelOneKeyHardwareTest;
import com.lenovo.service.tablet.test.OneKeyTestAction;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import static com.lenovo.service.tablet.DeviceRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the one-key hardware test runs every item this device offers and saves the report. */
@RunWith(RobolectricTestRunner.class)
public class OneKeyTest {
	private ActivityHardwareTestOneKey oneKey;

	/** The row text of each item in the one-key list, e.g. "喇叭=正在检测". */
	private String rows() {
		ListView list = (ListView) oneKey.findViewById(R.id.gv_hardware);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no recycled view builds a fresh row, so the text reflects the adapter's
			// current data rather than what the ListView last laid out.
			View row = list.getAdapter().getView(i, null, list);
			rows.append(((TextView) row.findViewById(R.id.hardware_name)).getText()).append('=')
					.append(((TextView) row.findViewById(R.id.test_status)).getText()).append(' ');
		}
		// trim drops the space after the last row; an empty list gives an empty string.
		return rows.toString().trim();
	}

	@Test
	public void runsEveryItemAndSavesTheReport() throws Exception {
		device();
		oneKey = Robolectric.buildActivity(ActivityHardwareTestOneKey.class).setup().get();
		// The message doubles as the assertion text, so a failure shows the item count actually
		// offered.
		assertTrue(message(), message().startsWith("共有12个检测项"));
		answer("开始检测");
		TextView status = (TextView) oneKey.findViewById(R.id.tv_status);
		assertEquals("正在检测:喇叭", status.getText().toString());
		// Only the first two rows are checked here: the speaker is running and the earpiece has
		// not started.
		assertTrue(rows(), rows().startsWith("喇叭=正在检测 听筒=未检测 "));

		answer("播放");
		idle(3000);
		answer("是");
		assertEquals("正在检测:听筒", status.getText().toString());

		answer("播放");
		idle(3000);
		answer("是");
		assertEquals("正在检测:话筒", status.getText().toString());

		// The shadow recorder never reports the end of the 3 s recording: after 4 s the test has failed.
		answer("开始录音");
		assertTrue(HomeRun.waitFor(() -> status.getText().toString().endsWith("振动器")));

		dialog().findViewById(R.id.btn_vibrator).performClick();
		// The vibrator button must run it for 1000 ms; the answer that follows records the item as
		// having a problem, as the final results show.
		assertEquals(1000, shadowOf((Vibrator) oneKey.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		answer("没振动");

		// The screen of each camera, display, touch and battery item is taken from what the
		// one-key screen started after the previous result was returned, so these blocks follow
		// the list's item order.
		ActivityBackCameraTest back = started(oneKey, ActivityBackCameraTest.class);
		surfaceCreated(back, R.id.sv_main_camera);
		// The yes button is pressed only after the progress dialog shown while the camera starts
		// has closed.
		assertTrue(HomeRun.waitFor(() -> !back.getProgressDialog().isShowing()));
		back.findViewById(R.id.btn_main_camera_yes).performClick();
		returnResult(oneKey, back);

		ActivityFormCameraTest front = started(oneKey, ActivityFormCameraTest.class);
		surfaceCreated(front, R.id.sv_form_camera);
		assertTrue(HomeRun.waitFor(() -> !front.getProgressDialog().isShowing()));
		front.findViewById(R.id.btn_form_camera_no).performClick();
		returnResult(oneKey, front);

		ActivityLCDTest lcd = started(oneKey, ActivityLCDTest.class);
		assertEquals("7. 显示屏检测", shadowOf(dialog()).getTitle().toString());
		answer("开始检测");
		idle(3000);
		answer("正常");
		returnResult(oneKey, lcd);

		ActivityTouchPanelTest touch = started(oneKey, ActivityTouchPanelTest.class);
		answer("开始检测");
		ViewGroup blocks = (ViewGroup) touch.findViewById(R.id.layout_touch_panel);
		// Every block in every row of the touch layout gets one ACTION_DOWN; touching all of them
		// must finish the touch screen by itself.
		for (int r = 0; r < blocks.getChildCount(); r++)
			for (int b = 0; b < ((ViewGroup) blocks.getChildAt(r)).getChildCount(); b++)
				((ViewGroup) blocks.getChildAt(r)).getChildAt(b).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(touch.isFinishing());
		returnResult(oneKey, touch);

		ActivityBatteryChargingTest battery = started(oneKey, ActivityBatteryChargingTest.class);
		assertTrue(HomeRun.waitFor(() -> "80%".equals(((TextView) battery.findViewById(R.id.tv_battery_level_on_image)).getText().toString())));
		battery.findViewById(R.id.btn_battery_change).performClick();
		returnResult(oneKey, battery);

		// The proximity item is answered with no change, which the results record as a problem.
		// The gravity item gets one accelerometer event before its answer and is recorded as
		// normal.
		answer("无变化");

		SensorManager sensors = (SensorManager) oneKey.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 1f, 2f, 9.8f }).build());
		answer("有变化");

		answer("有WLAN信息");
		assertEquals("检测完成", status.getText().toString());
		// The same string is compared with the screen rows and with the saved items, so both must
		// give names and results in the same order.
		String results = "喇叭=正常 听筒=正常 话筒=检测失败 振动器=有问题 后置摄像头=正常 前置摄像头=有问题 显示屏=正常 触摸屏=正常 电池充电=正常 距离感应器=有问题 重力感应器=正常 WLAN=正常";
		assertEquals(results, rows());

		// A new provider reads back what the run saved: exactly one report, carrying the device
		// model.
		DatabaseProvider dp = new DatabaseProvider(oneKey);
		List<ModelOneKeyHardwareTest> reports = dp.getTestList();
		assertEquals(1, reports.size());
		assertEquals(Build.MODEL, reports.get(0).getModel());
		StringBuilder saved = new StringBuilder();
		for (ModelHardwareTestItem item : dp.getTestItems(reports.get(0).getId()))
			saved.append(item.getName()).append('=').append(item.getResult()).append(' ');
		assertEquals(results, saved.toString().trim());
	}

	/** Without Wi-Fi and a front camera the list leaves their items out; cancelling a test ends the run. */
	@Test
	public void offersOnlyTheHardwareFoundAndCancelEndsTheRun() throws Exception {
		// Only reset() runs here, not device(), which is why the list differs from the first test.
		HomeRun.reset();
		oneKey = Robolectric.buildActivity(ActivityHardwareTestOneKey.class).setup().get();
		assertTrue(message(), message().startsWith("共有10个检测项"));
		assertEquals("喇叭=未检测 听筒=未检测 话筒=未检测 振动器=未检测 后置摄像头=未检测 显示屏=未检测 触摸屏=未检测 电池充电=未检测 距离感应器=未检测 重力感应器=未检测", rows());
		answer("开始检测");
		// Cancelling the first item's dialog finishes the whole one-key screen instead of moving
		// on to the next item.
		answer("取消");
		assertTrue(oneKey.isFinishing());
	}

	/** A child's code 4 ends the run with its item unmarked; WLAN switched off before its item fails it and the run goes on. */
	@Test
	public void codeFourEndsTheRunAndWlanSwitchedOffFailsItsItem() throws Exception {
		device();
		oneKey = Robolectric.buildActivity(ActivityHardwareTestOneKey.class).setup().get();
		answer("开始检测");
		// onActivityResult is called directly with result code 4 and no data, as a child screen
		// would return it; the speaker row stays running afterwards.
		oneKey.onActivityResult(1, 4, null);
		assertTrue(oneKey.isFinishing());
		assertTrue(rows(), rows().startsWith("喇叭=正在检测 听筒=未检测 "));

		oneKey = Robolectric.buildActivity(ActivityHardwareTestOneKey.class).setup().get();
		// The private testAction field is read by reflection, so the run can be moved near its end
		// without answering every earlier item.
		OneKeyTestAction run = ReflectionHelpers.getField(oneKey, "testAction");
		// With the index two before the end, runNextTest goes straight to WLAN, as the message
		// below shows, and the gravity row is left untested.
		run.getOneKeyTest().setCurrentTestIndex(run.getOneKeyTest().getTestNumber() - 2);
		((WifiManager) oneKey.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		run.runNextTest(oneKey);
		assertEquals("请先打开WLAN网络连接，再进行测试！", message());
		answer("取消");
		// Cancelling the message fails WLAN, and because it is the last item, the run completes
		// instead of the screen finishing.
		assertEquals("检测完成", ((TextView) oneKey.findViewById(R.id.tv_status)).getText().toString());
		assertTrue(rows(), rows().endsWith("重力感应器=未检测 WLAN=检测失败"));
	}

	/** A camera that will not start ends its one-key item as "检测失败" (result code 3) and is given back. */
	@Test
	@Config(shadows = CameraService.class)
	public void cameraThatWillNotOpenReportsTestFailed() throws Exception {
		HomeRun.reset();
		// The record of opened cameras is cleared first, so held() below reflects only this test.
		CameraService.opened.clear();
		// No camera info: each screen opens its camera, then fails to read how it faces.
		for (Class<? extends BaseActivity> type : Arrays.asList(ActivityBackCameraTest.class, ActivityFormCameraTest.class)) {
			// With the onKeyTest extra, the screen reports its failure as result code 3 and
			// finishes.
			BaseActivity camera = Robolectric.buildActivity(type, new Intent().putExtra("onKeyTest", true)).setup().get();
			surfaceCreated(camera, type == ActivityBackCameraTest.class ? R.id.sv_main_camera : R.id.sv_form_camera);
			assertTrue(HomeRun.waitFor(camera::isFinishing));
			assertEquals(3, shadowOf(camera).getResultCode());
		}
		// An empty list means both screens released their cameras after failing.
		assertEquals("[]", CameraService.held().toString());
		// S2005A-H's own screen, while another app holds the back camera
		Camera.open(0);
		ActivityBackCameraTestFor2005 s2005 = Robolectric.buildActivity(ActivityBackCameraTestFor2005.class, new Intent().putExtra("onKeyTest", true)).setup().get();
		// The screen finishes during setup, with no surface step, because the camera is already
		// taken.
		assertTrue(s2005.isFinishing());
		assertEquals(3, shadowOf(s2005).getResultCode());
	}
}
