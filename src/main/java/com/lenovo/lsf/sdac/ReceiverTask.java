/*
 * Wraps one SDACReceiver.handleAction call together with its action, context and intent, so the
 * call can be handed to anything that runs a Runnable.
 */
package com.lenovo.lsf.sdac;

import android.content.Context;
import android.content.Intent;

class ReceiverTask implements Runnable {
	final SDACReceiver receiver;
	final String action;
	final Context context;
	final Intent intent;

	ReceiverTask(SDACReceiver receiver, String action, Context context,
			Intent intent) {
		this.receiver = receiver;
		this.action = action;
		this.context = context;
		this.intent = intent;
	}

	@Override
	public void run() {
		this.receiver.handleAction(this.action, this.context, this.intent);
	}
}
