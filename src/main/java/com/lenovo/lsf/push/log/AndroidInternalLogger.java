/*
 * Adapts Netty's internal logger interface to Android's Log class, so every Netty log call goes to
 * logcat under the tag given at construction. Each level check asks Log.isLoggable for that tag,
 * and each message method forwards the text and optional cause to the Log call of the same level.
 */
package com.lenovo.lsf.push.log;

import android.util.Log;

import org.jboss.netty.logging.AbstractInternalLogger;

public class AndroidInternalLogger extends AbstractInternalLogger {
	private final String tag;

	/**
	 * Package-private: instances come from AndroidLoggerFactory, which passes the Netty logger
	 * name as the tag.
	 */
	AndroidInternalLogger(String tag) {
		this.tag = tag;
	}

	@Override
	public boolean isDebugEnabled() {
		return Log.isLoggable(this.tag, Log.DEBUG);
	}

	@Override
	public boolean isInfoEnabled() {
		return Log.isLoggable(this.tag, Log.INFO);
	}

	@Override
	public boolean isWarnEnabled() {
		return Log.isLoggable(this.tag, Log.WARN);
	}

	@Override
	public boolean isErrorEnabled() {
		return Log.isLoggable(this.tag, Log.ERROR);
	}

	@Override
	public void debug(String msg) {
		Log.d(this.tag, msg);
	}

	@Override
	public void debug(String msg, Throwable cause) {
		Log.d(this.tag, msg, cause);
	}

	@Override
	public void info(String msg) {
		Log.i(this.tag, msg);
	}

	@Override
	public void info(String msg, Throwable cause) {
		Log.i(this.tag, msg, cause);
	}

	@Override
	public void warn(String msg) {
		Log.w(this.tag, msg);
	}

	@Override
	public void warn(String msg, Throwable cause) {
		Log.w(this.tag, msg, cause);
	}

	@Override
	public void error(String msg) {
		Log.e(this.tag, msg);
	}

	@Override
	public void error(String msg, Throwable cause) {
		Log.e(this.tag, msg, cause);
	}
}
