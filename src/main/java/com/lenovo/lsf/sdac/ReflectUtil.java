/*
 * invokeMethod finds only public methods, inherited ones included, on the target's runtime class
 * and passes any failure on. invoke turns every Throwable into null, so a null result may also
 * mean the method itself returned null.
 */
package com.lenovo.lsf.sdac;

/** Calls public methods by name, for vendor telephony methods that only some devices have. */
public class ReflectUtil {
	public static Object invokeMethod(Object target, String method, Class<?>[] types, Object... args) throws Exception {
		return target.getClass().getMethod(method, types).invoke(target, args);
	}

	/** Like invokeMethod, but null when the method is missing or fails. */
	public static Object invoke(Object target, String method, Class<?>[] types, Object... args) {
		try {
			return invokeMethod(target, method, types, args);
		} catch (Throwable e) {
			return null;
		}
	}
}
