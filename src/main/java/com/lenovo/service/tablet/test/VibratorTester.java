/*
 * Runs a vibrator check inside a dialog built from the hardware_test_vibrator layout. Tapping the
 * layout's image button vibrates for 1000 ms, and the dialog's two buttons record whether the user
 * felt it. In one-key mode the answer is stored under HARDWARE_ID_VIBRATOR and the next test runs.
 * Standalone, showResult tracks the result and offers a retest or the service-station screen.
 * WaitingVibrate is a second route to the same answer: it shows a progress dialog, waits one
 * second off the main thread, then opens showResultChooser.
 */
package com.lenovo.service.tablet.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lenovo.service.tablet.ActivityStation;
import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.data.Constants;
import com.lenovo.service.tablet.data.Util;

public class VibratorTester implements HardwareTester {
	private Activity activity;

	private Vibrator vibrator;

	private String testResult;

	private AlertDialog alertDialog;

	private static final String TEST_NAME = "振动器检测";

	private String title;

	private ProgressDialog progressDialog;

	private boolean isOneKeyTest;

	private OneKeyTestAction oneKeyTestAction;

	public VibratorTester(Activity activity) {
		this.activity = activity;
		// Obtained once. Each tap of the dialog's button reuses this service.
		this.vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

		this.title = TEST_NAME;
	}

	@Override
	public void saveRecord() {
		Util.SendTrack(activity, "vibrator_test", testResult);
	}

	/**
	 * Clears background drawable callbacks and removes children depth-first. AdapterView children
	 * are skipped because removeAllViews on an AdapterView throws UnsupportedOperationException.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (!(((ViewGroup) view).getChildAt(i) instanceof AdapterView))
					unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	public void start() {
		if (isOneKeyTest) {
			// Same in-place prefixing as the other testers: index 0 gives "1. " followed by the
			// test name.
			title = (oneKeyTestAction.getOneKeyTest().getCurrentTestIndex() + 1) + ". " + title;
		}
		LinearLayout alertLayout = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.hardware_test_vibrator, null);
		ImageButton btnVibrator = (ImageButton)alertLayout.findViewById(R.id.btn_vibrator);
		// The image button belongs to the custom layout, not to the dialog, so tapping it does not
		// close the dialog. The user can vibrate as many times as needed before answering.
		btnVibrator.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e("vibrator", "begin to ");
				 vibrator.vibrate(1000);
				 Log.e("vibrator", "called");
			}
		});
		// Not cancelable, so the back key cannot leave one-key mode without a recorded answer.
		alertDialog = new AlertDialog.Builder(activity).setTitle(title)
				.setView(alertLayout).setPositiveButton("振动",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (isOneKeyTest) {
							oneKeyTestAction.setTestResult(Constants.HARDWARE_ID_VIBRATOR, "正常");
							oneKeyTestAction.runNextTest(activity);
						}else
							showResult(true);
					}
				}).setNegativeButton("没振动", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (isOneKeyTest) {
					oneKeyTestAction.setTestResult(Constants.HARDWARE_ID_VIBRATOR, "有问题");
					oneKeyTestAction.runNextTest(activity);
				}else
					showResult(false);
			}
		}).setCancelable(false).show();
	}

	/**
	 * The constructor shows progressDialog immediately, so it must be built on the main thread.
	 */
	private class WaitingVibrate extends AsyncTask<String, Void, String> {
		private Context context;

		public WaitingVibrate(Context context) {
			this.context = context;
			progressDialog = ProgressDialog.show(context, null, "正在振动...", true);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				Log.e("vibrator", "begin to wait");
				// The one-second wait matches the vibrate(1000) pulse, so the question appears
				// after the vibration should have ended.
				Thread.sleep(1000);
				Log.e("vibrator", "wait end");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String err) {
			// Skips dismissing while the activity is finishing but still calls showResultChooser.
			if (!activity.isFinishing() && progressDialog.isShowing())
				progressDialog.dismiss();

			showResultChooser();
		}
	}

	/**
	 * Unlike start's dialog, this one keeps the default cancelable setting, so the back key closes
	 * it without recording any result.
	 */
	private void showResultChooser() {
		new AlertDialog.Builder(activity).setTitle(title).setMessage("是否振动？").setPositiveButton(
				"振动", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (isOneKeyTest){
							oneKeyTestAction.setTestResult(Constants.HARDWARE_ID_VIBRATOR, "正常");
							oneKeyTestAction.runNextTest(activity);
						}else
						showResult(true);
					}
				}).setNegativeButton("没振动", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (isOneKeyTest){
					oneKeyTestAction.setTestResult(Constants.HARDWARE_ID_VIBRATOR, "有问题");
					oneKeyTestAction.runNextTest(activity);
				}else
				showResult(false);
			}
		}).show();
	}

	/**
	 * Titles both dialogs with the fixed test name rather than the numbered title. saveRecord runs
	 * before any dialog is shown.
	 */
	private void showResult(boolean result) {
		String message = "您的振动器没有问题！";
		testResult = "正常";

		if (!result) {
			message = "您的振动器有问题，请至维修站进一步检测维修！";
			testResult = "有问题";
		}

		saveRecord();

		if (result) {
			new AlertDialog.Builder(activity).setTitle("振动器检测").setMessage(message)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					}).setNegativeButton("再测一次", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					start();
				}
			}).show();
		} else {
			new AlertDialog.Builder(activity).setTitle("振动器检测").setMessage(message)
					.setPositiveButton("服务网点", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setClass(activity, ActivityStation.class);
							activity.startActivity(intent);
						}
					}).setNeutralButton("再测一次", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					start();
				}
			}).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			}).show();
		}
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
