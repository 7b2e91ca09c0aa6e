/*
 * Runs a command as a child process and gathers its stdout and stderr into one shared StringBuffer
 * through two ReadThreads, logging any failure.
 */
package com.lenovo.lsf.push.support;

import android.content.Context;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

public class CommandThread extends Thread {
	private String[] args = null;
	private StringBuffer output = null;
	Context context;

	public CommandThread(String command, StringBuffer output, Context ctx) {
		// The command is split on whitespace and run directly, without a shell, so quoting and
		// pipes are not interpreted.
		args = command.trim().split("\\s+");
		this.output = output;
		this.context = ctx;
	}

	@Override
	public void run() {
		try {
			Process process = Runtime.getRuntime().exec(args);
			ReadThread error = new ReadThread(this, process.getErrorStream(),
					this.output);
			ReadThread input = new ReadThread(this, process.getInputStream(),
					this.output);
			error.start();
			input.start();
			// Waits only for the process, not for the readers, so output may still grow after run
			// returns.
			process.waitFor();
		} catch (Exception e) {
			LogDispatcher.log(
					context,
					LogLevel.ERROR,
					"CommandThread.run",
					e.toString());
			e.printStackTrace();
		}
	}
}
