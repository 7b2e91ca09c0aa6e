/*
 * The sid and pkg given to the constructor go unchanged to unregister, on a ticket built in run;
 * start() runs that on a new thread, while run() alone would block the caller.
 */
package com.lenovo.lsf.push.service.task;

import android.content.Context;

import com.lenovo.lsf.push.service.PushTicketFactory;

/**
 * Unregisters a sid or a package on a separate thread through a newly created push ticket.
 */
public class UnregisterTask extends Thread {
	Context context;
	private String sid;
	private String pkg;
	
	public UnregisterTask(Context context, String sid, String pkg) {
		super();
		this.context = context;
		this.sid = sid;
		this.pkg = pkg;
	}

	public void run() {
		 PushTicketFactory.createPushTicket(context).unregister(sid, pkg);
	}
}
