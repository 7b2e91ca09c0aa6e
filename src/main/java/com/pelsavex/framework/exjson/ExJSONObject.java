/*
 * Extends JSONObject so nested arrays and objects are handed out as the Ex types, each built anew
 * by serialising and reparsing the nested value.
 */
package com.pelsavex.framework.exjson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject 的扩展，嵌套的对象和数组以 Ex 类型返回
 */
public class ExJSONObject extends JSONObject {

	public ExJSONObject() {
		super();
	}

	public ExJSONObject(String p_JSON) throws JSONException {
		super(p_JSON);
	}

	/**
	 * Throws JSONException when the field is missing or is not an array, unlike optExtJSONObject,
	 * which returns null.
	 */
	public ExJSONArray getExtJSONArray(String p_Name) throws JSONException {
		return new ExJSONArray(getJSONArray(p_Name).toString());
	}

	/**
	 * 字段不存在或不是对象时返回 null
	 */
	public ExJSONObject optExtJSONObject(String p_Name) {
		JSONObject oObject = optJSONObject(p_Name);
		try {
			return oObject == null ? null : new ExJSONObject(oObject.toString());
		} catch (JSONException e) {
			return null;
		}
	}
}
