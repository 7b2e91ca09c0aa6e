/*
 * Implements the Timer contract on top of the Android alarm service. newTimeout computes an
 * absolute deadline and takes a rolling request code. It then builds a service PendingIntent
 * carrying that code, records the timeout in a map keyed by the code, and arms the alarm.
 * expire(requestCode) removes the matching timeout and runs its task. stop cancels every armed
 * alarm, empties the map and returns what was still pending.
 */
package org.jboss.netty.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.service.PackageIntentHelper;
import com.lenovo.lsf.push.service.PushService;
import com.lenovo.lsf.push.support.PushUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.logging.InternalLogger;
import org.jboss.netty.logging.InternalLoggerFactory;

public class AlarmManagerTimer implements Timer
{
	final InternalLogger logger = InternalLoggerFactory
			.getInstance(AlarmManagerTimer.class);

	/**
	 * Codes 0 through 256 inclusive are handed out. A reused code replaces the older map entry
	 * and, since the PendingIntent matches, the older alarm as well.
	 */
	private final int MAX_TIMER = 256;

	/**
	 * Static, so every instance logs and builds intents with the context from the most recently
	 * constructed timer.
	 */
	private static Context context;
	private AlarmManager alarmMgr;

	/**
	 * Static, so all timer instances draw from one shared sequence of codes.
	 */
	private static AtomicInteger nextRequestCode = new AtomicInteger(0);

	/**
	 * Maps an autoboxed Integer request code to its AlarmManagerTimeout. Entries leave only
	 * through expire or stop.
	 */
	private HashMap timeOutMap;

	public AlarmManagerTimer(Context context)
	{
		AlarmManagerTimer.context = context;
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		timeOutMap = new HashMap();
	}

	private PendingIntent getPendingIntent(Context context, AlarmManagerTimeout timeout)
	{

		Intent intent = PackageIntentHelper.withPackageName(context,PushService.buildServiceIntent(context, "com.lenovo.lsf.intent.internal.ALARM_TIMER_SERVICE"));
		Bundle bundle = new Bundle();
		bundle.putInt("requestCode",timeout.getRequestCode());
        intent.putExtras(bundle);
        // The code serves as the PendingIntent request code, keeping each code's intent distinct.
        // It is also sent as an extra so the receiver can say which timeout fired.
        // FLAG_UPDATE_CURRENT refreshes the extras when a code is reused.
        return PendingIntent.getService(context, timeout.getRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public Timeout newTimeout(TimerTask task, long delay, TimeUnit unit)
	{
		long delayMills = unit.toMillis(delay);
		long currentMills = System.currentTimeMillis();
		// Example: a 30-second delay at currentMills 1,000,000 gives triggerAt 1,030,000, the
		// absolute time passed to the alarm.
		long triggerAt = currentMills + delayMills;

		int requestCode = getRequestCode();
		LogDispatcher.log(context, LogLevel.INFO, "AlarmManagerTimer.newTimeout",
				"delay:"+delayMills+"ms, currentTime:"+currentMills+"ms, triggerAtTime:"+triggerAt+"ms");
		
		AlarmManagerTimeout timeout = new AlarmManagerTimeout(this,task,triggerAt,requestCode);
		PendingIntent pIntent = getPendingIntent(context, timeout);
		timeout.setPendIntent(pIntent);
		setAlarm(timeout);

		return timeout;
	}

	public void expire(int requestCode)
	{
		// Removing before running means a repeated call with the same code finds nothing, so the
		// task runs at most once per registration.
		Object removed = timeOutMap.remove(requestCode);

		if (null != removed)
		{
			LogDispatcher.log(context, LogLevel.INFO, "AlarmManagerTimer.expire",
					"requestCode:"+requestCode+" has been expired !!!");
			AlarmManagerTimeout timeout = (AlarmManagerTimeout) removed;
			timeout.expire(context);
		}
	}

	public void setAlarm(AlarmManagerTimeout timeOut) {
		timeOutMap.put(timeOut.getRequestCode(), timeOut);
		LogDispatcher.log(context, LogLevel.INFO, "AlarmManagerTimer.setAlarm",
				"RTC_WAKEUP added, deadline:"+timeOut.getDeadline()+", requestCode:"+timeOut.getRequestCode()+" !!!");
		PendingIntent pIntent = timeOut.getPendIntent();
		alarmMgr.set(PushUtil.getAlarmType(context),timeOut.getDeadline(),pIntent);
	}

	public void cancelAlarm(AlarmManagerTimeout timeOut) {
		alarmMgr.cancel(timeOut.getPendIntent());
	}

	public void start()
	{

	}

	@Override
	public Set<Timeout> stop()
	{
		// The snapshot is taken before clearing, so callers get every timeout that had not fired,
		// including ones marked cancelled.
		Set<Timeout> unprocessed = new HashSet<Timeout>(timeOutMap.values());
		Iterator iter = timeOutMap.entrySet().iterator();

		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();
			AlarmManagerTimeout timeout = (AlarmManagerTimeout) entry.getValue();
			cancelAlarm(timeout);
		}

		timeOutMap.clear();
		return unprocessed;
	}


	// Request codes wrap back to 0 once they pass MAX_TIMER; the next call goes on with 1
	public int getRequestCode() {

		int requestCode = nextRequestCode.getAndIncrement();
		if(requestCode > MAX_TIMER) {
			nextRequestCode = new AtomicInteger(1);
			requestCode = 0;
		}
		return requestCode;
	}
}
