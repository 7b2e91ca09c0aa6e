/*
 * Receives connectivity, upgrade, boot and date broadcasts and hands each one, as a ReceiverTask,
 * to a single shared looper thread. dispatchAction maps each action to the matching UpgradeManager
 * call.
 */
package com.lenovo.lsf.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.lenovo.lsf.push.PushApplication;
import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.sdac.LooperThread;

public class UpgradeReceiver extends BroadcastReceiver {

	/**
	 * Started once when the class loads and shared by every receiver instance.
	 */
	static LooperThread worker = new LooperThread();

	static {
		worker.start();
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		PushApplication.exitIfNeeded(context);
		if (intent==null) {
			return ;
		}
			

		String action = intent.getAction();
		
		LogDispatcher.log(context, LogLevel.INFO, "UpgradeReceiver.onReceive", "received:" + action);
		
		
		Handler h = worker.getHandler();
		// If the worker's handler is not yet available, or the intent has no action, the broadcast
		// is dropped.
		if (action!=null&&h!=null)
			h.post(new ReceiverTask(this, action, context, intent));
		
	}
	
	void dispatchAction(String action, Context context, Intent intent) {
		// network changed
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			boolean noConnection = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (!noConnection) {
				// re-check upgrade once connected
				UpgradeManager.checkUpgrade(context);
			}
		// upgrade
		} else if (action.equals("com.lenovo.lsf.intent.PUSH_UPGRADE")) {
			// Skips the date and request checks of checkUpgrade and goes straight to starting an
			// upgrader.
			UpgradeManager.startUpgrade(context);
		// boot
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Rebases the last-seen day to today, so the next date change is measured from boot.
			UpgradeManager.resetLastCheckDay();
			LogDispatcher.log(context, LogLevel.INFO, "UpgradeReceiver", "ACTION_BOOT_COMPLETED finished");
		// date
		} else if (action.equals(Intent.ACTION_DATE_CHANGED) ) {
			UpgradeManager.checkDateChange(context);
		}
	}
}
