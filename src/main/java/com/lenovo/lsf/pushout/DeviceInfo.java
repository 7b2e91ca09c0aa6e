/*
 * Gathers device and network attributes and joins them into the identifier string sent by
 * RegisterDeviceRequest. Most getters read Android services or Build fields on each call, the
 * counts come from the static PushOutState, and the serial number is read from a system property
 * through reflection. toString joins the values in a fixed order, with one-letter markers between
 * them.
 */
package com.lenovo.lsf.pushout;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class DeviceInfo {
	private Context context = null;

	public int getRegisterCount() {
		return PushOutState.getRegisterCount();
	}
	
	public int getAttemptCount() {
		return PushOutState.getAttempt();
	}
	
	public DeviceInfo(Context context) {
		this.context = context;
	}

	/**
	 * WIFI 为"02"，其他为"03"
	 */
	public String getNetworkType() {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the result is null, which falls into the non-Wi-Fi code.
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if (info != null
				&& info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "02";
		} else {
			return "03";
		}

	}
	
	public String getProductType() {
		return "PUSH";
	}
	
	public String getChannelCode() {
		return "666";
	}

	/**
	 * 协议版本号，目前固定为“200”
	 */
	public String getProtocolVersion() {
		return "200";
	}

	/**
	 * 有的话为"1",没有的话为"0"
	 */
	public String getPhoneFlag() {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no telephony service or with PHONE_TYPE_NONE counts as having no phone.
		if (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return "1";
		} else {
			return "0";
		}
	}

	/**
	 * 从系统属性 ro.lenovosn2 读取序列号，未设置时返回 null
	 */
	public static String getSerialNumber() {
		// SystemProperties is not public API, so it is reached by reflection. The "unknown"
		// default marks an unset property.
		Object obj = invokeStatic("android.os.SystemProperties", "get",
				new Class[] { String.class, String.class }, "ro.lenovosn2",
				"unknown");
		// A reflection failure also gives null here, the same as an unset property.
		if (obj != null && !"unknown".equalsIgnoreCase((String) obj)) {
			return (String) obj;
		} else {
			return null;
		}
	}
	
	public static boolean hasSerialNumber() {
		return getSerialNumber() != null;
	}

	/**
	 * Passes the Class object as receiver, which a static method ignores. Any failure is printed
	 * and gives null.
	 */
	private static Object invokeStatic(String className, String methodName,
			Class[] paramTypes, Object... params) {
		try {
			Class<?> c = Class.forName(className);
			Method method = c.getMethod(methodName, paramTypes);
			return method.invoke(c, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 设备 IMEI，取不到时返回全零
	 */
	public String getImei() {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getDeviceId() != null) {
			return tm.getDeviceId();
		} else {
			return "000000000000000";
		}
	}

	/**
	 * 手机型号，超过20个字符时截断
	 */
	public String getModel() {
		String str = Build.MODEL;
		if (str.length() > 20) {
			str = str.substring(0, 19);
		}
		return str;
	}

	/**
	 * 操作系统版本 (Build.DISPLAY)
	 */
	public String getBuildDisplay() {
		return Build.DISPLAY;
	}

	/**
	 * 渠道代码+数据流量标识+注册次数+尝试次数+协议版本号+[M]+电话标识+
	 * [N]+SN+[I]+IMEI+[P]+手机类型+[V]+OS版本
	 */
	public String toString() {
		// StringBuffer.append writes "null" for a null serial. The counts are appended as decimal
		// ints with no separator, so a register count of 1 and an attempt of 2 give "12".
		return new StringBuffer().append(getChannelCode())
				.append(getNetworkType()).append(getRegisterCount())
				.append(getAttemptCount()).append(getProtocolVersion())
				.append(";M").append(getPhoneFlag()).append(";N")
				.append(getSerialNumber()).append(";I").append(getImei())
				.append(";P").append(getModel()).append(";V")
				.append(getBuildDisplay()).append(";").toString();
	}

}
