/*
 * Runs registration attempts on an Engine worker. It builds one request and gives up at once if
 * that request has no IMEI. It then makes up to three rounds of ServerRegistrar and SdacRegister
 * registration, stopping early with PushApplication.exitIfNeeded once RegistrationState reports
 * everything registered. state is set to 1 on entry and to 3 in finally, on every exit path
 * including early returns and exceptions.
 */
package com.lenovo.lsf.sdac;

import android.content.Context;

import com.lenovo.lsf.push.PushApplication;
import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.support.Engine;

/**
 * 注册线程
 */
public class RegisterThread extends Engine {

    /**
     * Holds the application context, so the thread keeps no reference to a shorter-lived caller
     * context.
     */
    private Context context;

    /**
     * 构造方法
     */
    public RegisterThread(String name, Context context) {
        // 线程的名字
        super(name);
        // 上下文环境对象
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        this.state = 1; // 设置为运行状态
        LogDispatcher.log(context, LogLevel.INFO, "sdac", "sdac register thread run"); // 打印日志
        try {
            SdacRequest request = RequestFactory.getInstance().createRequest(
                    context); // 创建SDAC请求对象
            if (request.getImei() == null || request.getImei().length() == 0) { // 辨别手机IMEI是否有效
                return;
            }

            int count = 1; // 单次注册的次数,最多尝试3次

            for (; count <= 3; count++) { // 执行1-3次注册流程
                new ServerRegistrar(context).register(request); // 服务注册

                if ("false".equalsIgnoreCase("false")) { // 恒为true
                    new SdacRegister(context).register(request, count); // SDAC注册
                } else if (!PushRegistrar.isRegistered(context)) {
                    new PushRegistrar(context).register(request); // push注册
                }

                if (RegistrationState.isAllRegistered(context)) { // 全部注册成功
                    LogDispatcher.log(context, LogLevel.INFO, "sdac",
                            "sdac all register,call runMemorySavedChecker"); // 打印日志
                    PushApplication.exitIfNeeded(this.context);
                    return;
                }

                // 最多尝试3次
                if (count != 3) {
                    // Backoff doubles each round: 10,000 ms after round 1 and 20,000 ms after
                    // round 2. No sleep follows round 3, so the loop just ends.
                    long interval = (long) (10 * 1000.0 * Math.pow(2.0,
                            count - 1)); // 设置重试间隔时长
                    LogDispatcher.log(context, LogLevel.INFO, "sdac", "sdac register failed! retry after "
                            + interval + "ms."); // 打印日志
                    Thread.sleep(interval); // 等待后重试
                }
            }
        } catch (Exception e) { // 捕捉异常
            // An InterruptedException thrown during the sleep also lands here and ends the thread
            // without further rounds.
            e.printStackTrace();
        } finally {
            LogDispatcher.log(context, LogLevel.INFO, "sdac", "sdac register thread end."); // 打印日志
            this.state = 3; // 设置为结束状态
        }
    }

}
