/*
 * Fills a new SdacRequest on each call from SimCardInfo, TelephonyManager, the package manager,
 * the active network and Build, as they stand at that moment. Any read that fails leaves its field
 * unset.
 */
package com.lenovo.lsf.sdac;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Builds the SDAC record of this device: ids and numbers from the phone, the app's version, the
 * network type ("02" Wi-Fi, "03" other, as the sales registration's N field takes it), the
 * registration round ("1") and the phone flag as mode (1 with a phone, 0 without).
 */
public class RequestFactory {
	private static final RequestFactory instance = new RequestFactory();

	public static RequestFactory getInstance() {
		return instance;
	}

	public SdacRequest createRequest(Context context) {
		SdacRequest request = new SdacRequest(context);
		SimCardInfo sim = SimCardInfo.getInstance(context);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Slot 0 gives the first device id; slot 1 feeds both setImeiAlt and setImei2, and also
		// supplies the second subscriber id.
		request.setImei(sim.getDeviceId(0));
		request.setImeiAlt(sim.getDeviceId(1));
		request.setImei2(sim.getDeviceId(1));
		request.setImsi2(sim.getSubscriberId(1));
		// These reads need phone-state permission. A SecurityException leaves the field unset, and
		// because both reads share one try, a failed serial read also skips the number.
		try {
			request.setSimSerial(tm.getSimSerialNumber());
			request.setPhone(tm.getLine1Number());
		} catch (SecurityException e) {
		}
		try {
			request.setVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (Exception e) {
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network also gives "03".
		request.setAppId(info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? "02" : "03");
		request.setProductId("1");
		request.setMode(sim.getPhoneType(0) != TelephonyManager.PHONE_TYPE_NONE ? 1 : 0);
		request.setBrand(Build.BRAND);
		request.setModel(Build.MODEL);
		request.setOsVersion(Build.VERSION.RELEASE);
		return request;
	}
}
