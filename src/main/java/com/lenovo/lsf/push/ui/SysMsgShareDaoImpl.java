/*
 * Stores system message text in a private shared preferences file, one entry per message, keyed by
 * a numeric id in string form. An insert derives the id from the clock, probes upward past any key
 * already taken, and writes with a synchronous commit. A delete removes the key, and queryAll
 * turns every stored key back into an integer.
 */
package com.lenovo.lsf.push.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SysMsgShareDaoImpl implements SysMsgDao {

    private SharedPreferences prefs;

    public SysMsgShareDaoImpl(Context ctx) {
        prefs = ctx.getSharedPreferences("lsf_sysmsg", Context.MODE_PRIVATE);
    }

    @Override
    public int insertContent(String content) {
        int id = generateId();
        // Probing goes upward from the time-based id: if 12345678 is taken, 12345679 is tried
        // next.
        while (prefs.contains(id + "")) {
            id++; // two messages stored in the same millisecond
        }
        prefs.edit().putString(id + "", content).commit();
        Log.d("SysMsgShareDaoImpl", " >>>>>> insert >> id="+id);
        return id;
    }

    // Id is the current time in milliseconds without its first five digits
    private int generateId() {
        // A 13-digit millisecond count leaves 8 digits, at most 99999999, well within int range,
        // and parsing drops any leading zeros.
        return Integer.parseInt((System.currentTimeMillis()+"").substring(5));
    }

    @Override
    public int deleteById(int id) {
        prefs.edit().remove(id + "").commit();
        Log.d("SysMsgShareDaoImpl", " >>>>>> delete >> id="+id);
        // Reports one removed entry whether or not the key existed.
        return 1;

    }

    @Override
    public Map queryAll() {
        Map all = prefs.getAll();
        Set<String> keys = all.keySet();
        Map<Integer, Object> data = new HashMap<Integer, Object>();
        for (String key: keys) {
            // The parse works only if every key was written by insertContent, and any other key
            // throws NumberFormatException.
            data.put(Integer.parseInt(key), all.get(key));
        }
        Log.d("SysMsgShareDaoImpl", " >>>>>> getAll >> size="+data.size());
        return data;
    }

}
