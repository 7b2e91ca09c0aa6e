package com.lenovo.lsf.push.service.task;

import android.content.Context;

import com.lenovo.lsf.push.service.PushTicketFactory;

/**
 * Binds the app key and secret on a separate thread through a newly created push ticket.
 */
public class BindTask extends Thread {
	Context context;
	private String appKey;
	private String appSecret;
	
	public BindTask(Context context, String appKey, String appSecret) {
		super();
		this.context = context;
		this.appKey = appKey;
		this.appSecret = appSecret;
	}

	public void run() {
		 PushTicketFactory.createPushTicket(context).startPush(appKey, appSecret);
	}
}
