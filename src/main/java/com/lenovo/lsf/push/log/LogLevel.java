/*
 * Severity levels that LogDispatcher maps onto PushLogger's error, info and debug calls.
 */
package com.lenovo.lsf.push.log;

public enum LogLevel {
	ERROR, WARNING, INFO,DEBUG
}
