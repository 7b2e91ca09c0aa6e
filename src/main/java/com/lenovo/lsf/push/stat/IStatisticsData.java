/*
 * Produces the report's parts as XML strings, the whole report from getStatDataXML, and handles
 * sending, checking and removing the device part.
 */
package com.lenovo.lsf.push.stat;

import android.content.Context;

public interface IStatisticsData {
	String getDynamicDataXML();

	String getFeedBackDataXML();

	String getDeviceXML();

	String getStatDataXML(Context context);

	void postDevice(Context context);

	void checkDeviceVer(Context context);

	boolean isPostDevice(Context context);

	void removeDevice(Context context);
}
