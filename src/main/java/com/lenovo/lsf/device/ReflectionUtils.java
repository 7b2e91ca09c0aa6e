/*
 * Calls methods by name through reflection, returning null instead of throwing when the class, the
 * method or the call fails.
 */
package com.lenovo.lsf.device;

import java.lang.reflect.Method;

public class ReflectionUtils {
	
	@SuppressWarnings("unchecked")
	public static Object invokeStatic(String className, String methodName, Class[] paramTypes, Object... params) {
		Object result = null;
		try {
			Class c = Class.forName(className);
			// The name check sees only methods declared on the class itself, so a method that is
			// only inherited is never invoked. The receiver argument is ignored for a static
			// method.
			if (hasDeclaredMethod(c, methodName)) {
				Method method = c.getMethod(methodName, paramTypes);
				result = method.invoke(c, params);
			}
		} catch (Exception any) {
			;
		}
		return result;
	}
	
	
	@SuppressWarnings("unchecked")
	public static Object invokeInstance(Object object, String methodName, Class[] paramTypes, Object... params) {
		Object result = null;
		try {
			// A null object throws inside the try and yields null, and so does a void method.
			if (hasDeclaredMethod(object.getClass(), methodName)) {
				Method method = object.getClass().getMethod(methodName, paramTypes);
				result = method.invoke(object, params);
			}
		} catch (Exception any) {
			;
		}
		return result;
	}
	

	@SuppressWarnings("unchecked")
	public static boolean hasDeclaredMethod(Class c, String methodName) {
		boolean has = false;
		try {
			Method[] methods = c.getDeclaredMethods();
			for (Method method : methods) {
				if (methodName.equals(method.getName())) {
					has = true;
					break;
				}
			}
		} catch (Exception any) {
			;
		}
		return has;
	}
	
}
