/*
 * getHandler blocks its caller until run has made the handler, for at most 5 seconds, and returns
 * null when the thread dies, time runs out or the wait is interrupted.
 */
package com.lenovo.lsf.sdac;

import android.os.Handler;
import android.os.Looper;

/** A worker thread with its own Looper; getHandler waits until the Looper runs. */
public class LooperThread extends Thread {
	private Handler handler;

	public LooperThread() {
		super("LooperThread");
	}

	@Override
	public void run() {
		Looper.prepare();
		// The Handler must come after Looper.prepare so it binds this thread's Looper, and
		// notifyAll wakes the waits in getHandler.
		synchronized (this) {
			handler = new Handler();
			notifyAll();
		}
		Looper.loop();
	}

	public synchronized Handler getHandler() {
		long end = System.currentTimeMillis() + 5000;
		while (handler == null && isAlive() && System.currentTimeMillis() < end) {
			try {
				wait(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		return handler;
	}
}
