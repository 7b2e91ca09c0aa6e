/*
 * Asks the telephony service on every call; CachedIdSource keeps the results.
 */
package com.lenovo.lsf.device.id;

import android.content.Context;
import android.telephony.TelephonyManager;

/** The device id (IMEI/MEID) that the phone reports for a SIM slot; null when there is none. */
public class ContextIdSource {
	private final Context context;

	public ContextIdSource(Context context) {
		this.context = context;
	}

	String get(int slot) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Slot 0 uses the no-argument getDeviceId, other slots the per-slot form; any
			// Throwable, such as a missing permission or method, becomes null.
			return slot == 0 ? tm.getDeviceId() : tm.getDeviceId(slot);
		} catch (Throwable e) {
			return null;
		}
	}
}
