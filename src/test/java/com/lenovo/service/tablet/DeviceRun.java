/*
 * Provides the shared steps for the test-centre tests. device() sets up the device through
 * Robolectric shadows so that every hardware screen finds what it needs. The small helpers answer
 * dialogs by their button text, tap menu rows by their name and notify camera screens that their
 * preview surface exists. started and returnResult together stand in for Android's
 * start-for-result round trip: the host's last started intent becomes a running screen, and that
 * screen's result code and intent are handed back to the host. CameraService replaces Camera.open
 * so that a camera that is still held cannot be opened a second time.
 */
package com.lenovo.service.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.ListView;

import com.lenovo.service.tablet.model.ModelMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the test-centre tests: the device state set through Robolectric's shadows
 * (cameras, accelerometer, Wi-Fi, battery, the speaker and earpiece tones), answering dialogs, and running a
 * test screen that the one-key test starts for a result.
 */
class DeviceRun {
	/** A tablet with back and front cameras, an accelerometer, Wi-Fi connected, a charging battery and the speaker and earpiece tones. */
	static void device() throws Exception {
		// Resetting first clears the home state; device() then adds the hardware on top of it.
		HomeRun.reset();
		// Frames must not move the clock on: the battery screen reposts its update every 10 ms.
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		Application app = RuntimeEnvironment.getApplication();
		// The facing constants are 0 for the back camera and 1 for the front one, so they are also
		// used as the camera ids.
		for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT }) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is enabled, connected to "office" and also sees "cafe"; the levels -50 and -80
		// give the scan list one strong and one weak network.
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("office");
		shadowOf(info).setBSSID("02:00:00:00:00:01");
		shadowOf(wifi).setConnectionInfo(info);
		ScanResult office = new ScanResult(), cafe = new ScanResult();
		office.SSID = "office";
		office.level = -50;
		cafe.SSID = "cafe";
		cafe.level = -80;
		shadowOf(wifi).setScanResults(new ArrayList<ScanResult>(Arrays.asList(office, cafe)));
		// The active network is also reported as connected Wi-Fi, so connectivity checks agree
		// with the WifiManager.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// The battery stands at 80 out of 100, which is 80 percent, and is charging on AC; a
		// sticky broadcast lets a receiver registered later still read it.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		// Both tones are registered under their android.resource URI with a length of 2000 ms and
		// no preparation delay, so that MediaPlayer can prepare and play them.
		for (int tone : new int[] { R.raw.water, R.raw.water2 })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + tone),
					new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	/** Lets the main looper's clock run on by ms. */
	static void idle(long ms) {
		// idleFor moves the clock on and runs the tasks due by then; the following idle runs
		// anything that those tasks posted for the same moment.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Taps the button of the latest dialog that reads text. */
	static void answer(String text) {
		// The buttons are tried in the order positive, negative, neutral, and a button that is
		// absent or reads other text is skipped.
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
			Button button = dialog().getButton(which);
			if (button != null && text.equals(button.getText().toString())) {
				button.performClick();
				// idle(0) runs the work that the click posted before the caller checks anything.
				idle(0);
				return;
			}
		}
		// The failure message quotes the dialog's text so that a wrong dialog is easy to see.
		throw new AssertionError("no button " + text + " in " + message());
	}

	/** Tells a camera screen that its preview surface exists. */
	static void surfaceCreated(Activity activity, int surfaceViewId) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(surfaceViewId)).getFakeSurfaceHolder();
		// The callbacks are copied first because a callback may register or remove callbacks while
		// the loop runs.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
	}

	static ActivityTestCenter testCentre() {
		return Robolectric.buildActivity(ActivityTestCenter.class).setup().get();
	}

	/** Taps the row of the test menu that reads name. */
	static void menu(Activity activity, String name) {
		ListView menu = (ListView) activity.findViewById(R.id.menu_List);
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (name.equals(((ModelMenu) menu.getAdapter().getItem(i)).getMenuName())) {
				// The row view comes from the adapter, so the click works even when the list has
				// not been laid out.
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, 0);
				idle(0);
				return;
			}
		throw new AssertionError("no row " + name);
	}

	/** Runs the screen that the host started last, as Android would. */
	static <T extends Activity> T started(Activity host, Class<T> type) {
		Intent next = shadowOf(host).getNextStartedActivity();
		// The check fails loudly when the host started a different screen, instead of building the
		// wrong one.
		if (!type.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("started " + next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Hands the result of a screen started for a result back to its host. */
	static void returnResult(Activity host, Activity test) {
		ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
		// The result is the one the test screen set, delivered against the intent the host started
		// it with, as onActivityResult would receive it.
		shadowOf(host).receiveResult(next.intent, shadowOf(test).getResultCode(), shadowOf(test).getResultIntent());
		idle(0);
	}

	/** The device's camera service: a camera that is open and not released cannot be opened again. */
	@Implements(Camera.class)
	public static class CameraService extends ShadowCamera {
		/**
		 * Every camera ever opened, in the order it was opened, mapped to its id; the map is
		 * static, so it is shared by all tests in the JVM.
		 */
		static final Map<Camera, Integer> opened = new LinkedHashMap<Camera, Integer>();

		@Implementation
		protected static synchronized Camera open(int cameraId) {
			// A camera whose id is still held fails to open with the same exception that the
			// platform's camera service throws.
			if (held().contains(cameraId))
				throw new RuntimeException("Fail to connect to camera service");
			Camera camera = ShadowCamera.open(cameraId);
			opened.put(camera, cameraId);
			return camera;
		}

		/** The ids of the cameras opened and not released. */
		static synchronized List<Integer> held() {
			// Released cameras stay in the map but are not counted, so their ids can be opened
			// again.
			List<Integer> held = new ArrayList<Integer>();
			for (Map.Entry<Camera, Integer> camera : opened.entrySet())
				if (!shadowOf(camera.getKey()).isReleased())
					held.add(camera.getValue());
			return held;
		}
	}
}
