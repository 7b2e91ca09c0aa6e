/*
 * Fallback serializer for any object that is not null, a Boolean, an array or a collection. It
 * writes a JSON object from the object's declared fields, reads each value with the inherited
 * getFieldValue, and recurses through JsonFactory.getMeans for non-plain values.
 */
package com.lenovo.lsf.push.json;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

/**
 * Process Object
 */
class ObjectMeans extends JsonMeans implements JsonSerializer {

    final JsonFactory factory;

    /**
     * JsonFactory constructor
     * @param factory JsonFactory
     */
    ObjectMeans(JsonFactory factory) {
        this.factory = factory;
    }

    @Override
    public String toJsonString(Object o) throws IllegalAccessException,
            InvocationTargetException {
        Log.i("OthersMeans.toJson", "o:" + o);
        // getDeclaredFields covers only the object's own class, so fields inherited from a
        // superclass are not written.
        Field[] declaredFields = o.getClass().getDeclaredFields();
        builder.append("{");
        if (super.isPlainValue(o)) {
            builder.append(o.toString());
        } else {
            Object elementObj;
            int j = 0;
            for (Field declaredField : declaredFields) {
                try {
                    // The value is read before anything is appended, so a field skipped on
                    // NoSuchMethodException leaves no name or comma behind.
                    elementObj = getFieldValue(o, declaredField);
                    if (j > 0) {
                        builder.append(",");
                    }
                    builder.append(JSONObject.quote(declaredField.getName())).append(":");
                    if (super.isPlainValue(elementObj)) {
                        builder.append(plainValue(elementObj));
                    } else {
                        builder.append(JsonFactory.getMeans(elementObj).toJsonString(elementObj));
                    }
                } catch (NoSuchMethodException e) {
                    continue;
                }
                // j counts only the fields actually written, which keeps the commas correct when
                // some fields are skipped.
                j++;
            }
        }
        builder.append("}");
        return builder.toString();
    }

}
