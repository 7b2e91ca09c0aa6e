/*
 * Shows live battery data while the user plugs or unplugs a charger, then records whether charging
 * works. Each onResume calls test(), which binds views and button listeners, creates the timer
 * handler and starts LoadingBatterInfoTask. That task loads battery info off the main thread,
 * draws it once and starts a loop: infoUpdateRunnable posts itself to infoUpdateTimerHandler every
 * 10 ms and messages infoUpdateControlHandler, which redraws through updateInfo. onPause
 * unregisters from SoftwareInfo and stops the loop. The verdict either returns to a one-key caller
 * as result code 1 or 2, or is saved and shown in a dialog.
 */
package com.lenovo.service.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.service.tablet.data.SoftwareInfo;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.model.ModelBatteryInfo;
import com.lenovo.service.tablet.test.LCDTester;

public class ActivityBatteryChargingTest extends Activity {

	// 电池状态
	private TextView tv_battery_status;
	// 连接状态
	private TextView tv_battery_plug;
	// 电池容量
	private TextView tv_battery_max;
	// 充电状态
	private TextView tv_battery_charge_status;
	// 电压
	private TextView tv_battery_voltage;
	// 技术
	private TextView tv_battery_technology;
	private ImageView iv_battery_status;
	private ImageView iv_battery_charge_status;
	private TextView tv_battery_level_on_image;

	/**
	 * Fetched with the flag false in test() and replaced by the background task's fetch with true;
	 * updateInfo reads whichever object is current.
	 */
	private ModelBatteryInfo batteryInfo;
	private String testResult;
	private Button btn_battery_change;
	private Button btn_battery_not_change;

	/**
	 * Created anew in each test() call; onPause removes the runnable from whichever instance is
	 * current.
	 */
	private Handler infoUpdateTimerHandler;
	/**
	 * Delay in milliseconds between redraws, so the screen refreshes about 100 times a second.
	 */
	private static final int INFO_UPDATE_DURATION = 10;

	private boolean isOneKeyTest;
	/**
	 * In a one-key run the title is prefixed with the 1-based position from "onKeyTestSeq", so an
	 * index of 2 gives "3. " before the name.
	 */
	private String alertTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hardware_test_battery_charging);

		// Only the launch extras are read here; views and listeners are bound later in test(),
		// which onResume runs.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {

			isOneKeyTest = extras.getBoolean("onKeyTest", false);
			int index = extras.getInt("onKeyTestSeq", 0);
			alertTitle = (index + 1) + ". 电池充电检测";

		} else {

			isOneKeyTest = false;
			alertTitle = "电池充电检测";
		}

	}

	/**
	 * Every message, whatever its what or obj, triggers one updateInfo redraw on the main thread
	 * that created this handler.
	 */
	private Handler infoUpdateControlHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateInfo();
			super.handleMessage(msg);
		}
	};

	private void sendMessage(int what, String data) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = data;
		infoUpdateControlHandler.sendMessage(msg);
	}

	/**
	 * Each run queues one redraw and schedules itself again, so the loop goes on until
	 * removeCallbacks in onPause.
	 */
	private Runnable infoUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			sendMessage(0, "");
			infoUpdateTimerHandler.postDelayed(infoUpdateRunnable,
					INFO_UPDATE_DURATION);
		}
	};

	@Override
	protected void onPause() {
		try {
			// An IllegalArgumentException from unregistering is only logged, so the timer below is
			// still stopped.
			SoftwareInfo.unregister(this.getApplicationContext());
		} catch (IllegalArgumentException e) {
			Log.e("battery test", e.getLocalizedMessage());
		}
		// onResume runs test() again, which posts the update anew.
		infoUpdateTimerHandler.removeCallbacks(infoUpdateRunnable);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		test();
	}

	/**
	 * Called from every onResume, so views, listeners and the timer handler are bound again each
	 * time. The background task is what first fills the screen and starts the redraw loop.
	 */
	public void test() {
		batteryInfo = SoftwareInfo.BATTERY_INFO(
				this.getApplicationContext(), false);
		tv_battery_status = (TextView) findViewById(R.id.tv_battery_status);
		tv_battery_plug = (TextView) findViewById(R.id.tv_battery_plug);
		tv_battery_max = (TextView) findViewById(R.id.tv_battery_max);
		tv_battery_charge_status = (TextView) findViewById(R.id.tv_battery_charge_status);
		tv_battery_voltage = (TextView) findViewById(R.id.tv_battery_voltage);
		tv_battery_technology = (TextView) findViewById(R.id.tv_battery_technology);
		iv_battery_status = (ImageView) findViewById(R.id.iv_battery_status);
		iv_battery_charge_status = (ImageView) findViewById(R.id.iv_battery_charge_status);
		tv_battery_level_on_image = (TextView) findViewById(R.id.tv_battery_level_on_image);

		btn_battery_change = (Button) findViewById(R.id.btn_battery_change);
		btn_battery_change.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isOneKeyTest) {
					setResult(true);
					finish();
				} else
					showResult(true);
			}
		});
		btn_battery_not_change = (Button) findViewById(R.id.btn_battery_not_change);
		btn_battery_not_change.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isOneKeyTest) {
					setResult(false);
					finish();
				} else
					showResult(false);
			}
		});

		// This handler must exist before the task's onPostExecute posts to it.
		infoUpdateTimerHandler = new Handler();
		Util.SendTrack(this.getApplicationContext(), "battery_test",
				testResult);
		// Started last, so the handler and the views the task uses are already set.
		new LoadingBatterInfoTask(getApplicationContext()).execute();

	}

	/**
	 * Pass gives result code 1 and fail gives 2, each with the verdict as the boolean extra
	 * "testResult".
	 */
	private void setResult(boolean isOK) {
		Intent it = new Intent();
		it.putExtra("testResult", isOK);
		if (isOK == true)
			setResult(1, it);
		else
			setResult(2, it);
	}

	/**
	 * The verdict is stored and saved through an LCDTester helper, not through this activity's own
	 * field. A pass offers one confirm button. A failure offers a button that closes this screen
	 * and opens ActivityStation. Cancelling either dialog also closes the screen.
	 */
	private void showResult(boolean result) {

		LCDTester lcdTester = new LCDTester(this);
		String str = "您的电池充电没有问题！";
		String testResult = "正常";
		if (!result) {
			str = "您的电池充电有问题，请至维修站进一步检测维修！";
			testResult = "有问题";
		}
		lcdTester.setTestResult(testResult);

		lcdTester.saveRecord();
		if (result) {
			new AlertDialog.Builder(this)
					.setTitle(alertTitle)
					.setMessage(str)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).show();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(alertTitle)
					.setMessage(str)
					.setPositiveButton("服务网点",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// finish only schedules the close, so the station screen is
									// still started afterwards.
									finish();
									Intent intent = new Intent();
									intent.setClass(
											ActivityBatteryChargingTest.this,
											ActivityStation.class);
									startActivity(intent);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of a key is handled here. Before API 5, back is routed to
		// onBackPressed by hand and false is returned; on later levels the case falls through to
		// super.
		if (event.getRepeatCount() == 0) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
					onBackPressed();

					return false;
				}
			default:
				break;
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onBackPressed() {
		// In one-key mode back stays on this screen until a result button is pressed.
		if (isOneKeyTest)
			Toast.makeText(this, "请点击界面下方按钮选择检测结果", Toast.LENGTH_SHORT).show();
		else
			finish();

	}

	/**
	 * Reads every field from the current batteryInfo and maps the level to one of nine images. A
	 * level of 0 uses battery_000; then the upper bounds 10, 25, 40, 55, 70, 85, 95 and 100 pick
	 * battery_001 to battery_008. For example, 30 is above 10 and 25 but not above 40, so it picks
	 * battery_003. A level above 100 matches no branch and keeps the previous image. The charging
	 * icon shows only when the charge status text equals the charging string exactly.
	 */
	public void updateInfo() {
		int level = batteryInfo.getCurrentLevel();
		tv_battery_status.setText(batteryInfo.getHealthStatus());
		tv_battery_level_on_image.setText(batteryInfo.getCurrentLevel() + "%");
		tv_battery_plug.setText(batteryInfo.getPlugStatus());
		tv_battery_max.setText(batteryInfo.getScale());
		tv_battery_charge_status.setText(batteryInfo.getChargeStatus());
		tv_battery_voltage.setText(batteryInfo.getVoltage());
		tv_battery_technology.setText(batteryInfo.getTechnology());
		if (batteryInfo.getChargeStatus().equals("正在充电")) {
			iv_battery_charge_status.setVisibility(View.VISIBLE);
		} else {
			iv_battery_charge_status.setVisibility(View.INVISIBLE);
		}

		if (level == 0) {
			iv_battery_status.setBackgroundResource(R.drawable.battery_000);
		} else if (level <= 10) {
			iv_battery_status.setBackgroundResource(R.drawable.battery_001);
		} else if (level <= 25) {
			iv_battery_status.setBackgroundResource(R.drawable.battery_002);
		} else if (level <= 40) {
			iv_battery_status.setBackgroundResource(R.drawable.battery_003);
		} else if (level <= 55) {
			iv_battery_status.setBackgroundResource(R.drawable.battery_004);
		} else if (level <= 70) {
			iv_battery_status.setBackgroundResource(R.drawable.battery_005);
		} else if (level <= 85) {
			iv_battery_status.setBackgroundResource(R.drawable.battery_006);
		} else if (level <= 95) {
			iv_battery_status.setBackgroundResource(R.drawable.battery_007);
		} else if (level <= 100) {
			iv_battery_status.setBackgroundResource(R.drawable.battery_008);
		}
	}

	/**
	 * doInBackground only swaps batteryInfo. Drawing waits for onPostExecute, which runs on the
	 * main thread where views may be touched.
	 */
	private class LoadingBatterInfoTask extends AsyncTask<String, Void, String> {

		private Context context;

		public LoadingBatterInfoTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			batteryInfo = SoftwareInfo.BATTERY_INFO(context, true);
			return null;
		}

		@Override
		protected void onPostExecute(String param) {

			// The first draw happens only if the fetch returned data; the repeating redraw is
			// scheduled either way.
			if (batteryInfo != null) {
				updateInfo();
			}

			infoUpdateTimerHandler.postDelayed(infoUpdateRunnable,
					INFO_UPDATE_DURATION);

		}
	}
}
