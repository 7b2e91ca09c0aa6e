/*
 * Writes a Boolean as the bare JSON literal true or false; JsonFactory picks this serializer only
 * for non-null Boolean values.
 */
package com.lenovo.lsf.push.json;

import android.util.Log;

/**
 * Process Boolean
 */
class BooleanMeans extends JsonMeans implements JsonSerializer {

    final JsonFactory factory;

    /**
     * JsonFactory constructor
     * @param factory JsonFactory
     */
    BooleanMeans(JsonFactory factory) {
        this.factory = factory;
    }

    @Override
    public String toJsonString(Object o) {
        return booleanToJson((Boolean) o);
    }

    /**
     * Make Json for data of Boolean
     * @param o Boolean
     * @return String
     */
    public String booleanToJson(Boolean o) {
        Log.i("BooleanMeans.toJson", "o:" + o);
        // Unboxing here needs a non-null value, which getMeans ensures by sending null to
        // NullMeans first.
        return o ? "true" : "false";
    }

}
