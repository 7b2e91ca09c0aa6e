/*
 * Back-camera check: shows a live back-camera preview on a SurfaceView and asks the user whether
 * it works. When the surface is created, OpenCameraTask opens the camera in the background,
 * attaches the preview and sets its orientation. Its onPostExecute then either dismisses the
 * progress dialog or reports the failure and finishes. In one-key mode (extra "onKeyTest") the
 * yes/no buttons return a result code to the caller and back is blocked. Otherwise the answer is
 * tracked and shown in a dialog offering retry, service or close.
 */
package com.lenovo.service.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.view.CustomToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ActivityBackCameraTest extends BaseActivity implements
		SurfaceHolder.Callback {
	
	private static final String TEST_NAME = "后置摄像头检测";
	/**
	 * Written by the background task and read by UI-thread callbacks; null whenever no camera is
	 * held.
	 */
	private Camera myCamera;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private Button btn_yes;
	private Button btn_no;
	private boolean isOneKeyTest;
	/**
	 * Set only when the camera cannot be opened in one-key mode; it forces result code 3
	 * regardless of isOK.
	 */
	private boolean isFail;
	private String testResult;

	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// Title and fullscreen are set before super.onCreate and setContentView, because window
		// features must precede content.
		super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.hardware_test_main_camera);

		Bundle bundle = this.getIntent().getExtras();
		
		if(bundle != null){
			isOneKeyTest = bundle.getBoolean("onKeyTest", false); 
		}else {
			isOneKeyTest = false;
		}

		btn_yes = (Button) findViewById(R.id.btn_main_camera_yes);
		btn_no = (Button) findViewById(R.id.btn_main_camera_no);
		btn_yes.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				if(isOneKeyTest){
					setResult(true);
					ActivityBackCameraTest.this.closeCamera();
					finish();
				}else{
				  showResult(true);
				}
			}
		});
		
		btn_no.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isOneKeyTest){
					setResult(false);
					ActivityBackCameraTest.this.closeCamera();
					finish();
				}else{
					  showResult(false);
				}
			}
		});
		surfaceView = (SurfaceView) findViewById(R.id.sv_main_camera);

		setClearParameter(R.id.root_hardware_test_main_camera, null, null);
	}

	/**
	 * Result codes are 3 on open failure, 1 for a working camera and 2 for a faulty one. For
	 * example, an open failure in one-key mode sets isFail first, so setResult(false) sends code 3
	 * with testResult false.
	 */
	private void setResult(boolean isOK){
		Intent it = new Intent();
		  it.putExtra("testResult", isOK);
			if (isFail) {
		  	setResult(3, it);
		  } else {
		  	if (isOK) {
		  		setResult(1, it);
		  	} else {
		  		setResult(2, it);
		  	}
		}
	}
	public void saveRecord(){
		Util.SendTrack(ActivityBackCameraTest.this, "main_camera_test", testResult);		
	}
	private void showResult(boolean isOK){
		String testMessage = "您的后置摄像头没有问题！";
	 	testResult = "正常";
	 	if(!isOK){
	 	 testMessage = "您的后置摄像头有问题，请至维修站进一步检测维修！";
	 	 testResult = "有问题";
	 	}
	 	// Recorded before the dialog appears, so each retry sends another record.
	 	saveRecord();
	 	if(isOK){
			new AlertDialog.Builder(this).setTitle(TEST_NAME).setMessage(testMessage).setPositiveButton("确定", new DialogInterface.OnClickListener() {
	
				public void onClick(DialogInterface dialog, int which) {
					ActivityBackCameraTest.this.finish();
				}
			}).setNegativeButton("再测一次", new DialogInterface.OnClickListener() {
	
				// Retry only closes the dialog; the preview keeps running for another look.
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
	 	}else {
	 		new AlertDialog.Builder(this).setTitle(TEST_NAME).setMessage(testMessage).setPositiveButton("服务网点", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setClass(ActivityBackCameraTest.this, ActivityStation.class);
					// Starting ActivityStation pauses this activity, and onPause in standalone
					// mode closes the camera and finishes it.
					startActivity(intent);
				}
			}).setNeutralButton("再测一次", new DialogInterface.OnClickListener() {
	
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setNegativeButton("关闭",new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				ActivityBackCameraTest.this.finish();
			}
	 		}).show();		
	 	}
	}
	/**
	 * Does the task's open sequence synchronously and also picks preview and picture sizes. On
	 * RuntimeException it toasts, releases the camera, marks failure in one-key mode and finishes.
	 * On IOException it only releases the camera.
	 */
	private void openCamera(int cameraId) { 
		try {
			
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.ECLAIR){
				myCamera = Camera.open();
			}else{
				myCamera = Camera.open(cameraId);
				}
				
			
			myCamera.setPreviewDisplay(surfaceHolder);	
			// One exact model string gets a fixed 90° rotation and keeps the driver's default
			// sizes.
			if (Util.GET_PHONE_MODEL().equals("Lenovo A800")){
				myCamera.setDisplayOrientation(90);
			}else{
				this.setCameraDisplayOrientation(this, cameraId, myCamera);
				//parameter
				Camera.Parameters parameters = myCamera.getParameters();
				//如果型号在此列表之内,使用默认的设置preview size,picture size
				List<String> modelList = new ArrayList<String>();
				modelList.add("LENOVO S870E");
				modelList.add("LENOVO K860I");
				modelList.add("LENOVO A510");
				modelList.add("LENOVO A390");
				modelList.add("LENOVO A820");
				modelList.add("LENOVO A830");
				modelList.add("LENOVO A66");
				 // Listed models, compared in upper case, keep default sizes. Others get the
				 // widest supported size; for example, from 640x480, 1280x720 and 800x600 it picks
				 // 1280x720. The strict > keeps the first size of equal width.
				 if(!modelList.contains(Util.GET_PHONE_MODEL().toUpperCase())){
					 		//setting of preview size 
					 		List<Size> mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
							int bestWidth = 0, bestHeight = 0;
							for (Size s : mSupportedPreviewSizes) {
								if (s.width > bestWidth) {
									bestWidth = s.width;
									bestHeight = s.height;
								}
							}
							parameters.setPreviewSize(bestWidth, bestHeight);
							
							//setting of picture size 
							List<Size> mSupportedPictureSizes = parameters.getSupportedPictureSizes();
							bestWidth = 0; bestHeight = 0;
							for (Size s : mSupportedPictureSizes) {
								Log.e("support picture size", "width:"+s.width+" height:"+s.height);
								if (s.width > bestWidth) {
									bestWidth = s.width;
									bestHeight = s.height;
								}
							}
							parameters.setPictureSize(bestWidth, bestHeight);
							List<Integer> mSupportedPreviewFormats = parameters.getSupportedPreviewFormats();
							for(Integer num:mSupportedPreviewFormats){
								Log.i("camera", "SupportedPreviewFormats: "+ num);
							}
							//this is the central key, you must sure the param,than you can sure the size.now we get the size, so be cool
							myCamera.setParameters(parameters);
						}	
			}

			// Preview starts only after the display, orientation and parameters are set.
			myCamera.startPreview();
			
			Log.i("camera", "openCamera end");
		} catch (RuntimeException e) {
			 
			e.printStackTrace();	
			CustomToast.makeText(this, "无法打开摄像头，请检查是否屏蔽了摄像头权限。", Toast.LENGTH_SHORT).show();
			if (myCamera != null) {
				myCamera.release();
			}
			myCamera = null;
			if (isOneKeyTest) {
				isFail = true;
				setResult(false);
			}
			finish();
		} catch (IOException e) {
			e.printStackTrace();
			myCamera.release();

			myCamera = null;

		}
	}
	/**
	 * 设置预览和调整正确的方向 
	 * 设置 {@link android.hardware.Camera#setDisplayOrientation(int)}用来角度调整,
	 */
	private void setCameraDisplayOrientation(Activity activity,
	        int cameraId, android.hardware.Camera camera) {
	    android.hardware.Camera.CameraInfo info =
	            new android.hardware.Camera.CameraInfo();
	    android.hardware.Camera.getCameraInfo(cameraId, info);
	    int rotation = getDisplayRotation(activity);
	    int degrees = 0;
	    

	    // Example: a front camera with orientation 270 and display rotation 0 gives 270, then
	    // (360-270)%360 = 90. A back camera with orientation 90 gives 90 at rotation 0 and 0 at
	    // rotation 90.
	    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        degrees = (info.orientation + rotation) % 360;
	        degrees = (360 - degrees) % 360;  // compensate the mirror
	    } else {  // back-facing
	        degrees = (info.orientation - rotation + 360) % 360;
	    }
	    camera.setDisplayOrientation(degrees);
	}
	/**
	 * Maps Surface rotation constants to degrees; an unmatched value stays 0.
	 */
	private int getDisplayRotation(Activity activity){
		int degrees = 0; 
	    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

	     switch (rotation) {
	        case Surface.ROTATION_0: degrees = 0; break;
	        case Surface.ROTATION_90: degrees = 90; break;
	        case Surface.ROTATION_180: degrees = 180; break;
	        case Surface.ROTATION_270: degrees = 270; break;
	     }
		return degrees;
		
	}
	 
	
	public void surfaceChanged(SurfaceHolder surfaceholder, int format,
			int width, int height) {
		 

		if (myCamera == null) {
		}
	}

	/**
	 * The holder is stored before the task starts because the task passes it to setPreviewDisplay;
	 * each new surface starts a new open.
	 */
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		
		
		this.surfaceHolder = surfaceholder;
		(new OpenCameraTask(Camera.CameraInfo.CAMERA_FACING_BACK)).execute();
		
	}

	/**
	 * Sets the camera to null, so a later closeCamera skips the release.
	 */
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		if (myCamera != null) {
			myCamera.stopPreview();
			myCamera.release();
			myCamera = null;
		}
	}
	
	
	protected void onDestroy() {
		 this.closeCamera();
		super.onDestroy();
	}
	
	/**
	 * The callback is registered on every resume, and surfaceCreated fires once the surface
	 * exists. Push-buffer type is required for camera preview on old platform versions.
	 */
	protected void onResume() {
		super.onResume();
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	/**
	 * Standalone mode ends the test when the screen is left. One-key mode keeps the activity and
	 * relies on surfaceDestroyed to free the camera.
	 */
	protected void onPause() {
		super.onPause();
		if (!isOneKeyTest) {
			this.closeCamera();
			finish();
		}
	}
	
	/**
	 * Nulling surfaceHolder is the signal onPostExecute checks. A second call, such as onDestroy
	 * after onPause, hits the null holder and the exception is caught.
	 */
	private void closeCamera() {
		try {
			if (myCamera != null) {
				myCamera.stopPreview();
				myCamera.release();
				myCamera = null;
			}
			surfaceHolder.removeCallback(this);
			surfaceHolder = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	protected DisplayMetrics getScreenWH() {
		return getResources().getDisplayMetrics();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Android 2.0以前的系统由onBackPressed处理返回键，否则当作一般的按键处理 
		if (event.getRepeatCount() == 0 && Build.VERSION.SDK_INT<Build.VERSION_CODES.ECLAIR) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				
				onBackPressed();
				return false;
			}
		} 
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// In one-key mode the user must choose a button, so that a result code is always returned.
		if (isOneKeyTest) {
			Toast.makeText(this, "请点击界面下方按钮选择检测结果", Toast.LENGTH_SHORT).show();
		} else {
			finish();
		}
	}
	
	private class OpenCameraTask extends AsyncTask <String, Void, String> {
		
		private int cameraId;
		
		public OpenCameraTask(int cameraId) {
			// Runs on the thread that calls execute, which is the UI thread in surfaceCreated, so
			// showing the dialog here is allowed.
			showProgressDialog(null, "正在打开摄像头，请稍候！");
			this.cameraId = cameraId;
		}

		@Override
		protected String doInBackground(String... arg0) {
			String error = null;
			try {
	    		
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.ECLAIR){
					myCamera = Camera.open();
				}else{
					myCamera = Camera.open(cameraId);
					}

				myCamera.setPreviewDisplay(surfaceHolder);	
				if (Util.GET_PHONE_MODEL().equals("Lenovo A800")){
					myCamera.setDisplayOrientation(90);
				}else{
					// Only orientation is set on this path; preview and picture sizes stay at the
					// driver defaults.
					setCameraDisplayOrientation(ActivityBackCameraTest.this, cameraId, myCamera);
					//parameter
					Camera.Parameters parameters = myCamera.getParameters();
					List<String> modelList = new ArrayList<String>();
					modelList.add("LENOVO S870E");
					modelList.add("LENOVO K860I");
					modelList.add("LENOVO A510");
					modelList.add("LENOVO A390");
					modelList.add("LENOVO A820");
					modelList.add("LENOVO A830");
					modelList.add("LENOVO A66");
				}

				myCamera.startPreview();
				
				Log.i("camera", "openCamera end");
			} catch (RuntimeException e) {	
				e.printStackTrace();
				if (myCamera != null) {
					myCamera.release();
				}
				myCamera = null;
				// The message is returned rather than shown here, because toasts need the UI
				// thread; onPostExecute displays it.
				error = "无法打开摄像头，请检查是否屏蔽了摄像头权限。";
			} catch (IOException e) {
				myCamera.release();
				myCamera = null;
				error = e.getMessage();
			}
			return error;
		}
		
		@Override
		protected void onPostExecute(String err) {
			// closeCamera ran while the task was opening: release what the task opened
			if (surfaceHolder == null) {
				closeCamera();
			}
			if (err != null) {
				Toast.makeText(ActivityBackCameraTest.this, err, Toast.LENGTH_LONG).show();
				if (isOneKeyTest) {
					isFail = true;
					setResult(false);
				}
				
				finish();
			} else {
				// On success the preview stays on screen for the user to judge with the yes/no
				// buttons.
				dismissProgressDialog();
			}
		}
	}
}
