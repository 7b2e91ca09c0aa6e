/*
 * Supplies the report's Device section and single text values: package names, version names and
 * codes, and getPid. Each takes a Context to read from, and versions come as strings, not numbers.
 */
package com.lenovo.lsf.push.stat;

import android.content.Context;

import com.lenovo.lsf.push.stat.vo.Device;

public interface IDeviceData {
	Device getDevice(Context context);

	String getPackageName(Context context);

	String getVerName(Context context);

	String getVerCode(Context context);

	String getAppPackageName(Context context);

	String getAppVerName(Context context);

	String getAppVerCode(Context context);

	String getPid(Context context);
}
