/*
 * Hands a serial number to threads waiting on PidRequest.snLock.
 */
package com.lenovo.lsf.push.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Takes the serial number from the maker's android.action.lenovo.RETURN_SN answer and wakes PidRequest. */
public class SnReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String sn = intent.getStringExtra("sn");
		synchronized (PidRequest.snLock) {
			// A missing extra keeps the old sn but still wakes the waiters, so they must check sn
			// themselves.
			if (sn != null) {
				PidRequest.sn = sn;
			}
			PidRequest.snLock.notifyAll();
		}
	}
}
