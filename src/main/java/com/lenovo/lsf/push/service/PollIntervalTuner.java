/*
 * Tunes a keep-alive interval in seconds between 300 and 1800, starting at 600: increases add 10
 * and rebuild the idle handler, decreases subtract 10, and a level counter of 0 to 2 tracks the
 * recent direction. Each change is saved to SharedPreferences, which loadPollKeepAlive reads back.
 */
package com.lenovo.lsf.push.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.AlarmManagerTimer;
import org.jboss.netty.util.AlarmManagerTimerFactory;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

public class PollIntervalTuner {

	private int pollKeepAlive = 600;
	/**
	 * Clamped to 0..2 and read through currentState as DOWN, DEUCE or UP; starts at 1.
	 */
	private AtomicInteger levelCounter = new AtomicInteger(1);

	public int getPollKeepAlive() {
		return pollKeepAlive;
	}

	private void raiseLevel() {
		// At 2 the increment gives 3, which is set back to 2.
		if (levelCounter.incrementAndGet() > 2)
			levelCounter.set(2);
	}

	private void lowerLevel() {
		if (levelCounter.decrementAndGet() < 0)
			levelCounter.set(0);
	}

	private void resetLevel() {
		levelCounter.set(1);
	}

	private TuningState currentState() {
		TuningState result;
		switch (levelCounter.get()) {
		case 0:
			result = TuningState.DOWN;
			break;
		case 1:
			result = TuningState.DEUCE;
			break;
		case 2:
			result = TuningState.UP;
			break;
		default:
			result = TuningState.DEUCE;
		}
		return result;
	}

	public synchronized void increasePollKeepAliveInterval(Context context, ChannelHandlerContext ctx,
			AlarmManagerTimerFactory alarmManagerTimerFactory) {
		raiseLevel();
		pollKeepAlive = pollKeepAlive + 10;
		if (pollKeepAlive > 1800)
			pollKeepAlive = 1800;
		// Saved before the alarm timer is rebuilt; only increases rebuild the timer.
		savePollKeepAlive(context, pollKeepAlive);
		LogDispatcher.log(context, LogLevel.INFO, "PushPollIntervalTunningManager.increasePollKeepAliveInterval",
				"after increase new pollKeepAlive:" + pollKeepAlive);
		updateAlarmTimer(context, ctx, alarmManagerTimerFactory);
	}

	public synchronized void decreasePollKeepAliveInterval(Context context, ChannelHandlerContext ctx) {
		// The state is read before lowering, so two decreases in a row trigger the reset: from 700
		// at level 1, the first gives 690 at level 0, the second snaps to 600 at level 1. At or
		// below 600 the DOWN state keeps stepping down to the 300 floor.
		if (currentState().equals(TuningState.DOWN) && pollKeepAlive > 600) {
			LogDispatcher.log(context, LogLevel.INFO, "PushPollIntervalTunningManager.decreasePollKeepAliveInterval",
					"too many timeout fails, reset pollKeepAlive parameter!!! ");
			pollKeepAlive = 600;
			resetLevel();
		} else {
			lowerLevel();
			pollKeepAlive = pollKeepAlive - 10;
			if (pollKeepAlive < 300)
				pollKeepAlive = 300;
		}
		savePollKeepAlive(context, pollKeepAlive);
		LogDispatcher.log(context, LogLevel.INFO, "PushPollIntervalTunningManager.decreasePollKeepAliveInterval",
				"after decrease new pollKeepAlive:" + pollKeepAlive);
	}

	public synchronized void updateAlarmTimer(Context context, ChannelHandlerContext ctx,
			AlarmManagerTimerFactory alarmManagerTimerFactory) {
		LogDispatcher.log(context, LogLevel.INFO, "PushPollIntervalTunningManager.updateAlarmTimer",
				"recreate alarm timer and reset pipeline !!!");
		// The old timer is destroyed before a new one is created, then the handler named
		// poll_timeout is replaced with an all-idle timeout of pollKeepAlive plus 10 seconds, e.g.
		// 610 for 600.
		alarmManagerTimerFactory.destroyAlarmManagerTimer(context);
		AlarmManagerTimer baTimer = alarmManagerTimerFactory.getNewAlarmManagerTimer(context);
		ctx.getPipeline().replace("poll_timeout", "poll_timeout",
				new IdleStateHandler(baTimer, 0, 0,
						 pollKeepAlive + 10));
	}

	public synchronized void loadPollKeepAlive(Context context) {
		try {
			SharedPreferences misc = context.getSharedPreferences("PollKeepAlive",
					Context.MODE_PRIVATE);
			// A missing key or any exception leaves 600.
			pollKeepAlive = misc.getInt("PollKeepAlive", 600);
		} catch (Exception ex) {
			ex.printStackTrace();
			pollKeepAlive = 600;
		}
	}

	/**
	 * Returns the commit result, false on any exception; the parameter, not the field, is written.
	 */
	public boolean savePollKeepAlive(Context context, int pollKeepAlive) {
		boolean result = false;
		try {
			SharedPreferences misc = context.getSharedPreferences("PollKeepAlive",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = misc.edit();
			editor.putInt("PollKeepAlive", pollKeepAlive);
			result = editor.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
}
