/*
 * Starts RegisterThread workers on request, serialising each start through the synchronized
 * startRegisterThread. Static fields track how many threads were started, the latest thread, and a
 * cycling id used in thread names. At most six threads are ever started, because registerCount is
 * never reset.
 */
package com.lenovo.lsf.sdac;

import android.content.Context;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.support.Engine;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 管理注册线程的管理器
 */
public class SdacRegisterManager implements SdacListener {

    /**
     * Never decremented, so once it reaches 6 no further thread is started in this process.
     */
    private static int registerCount = 0; // 注册线程开启的数量
    private static RegisterThread registerThread = null; // 注册线程的对象
    private static AtomicInteger requestCounter = new AtomicInteger(1); // 请求id的计数器
    private static SdacRegisterManager instance = null; // 自身的实例对象
    private Context context; // 上下文环境对象Context

    private SdacRegisterManager(Context context) {
        this.context = context;
    }

    /**
     * 获取SdacRegisterManager的实例对象
     *
     * @param context
     * @return
     */
    public synchronized static SdacRegisterManager getInstance(Context context) {
        if (instance == null)
            instance = new SdacRegisterManager(context);
        return instance;
    }

    @Override
    public void start() { // 实现接口的方法
        startRegisterThread();
    }

    /**
     * 开启注册线程
     */
    public synchronized void startRegisterThread() {
        // registerThread为空或isFinished为false,并且registerCount小于6(即最多尝试6次)时才开启
        if (((registerThread != null) && registerThread.isFinished())
                || registerCount >= 6)
            return;
        // Reached only when fewer than six threads have been started and the previous thread, if
        // any, does not report isFinished(). The name gets a suffix from nextRequestId, e.g.
        // SdacRegisterheckThread-1.
        registerThread = new RegisterThread("SdacRegisterheckThread-"
                + nextRequestId(), context); // 创建注册线程对象
        // 打印日志
        LogDispatcher.log(context, LogLevel.INFO, "sdac", "SDACRegisterThread："
                + registerThread.getName());
        registerThread.startIfIdle(); // 开启注册线程
        Engine.waitWhileState(registerThread);
        // Counted after the start and waitWhileState, all while holding the manager's lock.
        registerCount++; // 注册线程的数量自增
    }

    /**
     * 获取请求线程的id,循环取值1-256
     */
    public static int nextRequestId() {
        // Values cycle from 1 to 256. For example, after 256 has been handed out, the next call
        // gets 257, replaces the counter with a new one starting at 1, and returns 1.
        int id = requestCounter.getAndIncrement(); // 取值
        if (id > 256) { // 大于256时id恢复1
            requestCounter = new AtomicInteger(1);
            id = 1;
        }
        return id;
    }
}
