/*
 * Each run builds a new ticket through PushTicketFactory; start() moves the work off the caller's
 * thread, while calling run() directly runs it in place.
 */
package com.lenovo.lsf.push.service.task;

import android.content.Context;

import com.lenovo.lsf.push.service.PushTicketFactory;

/**
 * Refreshes the registrations near expiry on a freshly created push ticket from its own thread.
 */
public class RefreshRegistrationsTask extends Thread {

	Context context;
	
	public RefreshRegistrationsTask(Context context) {
		super();
		this.context = context;
	}

	public void run() {
		PushTicketFactory.createPushTicket(context).refreshRegistrations();
	}
}
