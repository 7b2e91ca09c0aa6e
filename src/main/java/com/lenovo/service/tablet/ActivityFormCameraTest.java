/*
 * Runs an interactive front camera check. Once the preview surface exists, OpenCameraTask opens a
 * camera in the background, orients its preview to the display and starts it, and the user judges
 * the picture with the yes and no buttons. In standalone mode the verdict is recorded through
 * Util.SendTrack and shown in a dialog, and leaving the screen closes the camera and finishes. In
 * one-key test mode, set by the "onKeyTest" extra, the verdict goes back to the caller as an
 * activity result instead, the back key is refused, and a failure to open the camera gets its own
 * result code. closeCamera releases the camera and nulls surfaceHolder, and that null tells an
 * open task finishing late to release its camera.
 */
package com.lenovo.service.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.view.CustomToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// 前置摄像头测试
public class ActivityFormCameraTest extends BaseActivity implements SurfaceHolder.Callback {
    private static final String TEST_NAME = "前置摄像头检测";
    private String testResult;
    private Camera myCamera;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder; // 用于显示预览画面
    private Button btn_yes;
    private Button btn_no;
    /**
     * When true, the screen reports its verdict to the caller through setResult instead of showing
     * dialogs.
     */
    private boolean isOneKeyTest;
    private boolean isFail;// 一键测试时，标志摄像头是否打开失败

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hardware_test_form_camera);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isOneKeyTest = extras.getBoolean("onKeyTest", false);
        } else {
            isOneKeyTest = false;
        }
    }

    /**
     * Maps the verdict to a result code: 3 whenever isFail is set, whatever flag says, otherwise 1
     * for a pass and 2 for a fail. The boolean is also attached as the "testResult" extra.
     */
    private void setResult(boolean flag) {
        Intent result = new Intent();
        result.putExtra("testResult", flag);
        if (isFail) {
            setResult(3, result);
        } else {
            if (flag) {
                setResult(1, result);
            } else {
                setResult(2, result);
            }
        }
    }

    /**
     * Called from onResume, so the listeners and the version check run again on every resume.
     */
    private void initView() {
        btn_yes = (Button) findViewById(R.id.btn_form_camera_yes);
        btn_no = (Button) findViewById(R.id.btn_form_camera_no);
        btn_yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In one-key mode the camera is closed before finishing, because onPause keeps it
                // open in that mode.
                if (isOneKeyTest) {
                    setResult(true);
                    closeCamera();
                    finish();
                } else {
                    showResult(true);
                }
            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isOneKeyTest) {
                    setResult(false);
                    closeCamera();
                    finish();
                } else {
                    showResult(false);
                }
            }
        });

        surfaceView = (SurfaceView) findViewById(R.id.sv_form_camera);
        // Below API 7 a dialog appears whose only button finishes the activity; the rest of the
        // setup still runs meanwhile.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1) {
            new AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("您的Android系统版本过低，不支持前置摄像头！")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
        setClearParameter(R.id.root_hardware_test_form_camera, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only standalone mode gives up the camera and ends when paused; in one-key mode the
        // camera stays open across a pause and the activity waits for a button verdict.
        if (!isOneKeyTest) {
            closeCamera();
            finish();
        }
    }

    @SuppressWarnings("deprecation")
    private void openCamera(int cameraId) {
        try {
            myCamera = Camera.open(cameraId);
            myCamera.setPreviewDisplay(surfaceHolder);

            setCameraDisplayOrientation(this, cameraId, myCamera);// 使屏幕显示的方向正确
            Camera.Parameters parameters=myCamera.getParameters();
            List<String> modelList = new ArrayList<String>();
            modelList.add("LENOVO S870E");
            modelList.add("LENOVO K860I");
            modelList.add("LENOVO A510");
            modelList.add("LENOVO A390");
            modelList.add("LENOVO A820");
            modelList.add("LENOVO A830");
            modelList.add("LENOVO A66");
            // Supported preview formats are logged only for models outside this list.
            if(!modelList.contains(Util.GET_PHONE_MODEL().toUpperCase())){
                List<Integer> mSupportedPreviewFormats= parameters.getSupportedPreviewFormats();
                for (Integer integer : mSupportedPreviewFormats) {
                    Log.i("camera", "SupportedPreviewFormats: "+integer);
                }
            }
            myCamera.startPreview();
            Log.i("camera", "openCamera end");
        } catch (RuntimeException te) {
            te.printStackTrace();
            if (myCamera != null) {
                myCamera.release();
            }
            CustomToast.makeText(
                    this,
                    "无法打开摄像头，请检查是否屏蔽了摄像头权限。",
                    Toast.LENGTH_SHORT).show();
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
     * Computes the clockwise preview rotation. Front cameras are mirrored, so their sum is
     * negated: a sensor at 270 with the display at 90 gives (270+90)%360=0, then (360-0)%360=0.
     * Back cameras subtract instead: a sensor at 90 with the display at 0 gives (90-0+360)%360=90,
     * where the +360 keeps the value non-negative.
     */
    private void setCameraDisplayOrientation(
            Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = getDisplayRotation(activity);

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        // One model string has the result turned a further 180 degrees, so 90 becomes 270.
        if(Util.GET_PHONE_MODEL().equals("A1_07")){
            camera.setDisplayOrientation((result+180) % 360);
        } else{
            camera.setDisplayOrientation(result);
        }
    }

    /**
     * Turns the Surface rotation constant into degrees, and treats any unknown value as 0.
     */
    private int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }

    public void saveRecord() {
        Util.SendTrack(this, "form_camera_test", testResult);
    }

    /**
     * Opens the given camera off the UI thread. The constructor shows the progress dialog, so it
     * has to run on the UI thread, as it does from surfaceCreated. doInBackground returns null on
     * success or a message for the toast.
     */
    private class OpenCameraTask extends AsyncTask<String, Void, String> {
        private int cameraId;

        public OpenCameraTask(int cameraId) {
            showProgressDialog(null, "正在打开摄像头，请稍候！");
            this.cameraId = cameraId;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected String doInBackground(String... arg) {
            String err = null;
            try {
                // myCamera is assigned on the worker thread, so closeCamera on the UI thread can
                // still find it null while the open is in progress.
                myCamera = Camera.open(cameraId);
                myCamera.setPreviewDisplay(surfaceHolder);
                // One model gets a fixed 90 degree orientation, and every other model goes through
                // setCameraDisplayOrientation.
                if (Util.GET_PHONE_MODEL().equals("Lenovo S939")) {
                    myCamera.setDisplayOrientation(90);
                } else
                    setCameraDisplayOrientation(ActivityFormCameraTest.this, cameraId, myCamera);// 使屏幕显示的方向正确
                Camera.Parameters parameters = myCamera.getParameters();
                List<String> modelList = new ArrayList<String>();
                modelList.add("LENOVO S870E");
                modelList.add("LENOVO K860I");
                modelList.add("LENOVO A510");
                modelList.add("LENOVO A390");
                modelList.add("LENOVO A820");
                modelList.add("LENOVO A830");
                modelList.add("LENOVO A66");
                if (!modelList.contains(Util.GET_PHONE_MODEL().toUpperCase())) {
                    List<Integer> mSupportedPreviewFormats = parameters.getSupportedPreviewFormats();
                    for (Integer integer : mSupportedPreviewFormats) {
                        Log.i("camera", "SupportedPreviewFormats: " + integer);
                    }
                }
                myCamera.startPreview();
                Log.i("camera", "openCamera end");
            } catch (RuntimeException te) {
                te.printStackTrace();
                if (myCamera != null) {
                    myCamera.release();
                }
                myCamera = null;
                // Any RuntimeException, including a failed Camera.open, yields a fixed permission
                // hint for the toast.
                err = "无法打开摄像头，请检查是否屏蔽了摄像头权限。";
            } catch (IOException e) {
                e.printStackTrace();
                myCamera.release();
                myCamera = null;
                // Only setPreviewDisplay throws IOException here, after open has succeeded, so
                // myCamera is non-null when it is released.
                err = e.getMessage();
            }

            return err;
        }

        @Override
        protected void onPostExecute(String result) {
            // closeCamera ran while the task was opening: release what the task opened
            if (surfaceHolder == null) {
                closeCamera();
            }
            // Any error fails the test: in one-key mode isFail is set so code 3 reaches the
            // caller, and the activity finishes in either mode.
            if (result != null) {
                Toast.makeText(ActivityFormCameraTest.this, result, Toast.LENGTH_LONG)
                        .show();
                if (isOneKeyTest) {
                    isFail = true;
                    setResult(false);
                }
                finish();
            } else {
                dismissProgressDialog();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        if (myCamera == null) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        List<String> modelList = new ArrayList<String>();
        modelList.add("IDEATABA1000-T");
        modelList.add("IDEATABA1010-T");
        modelList.add("IDEATABA1020-T");
        modelList.add("LENOVOA1000L-F");
        // Models in this list use camera id 0; every other model takes the last index, for example
        // id 1 when getNumberOfCameras returns 2.
        if(modelList.contains(Util.GET_PHONE_MODEL().toUpperCase())){
            new OpenCameraTask(0).execute();
        }else {
            new OpenCameraTask(Camera.getNumberOfCameras() - 1).execute();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera together with its surface and nulls myCamera, so a later closeCamera
        // skips the release.
        if (myCamera != null) {
            myCamera.stopPreview();
            myCamera.release();
            myCamera = null;
        }
    }

    /**
     * Sends the record through saveRecord before any dialog appears, so it is sent whichever
     * button is chosen. The retry buttons have empty handlers, so they only close the dialog and
     * leave the preview running.
     */
    private void showResult(boolean isOk) {
        String msg = "您的前置摄像头没有问题！";
        testResult = "正常";
        if (!isOk) {
            msg = "您的前置摄像头有问题，请至维修站进一步检测维修！";
            testResult = "有问题";
        }
        saveRecord();
        if (isOk) {
            new AlertDialog.Builder(this).setTitle(TEST_NAME)
                    .setMessage(msg)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton("再测一次", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        } else {
            new AlertDialog.Builder(this).setTitle(TEST_NAME)
                    .setMessage(msg)
                    .setPositiveButton("服务网点", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(ActivityFormCameraTest.this, ActivityStation.class);
                            startActivity(intent);
                        }
                    })
                    .setNeutralButton("再测一次",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            })
                    .setNegativeButton("关闭", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }

    @Override
    protected void onDestroy() {
        // When onPause has already run closeCamera, surfaceHolder is null here; the resulting
        // exception is caught and printed inside closeCamera.
        closeCamera();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            initView();
            // Registering the callback leads to surfaceCreated, which starts OpenCameraTask.
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            // PUSH_BUFFERS is the surface type older platforms need for a camera preview.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        } catch (Exception e) {
            // In one-key mode any setup failure is reported as a failure to open the camera.
            if (isOneKeyTest) {
                isFail = true;
                setResult(false);
            }
        }
    }

    private void closeCamera() {
        try {
            if (myCamera != null) {
                myCamera.stopPreview();
                myCamera.release();
                myCamera = null;
            }
            // Nulling surfaceHolder marks the camera as closed for OpenCameraTask.onPostExecute,
            // which checks it to release a camera opened after this call.
            surfaceHolder.removeCallback(this); // 首先移除holder上的回调
            surfaceHolder = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag=true;
        // Before API 5 the framework does not dispatch onBackPressed, so the first back press is
        // routed to it by hand.
        if (event.getRepeatCount() == 0&& Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            flag = false;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    public void onBackPressed() {
        // In one-key mode back is refused, so the verdict can only come from the two buttons.
        if (isOneKeyTest) {
            Toast.makeText(ActivityFormCameraTest.this,
                    "请点击界面下方按钮选择检测结果", Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }
}
