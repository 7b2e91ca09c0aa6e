/*
 * Checked exception with a fixed message, thrown to signal an aborted request.
 */
package com.lenovo.service.tablet.exception;

public class AbortRequestException extends Exception {

	private static final long serialVersionUID = -5686044521313557581L;

	public AbortRequestException() {
		super("abort request");
	}


}
