package com.lenovo.lsf.push.json;

import java.lang.reflect.InvocationTargetException;

/**
 * Turns an object into its Json string
 */
public interface JsonSerializer {

    /**
     * Get Json String 
     * @param o Object
     * @return String
     * @throws java.lang.IllegalAccessException from reflect
     * @throws java.lang.reflect.InvocationTargetException from reflect
     */
    String toJsonString(Object o) throws IllegalAccessException, InvocationTargetException;

}
