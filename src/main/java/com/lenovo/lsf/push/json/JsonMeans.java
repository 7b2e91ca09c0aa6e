/*
 * Base of the JSON writers: subclasses append to builder and use these helpers to tell plain
 * values from nested objects and to read fields through their public getters.
 */
package com.lenovo.lsf.push.json;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

/** Common part of the JSON writers: the text built so far, plain-value test and getter-based field read. */
abstract class JsonMeans {
	/**
	 * Each writer instance collects its output here.
	 */
	protected StringBuilder builder = new StringBuilder();

	/** Strings, numbers, characters and booleans are written as plain values. */
	protected boolean isPlainValue(Object o) {
		return o instanceof String || o instanceof Number || o instanceof Character || o instanceof Boolean;
	}

	/** A plain value as JSON: numbers and booleans as they are, strings and characters quoted and escaped. */
	protected String plainValue(Object o) {
		// Example: 3 gives 3 and true gives true, while 'a' and "a" both give "a" in quotes; quote
		// also escapes quotes and control characters.
		return o instanceof Number || o instanceof Boolean ? o.toString() : JSONObject.quote(o.toString());
	}

	/** The value of a field through its getter (get<Name> or is<Name>); NoSuchMethodException when it has none. */
	protected Object getFieldValue(Object o, Field field) throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		String name = field.getName();
		// Example: field count looks for getCount, then isCount.
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		Method getter;
		try {
			// getMethod finds only public methods, inherited ones included; a private or missing
			// getter ends in NoSuchMethodException from the second lookup.
			getter = o.getClass().getMethod("get" + suffix);
		} catch (NoSuchMethodException e) {
			getter = o.getClass().getMethod("is" + suffix);
		}
		// An exception thrown inside the getter arrives wrapped in InvocationTargetException.
		return getter.invoke(o);
	}
}
