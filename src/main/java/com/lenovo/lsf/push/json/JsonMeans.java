package com.lenovo.lsf.push.json;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Common part of the JSON writers: the text built so far, plain-value test and getter-based field read. */
abstract class JsonMeans {
	protected StringBuilder builder = new StringBuilder();

	/** Strings, numbers, characters and booleans are written as quoted values. */
	protected boolean isPlainValue(Object o) {
		return o instanceof String || o instanceof Number || o instanceof Character || o instanceof Boolean;
	}

	/** The value of a field through its getter (get<Name> or is<Name>); NoSuchMethodException when it has none. */
	protected Object getFieldValue(Object o, Field field) throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		String name = field.getName();
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		Method getter;
		try {
			getter = o.getClass().getMethod("get" + suffix);
		} catch (NoSuchMethodException e) {
			getter = o.getClass().getMethod("is" + suffix);
		}
		return getter.invoke(o);
	}
}
