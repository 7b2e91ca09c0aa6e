/*
 * Reads string resources through the static application context, so it works only after
 * PelsavexApplication.onCreate has run.
 */
package com.pelsavex.framework.utility;

import com.pelsavex.framework.PelsavexApplication;

public class AppUtility {
	/**
	 * 读取应用的字符串资源
	 */
	public static String getResourceString(int p_ResId) {
		return PelsavexApplication.getContext().getString(p_ResId);
	}

	/**
	 * 读取字符串资源并用参数格式化
	 */
	public static String getResourceStringFormat(int p_ResId, Object... p_Args) {
		return String.format(getResourceString(p_ResId), p_Args);
	}
}
