/*
 * Serializes an Object[] into a JSON array. Elements that the inherited isPlainValue check accepts
 * go through plainValue. Every other element is handed to a fresh serializer from
 * JsonFactory.getMeans, so nested arrays, lists, maps and beans are written by recursion.
 */
package com.lenovo.lsf.push.json;

import java.lang.reflect.InvocationTargetException;

/**
 * Process Array
 */
class ArrayMeans extends JsonMeans implements JsonSerializer {

    final JsonFactory factory;

    /**
     * JsonFactory constructor
     * @param factory JsonFactory
     */
    ArrayMeans(JsonFactory factory) {
        this.factory = factory;
    }

    @Override
    public String toJsonString(Object o) throws IllegalAccessException,
            InvocationTargetException {
        return arrayToJson((Object[]) o);
    }

    /**
     * Make Json for data of Array
     * @param os Object[] os
     * @return String
     * @throws IllegalAccessException from reflect
     * @throws InvocationTargetException from reflect
     */
    public String arrayToJson(Object[] os) throws IllegalAccessException, InvocationTargetException {
        builder.append("[");
        int k = 0;
        for (Object next : os) {
            // k counts the elements already written, so a comma goes before every element but the
            // first; three elements give two commas.
            if (k > 0) {
                builder.append(",");
            }
            if (super.isPlainValue(next)) {
                builder.append(plainValue(next));
            } else {
                builder.append(JsonFactory.getMeans(next).toJsonString(next));
            }
            k++;
        }
        builder.append("]");
        return builder.toString();
    }


}
