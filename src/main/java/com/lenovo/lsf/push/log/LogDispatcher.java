/*
 * Routes a level-tagged line to PushLogger, mapping WARNING onto info; any Exception thrown while
 * logging is caught and dropped.
 */
package com.lenovo.lsf.push.log;

import android.content.Context;

public class LogDispatcher {

	public static void log(Context context,LogLevel level,String tag, String message) {
		try {
			switch(level){
				case ERROR:
					PushLogger.error(context, tag, message);
					break;
				case INFO:
				case WARNING:
					PushLogger.info(context, tag, message);
					break;
				case DEBUG:
					PushLogger.debug(context, tag, message);
					break;
			}
		} catch (Exception e) {

		}

	}
}
