/*
 * Adds the calling app's package name under the "packageName" extra and returns the same intent.
 */
package com.lenovo.lsf.push.service;

import android.content.Context;
import android.content.Intent;

public class PackageIntentHelper {
	public static Intent withPackageName(Context context, Intent intent) {
		return intent.putExtra("packageName", context.getPackageName());
	}
}
