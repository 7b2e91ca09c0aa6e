/*
 * Creates PushTicketImpl instances, each given a wake-lock id from a shared counter.
 */
package com.lenovo.lsf.push.service;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

public class PushTicketFactory {

	private static AtomicInteger counter = new AtomicInteger(0);

	public static PushTicketImpl createPushTicket(Context context) {
		int wakeLockId = nextWakeLockId();
		LogDispatcher.log(context, LogLevel.INFO, "PushTicketFactory.getPushTicketImpl",
				"new PushTicketImpl(PT_WAKE_LOCK-" + wakeLockId + ")"
						+ " instance created !!!");
		return new PushTicketImpl(context, wakeLockId);
	}

	/**
	 * Ids run 0 to 255; the call that would yield 256 replaces the counter with one at 2 and
	 * returns 1, so 0 appears only once. Synchronized because the counter is reassigned.
	 */
	public static synchronized int nextWakeLockId() {
		int count = counter.getAndIncrement();
		if (count > (1 << 8) - 1) {
			counter = new AtomicInteger(2);
			count = 1;
		}
		return count;
	}
}
