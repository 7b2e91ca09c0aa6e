/*
 * Extends JSONArray so that object elements come back as ExJSONObject.
 */
package com.pelsavex.framework.exjson;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JSONArray 的扩展，元素对象以 ExJSONObject 返回
 */
public class ExJSONArray extends JSONArray {

	public ExJSONArray() {
		super();
	}

	public ExJSONArray(String p_JSON) throws JSONException {
		super(p_JSON);
	}

	/**
	 * Builds the result by reparsing the element's text, so the returned object is separate from
	 * the array and edits to it leave the element unchanged.
	 */
	public ExJSONObject getExtJSONObject(int p_Index) throws JSONException {
		return new ExJSONObject(getJSONObject(p_Index).toString());
	}
}
