/*
 * Starts each single hardware test from the test centre's menu under Robolectric and answers it
 * both ways, checking the verdict message each answer leads to. setUp prepares the device and
 * opens the test centre through the statically imported DeviceRun helpers, which also pick rows,
 * answer dialogs, advance time and read the latest dialog or started screen. Background work is
 * awaited with HomeRun.waitFor. Reflection reaches private recorders, cameras and timers where no
 * view shows their state. Two tests install the CameraService shadow to check that every camera
 * opened is given back, even when the screen leaves or the camera fails.
 */
package com.lenovo.service.tablet;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.service.tablet.test.BackCameraTester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import static com.lenovo.service.tablet.DeviceRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: each single test of the test menu, started from its row and answered both ways. */
@RunWith(RobolectricTestRunner.class)
public class SingleTestsTest {
	/**
	 * Opened fresh in setUp for each test; menu rows are chosen on it and the screens it starts
	 * are read from it.
	 */
	private ActivityTestCenter centre;

	@Before
	public void setUp() throws Exception {
		device();
		centre = testCentre();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void speaker() {
		AudioManager audio = (AudioManager) centre.getSystemService(Context.AUDIO_SERVICE);
		// Setting the music volume to 5 first lets the end of the test tell that the volume was
		// put back rather than left at its maximum.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		menu(centre, "喇叭");
		answer("播放");
		idle(3000);
		assertEquals("是否听到播放的铃声？", message());
		answer("是");
		assertEquals("您的喇叭没有问题！", message());
		answer("再测一次");
		answer("播放");
		idle(3000);
		answer("否");
		assertEquals("您的喇叭有问题，请至维修站进一步检测维修！", message());
		// backing out of the playback puts the music volume back
		answer("再测一次");
		answer("播放");
		// Half a second into playback the music stream is at its maximum; cancelling the dialog
		// and idling once must bring back the 5 set above.
		idle(500);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		dialog().cancel();
		idle(0);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** The earpiece tone plays to its end; its call watcher goes with it. */
	@Test
	public void receiver() {
		menu(centre, "听筒");
		answer("播放");
		idle(3000);
		assertEquals("是否听到播放的铃声？", message());
		// After the tone has played out, no receiver for phone-state changes may be left
		// registered on the application.
		assertFalse(shadowOf(centre.getApplication()).hasReceiverForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)));
		answer("是");
		assertEquals("您的听筒没有问题！", message());
	}

	@Test
	public void mic() throws Exception {
		menu(centre, "话筒");
		// The dialog's positive-button message carries the listener, whose this$0 field is the
		// tester that owns the recorder; this is the test's only path to the recorder.
		Message start = ReflectionHelpers.getField(ReflectionHelpers.getField(dialog(), "mAlert"), "mButtonPositiveMessage");
		Object tester = ReflectionHelpers.getField(start.obj, "this$0");
		// The first run answers 是 and is dismissed with 再测一次 so a second run starts; the second
		// answers 否, and the assertion after the loop checks that run's verdict.
		for (String answer : new String[] { "是", "否" }) {
			answer("开始录音");
			// The recorder is read inside the loop, so each run checks whatever recorder it
			// currently holds.
			MediaRecorder recorder = ReflectionHelpers.getField(tester, "recorder");
			assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
			assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
			// Firing the max-duration info by hand ends the recording without waiting out the real
			// limit.
			shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
			idle(0);
			// The shadow recorder writes no file to play back: the failed playback asks at once.
			assertEquals("是否听到播放的录音？", message());
			answer(answer);
			// The next run starts once this run's 4 s timer is over.
			assertTrue(HomeRun.waitFor(() -> ReflectionHelpers.<Boolean>getField(tester, "isRecordTimeOver")));
			if (answer.equals("是")) {
				assertEquals("您的话筒没有问题！", message());
				answer("再测一次");
			}
		}
		assertEquals("您的话筒有问题，请至维修站进一步检测维修！", message());
	}

	@Test
	public void vibrator() {
		menu(centre, "振动器");
		// The button in the dialog must start one vibration of 1000 ms; the answers that follow
		// are given regardless of it.
		dialog().findViewById(R.id.btn_vibrator).performClick();
		Vibrator vibrator = (Vibrator) centre.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
		answer("振动");
		assertEquals("您的振动器没有问题！", message());
		answer("再测一次");
		answer("没振动");
		assertEquals("您的振动器有问题，请至维修站进一步检测维修！", message());
	}

	@Test
	public void backCamera() throws Exception {
		menu(centre, "后置摄像头");
		ActivityBackCameraTest camera = started(centre, ActivityBackCameraTest.class);
		// The preview surface is reported as created by hand, which starts the camera opening; the
		// progress dialog closing marks the open as finished.
		surfaceCreated(camera, R.id.sv_main_camera);
		assertTrue(HomeRun.waitFor(() -> !camera.getProgressDialog().isShowing()));
		// The opened camera id is compared with the back-facing constant, so this holds where the
		// back camera has that id.
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
		camera.findViewById(R.id.btn_main_camera_no).performClick();
		assertEquals("您的后置摄像头有问题，请至维修站进一步检测维修！", message());
		answer("再测一次");
		camera.findViewById(R.id.btn_main_camera_yes).performClick();
		assertEquals("您的后置摄像头没有问题！", message());
		// Confirming the pass verdict must also finish the camera screen.
		answer("确定");
		assertTrue(camera.isFinishing());
	}

	@Test
	public void backCameraOfS2005AH() throws Exception {
		// With this model string the back-camera row starts ActivityBackCameraTestFor2005 instead
		// of the usual screen.
		ShadowBuild.setModel("S2005A-H");
		menu(centre, "后置摄像头");
		ActivityBackCameraTestFor2005 camera = started(centre, ActivityBackCameraTestFor2005.class);
		assertFalse(camera.isFinishing());
		// The app goes to the background and comes back: the preview's surface goes and comes again.
		SurfaceHolder holder = ((SurfaceView) camera.findViewById(R.id.sv_main_camera)).getHolder();
		camera.surfaceDestroyed(holder);
		camera.surfaceCreated(holder);
		camera.surfaceChanged(holder, PixelFormat.RGBX_8888, 480, 600);
		// After the surface has gone and come back, the camera the screen holds must be previewing
		// and must not be released.
		Camera preview = ReflectionHelpers.getField(camera, "myCamera");
		assertTrue(shadowOf(preview).isPreviewing());
		assertFalse(shadowOf(preview).isReleased());
		camera.findViewById(R.id.btn_main_camera_yes).performClick();
		assertEquals("您的后置摄像头没有问题！", message());
		answer("再测一次");
		camera.findViewById(R.id.btn_main_camera_no).performClick();
		assertEquals("您的后置摄像头有问题，请至维修站进一步检测维修！", message());
	}

	@Test
	public void frontCamera() throws Exception {
		menu(centre, "前置摄像头");
		ActivityFormCameraTest camera = started(centre, ActivityFormCameraTest.class);
		surfaceCreated(camera, R.id.sv_form_camera);
		assertTrue(HomeRun.waitFor(() -> !camera.getProgressDialog().isShowing()));
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		camera.findViewById(R.id.btn_form_camera_no).performClick();
		assertEquals("您的前置摄像头有问题，请至维修站进一步检测维修！", message());
		answer("再测一次");
		camera.findViewById(R.id.btn_form_camera_yes).performClick();
		assertEquals("您的前置摄像头没有问题！", message());
	}

	/** A1_07 turns its front preview by 180 degrees more, within a full circle. */
	@Test
	public void frontCameraOfA1_07() throws Exception {
		ShadowBuild.setModel("A1_07");
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Worked case: the front camera reports 180 degrees, the model adds 180 more, and (180 +
		// 180) % 360 = 0 is the display orientation asserted below.
		front.orientation = 180;
		ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, front);
		menu(centre, "前置摄像头");
		ActivityFormCameraTest camera = started(centre, ActivityFormCameraTest.class);
		surfaceCreated(camera, R.id.sv_form_camera);
		assertTrue(HomeRun.waitFor(() -> !camera.getProgressDialog().isShowing()));
		assertEquals(0, shadowOf(ReflectionHelpers.<Camera>getField(camera, "myCamera")).getDisplayOrientation());
	}

	/** Leaving a camera screen while its camera is still opening gives the camera back. */
	@Test
	@Config(shadows = CameraService.class)
	public void leavingWhileTheCameraOpensGivesItBack() throws Exception {
		CameraService.opened.clear();
		List<Runnable> opening = new ArrayList<Runnable>();
		// Each AsyncTask lands in this list instead of running, so every camera open waits until
		// the test runs it by hand.
		ShadowPausedAsyncTask.overrideExecutor(opening::add);
		for (Class<? extends BaseActivity> type : Arrays.asList(ActivityBackCameraTest.class, ActivityFormCameraTest.class)) {
			boolean back = type == ActivityBackCameraTest.class;
			menu(centre, back ? "后置摄像头" : "前置摄像头");
			ActivityController<? extends BaseActivity> screen = Robolectric.buildActivity(type, shadowOf(centre).getNextStartedActivity()).setup();
			surfaceCreated(screen.get(), back ? R.id.sv_main_camera : R.id.sv_form_camera);
			// The screen is paused before its queued open runs, so the open finishes only after
			// the screen has left; remove(0) takes the one task this screen queued.
			screen.pause();
			opening.remove(0).run();
			idle(0);
		}
		// held() prints as an empty list only when every camera that was opened has been released.
		assertEquals("[]", CameraService.held().toString());
	}

	/** The back camera tester previews the camera it opened; a camera that fails ends the wait and is given back. */
	@Test
	@Config(shadows = CameraService.class)
	public void backCameraTester() throws Exception {
		CameraService.opened.clear();
		// The tester is driven without a screen; its dialog holds the surface view used below.
		BackCameraTester tester = new BackCameraTester(centre);
		tester.start();
		SurfaceHolder holder = ((SurfaceView) shadowOf(dialog()).getView().findViewById(R.id.sv_main_camera)).getHolder();
		tester.surfaceCreated(holder);
		assertTrue(HomeRun.waitFor(() -> !tester.getProgressDialog().isShowing()));
		assertTrue(shadowOf(ReflectionHelpers.<Camera>getField(tester, "myCamera")).isPreviewing());
		tester.surfaceDestroyed(holder);
		// another app holds the camera
		Camera other = Camera.open(0);
		tester.start();
		tester.surfaceCreated(holder);
		assertTrue(HomeRun.waitFor(() -> !tester.getProgressDialog().isShowing()));
		other.release();
		// no camera info: the camera opens, then its facing cannot be read
		ShadowCamera.clearCameraInfo();
		tester.start();
		tester.surfaceCreated(holder);
		assertTrue(HomeRun.waitFor(() -> !tester.getProgressDialog().isShowing()));
		// Across all three cases, no camera may be left held.
		assertEquals("[]", CameraService.held().toString());
	}

	@Test
	public void lcd() {
		menu(centre, "显示屏");
		answer("开始检测");
		ActivityLCDTest lcd = started(centre, ActivityLCDTest.class);
		View screen = lcd.findViewById(R.id.lcd_bg);
		// This second 开始检测 belongs to the LCD screen's own dialog and starts the colour cycle: red
		// at once, then green and blue one second apart.
		answer("开始检测");
		assertEquals(Color.RED, ((ColorDrawable) screen.getBackground()).getColor());
		idle(1000);
		assertEquals(Color.GREEN, ((ColorDrawable) screen.getBackground()).getColor());
		idle(1000);
		assertEquals(Color.BLUE, ((ColorDrawable) screen.getBackground()).getColor());
		idle(1000);
		answer("不正常");
		assertEquals("您的显示屏有问题，请至维修站进一步检测维修！", message());
		answer("再测一次");
		// Three seconds let the repeated cycle run through before the answer is given.
		idle(3000);
		answer("正常");
		assertEquals("您的显示屏没有问题！", message());
	}

	@Test
	public void touchPanel() {
		menu(centre, "触摸屏");
		answer("开始检测");
		ActivityTouchPanelTest touch = started(centre, ActivityTouchPanelTest.class);
		answer("开始检测");
		ViewGroup blocks = (ViewGroup) touch.findViewById(R.id.layout_touch_panel);
		View first = ((ViewGroup) blocks.getChildAt(0)).getChildAt(0);
		// A down event on a block hides it; the back press that follows ends the test early and
		// asks for the verdict.
		first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.INVISIBLE, first.getVisibility());
		touch.onBackPressed();
		answer("触屏有坏点");
		assertEquals("您的触摸屏有问题，请至维修站进一步检测维修！", message());
		answer("再测一次");
		// Touching every block of every row passes the test with no question asked, so the verdict
		// can be read straight away.
		for (int r = 0; r < blocks.getChildCount(); r++)
			for (int b = 0; b < ((ViewGroup) blocks.getChildAt(r)).getChildCount(); b++)
				((ViewGroup) blocks.getChildAt(r)).getChildAt(b).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals("您的触摸屏没有问题！", message());
	}

	@Test
	public void batteryCharging() throws Exception {
		// The screen is opened once per answer button; the last pass presses
		// btn_battery_not_change, which leaves the failing verdict checked after the loop.
		for (int button : new int[] { R.id.btn_battery_change, R.id.btn_battery_not_change }) {
			menu(centre, "电池充电");
			ActivityBatteryChargingTest battery = started(centre, ActivityBatteryChargingTest.class);
			View screen = battery.getWindow().getDecorView();
			// waitFor polls until the level text reads 80%, because the screen fills it only after
			// reading the battery state.
			assertTrue(HomeRun.waitFor(() -> text(screen, R.id.tv_battery_level_on_image).equals("80%")));
			assertEquals("充电器 正在充电 100%", text(screen, R.id.tv_battery_plug) + " " + text(screen, R.id.tv_battery_charge_status) + " " + text(screen, R.id.tv_battery_max));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_battery_charge_status).getVisibility());
			battery.findViewById(button).performClick();
		}
		assertEquals("您的电池充电有问题，请至维修站进一步检测维修！", message());
		// the screen's update stops while it is paused and starts again on resume
		ActivityController<ActivityBatteryChargingTest> screen = Robolectric.buildActivity(ActivityBatteryChargingTest.class).setup();
		assertTrue(HomeRun.waitFor(() -> updating(screen.get())));
		screen.pause();
		assertFalse(updating(screen.get()));
		screen.resume();
		assertTrue(HomeRun.waitFor(() -> updating(screen.get())));
	}

	/**
	 * The screen counts as updating while its timer handler still holds a pending
	 * infoUpdateRunnable.
	 */
	private static boolean updating(ActivityBatteryChargingTest battery) {
		Handler timer = ReflectionHelpers.getField(battery, "infoUpdateTimerHandler");
		return timer.hasCallbacks(ReflectionHelpers.<Runnable>getField(battery, "infoUpdateRunnable"));
	}

	@Test
	public void gSensor() {
		menu(centre, "重力感应器");
		SensorManager sensors = (SensorManager) centre.getSystemService(Context.SENSOR_SERVICE);
		// The y value is half of standard gravity, pointing down, and z is full gravity; the
		// asserted 25 and 100 pin the bars' scale at these two points.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0f, -4.903325f, 9.80665f }).build());
		View content = shadowOf(dialog()).getView();
		assertEquals("-4.903325", text(content, R.id.tv_g_sensor_y));
		assertEquals(25, ((ProgressBar) content.findViewById(R.id.pb_g_sensor_y)).getProgress());
		assertEquals(100, ((ProgressBar) content.findViewById(R.id.pb_g_sensor_z)).getProgress());
		answer("有变化");
		assertEquals("您的重力感应器没有问题！", message());
		// Both answers must unregister the sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		answer("再测一次");
		answer("无变化");
		assertEquals("您的重力感应器有问题，请至维修站进一步检测维修！", message());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	/** Shows the connection and the scanned networks once each; the connected one carries its signal. */
	@Test
	public void wlan() {
		menu(centre, "WLAN");
		View content = shadowOf(dialog()).getView();
		assertEquals("\"office\"", text(content, R.id.tv_wifi_name));
		assertEquals("-50dB", text(content, R.id.tv_wifi_signal));
		// Each scanned name carries a leading space, so joining two with a space gives " office
		// cafe"; the third slot has no network and stays hidden.
		assertEquals(" office  cafe", text(content, R.id.tv_wifi_signal_1) + " " + text(content, R.id.tv_wifi_signal_2));
		assertEquals(View.INVISIBLE, content.findViewById(R.id.tv_wifi_signal_3).getVisibility());
		// the dialog's own views read on its background
		TypedArray theme = dialog().getContext().obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
		// Luminance runs from 0 to 1; the name text must differ from the theme background by more
		// than half, so light text on a light theme fails.
		float background = Color.luminance(theme.getColor(0, 0));
		theme.recycle();
		assertTrue(Math.abs(background - Color.luminance(((TextView) content.findViewById(R.id.tv_wifi_name)).getCurrentTextColor())) > 0.5);
		answer("关闭");
	}

	@Test
	public void wlanOffAsksToTurnItOn() {
		((WifiManager) centre.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// With WLAN switched off, the row asks for it to be turned on instead of showing the
		// network dialog.
		menu(centre, "WLAN");
		assertEquals("请先打开WLAN网络连接，再进行测试！", message());
	}
}
