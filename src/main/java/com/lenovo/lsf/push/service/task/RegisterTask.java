/*
 * Registers a push ticket on a background thread: the constructor keeps the context, sid, package
 * and receiver, and run passes them to the ticket that PushTicketFactory creates for that context.
 */
package com.lenovo.lsf.push.service.task;

import android.content.Context;

import com.lenovo.lsf.push.service.PushTicketFactory;

public class RegisterTask extends Thread {

	private String receiver;
	Context context;
	private String sid;
	private String pkg;
	
	public RegisterTask(Context context, String sid, String pkg, String receiver) {
		super();
		this.context = context;
		this.sid = sid;
		this.pkg = pkg;
		this.receiver = receiver;
	}

	/**
	 * Registration happens off the caller's thread only when the task is started with start();
	 * calling run() directly registers synchronously.
	 */
	public void run() {
		 PushTicketFactory.createPushTicket(context).register(sid, pkg, receiver);
	}
}
