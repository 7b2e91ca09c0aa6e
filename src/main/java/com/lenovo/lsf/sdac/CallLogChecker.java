/*
 * Checks the call log for at least one qualifying call and, when one is found, starts the listener
 * given through setListener. Entries count only if newer than a baseline id read from system
 * settings at construction, or, without a saved id, newer than boot time. If none qualify, start()
 * registers a CallLogObserver that repeats the check on each call-log change. setListener must be
 * called before start() or the observer fires, because both call listener.start() directly.
 */
package com.lenovo.lsf.sdac;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.provider.Settings;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

/**
 * 通话记录检查器
 */
public class CallLogChecker implements SdacListener {

    private static CallLogChecker instance = null; // 单例对象
    /**
     * Package-visible so CallLogObserver can call listener.start() itself.
     */
    SdacListener listener; // Sdac监听器
    /**
     * Package-visible; CallLogObserver reads it for logging.
     */
    Context context; // Context对象
    private ContentObserver callLogObserver; // 通话记录的观察者对象
    /**
     * Integer.MAX_VALUE means no baseline. It is also the default passed to loadLastCallLogMaxId,
     * so a missing setting keeps this sentinel.
     */
    private int lastCallLogMaxId = Integer.MAX_VALUE; // 保存最大的通话记录id

    /**
     * 构造方法
     *
     * @param context
     */
    private CallLogChecker(Context context) {
        this.context = context;
        // Field initialisers run before the constructor body, so the default handed to the
        // settings lookup here is already Integer.MAX_VALUE.
        lastCallLogMaxId = loadLastCallLogMaxId(this.context); // 获取上次最大通话记录id基础值
    }

    /**
     * 获取CallLogChecker对象 单例模式
     *
     * @param context
     * @return
     */
    public synchronized static CallLogChecker getInstance(Context context) {
        if (instance == null)
            instance = new CallLogChecker(context);
        return instance;
    }

    // 保存当前通话记录表的最大id
    public static void saveLastCallLogMaxId(Context context) {
        // Stores the current largest call-log id under SDACPLUS_LastCallLogMaxID, so a later
        // checker counts only calls with a greater id. A failed query stores 0, which lets every
        // id count.
        Settings.System.putInt(context.getContentResolver(),
                "SDACPLUS_LastCallLogMaxID", queryMaxCallLogId(context));
    }

    // 读取最大表id
    public int loadLastCallLogMaxId(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                "SDACPLUS_LastCallLogMaxID", lastCallLogMaxId);
    }

    /**
     * 获取通话记录表的最大id
     *
     * @param context
     * @return
     */
    static int queryMaxCallLogId(Context context) {
        Cursor cursor = null;
        int maxId = 0;
        ContentResolver resolver = context.getContentResolver();
        try {
            cursor = resolver.query(Calls.CONTENT_URI, new String[]{Calls._ID},
                    null, null, " _id desc limit 1 ");// 查询id最大的一条通话记录
            // The sort string ' _id desc limit 1 ' makes the provider return at most the single
            // highest-id row. An empty log or any exception yields 0.
            if (cursor != null && (cursor.moveToNext())) {
                maxId = cursor.getInt(0);
                return maxId;
            }
        } catch (Exception e) {
            // 查询失败时返回0
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return maxId;
    }

    /**
     * 检查是否有有效的通话
     *
     * @param recordCount 限制返回的通话记录数量
     * @return
     */
    boolean hasValidCallLog(int recordCount) {
        LogDispatcher.log(context, LogLevel.INFO, "sdac", "time is ready, sdac check phone number");
        Cursor cursor = null;
        ContentResolver resolver = context.getContentResolver();
        try {
            // recordCount caps how many of the newest matching rows are inspected: 100 from
            // start() and 1 from the observer.
            final String CALL_LOG_SORT_ORDER = " _id desc limit " + recordCount; // 排序方式
            final String[] CALL_LOG_PROJECTION = new String[]{Calls.NUMBER,
                    Calls.DURATION, Calls.TYPE}; // 通话记录表列名
            LogDispatcher.log(context, LogLevel.INFO, "SDACPhoneCheckHandler",
                    "lastCallLogMaxID:" + lastCallLogMaxId);
            // Without a baseline the filter is date > now minus elapsedRealtime, i.e. calls since
            // boot. For example, now at 1,000,000,000 ms with 7,200,000 ms since boot gives date >
            // 992,800,000. With a baseline such as 42, the filter is _id > 42.
            cursor = resolver
                    .query(Calls.CONTENT_URI,
                            CALL_LOG_PROJECTION,
                            lastCallLogMaxId == Integer.MAX_VALUE ? " date > "
                                    + (System.currentTimeMillis() - SystemClock
                                    .elapsedRealtime())
                                    : " _id > " + lastCallLogMaxId, null,
                            CALL_LOG_SORT_ORDER); // 通话记录表对象
            while (cursor != null && (cursor.moveToNext())) {
                // A row qualifies when its number has at least 7 characters, its duration is above
                // 0 and its type is not missed. The first such row ends the scan with true. A null
                // number throws on length(), which the catch turns into false.
                LogDispatcher.log(context, LogLevel.INFO, "SDACPhoneCheckHandler",
                        "cursor.getString(0):" + cursor.getString(0) + "|" +
                                "cursor.getInt(1):" + cursor.getInt(1) + "|" +
                                "cursor.getInt(2):" + cursor.getInt(2));
                // 按照规则来筛选判断是否有效
                if (cursor.getString(0).length() >= 7
                        && cursor.getInt(1) > 0
                        && cursor.getInt(2) != Calls.MISSED_TYPE) {
                    LogDispatcher.log(context, LogLevel.INFO, "SDACPhoneCheckHandler",
                            "check ok!");
                    return true;
                }
            }
        } catch (Exception e) {
            // 查询异常视为检查失败
        } finally {
            if (cursor != null)
                cursor.close();
        }
        LogDispatcher.log(context, LogLevel.INFO, "SDACPhoneCheckHandler",
                "check failed!");
        return false;
    }

    @Override
    public void start() { // 实现接口的方法

        // 1.检查通话记录是否有效,若有效则通知监听器
        if (hasValidCallLog(100)) {
            // listener must have been set beforehand, otherwise this throws NullPointerException.
            listener.start();
        } else {
            // 2.若无有效通话记录,且没有注册通话记录观察者,则注册一个
            if (callLogObserver == null) {
                // The null check allows one registration per checker. The field is not cleared
                // when the observer unregisters itself, so a later failing start() registers
                // nothing new.
                LogDispatcher.log(context, LogLevel.INFO, "SDACPhoneCheckHandler",
                        "register CallLog ContentObserver.");
                ContentResolver resolver = context.getContentResolver();
                callLogObserver = new CallLogObserver(this, null, resolver);
                // Passing true for descendants makes changes under any call-log sub-URI trigger
                // onChange. With a null Handler, onChange runs on the notifying thread instead of
                // being posted.
                resolver.registerContentObserver(Calls.CONTENT_URI, true,
                        callLogObserver);
            }
        }
    }

    /**
     * 设置监听器
     *
     * @param listener
     */
    public void setListener(SdacListener listener) {
        this.listener = listener;
    }

}
