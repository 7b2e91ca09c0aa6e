/*
 * Builds the poll request URL on an executor thread from three parts: the server base URL from
 * fetchServerUrl, the fixed poll path, and the session token as the lpsst query parameter. Each
 * lookup failure is logged and the build continues. The logged URL masks the token.
 */
package com.lenovo.lsf.push.service;

import java.util.concurrent.Callable;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

class PollUrlTask implements Callable {
	
	final PollImpl pollImpl;
	
	PollUrlTask(PollImpl pollImpl)
	{
		this.pollImpl = pollImpl;
	}

	@Override
	public Object call()
	{
		return buildUrl();
	}
	
	public String buildUrl()
	{
        String service = "psb";
		if ("false".equalsIgnoreCase("true")) {
			service = "prw";
		}
		String serverurl = pollImpl.fetchServerUrl(service);
		if (serverurl == null) {
			LogDispatcher.log(pollImpl.context,LogLevel.INFO,
					"PushMessagePollImpl.getPollRequestUrl", "get server address failed");
		} else {
			LogDispatcher.log(pollImpl.context,LogLevel.INFO,
					"PushMessagePollImpl.getPollRequestUrl","url:" + serverurl);
		}

		String st = pollImpl.fetchSessionToken();
		if (st == null) {
			LogDispatcher.log(pollImpl.context, LogLevel.INFO,
					"PushMessagePollImpl.getPollRequestUrl", "get st failed");
		} else {
			LogDispatcher.log(pollImpl.context, LogLevel.INFO,
					"PushMessagePollImpl.getPollRequestUrl", "st: ***");
		}

		// The base URL is joined directly to the path, so it must end with a slash. A null base
		// becomes an empty prefix, and a null token is appended as the text "null". That yields a
		// bare relative path, which sendPollRequest parses with no host and sends to localhost on
		// port 80.
		StringBuilder builder = new StringBuilder((serverurl == null ? ""
				: serverurl));
		builder.append("pushservice/2.2/poll?lpsst=");
		builder.append(String.valueOf(st));

		// 不在日志中输出 st
		LogDispatcher.log(pollImpl.context, LogLevel.INFO,
				"PushMessagePollImpl.getPollRequestUrl","command line is:" + (serverurl == null ? "" : serverurl)
				+ "pushservice/2.2/poll?lpsst=***");

		return builder.toString();
		}
      
	}
