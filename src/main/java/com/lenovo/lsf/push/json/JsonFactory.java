/*
 * Converts objects to and from JSON text. toJson asks getMeans for a serializer chosen by runtime
 * type and delegates to it, and the container serializers call getMeans again for non-plain
 * elements, so nesting is handled by recursion. fromJson goes the other way: it fills a new
 * instance's public fields from a JSON object, using a fixed list of known field names, and
 * fillAppInstalls builds the three list-valued fields. Every serializer is constructed with the
 * single lazily created JsonFactory instance.
 */
package com.lenovo.lsf.push.json;

import android.util.Log;

import com.lenovo.lsf.push.stat.vo.AppInstall;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json Factory - Factory pattern class that is used for get Json string from
 * any Object
 */
public class JsonFactory {

    private static JsonFactory instance;

    /**
     * Generate String Data
     * 
     * @param o
     *            Object
     * @return String
     * @throws java.lang.IllegalAccessException from Reflect
     * @throws java.lang.reflect.InvocationTargetException from Reflect
     */
    public static String toJson(Object o) throws IllegalAccessException,
            InvocationTargetException {
        Log.i("JsonFactory.toJson", "o:" + o);
        // A null object yields NullMeans, so the result is then a Java null rather than the text
        // null.
        return getMeans(o).toJsonString(o);
    }

    /**
     * 
     * @return JsonFactory
     */
    public static JsonFactory getInstance() {
        // Created on the first call and reused afterwards; the shown code only passes it into
        // serializer constructors.
        if (instance == null) {
            instance = new JsonFactory();
        }
        return instance;
    }

    /**
     * Fetch Means object according to Object passed
     * 
     * @param o
     *            Object
     * @return JsonSerializer
     */
    public static JsonSerializer getMeans(Object o) {
        // Checks run in order and the first match wins: null, Boolean, Object[], List, Set, Map,
        // and anything else goes to ObjectMeans. A type that is both a List and a Set is therefore
        // written as a List. A new serializer is created on every call.
        return (o == null) ? new NullMeans(getInstance())
                : (o instanceof Boolean) ? new BooleanMeans(getInstance())
                        : (o instanceof Object[]) ? new ArrayMeans(getInstance())
                                : (o instanceof List) ? new ListMeans(getInstance())
                                        : (o instanceof Set) ? new SetMeans(getInstance())
                                                : (o instanceof Map) ? new MapMeans(getInstance())
                                                        : new ObjectMeans(getInstance());

    }

    /**
     * Json -> Object
     * 
     * @param cls
     *            java.lang.Class
     * @param json
     *            String
     * @return Object
     * @throws JSONException from transform json data
     */
    public static Object fromJson(Class cls, String json) throws JSONException {
        JSONObject jssobj = new JSONObject(json);
        // getFields returns public fields only, including inherited ones, so non-public fields are
        // never filled.
        Field[] fields = cls.getFields();
        Object obj = null;
        Log.i("JsonFactory.parseJson2Bean", "fields:" + fields.length + "|object:" + jssobj);
        try {
            // Needs an accessible no-argument constructor; if creation fails, the exception is
            // printed and obj stays null.
            obj = cls.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < fields.length; i++) {
            String fieldName = fields[i].getName();
            // Each field has its own try block, so a type mismatch or a failed set is printed and
            // the loop goes on with the next field.
            try {
                Log.i("JsonFactory.parseJson2Bean", "name:" + fieldName);
                // Field Exists in Json String, and is not null
                if (jssobj.has(fieldName) && !jssobj.isNull(fieldName)) {
                    // Field names are matched ignoring case, and the JSON key read is the field
                    // name itself. Fields that are absent or null in the JSON, or not named in
                    // this chain, keep their constructed value. Example:
                    // {"packageName":"a","needActive":true} on a class with those two public
                    // fields sets packageName to "a" and needActive to true.
                    if (fieldName.equalsIgnoreCase("displayMessageIds")) {
                        fields[i].set(obj, jssobj.getString(fieldName));
                    } else if (fieldName.equalsIgnoreCase("clickMessagesIds")) {
                        fields[i].set(obj, jssobj.getString(fieldName));
                    } else if (fieldName.equalsIgnoreCase("appInstalls")) {
                        //Install Apps
                        JSONArray array = jssobj.getJSONArray("appInstalls");
                        List<AppInstall> list = new ArrayList<AppInstall>();
                        // An empty JSON array still sets an empty list, so the field gets a list
                        // rather than keeping its previous value.
                        if (array.length() == 0) {
                            fields[i].set(obj, list);
                        } else {
                            fillAppInstalls(list, array);
                            fields[i].set(obj, list);
                        }
                    } else if (fieldName.equalsIgnoreCase("appDownloads")) {
                        //Download Apps
                        JSONArray array = jssobj.getJSONArray("appDownloads");
                        List<AppInstall> list = new ArrayList<AppInstall>();
                        if (array.length() == 0) {
                            fields[i].set(obj, list);
                        } else {
                            fillAppInstalls(list, array);
                            fields[i].set(obj, list);
                        }

                    } else if (fieldName.equalsIgnoreCase("engineUpgrades")) {
                        //Engine upgrades
                        JSONArray array = jssobj.getJSONArray("engineUpgrades");
                        List<AppInstall> list = new ArrayList<AppInstall>();
                        if (array.length() == 0) {
                            fields[i].set(obj, list);
                        } else {
                            fillAppInstalls(list, array);
                            fields[i].set(obj, list);
                        }

                    } else if (fieldName.equalsIgnoreCase("messageFBID")) {
                        fields[i].set(obj, jssobj.getString(fieldName));
                    } else if (fieldName.equalsIgnoreCase("packageName")) {
                        fields[i].set(obj, jssobj.getString(fieldName));
                    } else if (fieldName.equalsIgnoreCase("currentVersion")) {
                        fields[i].set(obj, jssobj.getString(fieldName));
                    } else if (fieldName.equalsIgnoreCase("targetVersion")) {
                        fields[i].set(obj, jssobj.getString(fieldName));
                    } else if (fieldName.equalsIgnoreCase("result")) {
                        fields[i].set(obj, jssobj.getString(fieldName));
                    } else if (fieldName.equalsIgnoreCase("errorCode")) {
                        fields[i].set(obj, jssobj.getString(fieldName));
                    } else if (fieldName.equalsIgnoreCase("needActive")) {
                        // needActive is the only field read as a boolean; org.json's getBoolean
                        // also accepts the strings true and false in any case.
                        fields[i].set(obj, jssobj.getBoolean(fieldName));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * Appends one AppInstall per array element to the given list and returns that same list. Every
     * element needs all seven keys. A missing key or a wrong type throws JSONException, which ends
     * the loop: entries already added stay and later ones are dropped. With three elements where
     * the second lacks errorCode, the list ends with one entry.
     */
    public static List fillAppInstalls(List list, JSONArray array) {
        try {
            for (int j = 0; j < array.length(); j++) {
                JSONObject subObject = array.getJSONObject(j);
                AppInstall appInstall = new AppInstall();
                appInstall.setMessageFBID(subObject.getString("messageFBID"));
                appInstall.setCurrentVersion(subObject.getString("currentVersion"));
                appInstall.setErrorCode(subObject.getString("errorCode"));
                appInstall.setNeedActive(subObject.getBoolean("needActive"));
                appInstall.setPackageName(subObject.getString("packageName"));
                appInstall.setResult(subObject.getString("result"));
                appInstall.setTargetVersion(subObject.getString("targetVersion"));
                list.add(appInstall);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("JsonFactory.addAppInstall", "json error");
        }
        Log.i("JsonFactory.addAppInstall", "list:" + list);
        return list;

    }
}
