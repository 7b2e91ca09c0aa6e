/*
 * Ends the current process after a delay: run logs, sleeps 30 seconds, logs the pid and then kills
 * its own process. PushApplication starts at most one instance and keeps it in its static
 * killThread field.
 */
package com.lenovo.lsf.push;

import android.content.Context;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

final class KillProcessThread extends Thread {
	final Context context;

	KillProcessThread(Context context) {
		this.context = context;
	}

	public void run() {
		LogDispatcher.log(this.context, LogLevel.INFO,
				"PushApplication.killProcess", "killProcess running");
		try {
			// An interrupt only cuts the wait short, and the process is still killed right after.
			sleep(30000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		LogDispatcher
				.log(this.context,
						LogLevel.INFO,
						"PushApplication.killProcess",
						"killProcess id=" + android.os.Process.myPid());
		android.os.Process.killProcess(android.os.Process.myPid());
		PushApplication.killThread = null;
	}
}
