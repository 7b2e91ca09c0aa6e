/*
 * Collects device and app identity for statistics: model, OS and custom build versions, MAC,
 * per-slot IMEI and phone type, serial number, and package versions. getDevice assembles all of
 * these into one Device value. Most identifiers are tried through SimCardInfo first, then through
 * reflective or plain TelephonyManager calls, and most getters pass results through
 * getNotNullString, so missing values come back as empty strings. One lazily created instance is
 * handed out by getInstance.
 */
package com.lenovo.lsf.push.stat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lenovo.lsf.push.auth.PidStore;
import com.lenovo.lsf.push.stat.vo.AppInfo;
import com.lenovo.lsf.push.stat.vo.Device;
import com.lenovo.lsf.push.stat.vo.DeviceID;
import com.lenovo.lsf.sdac.SimCardInfo;
import com.lenovo.lsf.sdac.ReflectUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DeviceDataImpl extends AbstractData implements IDeviceData {
    /**
     * Created by the first getInstance call and returned to every later caller.
     */
    private static IDeviceData instance = null;
    
    private DeviceDataImpl() {
    }
    
    public static IDeviceData getInstance() {
        if(instance == null) {
            instance = new DeviceDataImpl();
        }
        return instance;
    }
    
    public String getDeviceModel(Context context) {
    	String devModel = Build.MODEL;
		// Spaces become underscores, so "Model X 2" is returned as "Model_X_2".
		devModel = devModel != null ? devModel.replaceAll(" ", "_") : devModel;
    	return getNotNullString(devModel);
    }
    
	/**
	 * Tries the build_number line of /etc/version.conf, then buildnumber, then Build.DISPLAY with
	 * spaces replaced. An empty string from the file counts as not found, so a matching line with
	 * an empty value also falls through.
	 */
	public String getCustomVersion() {
		String deviceCustVer = getVersion("build_number");
		if ("".equals(deviceCustVer)) {
			deviceCustVer = getVersion("buildnumber");
		}
		if ("".equals(deviceCustVer)) {
			deviceCustVer = Build.DISPLAY;
			deviceCustVer = deviceCustVer != null ? deviceCustVer.replaceAll(" ", "_") : deviceCustVer;
		}
		return getNotNullString(deviceCustVer);
	}
	
	/**
	 * Returns the text after the first comma on the first line containing versionType, for example
	 * "ABC" from "build_number,ABC". A matching line with no comma is returned whole, since
	 * indexOf gives -1 and the substring starts at 0. The result is empty when the file is
	 * missing, no line matches or reading fails.
	 */
	private String getVersion(String versionType) {
		String deviceCustVer = "";
		if (new File("/etc/version.conf").exists()) {
			try {
				BufferedReader in = new BufferedReader(
						new FileReader("/etc/version.conf"), 1024);
				try {
					String line = "";
					while ((line = in.readLine()) != null) {
						if (line.indexOf(versionType) != -1) {
							deviceCustVer = line.substring(line.indexOf(',') + 1, line.length());
							break;
						}
					}
				} finally {
					// Closes the reader even when readLine throws; the exception then reaches the
					// outer catch and is logged.
					in.close();
				}
			} catch (IOException e) {
				Log.e("SDAC",
						"IO Exception when getting kernel version for Device Info screen",
						e);
			}
		}
		return deviceCustVer;
	}
    
	public String getOSVersion() {
		return getNotNullString(Build.VERSION.RELEASE);
	}
	
	/**
	 * Tries four sources in order and stops at the first non-empty value: SimCardInfo for the
	 * slot, reflective getSubscriberId(int), reflective getSubscriberIdGemini(int), then the
	 * default getSubscriberId, which ignores simCard. Exceptions in the last three are swallowed.
	 */
	public String getIMSI(Context context, int simCard) {
		String imsi = SimCardInfo.getInstance(context).getSubscriberId(simCard);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (imsi == null || imsi.length() == 0) {
			try {
				imsi = (String) ReflectUtil.invokeMethod(tm, "getSubscriberId",
						new Class[] { int.class }, Integer.valueOf(simCard));
			} catch (Exception e) {
				// ignore
			}
		}
		if (imsi == null || imsi.length() == 0) {
			try {
				imsi = (String) ReflectUtil.invokeMethod(tm, "getSubscriberIdGemini",
						new Class[] { int.class }, Integer.valueOf(simCard));
			} catch (Exception e) {
				// ignore
			}
		}
		if (imsi == null || imsi.length() == 0) {
			try {
				imsi = tm.getSubscriberId();
			} catch (Exception e) {
				// ignore
			}
		}
		return getNotNullString(imsi);
	}
    
	/**
	 * Follows the same fallback pattern as getIMSI with one reflective step. The final
	 * tm.getDeviceId() is outside any try, so an exception there reaches the caller.
	 */
	public String getIMEI(Context context, int simCard) {
		String deviceId = SimCardInfo.getInstance(context).getDeviceId(simCard);
			
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(deviceId == null || deviceId.length() == 0) {
			try {
				deviceId = (String) ReflectUtil.invokeMethod(tm, "getDeviceIdGemini",
                        new Class[] { int.class }, Integer.valueOf(simCard));
			} catch (Exception e) {
				//ignore
			}
		}
		
		if (deviceId == null || deviceId.length() == 0 ) {
			deviceId = tm.getDeviceId();
		}
		return getNotNullString(deviceId);
	}
	
    public String getMAC(Context context) {
    	WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	// Takes the MAC address from the current Wi-Fi connection info; null becomes an empty
    	// string.
    	return getNotNullString(wm.getConnectionInfo().getMacAddress());
    }
	
    public Device getDevice(Context context) {
    	Device device = new Device();
    	device.deviceModel = getDeviceModel(context);
    	device.setDeviceOSVer(getOSVersion());
    	device.setDeviceCustVer(getCustomVersion());
    	device.mac = getMAC(context);
    	
    	AppInfo appInfo = new AppInfo();
    	appInfo.setPkgName(getAppPackageName(context));
    	appInfo.setVerCode(getAppVerCode(context));
    	appInfo.setVerName(getAppVerName(context));
    	device.setAppInfo(appInfo);
    	
    	AppInfo channelInfo = new AppInfo();
    	channelInfo.setPkgName(getPackageName(context));
    	channelInfo.setVerCode(getVerCode(context));
    	channelInfo.setVerName(getVerName(context));
    	device.setChannelInfo(channelInfo);
    	

		String imei0 = getIMEI(context, 0);
		if (imei0 != null && imei0.length() != 0) {
			DeviceID deviceID0 = new DeviceID();
			deviceID0.setSim(0);
			deviceID0.devStand = getPhoneType(context, 0);
			deviceID0.imei = imei0;
			device.deviceIDs.add(deviceID0);
		}

		// getIMEI can fall back to the slot-independent tm.getDeviceId(), so both slots may yield
		// the same value. The equality check keeps it from being listed twice. imei0 is never null
		// because getIMEI returns empty strings instead.
		String imei1 = getIMEI(context, 1);
		if (imei1 != null && imei1.length() != 0 && !imei0.equals(imei1)) {
			DeviceID deviceID1 = new DeviceID();
			deviceID1.setSim(1);
			deviceID1.devStand = getPhoneType(context, 1);
			deviceID1.imei = imei1;
			device.deviceIDs.add(deviceID1);
		}
    	
    	device.sn = getSN();
    	return device;
    }
    
    /**
     * Reads the type from SimCardInfo for slot 0 and asks TelephonyManager when that reports none.
     * GSM and CDMA map to their names, and any other type becomes "NONE".
     */
    public String getPhoneType(Context context, int simCard) {
    	int type = SimCardInfo.getInstance(context).getPhoneType(0);
    	if (type == TelephonyManager.PHONE_TYPE_NONE) {
    		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    		type = tm.getPhoneType();
    	}
    	
    	String phoneType = null;
    	switch (type) {
		case TelephonyManager.PHONE_TYPE_GSM:
			phoneType = "GSM";
			break;
			
		case TelephonyManager.PHONE_TYPE_CDMA:
			phoneType = "CDMA";
			break;
		default:
			phoneType = "NONE";
			break;
		}
    	return phoneType;
    }
	
	/**
	 * Reads Build.SERIAL by reflection only above FROYO, then falls back to the ro.serialno system
	 * property. The result is an empty string when both yield nothing.
	 */
	public String getSN() {    
		String serial = null;
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				Field field = Build.class.getField("SERIAL");
				 serial = (String) field.get(Build.class);
			}
		} catch (Exception e) {
			// ignore
		}
 
		if (serial == null || serial.length() == 0) {
			serial = getSerialNumber();
		}
		return getNotNullString(serial);
	}
	
	/**
	 * SystemProperties is reached through reflection. The Class object passed as receiver is
	 * ignored because get is static.
	 */
	private static  String getSerialNumber() {
		String serial = null;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			serial = (String) get.invoke(c, "ro.serialno");
		} catch (Exception e) {
			// ignore
		} 
		return getNotNullString(serial);
	}
	
	private static String getNotNullString(String str) {
    	return (str == null) ? "" : str;
    }

	@Override
	public String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * Empty string when the package lookup fails; a null versionName is passed through as is.
	 */
	@Override
	public String getVerName(Context context) {
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(
					getPackageName(context), PackageManager.GET_CONFIGURATIONS).versionName;
		} catch (Exception e) {
			// ignore
		} 
		return verName;
	}

	/**
	 * versionCode is concatenated into a string, so 42 becomes "42"; the result is empty when the
	 * lookup fails.
	 */
	@Override
	public String getVerCode(Context context) {
		String verCode = "";
		try {
			verCode = "" + context.getPackageManager().getPackageInfo(
					getPackageName(context), PackageManager.GET_CONFIGURATIONS).versionCode;
		} catch (Exception e) {
			// ignore
		} 
		return verCode;
	}
	
	/**
	 * Fixed identity reported as appInfo in getDevice, kept apart from the host package reported
	 * as channelInfo.
	 */
	@Override
	public String getAppPackageName(Context context) {
		return "com.lenovo.lsf.device";
	}

	@Override
	public String getAppVerName(Context context) {
		return "V4.1.1.0428si";
	}

	@Override
	public String getAppVerCode(Context context) {
		return "401010428";
	}
	
	/**
	 * Empty string when PidStore holds no pid.
	 */
	@Override
    public String getPid(Context context) {
    	return getNotNullString(PidStore.getInstance(context).getPid());
    }
}
