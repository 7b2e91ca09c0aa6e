/*
 * Drains one process stream line by line into a StringBuffer shared with a sibling reader, and
 * CommandThread starts one for stdout and one for stderr.
 */
package com.lenovo.lsf.push.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

class ReadThread extends Thread {
	private InputStream stream = null;
	private StringBuffer sink = null;
	final CommandThread owner;

	ReadThread(final CommandThread owner, InputStream stream, StringBuffer sink) {
		super();
		this.owner = owner;
		this.stream = stream;
		this.sink = sink;
	}

	@Override
	public void run() {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				stream));
		try {
			String line = "";
			while ((line = reader.readLine()) != null) {
				// Empty lines are dropped and each kept line gets a "\n", so blank lines in the
				// output vanish.
				if (line.length() > 0) {
					sink.append(line).append("\n");
				}
			}
			// Reached only at the normal end of the stream. The owner's context is used just to
			// log read errors.
			reader.close();
		} catch (IOException e) {
			LogDispatcher.log(owner.context, LogLevel.ERROR,
					"ReadThread.run", e.toString());
			e.printStackTrace();
		}
	}
}
