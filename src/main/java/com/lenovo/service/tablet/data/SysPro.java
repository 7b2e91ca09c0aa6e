/*
 * Any reflective failure, such as a missing class or method, returns the given default instead of
 * throwing.
 */
package com.lenovo.service.tablet.data;

import java.lang.reflect.Method;

/**
 * 读取系统属性 (android.os.SystemProperties is hidden, so it is called by reflection)
 */
public class SysPro {
	public static String get(String key, String def) {
		try {
			Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
			return (String) get.invoke(null, key, def);
		} catch (Exception e) {
			return def;
		}
	}
}
