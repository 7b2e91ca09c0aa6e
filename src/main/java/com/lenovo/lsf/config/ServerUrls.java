/*
 * Looks up the string resource named serviceName + "_url" in the app's own package, e.g. "auth"
 * reads auth_url; a missing name gives id 0, and getString then throws.
 */
package com.lenovo.lsf.config;

import android.content.Context;

/** Base addresses of the account/auth servers, read from the string setting "<service>_url" (ends in "/"). */
public class ServerUrls {
	public static String getServerUrl(Context context, String serviceName) {
		int id = context.getResources().getIdentifier(serviceName + "_url", "string", context.getPackageName());
		return context.getString(id);
	}
}
