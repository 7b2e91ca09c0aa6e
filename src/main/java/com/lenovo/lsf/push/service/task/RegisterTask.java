package com.lenovo.lsf.push.service.task;

import android.content.Context;

import com.lenovo.lsf.push.service.PushTicketFactory;

/**
 * Runs registration on its own thread, and each run gets a fresh push ticket from the stored
 * context.
 */
public class RegisterTask extends Thread {

	private String deviceId;
	Context context;
	private String appKey;
	private String appSecret;
	
	public RegisterTask(Context context, String appKey, String appSecret, String deviceId) {
		super();
		this.context = context;
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.deviceId = deviceId;
	}

	public void run() {
		 PushTicketFactory.createPushTicket(context).register(appKey, appSecret, deviceId);
	}
}
