/*
 * Schedules and cancels a one-shot alarm that restarts the push service with START_ALL_SERVICE,
 * and computes exponential back-off delays from a fail count. The AlarmManager and PendingIntent
 * are created once and cached, so set and cancel act on the same PendingIntent. Every public
 * method is synchronized on the instance.
 */
package com.lenovo.lsf.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.support.PushUtil;

public class PollRetryAlarm {

	private AlarmManager alarmManager;
	private PendingIntent alarmIntent;
	
	private AlarmManager getAlarmManager(Context context) {
		if (alarmManager == null) {
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}
		return alarmManager;
	}
	
	private PendingIntent getAlarmIntent(Context context) {
		if (alarmIntent == null) {
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
			// updates its extras, which lets cancel remove an alarm set earlier.
			alarmIntent = PendingIntent
					.getService(
							context,
							0,
							PackageIntentHelper.withPackageName(context, 
							PushService.buildServiceIntent(context, "com.lenovo.lsf.intent.internal.START_ALL_SERVICE")),
							PendingIntent.FLAG_UPDATE_CURRENT);

		}
		return alarmIntent;
	}
	
	public synchronized long getRetryDelay(Context context, int pollFailCount) {
		long MAX_RETRY_DELAY = 60 * 60 * 1000;
		// The delay starts at 10 s and doubles per failure, capped at one hour. For example, 0
		// fails gives 10000 ms and 5 gives 320000 ms; from 9 fails on (5120000 ms), the 3600000
		// cap applies.
		long retryDelay = (long) (10 * 1000 * Math.pow(2, pollFailCount));
		if (retryDelay > MAX_RETRY_DELAY)
			retryDelay = MAX_RETRY_DELAY;

		LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollDelayRetryProxy.getPollRetryDelay", "pollFailCount:" + pollFailCount + ",  retryDelay:" + retryDelay + " !!!");
		return retryDelay;
	}

	public synchronized void setRetryAlarm(Context context, long retryDelay) {
		AlarmManager alarmManager = getAlarmManager(context);
		PendingIntent alarmIntent = getAlarmIntent(context);
		long currentTimeMillis = System.currentTimeMillis();
		long triggerTime = currentTimeMillis + retryDelay;
		int alarmType = PushUtil.getAlarmType(context);

		// set replaces any earlier alarm registered with the same PendingIntent, so only one retry
		// is pending at a time.
		alarmManager.set(alarmType, triggerTime, alarmIntent);
		LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollDelayRetryProxy.setPollRetryAlarm", 
	 	 	"poll delay retry alarm timer has been set, triggerTime:" + triggerTime + " !!!");
	}

	public synchronized void cancelRetryAlarm(Context context) {
		AlarmManager alarmManager = getAlarmManager(context);
		PendingIntent alarmIntent = getAlarmIntent(context);
		alarmManager.cancel(alarmIntent);
		 LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollDelayRetryProxy.cancelPollRetryAlarm", "poll delay retry alarm timer has been canceled !!!");
	}

}
