/*
 * Decides when the call-log check may begin, based on time since boot. Once elapsed time reaches
 * interval, start() hands over to the CallLogChecker singleton, with SdacRegisterManager as its
 * listener. Before that point it schedules a single wakeup broadcast for when the threshold is
 * reached.
 */
package com.lenovo.lsf.sdac;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

/**
 * 基于闹钟事件的调度器
 */
public class AlarmScheduler implements SdacListener {

	/**
	 * Threshold in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000. It is public and static, so a
	 * change affects every later start() call.
	 */
	public static long interval = 2L * 60L * 60L * 1000L; // 设置默认的闹铃事件间隔时间(2小时)
	private static AlarmScheduler instance = null; // AlarmScheduler类的对象(单例模式)
	private Context context; // 上下文关系对象，用于获取系统服务
	private SdacListener listener = null; // 时间监听器
	private Intent alarmIntent;

	/**
	 * 构造方法
	 *
	 * @param context
	 */
	private AlarmScheduler(Context context) {
		this.context = context;
	}

	/**
	 * 获取AlarmScheduler类的实例(单例模式)
	 *
	 * @param context
	 * @return
	 */
	public static AlarmScheduler getInstance(Context context) {
		// Only the first context passed is kept; later calls return the same instance whatever
		// context they pass.
		if (instance == null) {
			instance = new AlarmScheduler(context);
		}
		return instance;
	}

	@Override
	public void start() { // 实现父类的接口
		// 1.系统启动至今的时间(从上次开机到现在,不含睡眠)达到间隔时间(2小时)后,检查通话记录
		if (SystemClock.elapsedRealtime() >= interval) {
			CallLogChecker callLogChecker = CallLogChecker
					.getInstance(context); // 获取通话记录的检查器对象
			callLogChecker.setListener(SdacRegisterManager // 设置注册管理器为监听器
					.getInstance(context));
			callLogChecker.start(); // 检查通话记录
		}
		// 2.当系统还没有到达设定的间隔时间时,设置一个闹铃事件
		else if (alarmIntent == null) { // 尚未设置闹铃事件时才设置,不重复设置
			// alarmIntent stays non-null after this branch and is never cleared, so later early
			// calls on this instance schedule nothing more.
			LogDispatcher.log(context, LogLevel.INFO, "sdac", "set time alarm "
					+ interval + "ms."); // 打印日志
			// 创建一个广播事件
			alarmIntent = new Intent("com.lenovo.lsf.sdac.ALARM");
			alarmIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			PendingIntent pi = PendingIntent.getBroadcast(context, 0,
					alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// The trigger is an absolute boot-relative time equal to interval, the same threshold
			// the first branch tests, not a delay from now. Request code 0 with
			// FLAG_UPDATE_CURRENT reuses a matching PendingIntent.
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, interval, pi); // 设置定时提醒服务
		}
	}

}
