/*
 * Resolves the string resource named "<service>_url" in the app's own package; an unknown service
 * name yields id 0, which getString rejects with an exception.
 */
package com.lenovo.lsf.server;

import android.content.Context;

/** Base addresses of the push services, read from the string setting "<service>_url" (ends in "/"). */
public class ServerUrls {
	public static String getServiceUrl(Context context, String serviceName) {
		int id = context.getResources().getIdentifier(serviceName + "_url", "string", context.getPackageName());
		return context.getString(id);
	}
}
