/*
 * Answers per-slot telephony queries from one cached TelephonyManager. Slot 0 calls the manager's
 * public methods directly, and any other slot calls a same-named method with a Gemini suffix
 * through reflection. Integer answers that come back null become the platform's unknown or none
 * constants. Permission failures on location and identity queries return null instead of throwing.
 */
package com.lenovo.lsf.sdac;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

/**
 * Telephony facts per SIM slot. Slot 0 is the default phone; other slots answer through the
 * vendor's "...Gemini(int)" methods where the device has them, else null or 0, and callers fall back.
 */
public class SimCardInfo {
	private static SimCardInfo instance;
	private final TelephonyManager tm;

	private SimCardInfo(Context context) {
		tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static synchronized SimCardInfo getInstance(Context context) {
		if (instance == null) {
			instance = new SimCardInfo(context);
		}
		return instance;
	}

	/**
	 * Builds the reflective method name by suffix: getSimState with slot 1 calls
	 * getSimStateGemini(1) on the manager.
	 */
	private Object slot(String method, int slot) {
		return ReflectUtil.invoke(tm, method + "Gemini", new Class[] { int.class }, slot);
	}

	public CellLocation getCellLocation(int slot) {
		try {
			return slot == 0 ? tm.getCellLocation() : (CellLocation) slot("getCellLocation", slot);
		} catch (SecurityException e) {
			// Without the needed telephony permission the platform throws SecurityException, and
			// callers get null instead.
			return null;
		}
	}

	public int getSimState(int slot) {
		Object state = slot == 0 ? tm.getSimState() : slot("getSimState", slot);
		// A null answer becomes SIM_STATE_UNKNOWN; any other result is unboxed as an Integer.
		return state == null ? TelephonyManager.SIM_STATE_UNKNOWN : (Integer) state;
	}

	public int getPhoneType(int slot) {
		Object type = slot == 0 ? tm.getPhoneType() : slot("getPhoneType", slot);
		return type == null ? TelephonyManager.PHONE_TYPE_NONE : (Integer) type;
	}

	public String getNetworkOperator(int slot) {
		return slot == 0 ? tm.getNetworkOperator() : (String) slot("getNetworkOperator", slot);
	}

	public String getSimOperator(int slot) {
		return slot == 0 ? tm.getSimOperator() : (String) slot("getSimOperator", slot);
	}

	public String getSubscriberId(int slot) {
		try {
			return slot == 0 ? tm.getSubscriberId() : (String) slot("getSubscriberId", slot);
		} catch (SecurityException e) {
			return null;
		}
	}

	public String getDeviceId(int slot) {
		try {
			return slot == 0 ? tm.getDeviceId() : (String) slot("getDeviceId", slot);
		} catch (SecurityException e) {
			return null;
		}
	}
}
