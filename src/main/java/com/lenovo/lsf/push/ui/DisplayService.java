/*
 * Applies one system setting on request. An intent with the switch action carries a key and a
 * value, and both must be non-null and consist only of word characters before Settings.System is
 * written. IntentService runs onHandleIntent on a worker thread, one intent at a time, and stops
 * itself when its queue is empty. Other actions are ignored.
 */
package com.lenovo.lsf.push.ui;

import android.app.IntentService;
import android.content.Intent;
import android.provider.Settings;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

import java.util.regex.Pattern;

public class DisplayService extends IntentService {
    public DisplayService() {
        // Name given to the worker thread.
        super("SysMsgService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogDispatcher.log(this, LogLevel.DEBUG, "SysMsgService", "onStartCommand >> ");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        LogDispatcher.log(this, LogLevel.DEBUG, "SysMsgService", "onHandleIntent  action>> action");
        if("com.lenovo.lsf.device.intent.action.SWITCH_SYSTEM_SETTING".equals(action)) {
            String key = intent.getStringExtra("key_system_setting");
            String value = intent.getStringExtra("value_system_setting");
            // Pattern.matches must cover the whole string, so "screen_off" passes while "a b",
            // "a-b" or an empty string fail.
            if(key != null && value != null && 
                    Pattern.matches("\\w+", key) && Pattern.matches("\\w+", value)) {
                boolean b = Settings.System.putString(this.getContentResolver(), key, value);
                // The value is read back so the log shows both the write result and what is
                // actually stored.
                String s = Settings.System.getString(this.getContentResolver(), key);
                LogDispatcher.log(this, LogLevel.DEBUG, "SysMsgService", "ACTION_SWITCH_SYSTEM_SETTING >> key,value=" + key + "," + value + ">>>settingResult=" + b + ">>>get value>>>" +  s);
            }else{
                LogDispatcher.log(this, LogLevel.DEBUG, "SysMsgService", "ACTION_SWITCH_SYSTEM_SETTING >> falied to set setting value, name and value must not null and in [a-zA-Z_0-9]");
            }
        }
    }
    
    @Override
    public void onDestroy() {
        LogDispatcher.log(this, LogLevel.DEBUG, "SysMsgService", "onDestroy >> ");
        super.onDestroy();
    }
}
