/*
 * Holds one queued request, an action string and request code, which the command thread reads back
 * when it runs the request.
 */
package com.lenovo.lsf.push.service;

class Command {
	final PushService service;
	private String action;
	private int requestCode;

	public Command(PushService service, String action, int requestCode) {
		super();
		this.service = service;
		this.action = action;
		this.requestCode = requestCode;
	}

	public String getAction() {
		return action;
	}

	public int getRequestCode() {
		return requestCode;
	}
}
