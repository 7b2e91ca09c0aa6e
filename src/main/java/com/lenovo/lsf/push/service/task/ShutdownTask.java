package com.lenovo.lsf.push.service.task;

import android.content.Context;

import com.lenovo.lsf.push.service.PushTicketFactory;

/**
 * Calls shutdown on a freshly created push ticket from its own thread.
 */
public class ShutdownTask extends Thread {

	Context context;
	
	public ShutdownTask(Context context) {
		super();
		this.context = context;
	}

	public void run() {
		PushTicketFactory.createPushTicket(context).refreshRegistrations();
	}
}
