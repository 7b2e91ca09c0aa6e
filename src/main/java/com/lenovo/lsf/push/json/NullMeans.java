/*
 * Serializer that JsonFactory.getMeans picks for a null object; it returns a Java null rather than
 * the JSON text null.
 */
package com.lenovo.lsf.push.json;

import android.util.Log;

/**
 * Process null
 */
class NullMeans extends JsonMeans implements JsonSerializer {

    final JsonFactory factory;

    /**
     * JsonFactory constructor
     * @param factory JsonFactory
     */
    NullMeans(JsonFactory factory) {
        this.factory = factory;
    }
    
    @Override
    public String toJsonString(Object o) {
        Log.i("NullMeans.toJson", "0:" + o);
        return null;
    }


}
