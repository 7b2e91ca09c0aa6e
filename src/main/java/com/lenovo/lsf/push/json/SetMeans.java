/*
 * Serializes a Set into a JSON array in the set's iteration order. Plain elements go through
 * plainValue, and the rest recurse through a serializer from JsonFactory.getMeans.
 */
package com.lenovo.lsf.push.json;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Set;

/**
 * Process Set
 */
class SetMeans extends JsonMeans implements JsonSerializer {

    final JsonFactory factory;

    /**
     * JsonFactory constructor
     * @param factory JsonFactory
     */
    SetMeans(JsonFactory factory) {
        this.factory = factory;
    }
    
    @Override
    public String toJsonString(Object o) throws IllegalAccessException,
            InvocationTargetException {
        return setToJson((Set) o);
    }

    /**
     * Make Json for data of Set
     * @param set Set
     * @return Json
     * @throws IllegalAccessException from reflect
     * @throws InvocationTargetException from reflect
     */
    public String setToJson(Set set) throws IllegalAccessException, InvocationTargetException {
        Iterator iterator = null;
        Object next;
        Log.i("SetMeans.toJson", "set:" + set);
        builder.append("[");
        iterator = set.iterator();
        int index = 0;
        // An empty set skips the loop entirely and yields [].
        while (iterator.hasNext()) {
            next = iterator.next();
            if (super.isPlainValue(next)) {
                builder.append(plainValue(next));
            } else {
                builder.append(JsonFactory.getMeans(next).toJsonString(next));
            }
            // Unlike the list and array serializers, this one puts the comma after each element
            // except the last, by comparing index with size() - 1. A set of three gets commas
            // after index 0 and index 1.
            if (index < set.size() - 1) {
                builder.append(",");
            }
            index++;
        }
        builder.append("]");
        return builder.toString();

    }

}
