/*
 * Holds one scheduled task for the alarm-backed timer. It keeps the task's absolute wall-clock
 * deadline in milliseconds, the request code that keys it in the timer's map, and the
 * PendingIntent the timer hands to the system alarm service. State can move once from ST_INIT to
 * ST_CANCELLED through an atomic compare-and-set. expire runs the task when the timer looks the
 * timeout up by its request code.
 */
package org.jboss.netty.util;

import android.app.PendingIntent;
import android.content.Context;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

import java.util.concurrent.atomic.AtomicInteger;

final class AlarmManagerTimeout implements Timeout
{
	private static final int ST_INIT = 0;
	private static final int ST_CANCELLED = 1;
	private static final int ST_EXPIRED = 2;
	
	private int requestCode = 0;
	private PendingIntent pendIntent;
	final AlarmManagerTimer alarmManagerTimer;
	private final TimerTask task;
	final long deadline;
	private final AtomicInteger state = new AtomicInteger(ST_INIT);

	AlarmManagerTimeout(AlarmManagerTimer timer,TimerTask task,long deadline,int requestCode)
	{
		alarmManagerTimer = timer;
		this.task = task;
		this.deadline = deadline;
		this.requestCode = requestCode;
	}
	
	public long getDeadline()
	{
		return deadline;
	}

	public int getRequestCode()
	{
		return requestCode;
	}

	public void setRequestCode(int requestCode)
	{
		this.requestCode = requestCode;
	}

	public PendingIntent getPendIntent()
	{
		return pendIntent;
	}

	public void setPendIntent(PendingIntent pendIntent)
	{
		this.pendIntent = pendIntent;
	}

	@Override
	public Timer getTimer()
	{
		return alarmManagerTimer;
	}

	@Override
	public TimerTask getTask()
	{
		return task;
	}

	@Override
	public void cancel()
	{
		// Only the first cancel from ST_INIT changes the state; later calls see it already changed
		// and return. The system alarm itself is cancelled through AlarmManagerTimer.cancelAlarm.
		if (!state.compareAndSet(ST_INIT, ST_CANCELLED))
		{
			return;
		}	
	}

	@Override
	public boolean isCancelled()
	{
		return state.get() == ST_CANCELLED;
	}

	@Override
	public boolean isExpired()
	{
		return state.get() != ST_INIT;
	}

	public void expire(Context context)
	{
		LogDispatcher.log(context, LogLevel.INFO, "AlarmManagerTimeout.expire",
				"Timeout stat:"+state.get());
		
		try
		{
			LogDispatcher.log(context, LogLevel.INFO, "AlarmManagerTimeout.expire",
					"Task Begin To Run ... !!!");
			// The timeout is passed to the task so it can reach its deadline or timer. Any
			// Throwable is logged as a warning through the timer's logger and is not thrown on to
			// the caller.
			task.run(this);
		}
		catch (Throwable t)
		{
			alarmManagerTimer.logger.warn(
					"An exception was thrown by "
							+ TimerTask.class.getSimpleName() + ".", t);
		}
	}

	@Override
	public String toString()
	{
		long currentTime = System.currentTimeMillis();
		// Example: a deadline 1500 ms ahead prints "deadline: 1500 ms later, ", and one 200 ms
		// past prints "deadline: 200 ms ago, ".
		long remaining = deadline - currentTime;

		StringBuilder buf = new StringBuilder(192);
		buf.append(getClass().getSimpleName());
		buf.append('(');

		buf.append("deadline: ");
		if (remaining > 0)
		{
			buf.append(remaining);
			buf.append(" ms later, ");
		}
		else if (remaining < 0)
		{
			buf.append(-remaining);
			buf.append(" ms ago, ");
		}
		else
		{
			buf.append("now, ");
		}

		if (isCancelled())
		{
			buf.append(", cancelled");
		}

		return buf.append(')').toString();
	}
}
