/*
 * Runs a manual back-camera check: start inflates a dialog holding a SurfaceView, opens camera 0
 * and asks the user whether a picture appears. When the surface is created, OpenCameraTask
 * attaches the preview, fits orientation and sizes, and starts it. surfaceDestroyed stops and
 * releases the camera. myCamera, surfaceHolder and progressDialog are shared by start, the task
 * and the surface callbacks. start must run first because it creates the view whose holder drives
 * the rest. The user's answer is sent through Util.SendTrack.
 */
package com.lenovo.service.tablet.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.model.ModelOneKeyHardwareTest;
import com.lenovo.service.tablet.view.CustomToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class BackCameraTester implements HardwareTester, SurfaceHolder.Callback {

	private Activity activity;
	private ProgressDialog progressDialog;
	private boolean isOneKeyTest;
	private ModelOneKeyHardwareTest oneKeyTest;
	private int testSeq;
	private static final String TEST_NAME = "后置摄像头检测";
	/**
	 * Set only by the two dialog buttons just before saveRecord, so it is null until the user
	 * answers.
	 */
	private String testResult;
	private SurfaceView surfaceView;

	public int getTestSeq() {
		return testSeq;
	}

	public void setTestSeq(int testSeq) {
		this.testSeq = testSeq;
	}

	public BackCameraTester(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void saveRecord() {
		// Tracks under the key "main_camera_test" with whatever testResult holds at the moment of
		// the call.
		Util.SendTrack(activity, "main_camera_test", testResult);
	}

	@Override
	public void start() {
		LinearLayout alertLayout = (LinearLayout) activity
				.getLayoutInflater().inflate(
						R.layout.hardware_test_main_camera, null);
		surfaceView = ((SurfaceView) alertLayout
				.findViewById(R.id.sv_main_camera));		
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Push-buffer type is the surface type older platforms need to show a camera preview.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.setSizeFromLayout();
		Log.e("camera num", Camera.getNumberOfCameras() + "");
		try {
			// Opens the camera on the UI thread so that OpenCameraTask finds it already open and
			// does not open it again.
			myCamera = Camera.open(0);
			Parameters myParameters = myCamera.getParameters();
			myParameters.setPictureFormat(PixelFormat.JPEG);
			// A starting preview size that OpenCameraTask replaces with the widest supported size,
			// except on the listed models.
			myParameters.setPreviewSize(320, 240);
			myCamera.setParameters(myParameters);
		} catch (RuntimeException e) {
			// OpenCameraTask opens the camera if this did not and reports a failure.
			e.printStackTrace();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Each answer button records a result, while cancelling the dialog with the back key
		// records nothing.
		builder.setTitle("主摄像头检测").setView(alertLayout)
				.setPositiveButton("有影像", new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						testResult = "正常";
						saveRecord();
					}
				})
				.setNegativeButton("无影像", new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						testResult = "有问题";
						saveRecord();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				}).show();
	}
	
	private void openCamera(int cameraId) 
	{
		try {
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ECLAIR)
			{
				myCamera = Camera.open();	
			}
			else
			{
				myCamera = Camera.open(cameraId);				
			}	
			myCamera.setPreviewDisplay(surfaceHolder);
			
			if(Util.GET_PHONE_MODEL().equals("Lenovo A800"))
			{
				myCamera.setDisplayOrientation(90);
			}
			else
			{
				setCameraDisplayOrientation(activity, cameraId, myCamera);
				
				Camera.Parameters parameters = myCamera.getParameters();
				
				List<String> modelList=new ArrayList<String>();
				modelList.add("LENOVO S870E");
				modelList.add("LENOVO K860I");
				modelList.add("LENOVO A510");
				modelList.add("LENOVO A390");
				modelList.add("LENOVO A820");
				modelList.add("LENOVO A830");
				modelList.add("LENOVO A66");
					
				if(!modelList.contains(Util.GET_PHONE_MODEL().toUpperCase())){
					List<Size> supportPreviewSizes = parameters.getSupportedPreviewSizes();		
					int bestWidth = 0;
					int bestHeight = 0;
					for (Size s : supportPreviewSizes) {
						if (s.width > bestWidth){
							bestWidth = s.width;	
							bestHeight = s.height;
						}
					}	
					parameters.setPreviewSize(bestWidth, bestHeight);	
				
					List<Size> supportPictureSizes = parameters.getSupportedPictureSizes();					
					bestWidth = 0;
					bestHeight = 0;
					for (Size s : supportPictureSizes) {
						Log.e("support picture size","width:"+s.width+" height:"+s.height);
						if (s.width > bestWidth) {
							bestWidth = s.width;
							bestHeight = s.height;
						}							
					}				
					
					parameters.setPictureSize(bestWidth, bestHeight);
				
					List<Integer> mSupportedPreviewFormats = parameters.getSupportedPreviewFormats();
					for(Integer i : mSupportedPreviewFormats) 
					{
						Log.i("camera", "SupportedPreviewFormats: " + i);
					}					
					myCamera.setParameters(parameters);
				}				
			}			
			myCamera.startPreview();
			Log.i("camera", "openCamera end");
		} catch (RuntimeException e) {
			e.printStackTrace();	
			CustomToast.makeText(activity, "无法打开摄像头，请检查是否屏蔽了摄像头权限。", Toast.LENGTH_SHORT).show();
			if (myCamera != null) {
				myCamera.release();
			}
			myCamera = null;			
		} catch (IOException e) {
			e.printStackTrace();
			myCamera.release();
			myCamera = null;
		}		
	}

	/**
	 * Shared by the UI thread and OpenCameraTask's background thread, and set back to null
	 * whenever the camera is released.
	 */
	Camera myCamera;
	private SurfaceHolder surfaceHolder;
	boolean isView = false;
	
	private void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) 
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// The screen rotation is combined with the sensor's mounting angle so that the preview
		// looks upright.
		int degrees = getDisplayRotation(activity);
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) 
		{
			// A front camera is mirrored, so the sum is inverted. For example, orientation 270 and
			// rotation 0 give 270, and then (360-270)%360 = 90.
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;  
		} 
		else 
		{  
			// Back camera example: orientation 90 and rotation 90 give (90-90+360)%360 = 0. The
			// added 360 keeps the result from going negative.
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}
	
	private int getDisplayRotation(Activity activity)
	{
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		// A rotation value outside the four constants leaves degrees at 0.
		switch (rotation) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		return degrees;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (myCamera == null) {
		}		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Keeps the newly created holder so the task attaches the preview to this live surface.
		surfaceHolder = holder;
		(new OpenCameraTask(0)).execute();
	}

	/**
	 * Opens the camera off the UI thread, unless start has opened it. It returns an error message,
	 * or null when the preview started. The progress dialog is shown in the constructor, so on the
	 * thread that creates the task.
	 */
	private class OpenCameraTask extends AsyncTask<String, Void, String> {
		private int cameraId;

		public OpenCameraTask(int cameraId) {
			// Showing the dialog here runs on the UI thread, because surfaceCreated creates the
			// task there.
			showProgressDialog(null, "正在打开摄像头，请稍候！");
			this.cameraId = cameraId;
		}

		protected String doInBackground(String... params) {
			String error = null;
			try {
				// start has opened the camera already; a second open of it fails.
				if (myCamera == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
					myCamera = Camera.open();
				} else if (myCamera == null) {
					myCamera = Camera.open(cameraId);
				}
				// The preview display must be set before startPreview at the end of this block.
				myCamera.setPreviewDisplay(surfaceHolder);
				// Compares against the raw model string, so this model gets a fixed 90-degree
				// orientation and none of the size tuning below.
				if (Util.GET_PHONE_MODEL().equals("Lenovo A800")) {
					myCamera.setDisplayOrientation(90);
				} else {
					setCameraDisplayOrientation(activity, cameraId, myCamera);
					Camera.Parameters parameters = myCamera.getParameters();
		
					List<String> modelList=new ArrayList<String>();
					modelList.add("LENOVO S870E");
					modelList.add("LENOVO K860I");
					modelList.add("LENOVO A510");
					modelList.add("LENOVO A390");
					modelList.add("LENOVO A820");
					modelList.add("LENOVO A830");
					modelList.add("LENOVO A66");
						
					// The model is uppercased before the lookup, so models in this list keep the
					// 320x240 preview that start set.
					if(!modelList.contains(Util.GET_PHONE_MODEL().toUpperCase())){
						List<Size> supportPreviewSizes = parameters.getSupportedPreviewSizes();		
						int bestWidth = 0;
						int bestHeight = 0;
						// Keeps the first size with the largest width. For example, from 640x480,
						// 1280x720 and 1280x960 it picks 1280x720, because a later size with equal
						// width does not replace it.
						for (Size s : supportPreviewSizes) {
							if (s.width > bestWidth){
								bestWidth = s.width;	
								bestHeight = s.height;
							}
						}	
						parameters.setPreviewSize(bestWidth, bestHeight);	
					
						List<Size> supportPictureSizes = parameters.getSupportedPictureSizes();					
						bestWidth = 0;
						bestHeight = 0;
						for (Size s : supportPictureSizes) {
							Log.e("support picture size","width:"+s.width+" height:"+s.height);
							if (s.width > bestWidth) {
								bestWidth = s.width;
								bestHeight = s.height;
							}							
						}				
						
						parameters.setPictureSize(bestWidth, bestHeight);
					
						// Only logged. The preview format itself is left unchanged.
						List<Integer> mSupportedPreviewFormats = parameters.getSupportedPreviewFormats();
						for(Integer i : mSupportedPreviewFormats) 
						{
							Log.i("camera", "SupportedPreviewFormats: " + i);
						}					
						myCamera.setParameters(parameters);
					}
				}				
				myCamera.startPreview();
				Log.i("camera", "openCamera end");
			} catch (RuntimeException e) {
				e.printStackTrace();
				if (myCamera != null) {
					myCamera.release();
				}
				myCamera = null;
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
			// The progress dialog is dismissed in both cases, and a non-null result is also shown
			// as a long toast.
			if (err != null) {
				Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
				dismissProgressDialog();
			} else {
				dismissProgressDialog();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {		
		// Releases the camera when the dialog's surface goes away, so closing the dialog frees it
		// for other apps.
		if (myCamera != null) {
			myCamera.stopPreview();
			myCamera.release();
			myCamera = null;
		}
	}

	public void showProgressDialog(String title, String msg) {
		// Indeterminate and not cancellable. A second call replaces the reference, so dismiss then
		// reaches only the newest dialog.
		progressDialog = ProgressDialog.show(activity, title, msg, true);
	}

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	public void dismissProgressDialog() {
		// Any exception, including a null progressDialog, is printed and swallowed, so callers
		// never fail here.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isOneKeyTest() {
		return isOneKeyTest;
	}

	@Override
	public void setOneKeyTest(boolean isOneKeyTest) {
		this.isOneKeyTest = isOneKeyTest;
	}

	public ModelOneKeyHardwareTest getOneKeyTest() {
		return oneKeyTest;
	}

	/**
	 * An overload with the same name as the interface's boolean setter. It stores a test model
	 * rather than the flag.
	 */
	public void setOneKeyTest(ModelOneKeyHardwareTest oneKeyTest) {
		this.oneKeyTest = oneKeyTest;
	}

	@Override
	public void setOneKeyTestAction(OneKeyTestAction oneKeyTestAction) {

	}

	@Override
	public OneKeyTestAction getOneKeyTestAction() {

		return null;
	}
}
