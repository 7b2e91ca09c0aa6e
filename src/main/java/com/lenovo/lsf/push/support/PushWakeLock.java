/*
 * Keeps one partial wake lock per tag in a static map, guarded by the class lock, so the same tag
 * reuses its lock across calls.
 */
package com.lenovo.lsf.push.support;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

public class PushWakeLock {
	private static HashMap locks = new HashMap();

	public static synchronized void acquire(Context context, String tag,
			int second) {
		PowerManager.WakeLock lock = (PowerManager.WakeLock) locks.get(tag);
		if (lock == null) {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
			// Without reference counting, one release frees the lock however many times it was
			// acquired.
			lock.setReferenceCounted(false);
			locks.put(tag, lock);
		}
		// The timeout is in milliseconds, so second = 30 holds the lock for at most 30000 ms.
		lock.acquire(1000L * second);

		LogDispatcher.log(context, LogLevel.INFO,
				"PushWakeLock.acquire", "wake lock tag:"
						+ tag + " acquired !!!");
	}

	public static synchronized void release(Context context, String tag) {
		PowerManager.WakeLock lock = (PowerManager.WakeLock) locks.get(tag);
		// A lock that has already timed out is not held, so it stays in the map and is reused by
		// the next acquire.
		if ((lock != null) && lock.isHeld()) {
			lock.release();
			LogDispatcher.log(context, LogLevel.INFO, "PushWakeLock.release",
					"wake lock tag:" + tag + " released !!!");
			locks.remove(tag);
		}

	}

}
