/*
 * Returns the fixed service name used to look up the server base URL.
 */
package com.lenovo.lsf.push.auth;

public class PidServiceName {

	public static String getServiceName() {
		return "russpid";
	}
	
}
