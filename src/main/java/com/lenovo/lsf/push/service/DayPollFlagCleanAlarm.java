/*
 * Schedules a daily inexact alarm that starts PushService with the DAY_POLL_FLAG_CLEAN action. The
 * AlarmManager and the PendingIntent are created on first use and cached in static fields.
 * Repeated scheduling therefore reuses one PendingIntent and replaces the earlier alarm instead of
 * adding another.
 */
package com.lenovo.lsf.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.support.PushUtil;

public class DayPollFlagCleanAlarm {
	private static AlarmManager alarmManager;
	private static volatile PendingIntent pendingIntent = null;
	
	private static AlarmManager getAlarmManager(Context context){
		if (alarmManager == null){
			alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		}
		return alarmManager;
	}
	
	private static PendingIntent getPendingIntent(Context context){
		if (pendingIntent == null){
			
			pendingIntent = PendingIntent.getService(context,
										0, 
					PackageIntentHelper.withPackageName(context, PushService.buildServiceIntent(context, "com.lenovo.lsf.intent.internal.DAY_POLL_FLAG_CLEAN")), 
								PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntent;
	}
	
	/**
	 * Sets an inexact alarm repeating once a day that starts the day poll flag clean.
	 */
	public static synchronized void setDayPollFlagCleanAlarm(
			Context context, long startTime, long intervalTime) {
		AlarmManager alarmMgr = getAlarmManager(context);
		
		PendingIntent pendingIntent = getPendingIntent(context);
		
		long now = System.currentTimeMillis();
		
		// The first trigger is the later of now and startTime, plus intervalTime; PushService
		// passes 0 and 5000, so the first run comes about five seconds from now and then repeats
		// at the daily interval.
		alarmMgr.setInexactRepeating(PushUtil.getAlarmType(context), 
				(now > startTime ? now : startTime) + intervalTime, 
				AlarmManager.INTERVAL_DAY, pendingIntent);
		LogDispatcher.log(context, LogLevel.INFO, "DayPollFlagCleanProxy.setDayPollFlagCleanAlarm",
				"day poll flag clean repeating alarm timer has been set, triggerTime:" + ((now > startTime ? now : startTime) + intervalTime) + "(Inexact) !!!");
		
	}
}
