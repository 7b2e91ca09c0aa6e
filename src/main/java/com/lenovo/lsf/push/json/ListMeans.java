/*
 * Serializes a List into a JSON array in index order. Plain elements go through plainValue, and
 * the others recurse through a serializer from JsonFactory.getMeans.
 */
package com.lenovo.lsf.push.json;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Process List
 */
class ListMeans extends JsonMeans implements JsonSerializer {

    final JsonFactory factory;

    /**
     * JsonFactory constructor
     * @param factory JsonFactory
     */
    ListMeans(JsonFactory factory) {
        this.factory = factory;
    }

    @Override
    public String toJsonString(Object o) throws IllegalAccessException,
            InvocationTargetException {
        return listToJson((List) o);
    }

    /**
     * Make Json for data of List
     * @param list List
     * @return String
     * @throws IllegalAccessException from reflect
     * @throws InvocationTargetException from reflect
     */
    public String listToJson(List list) throws IllegalAccessException, InvocationTargetException {
        Log.i("ListMeans.toJson", "list:" + list);
        builder.append("[");
        for (int i = 0; i < list.size(); i++) {
            // The comma goes before every element except index 0, so an empty list gives [] and a
            // two-element list gets one comma.
            if (i > 0) {
                builder.append(",");
            }
            if (super.isPlainValue(list.get(i))) {
                builder.append(plainValue(list.get(i)));
            } else {
                // A non-plain element, such as a nested map or bean, gets its own serializer, and
                // that serializer's text is appended here.
                builder.append(JsonFactory.getMeans(list.get(i)).toJsonString(list.get(i)));
            }
        }
        builder.append("]");
        return builder.toString();

    }


}
