/*
 * Checked exception for a failed network connection; it carries a fixed, user-facing message.
 */
package com.lenovo.service.tablet.exception;

public class SocketNotConnectException extends Exception {

	private static final long serialVersionUID = -5686044521313557581L;

	public SocketNotConnectException() {
		super("网络连接失败，请检查网络后重试！");
	}


}
