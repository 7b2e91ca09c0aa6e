/*
 * Unchecked, so execute can report a failed send without a throws clause; the two-argument form
 * keeps the original exception as the cause.
 */
package com.lenovo.lsf.http;

/** Unchecked failure of an HTTP request: thrown from response hooks that declare no exceptions. */
public class HttpRequestException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public HttpRequestException(String message) {
		super(message);
	}

	public HttpRequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
