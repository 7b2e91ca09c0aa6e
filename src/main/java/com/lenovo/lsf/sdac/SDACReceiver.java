/*
 * Moves each received broadcast off the main thread by posting a ReceiverTask to one shared worker
 * started when the class loads. handleAction starts the AlarmScheduler only for boot and the SDAC
 * alarm.
 */
package com.lenovo.lsf.sdac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/** Starts the SDAC registration chain on boot and on its own alarm, on a worker thread. */
public class SDACReceiver extends BroadcastReceiver {
	static LooperThread worker = new LooperThread();

	static {
		worker.start();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// getHandler may wait up to 5 seconds; with no handler, or an intent without an action,
		// the broadcast is dropped.
		Handler h = worker.getHandler();
		if (intent != null && intent.getAction() != null && h != null) {
			h.post(new ReceiverTask(this, intent.getAction(), context.getApplicationContext(), intent));
		}
	}

	void handleAction(String action, Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(action) || "com.lenovo.lsf.sdac.ALARM".equals(action)) {
			AlarmScheduler.getInstance(context).start();
		}
	}
}
