/*
 * Runs a manual rear-camera check. The back camera is opened in onCreate, its preview starts on
 * the SurfaceView once the surface reports a size, and the user judges the picture with two
 * buttons. In one-key mode (extra "onKeyTest") the verdict goes back to the caller as result code
 * 1 for working, 2 for faulty or 3 when the camera cannot be opened, and the screen closes at
 * once. Otherwise the verdict is tracked through Util.SendTrack and shown in a dialog. The camera
 * is released when the surface is destroyed and reopened in surfaceChanged, so myCamera can be
 * null between those callbacks.
 */
package com.lenovo.service.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.view.CustomToast;

import java.util.List;

public class ActivityBackCameraTestFor2005 extends Activity implements SurfaceHolder.Callback {

	/**
	 * Set only by showResult just before saveRecord sends it, so it stays null until a verdict is
	 * given.
	 */
	private String testResult;
	private Camera myCamera;
	private Button btn_yes;
	private Button btn_no;

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private final static String TEST_NAME = "后置摄像头检测";

	/**
	 * Read once from the launching intent; when true, results go to the caller through setResult
	 * and the back key cannot leave the screen.
	 */
	private boolean isOneKeyTest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature and flags come before super.onCreate and setContentView, because
		// title features must be requested before any content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hardware_test_main_camera);

		final Bundle extras = getIntent().getExtras();
		if (extras != null)
			isOneKeyTest = extras.getBoolean("onKeyTest", false);
		else
			isOneKeyTest = false;

		btn_yes = (Button) findViewById(R.id.btn_main_camera_yes);
		btn_no = (Button) findViewById(R.id.btn_main_camera_no);

		btn_yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isOneKeyTest) {
					setResult(true);
					finish();
				} else
					showResult(true);

			}
		});

		btn_no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isOneKeyTest) {
					setResult(false);
					finish();
				} else
					showResult(false);

			}
		});

		surfaceView = (SurfaceView) findViewById(R.id.sv_main_camera);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// The preview itself waits for surfaceChanged, because setPreviewDisplay needs a surface
		// that already exists.
		surfaceHolder
				.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.setSizeFromLayout();


		try {
			// Before API level 5 the no-argument open is used; later levels ask for the
			// back-facing camera explicitly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) { // before Android 2.0
				myCamera = Camera.open();
			} else {
				myCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
			}
			// Rotates the preview 90 degrees clockwise, so it shows upright on a portrait screen.
			myCamera.setDisplayOrientation(90);
			Camera.Parameters myParameters = myCamera.getParameters();
			myParameters.setPictureFormat(PixelFormat.JPEG);


            List<Camera.Size> previewSizes = myParameters.getSupportedPreviewSizes();

            // Logs every supported preview size as height then width.
            for(int i = 0; i < previewSizes.size(); i++) {
                Log.e("camere preview size", previewSizes.get(i).height + " " + previewSizes.get(i).width);
            }

            myParameters.setPreviewSize(480,600);
		} catch (RuntimeException exception) {
			// Any runtime failure while opening or configuring shows a toast, frees a half-opened
			// camera and closes the screen. In one-key mode, result code 3 tells the caller the
			// test could not run, which keeps it apart from pass and fail.
			CustomToast.makeText(ActivityBackCameraTestFor2005.this,
					"无法打开摄像头，请检查是否屏蔽了摄像头权限。", Toast.LENGTH_SHORT).show();
			if (myCamera != null)
				myCamera.release();
			if (isOneKeyTest)
				setResult(3);
			finish();
		}
	}

	/**
	 * Maps the verdict to result code 1 for pass or 2 for fail, and also carries it as the boolean
	 * extra "testResult".
	 */
	private void setResult(boolean isOK) {
		Intent it = new Intent();
		it.putExtra("testResult", isOK);
		if (isOK == true)
			setResult(1, it);
		else
			setResult(2, it);
	}

	public void saveRecord() {

		Util.SendTrack(this, "main_camera_test", testResult);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		try {
			// the surface came back after surfaceDestroyed released the camera
			if (myCamera == null) {
				myCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
				myCamera.setDisplayOrientation(90);
			}
			// Runs on every size or format change, attaching the same holder again and restarting
			// the preview. Failures are only logged, which leaves a blank preview while the
			// buttons still work.
			myCamera.setPreviewDisplay(surfaceHolder);
			myCamera.startPreview();

		} catch (Exception e) {
			Log.d("camera test",
					"Error starting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releasing here frees the camera whenever the surface goes away. Setting the field to
		// null tells surfaceChanged to open the camera again.
		if (myCamera != null) {
			myCamera.release();
			myCamera = null;
		}
	}

	/**
	 * Records the verdict first, then shows it. The confirm button closes the screen. The retest
	 * button only dismisses the dialog, so the activity and preview keep running and the user can
	 * choose again.
	 */
	private void showResult(final boolean result) {
		String str = "您的后置摄像头没有问题！";
		testResult = "正常";
		if (!result) {
			str = "您的后置摄像头有问题，请至维修站进一步检测维修！";
			testResult = "有问题";
		}

		saveRecord();
		new AlertDialog.Builder(this)
				.setTitle(TEST_NAME)
				.setMessage(str)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
				.setNegativeButton("再测一次",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of a key is handled here; repeats go straight to super. Before API
		// 5, back is routed to onBackPressed by hand and false is returned without calling super.
		// On later levels the case falls through to default and super handles back.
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
		// In one-key mode back cannot leave the test, so the user must pick a result with the
		// buttons.
		if (isOneKeyTest)
			Toast.makeText(this, "请点击界面下方按钮选择检测结果", Toast.LENGTH_SHORT).show();
		else
			finish();
	}
}
