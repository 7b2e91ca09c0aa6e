/*
 * A Thread tracked through a public state field that starts at 3. startIfIdle sets the field to 0
 * and starts the thread, and waitWhileState polls the field for a change.
 */
package com.lenovo.lsf.push.support;

import android.util.Log;

public class Engine extends Thread {
	public int state = 3;
	public String threadName = "";

	public Engine(String name) {
		super(name);
		this.threadName = new String(name);
	}

	public boolean isFinished() {
		return this.state == 1;
	}

	public void startIfIdle() {
		if ((this.state != 0) && (this.state != 1)) {
			this.state = 0;
			start();
		}
	}

	public static void sleepBriefly() {
		try {
			Thread.sleep(5L);
		} catch (Exception e) {
			Log.e("Engine.nap", e.getMessage());
		}
	}

	// Waits up to 50 ms for the thread to leave its current state.
	public static void waitWhileState(Engine thread) {
		int currentState = thread.state;
		// States 3 and 1 return at once. Any other state is checked every 5 ms and given up on
		// after about 50 ms, even if unchanged.
		if ((currentState != 3) && (currentState != 1)) {
			long startTime = System.currentTimeMillis();
			while (thread.state == currentState) {
				if (System.currentTimeMillis() - startTime > 50L) {
					break;
				}
				sleepBriefly();
			}
		}
	}
}
