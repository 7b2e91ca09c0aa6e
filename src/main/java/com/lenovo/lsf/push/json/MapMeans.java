/*
 * Serializes a Map into a JSON object, with one name:value pair per entry in the map's iteration
 * order. Values are written as plain values or through a serializer from JsonFactory.getMeans.
 */
package com.lenovo.lsf.push.json;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Process Map
 */
class MapMeans extends JsonMeans implements JsonSerializer {

    final JsonFactory factory;

    /**
     * JsonFactory constructor
     * @param factory JsonFactory
     */
    MapMeans(JsonFactory factory) {
        this.factory = factory;
    }
    
    @Override
    public String toJsonString(Object o) throws IllegalAccessException,
            InvocationTargetException {
        return mapToJson((Map) o);
    }

    /**
     * Make Json for data of Map
     * @param map Map
     * @return String
     * @throws IllegalAccessException from reflect
     * @throws InvocationTargetException from reflect
     */
    public String mapToJson(Map map) throws IllegalAccessException, InvocationTargetException {
        Set set = map.entrySet();
        Object o;
        Log.i("MapMeans.toJson", "map:" + map);
        builder.append("{");
        int i = 0;
        // i counts the entries written so far and drives the comma before every pair but the
        // first.
        for (Iterator iter = set.iterator(); iter.hasNext(); i++) {
            Map.Entry entry = (Map.Entry) iter.next();
            // Keys are cast to String, so a map with any other key type fails here with
            // ClassCastException.
            String name = (String) entry.getKey();
            o = entry.getValue();
            if (i > 0) {
                builder.append(",");
            }
            // JSONObject.quote wraps the key in double quotes and escapes quotes, backslashes and
            // control characters inside it.
            builder.append(JSONObject.quote(name)).append(":");
            if (super.isPlainValue(o)) {
                builder.append(plainValue(o));
            } else {
                builder.append(JsonFactory.getMeans(o).toJsonString(o));
            }
        }
        builder.append("}");
        return builder.toString();
    }


}
