/*
 * Static helpers for a device-support app: reading device identity, guessing hardware features
 * from the model string, gating network and analytics use on settings, running shell commands, and
 * showing simple dialogs. Every model check goes through GET_PHONE_MODEL (Build.MODEL), usually
 * upper-cased and compared against a hard-coded list that is rebuilt on each call. Shared state is
 * small: the static lastClickTime and IMAGE_MAP fields, and a first-run flag kept in the default
 * SharedPreferences. SendTrack calls isBackgroundDataAllowed and isNetworkAllowed and sends events
 * only when both pass.
 */
package com.lenovo.service.tablet.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lenovo.service.tablet.R;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Util {	
	/**
	 * FAQ category codes 1 to 3. Each code pairs by name with one of the FAQ_KEY_WORD arrays
	 * below.
	 */
	public static final int FAQ_TYPE_W = 1;
	public static final int FAQ_TYPE_C = 2;
	public static final int FAQ_TYPE_TD = 3;
	public static final String HOTLINE_NUMBER = "400 882 8008";
	public static final String SALE_NUMBER="400 8800 990";	
	
	/**
	 * Process-wide cache of drawables keyed by string, created once with the class. HashMap does
	 * no locking of its own, so callers on several threads must coordinate access.
	 */
	public static final HashMap<String,Drawable> IMAGE_MAP = new HashMap<String,Drawable>();	
	/**
	 * SharedPreferences key that SendTrack flips to true after sending its one-time activation
	 * events.
	 */
	private static final String FIRST_RUN = "first_run";
	
	/**
	 * Each entry lists synonyms for one topic, separated by ';'. Splitting on ';' gives the
	 * individual search keywords, e.g. "电量;电池" gives two.
	 */
	private static String[] FAQ_KEY_WORD_W = new String[]{		
		"WIFI;无线网络;WLAN",
		"系统信息",
		"备份与恢复",
		"通话",
		"微件;Widget",
		"乐媒",
		"应用商店;APP Store",
		"系统设置",
		"信息;短信;彩信",
		"通讯录;联系人",
		"闹钟;时钟",
		"通话记录",
		"天气预报",
		"电量;电池",
		"SD卡;TF卡;内存卡",
		"解锁",
		"输入法",
		"摄像",
		"备份",
		"情景模式"
	};
	private static String[] FAQ_KEY_WORD_C = new String[]{
		"PC同步;91助手",
		"拍照;拍摄;微距",
		"浏览器;wap",
		"第三方软件",
		"第三方软件;有道词典",
		"整合通讯界面;天气",
		"GPS导航",
		"联系人;SIM卡",
		"拍照;摄像头",
		"PC同步;充电;数据线",
		"参数;屏幕",
		"时钟;时间",
		"第三方软件;爱音乐",
		"第三方软件;爱音乐;播放器",
		"第三方软件;爱游戏",
		"第三方软件;天翼阅读",
		"第三方软件;天翼空间",
		"第三方软件;天翼视讯",
		"第三方软件;号码百事通",
		"第三方软件;互联星空"
		};	
	/**
	 * Holds the same twenty entries, in the same order, as FAQ_KEY_WORD_W.
	 */
	private static String[] FAQ_KEY_WORD_TD = new String[] {
		"WIFI;无线网络;WLAN",
		"系统信息",
		"备份与恢复",
		"通话",
		"微件;Widget",
		"乐媒",
		"应用商店;APP Store",
		"系统设置",
		"信息;短信;彩信",
		"通讯录;联系人",
		"闹钟;时钟",
		"通话记录",
		"天气预报",
		"电量;电池",
		"SD卡;TF卡;内存卡",
		"解锁",
		"输入法",
		"摄像",
		"备份",
		"情景模式"
	};
	//以下：获取手机设备信息	
	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId may return null on devices without telephony, which is why the blank check
		// follows.
		String imei = tm.getDeviceId();		
		if (imei == null || imei.trim().equals("")) {
            // Falls back to the JVM system property "gsm.serial". That can also be null, so
            // callers must still handle a null result.
            imei = (String) System.getProperties().get("gsm.serial");
        }
		return imei;
	}

	public static String getIMSI(Context context){
		String subscriberId="";
		try{
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Returns "" only if an exception is thrown. getSubscriberId itself can return null
			// when no SIM is present, and that null is passed through unchanged.
			subscriberId=telephonyManager.getSubscriberId();
		}catch (Exception e) {
		}
        return subscriberId;
	}
	
	public static String GET_PHONE_MODEL() {		
		return android.os.Build.MODEL;
	}
	
	public static String GET_FIRMWARE_VERSION() {		
		return android.os.Build.DISPLAY;
	}
	
	public static String GET_IMEI(Context context) {		
		String imei = "";
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		imei = tm.getDeviceId();
		imei=Build.SERIAL;
		return imei;
	}	
	public static String GET_ANDROID_VERSION() {
		return android.os.Build.VERSION.RELEASE;
	}
	private static String getSoftwareVersion(String key) {
		return Build.VERSION.RELEASE;
	}
	public static String getMetaData(Context context,String name) {
		String returnValue = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data. The NullPointerException
			// catch below then turns that into "". A missing key, however, makes getString return
			// null, not "".
			Bundle bundle = appInfo.metaData; 
			returnValue = bundle.getString(name);
		} catch (NameNotFoundException e) {
			Log.e("meta", "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			Log.e("meta", "Failed to load meta-data, NullPointer: " + e.getMessage());
		} 
		return returnValue;
	}
	public static int getVersionCode(Context context) {  
		PackageManager manager =context.getPackageManager();
		int version = 0;
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			// Yields 0 if the app's own package cannot be found.
			version = info.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}	      
		return version;  
	}
	public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String version="";
        try {
            // Looks up a fixed package name, not context.getPackageName(), so the result is ""
            // whenever that package is not installed.
            PackageInfo pinfo = pm.getPackageInfo("com.lenovo.service",
                    PackageManager.GET_CONFIGURATIONS);
            version = pinfo.versionName;                  
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }       
        return version;
    }
	
	public static void SendTrack(Context context, String event_id,String label){
		SharedPreferences sharedPreferences =
		PreferenceManager.getDefaultSharedPreferences(context);		
		// Nothing is sent unless both the system background-data property and the user's network
		// preference allow it. In that case the first-run flag is also left untouched.
		if(isBackgroundDataAllowed() && isNetworkAllowed(context)) {			
			// The default of false means a fresh install takes the one-time branch on its first
			// allowed call.
			boolean firstRun = sharedPreferences.getBoolean(FIRST_RUN, false);
		    if (!firstRun) {
		        // The flag is committed before the activation events go out, so even if a send
		        // fails later, the activation branch never runs twice.
		        sharedPreferences.edit().putBoolean(FIRST_RUN, true).commit();
		        MobclickAgent.onEvent(context,"activate", GET_PHONE_MODEL());
		        MobclickAgent.onEvent(context,"install_from", Util.getMetaData(context,"UMENG_CHANNEL"));
		        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		        tracker.start(context.getString(R.string.google_analytics_account), 20, context);//配置统计帐号
		        tracker.dispatch();			
		        tracker.trackPageView("安装");
		    }			
			// A blank or whitespace-only label falls back to the label-less onEvent overload, so
			// empty labels are never recorded.
			if (label != null && !label.trim().equals("")) {
				MobclickAgent.onEvent(context, event_id, label);				
			}else {
				MobclickAgent.onEvent(context, event_id);
			}			
		}
	}	
	public static List<String> getProvinceList(){
		// Builds a new mutable list of 31 names on each call, in a fixed order. Callers may change
		// it without affecting later calls.
		List<String> provinceList = new ArrayList<String>();
		provinceList.add("北京");
		provinceList.add("天津");		
		provinceList.add("河北");
		provinceList.add("山西");
		provinceList.add("内蒙古");
		provinceList.add("辽宁");
		provinceList.add("吉林");
		provinceList.add("黑龙江");
		provinceList.add("上海");
		provinceList.add("江苏");
		provinceList.add("浙江");
		provinceList.add("安徽");		
		provinceList.add("福建");
		provinceList.add("江西");
		provinceList.add("山东");
		provinceList.add("河南");
		provinceList.add("湖北");
		provinceList.add("湖南");
		provinceList.add("广东");
		provinceList.add("广西");			
		provinceList.add("海南");
		provinceList.add("重庆");
		provinceList.add("四川");
		provinceList.add("贵州");
		provinceList.add("云南");
		provinceList.add("西藏");		
		provinceList.add("陕西");
		provinceList.add("甘肃");
		provinceList.add("青海");
		provinceList.add("宁夏");
		provinceList.add("新疆"); 
		return provinceList;  
	}
	public static boolean isNetworkAllowed(Context context) {		
		// Both keys default to false, so network use stays off until one of them has been stored
		// as true. Either an always-allow setting or a this-time-only setting is enough.
		boolean isNetWorkAllowed=PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.USE_NETWORK_ALL, false);		
		boolean isNetWorkAllowedOnce=PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.USE_NETWORK_THIS_TIME, false);		
		
		if (isNetWorkAllowed || isNetWorkAllowedOnce) return true;
		return false;
	}
	
	public static boolean isBackgroundDataAllowed() {
		// The "true" fallback is passed as the default value. Boolean.parseBoolean returns true
		// only for "true" in any letter case, so any other stored value disables background data.
		return Boolean.parseBoolean(SysPro.get("persist.backgrounddata.enable", "true"));
	}
	
	public static boolean isWifiConnected(Context context) {
	    ConnectivityManager connectivityManager = 
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	    // True only when an active network exists and its type is Wi-Fi. With no active network or
	    // a mobile network, the result is false.
	    if (activeNetInfo != null
	        && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	        return true;
	    }
	    return false;
	}
	
	//检查网络是否可用，不可用时提示用户打开网络设置
	public static boolean CheckNetwork(final Context context) {
		boolean flag = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network leaves flag false, so a device with no network shows the dialog.
		if (connectivityManager.getActiveNetworkInfo() != null) {
			flag = connectivityManager.getActiveNetworkInfo().isAvailable();
		}
		// The dialog is shown without waiting for the user, so the method returns false at once.
		// The context has to be able to host a dialog, which in practice means an Activity.
		if (!flag) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle("没有可用的网络")
					.setMessage("请检查“无线局域网”或“移动网络数据服务”是否开启！");
			builder.setPositiveButton("检查", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Opens the system Wi-Fi settings screen only. Mobile data must be enabled
					// from elsewhere.
					context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				}
			}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			}).create();
			builder.show();
		}
		return flag;
	}
	
	public static void showAlertDialog(Context context,String title, String message) {
		// The empty listener still closes the dialog, because AlertDialog dismisses itself after a
		// button click.
		new AlertDialog.Builder(context).setTitle(title).setMessage(
				message).setPositiveButton("确定", 
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
	}
	
	public static String getSN(){
		// Gives "" if the command fails or the property is unset, since executeCommand returns
		// trimmed output and "" on error.
		return executeCommand("getprop ro.lenovo.serialno");
	}
	
	/**
	 * Runtime.exec splits the string on whitespace and runs it without a shell, so pipes or
	 * redirects in the string are not interpreted.
	 */
	public static String executeCommand(String command) {
		String returnString = "";
		try {
			Process pro = Runtime.getRuntime().exec(command);
			BufferedReader in = new BufferedReader(new InputStreamReader(pro
					.getInputStream()));
			char[] buffer = new char[4096];
			StringBuffer output = new StringBuffer();
			int size = 0;
			// Reads stdout only until end of stream. stderr is never read, so a command that
			// writes a lot to stderr could stall.
			while ((size = in.read(buffer)) > 0) {
				output.append(buffer, 0, size);
			}
			in.close();
			// Waits for exit after stdout is fully drained. The exit code is ignored, and only the
			// trimmed stdout text is returned.
			pro.waitFor();
			returnString = output.toString().trim();
			Log.d("***command result***",returnString);			
		} catch (IOException e) {
			Log.e("main IOException", e.getMessage());
		} catch (InterruptedException e) {
			Log.e("main InterruptedException", e.getMessage());
		}
		return returnString;
	}
	
	//计算两经、纬度间距离算法
	public static double getDistanceFromXtoY(double lat_a,double lng_a, double lat_b, double lng_b) { 
	    // Each coordinate in degrees is divided by pk = 180 / 3.14169 before the trigonometry.
	    double pk = 180 / 3.14169; 	  
	    double a1 = lat_a / pk; 
	    double a2 = lng_a / pk; 
	    double b1 = lat_b / pk; 
	    double b2 = lng_b / pk; 
	    // Together, t1 + t2 equals cos(a1)·cos(b1)·cos(a2 − b2), and t3 adds sin(a1)·sin(b1). This
	    // is the spherical law of cosines for the central angle between the two points.
	    double t1 = Math.cos(a1) * Math.cos(a2) * Math.cos(b1) * Math.cos(b2); 
	    double t2 = Math.cos(a1) * Math.sin(a2) * Math.cos(b1) * Math.sin(b2); 
	    double t3 = Math.sin(a1) * Math.sin(b1); 	   
	    // For two identical points the sum is 1 and acos gives 0, so the distance is 0. Math.acos
	    // returns NaN if rounding pushes the sum just past 1.
	    double tt = Math.acos(t1 + t2 + t3); 	   
	    // The angle is scaled by 6366000, so the result is in the same unit as that factor.
	    return 6366000 * tt; 
	}
	//平板是否有听筒
	public static boolean hasReceiver(){
		List<String> noReceiverModelList=new ArrayList<String>();
		noReceiverModelList.add("IDEATAB A2107A-H");
		noReceiverModelList.add("IDEATABA1000-T");
		noReceiverModelList.add("IDEATABA1010-T");
		noReceiverModelList.add("IDEATABA1020-T");
		noReceiverModelList.add("LENOVOA1000L-F");
		// The list entries are upper case and the model is upper-cased before an exact match, so a
		// model that differs only in letter case still matches.
		if(noReceiverModelList.contains(Util.GET_PHONE_MODEL().toUpperCase())){			
			return false;			
		}else {
			return true;			
		}
	}
	//平板是否有后置摄像头
	public static boolean hasBackCamera(){
		boolean hasBackCamera=true;
		List<String> noBackCameraModelList=new ArrayList<String>();
		noBackCameraModelList.add("IDEATABA1000-T");
		noBackCameraModelList.add("IDEATABA1010-T");
		noBackCameraModelList.add("IDEATABA1020-T");
		noBackCameraModelList.add("LENOVOA1000L-F");
		// Starts from true, and only exact upper-case matches against the list turn it off.
		if(noBackCameraModelList.contains(Util.GET_PHONE_MODEL().toUpperCase())){
			hasBackCamera=false;
		}		
		return hasBackCamera;
	}	
	@SuppressLint("NewApi")
	public static int getCameraNumber(){
		// Camera.getNumberOfCameras exists only from Gingerbread on. Older systems are assumed to
		// have a single camera.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD){
			return 1;
		}else {
			return Camera.getNumberOfCameras();
		}
	}
	//平板是否有前置摄像头
	public static boolean hasFormCamera(){
		boolean hasFormCamera=true;
		// One camera or none is taken to mean there is no front camera, even before any model
		// check.
		if (getCameraNumber()<=1) {
			hasFormCamera=false;
		}
		List<String> noFormCameraModelList=new ArrayList<String>();
		noFormCameraModelList.add("LENOVO A710E");
		noFormCameraModelList.add("LENOVO A60+");
		noFormCameraModelList.add("LENOVO A700E");
		noFormCameraModelList.add("LNV-LENOVO A600E");
		noFormCameraModelList.add("LENOVO A690");
		noFormCameraModelList.add("LENOVO A326");
		noFormCameraModelList.add("LENOVO A530");
		noFormCameraModelList.add("LENOVO A356");
		noFormCameraModelList.add("LENOVO A630");
		noFormCameraModelList.add("LENOVO S850E");
		noFormCameraModelList.add("LENOVO A580");
		noFormCameraModelList.add("LENOVO A800");
		noFormCameraModelList.add("LENOVO S696");
		noFormCameraModelList.add("LENOVO A586");
		noFormCameraModelList.add("LENOVO A820");
		noFormCameraModelList.add("LENOVO A590");
		noFormCameraModelList.add("LENOVO A390");
		noFormCameraModelList.add("LENOVO A66");
		noFormCameraModelList.add("LENOVO A760");
		noFormCameraModelList.add("LENOVO A376");
		noFormCameraModelList.add("LENOVO A369");
		noFormCameraModelList.add("LENOVO A656");
		noFormCameraModelList.add("LENOVO A766");
		noFormCameraModelList.add("LENOVO A770E");
		noFormCameraModelList.add("LENOVO A630T");
		noFormCameraModelList.add("LENOVO A658T");
		noFormCameraModelList.add("LENOVO A288T");
		noFormCameraModelList.add("LENOVO A298T");
		noFormCameraModelList.add("LENOVO A278T");
		noFormCameraModelList.add("LENOVO A390T");
		noFormCameraModelList.add("LENOVO A820T");
		noFormCameraModelList.add("LENOVO A680");
		noFormCameraModelList.add("A1_07");
		// A match on the list forces false even when two or more cameras are reported.
		if(noFormCameraModelList.contains(Util.GET_PHONE_MODEL().toUpperCase())){
			hasFormCamera=false;
		}		
		// Applied last and compared case-sensitively against the raw model, so this model reports
		// true whatever the camera count or list says.
		if(Util.GET_PHONE_MODEL().equals("Lenovo S938t")){
			hasFormCamera=true;
		}
		return hasFormCamera;
	}
	//平板是否有接近感应器
	public static boolean hasProximitySensor(){
		List<String> noProximitySensorModelList=new ArrayList<String>();
		noProximitySensorModelList.add("LENOVO A390");
		noProximitySensorModelList.add("LENOVO A66");
		noProximitySensorModelList.add("LENOVO A376");
		noProximitySensorModelList.add("IDEATAB A2107A-H");
		noProximitySensorModelList.add("LENOVO A3000-H");
		noProximitySensorModelList.add("IDEATABA1000-T");
		noProximitySensorModelList.add("IDEATABA1010-T");
		noProximitySensorModelList.add("IDEATABA1020-T");
		noProximitySensorModelList.add("LENOVOA1000L-F");
		noProximitySensorModelList.add("A1_07");
		noProximitySensorModelList.add("LENOVO TAB S8-50F");
		// Exact upper-case match, so each listed model reports no proximity sensor and every other
		// model reports that it has one.
		if(noProximitySensorModelList.contains(Util.GET_PHONE_MODEL().toUpperCase())){			
			return false;			
		}else {
			return true;			
		}
	}
	
	//平板是否支持地理交流
	public static boolean hasChat(){
		List<String> modelList=new ArrayList<String>();
		modelList.add("3GW100");
		modelList.add("3GC101");
		modelList.add("3GW101");
		modelList.add("S1-37AH0");
		modelList.add("S2-38AH0");
		modelList.add("LENOVO S720");
		modelList.add("LENOVO S720I");
		modelList.add("LENOVO S880");
		modelList.add("LENOVO S880I");
		modelList.add("LENOVO K2");
		modelList.add("LENOVO K860");
		modelList.add("LENOVO K800");
		modelList.add("LENOVO K860I");
		//IdeaTab
		modelList.add("S2005A-H");
		modelList.add("A1_07");
		modelList.add("IDEATAB A2107A-H");
		modelList.add("LENOVO_A2105");
		modelList.add("LENOVO S960");
		modelList.add("LENOVO K1");
		modelList.add("IDEATABA2109A");	
		modelList.add("LENOVO B6000-H");
		modelList.add("LENOVO B8000-H");
		modelList.add("LENOVO_B8080-H");
		modelList.add("LENOVO_B8080-HV");
		modelList.add("LENOVO S8-50LC");
		modelList.add("LENOVO TAB 2 A7-30TC");
		boolean hasChat = false;
		for(int i=0;i<modelList.size();i++){
			// Uses endsWith rather than equals, so a model with any prefix still matches. For
			// example, "XYZ 3GW100" matches "3GW100". The loop stops at the first match.
			if (GET_PHONE_MODEL().toUpperCase().endsWith(modelList.get(i))) {
				hasChat = true;
				break;
			}
		}		
		
		return hasChat;
	}
	
	/**防止快速重复点击*/		
	public static long lastClickTime;   		
	public static boolean isFastDoubleClick() {    		
		long time = System.currentTimeMillis();      		
		long timeD = time - lastClickTime;
		// A click 1 to 799 ms after the last accepted one counts as a repeat. For example, with
		// the last accepted click at 1000, a click at 1500 gives 500 and returns true.
		if (0 < timeD && timeD < 800) {           			
			return true;
		}
		// Only accepted clicks move the timestamp. In that example, a click at 1900 gives 900,
		// returns false and becomes the new reference. A gap of 0 or less is also accepted.
		lastClickTime = time;
		return false;
	}
	/**
	 * Returns null unless external storage is mounted, so callers must null-check before using the
	 * result.
	 */
	public static File getSDcardPath(){
		File filePath=null;
		String state = Environment.getExternalStorageState(); 
	    if (Environment.MEDIA_MOUNTED.equals(state)) {          
	    	filePath = Environment.getExternalStorageDirectory();          	    
	    }
	    return filePath;
	}
	
	public static String getSDPath(){
		String sdPath;
		// Two models get fixed paths without any mount check. Every other model gets the external
		// storage path, or null when storage is not mounted.
		if(GET_PHONE_MODEL().toUpperCase().equals("LENOVO A376")){
			sdPath="/sdcard";
		}else if(GET_PHONE_MODEL().toUpperCase().equals("LENOVO S870E")){
			sdPath="/mnt/sdcard";
		}else {
			String state = Environment.getExternalStorageState();
			sdPath = Environment.MEDIA_MOUNTED.equals(state) ? Environment.getExternalStorageDirectory().getAbsolutePath() : null;
		}
		return sdPath;
	}
	
	/**
	 * Unlike executeCommand, takes the argument array as is, with no whitespace splitting. It
	 * returns stderr text, then a '\n', then stdout text, or "" if starting or reading fails.
	 */
	public static String exec(String[] args) {    
	    String result = "";
		ProcessBuilder processBuilder = new ProcessBuilder(args);

		Process process = null;
		InputStream errIs = null;
		InputStream inIs = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			process = processBuilder.start();
			errIs = process.getErrorStream();
			// stdout is drained on its own thread while stderr is read here, so a child that
			// fills either pipe is never left blocked.
			inIs = process.getInputStream();
			final InputStream outIs = inIs;
			final ByteArrayOutputStream outBaos = new ByteArrayOutputStream();
			Thread outReader = new Thread() {
				public void run() {
					try {
						int read = -1;
						while ((read = outIs.read()) != -1) {
							outBaos.write(read);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			outReader.start();
			int read = -1;
			while ((read = errIs.read()) != -1) {
				baos.write(read);
			}
			// The newline separates the stderr part from the stdout part. It is added even when
			// stderr is empty, so the result then starts with '\n'.
			baos.write('\n');
			// join must come before writeTo. Otherwise outBaos could still be growing and part of
			// stdout would be lost.
			outReader.join();
			outBaos.writeTo(baos);
			byte[] data = baos.toByteArray();
			result = new String(data);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (errIs != null) {
					errIs.close();
				}
				if (inIs != null) {
					inIs.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (process != null) {
				// Destroying the process in finally ends the child even when reading failed
				// partway through.
				process.destroy();
			}
		}
		return result;
	}

	
	public static boolean IsAirModeOn(Context context) {

		// Reads Settings.System with a default of 0, so a missing setting counts as airplane mode
		// off.
		return Settings.System.getInt(context.getContentResolver(),

				Settings.System.AIRPLANE_MODE_ON, 0) == 1;

	}
	public static String getTimeStr(){
		Time time=new Time();
        time.setToNow();
        String s=time.toString();
        // The slices assume Time.toString lays out four year digits, two month, two day, one
        // separator character, then two digits each for hour, minute and second. Index 8, the
        // separator, is skipped.
        String year=s.substring(0,4);
        String month=s.substring(4,6);
        String day=s.substring(6,8);
        String hour=s.substring(9,11);
        String min=s.substring(11,13);
        String sec=s.substring(13,15);
        // Produces "yyyy-MM-dd HH:mm:ss" in the device's current time zone.
        return year+"-"+month+"-"+day+" "+hour+":"+min+":"+sec;
	}
	public static String getPhoneNumber(Activity activity){
		TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number may return null or an empty string when the SIM does not store the
		// number.
		return tm.getLine1Number();
	}
	/**
	 * Same fallback as getIMEI, but any exception, such as a missing permission, turns into "".
	 * The result can still be null when both sources are empty.
	 */
	public static String getIMEIFromAndroid(Context context) {
		String deviceId;
		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
			if (deviceId == null || deviceId.trim().equals("")) {
				deviceId = (String) System.getProperties().get("gsm.serial");
			}
		} catch (Exception e) {
			deviceId = "";
		}
		return deviceId;
	}
	//重力感应是否支持Z轴
	public static boolean isGSensorSupportZ(){
		List<String> modelList=new ArrayList<String>();
		modelList.add("LENOVO A369");
		modelList.add("LENOVO A390T");	
		// Models not on the list are assumed to support the Z axis, so the default answer is true.
		return !modelList.contains(GET_PHONE_MODEL().toUpperCase());
	}
	//get the real model of the phone
	public static String GET_PHONE_MODEL_FOR_MAIN() {		
		// A non-empty series property is returned as is. Only an empty one triggers the fallback
		// below.
		String modelName=executeCommand("getprop ro.lenovo.series");
		if(modelName !=null && !modelName.equals("")){
			
		}else {
			// "LNV-Lenovo" is removed before "Lenovo", otherwise "LNV-" would be left behind. For
			// example, "LNV-Lenovo X" becomes " X" and then "X". The replacements are
			// case-sensitive.
			modelName=GET_PHONE_MODEL().replaceAll("LNV-Lenovo", "").replaceAll("Lenovo", "").replace("IdeaTab", "").trim();
		}
		return modelName;
	}
	
	public static boolean isAppExisting(Context context,String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean appFound = false;
        try {
            // GET_UNINSTALLED_PACKAGES also finds packages that were uninstalled but kept their
            // data, so such a package can still count as existing.
            packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            appFound = true;
        } catch (NameNotFoundException e) {
            // 程序没有安装
        }

        return appFound;
    }

	public static void callApplication(Context context, String packageName,String className){
		Intent intent = new Intent();
    	// The class name is appended to the package name with a '.', so className must be relative
    	// to the package, e.g. "ui.MainActivity".
    	ComponentName comp = new ComponentName(packageName,
    			packageName+"."+className);
	 	intent.setComponent(comp);
	 	intent.setAction(Intent.ACTION_MAIN);
	 	// NEW_TASK lets this start from a non-Activity context. If the component does not exist,
	 	// startActivity throws ActivityNotFoundException, which is not caught here.
	 	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 	context.startActivity(intent);
	}
}
