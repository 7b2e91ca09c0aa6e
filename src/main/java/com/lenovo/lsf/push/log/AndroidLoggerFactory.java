/*
 * Netty logger factory that returns an AndroidInternalLogger tagged with each requested logger
 * name.
 */
package com.lenovo.lsf.push.log;

import org.jboss.netty.logging.InternalLogger;
import org.jboss.netty.logging.InternalLoggerFactory;

public class AndroidLoggerFactory extends InternalLoggerFactory {
	@Override
	public InternalLogger newInstance(String name) {
		return new AndroidInternalLogger(name);
	}
}
