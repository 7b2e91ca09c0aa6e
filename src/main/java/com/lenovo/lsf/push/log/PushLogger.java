/*
 * Writes push-engine log lines both to logcat and, appended, to a UTF-8 text file in the app's
 * files folder, but only while PushApplication reports logging enabled. The public error, info and
 * debug methods add a fixed prefix, send the line to Log, then call writeLog, which opens the file
 * on first use and prints one timestamped line. The file stream and the initialized flag are
 * static and shared by all callers, guarded by the class lock.
 */
package com.lenovo.lsf.push.log;

import android.content.Context;
import android.util.Log;

import com.lenovo.lsf.push.PushApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

public class PushLogger {
	static boolean initialized;
	static volatile PrintStream stream;
	static final String TAG = PushLogger.class.getName();

	/**
	 * Opens once per process: after a success initialized stays true, so a later call with another
	 * filename does nothing. For filename "com.app" the file is com.app.log.txt. If getLogDir
	 * gives null or a step throws, initialized stays false and the next writeLog retries.
	 */
	public static void openLogFile(Context context, String filename) {
		synchronized (PushLogger.class) {
			if (!initialized) {
				try {
					File outDir = getLogDir(context);
					if (outDir != null) {
						File outFilename = new File(outDir, filename + ".log"
								+ ".txt");
						outFilename.createNewFile();
						Log.d("PushEngineLogger", TAG + " : Log to file : "
								+ outFilename);
						if (stream != null) {
							stream.close();
						}
						FileOutputStream outputStream = new FileOutputStream(
								outFilename, true);
						// Autoflush is on, so each println reaches the file without an explicit
						// flush.
						stream = new PrintStream(outputStream, true, "UTF-8");
						PushLogger.initialized = true;
					}
				} catch (Exception e) {
					Log.e("PushEngineLogger", "init log stream failed", e);
				}
			}
		}
	}

	/**
	 * Synchronized on the same class lock as openLogFile, so lines from different threads do not
	 * interleave. Output looks like [date time][E][tag]message, where %tF and %tT render the same
	 * Date as an ISO date and a 24-hour time; writing stops once checkError reports a failed
	 * stream.
	 */
	private static synchronized void writeLog(Context context, String logLevel,
			String tag, String message, Throwable e) {
		try {
			if (!initialized) {
				PushLogger.openLogFile(context, context.getPackageName());
			}
			if ((stream != null) && (!stream.checkError())) {
				Date now = new Date();
				String formatText = "[%tF %tT][%s][%s]%s";
				Object[] argumentList = new Object[] { now, now, logLevel, tag,
						new String(message.getBytes(), "UTF-8") };
				stream.printf(formatText, argumentList);
				stream.println();
				if (e != null) {
					e.printStackTrace(stream);
					stream.println();
				}
			}
		} catch (Exception ex) {
			Log.e("PushEngineLogger", "log to file failed", ex);
		}
	}

	private static boolean isLogEnabled(Context context) {
		return PushApplication.isLogEnabled();
	}

	/** The app's own files folder: the log holds server replies, which other apps must not read. */
	public static File getLogDir(Context context) {
		return context.getFilesDir();
	}

	public static void error(Context context, String tag, String message) {
		error(context, tag, message, null);
	}

	public static void error(Context context, String tag, String message,
			Throwable e) {
		// The prefix is added before both Log and the file write, so both show the same text.
		if (isLogEnabled(context)) {
			message = "LSF_DEVICE_PUSH:" + message;
			Log.e(tag, message, e);
			writeLog(context, "E", tag, message, e);
		}
	}

	public static void info(Context context, String tag, String message) {
		info(context, tag, message, null);
	}

	public static void info(Context context, String tag, String message,
			Throwable e) {
		if (isLogEnabled(context)) {
			message = "LSF_DEVICE_PUSH:" + message;
			Log.i(tag, message, e);
			writeLog(context, "I", tag, message, e);
		}
	}

	public static void debug(Context context, String tag, String message) {
		debug(context, tag, message, null);
	}

	public static void debug(Context context, String tag, String message,
			Throwable e) {
		if (isLogEnabled(context)) {
			message = "LSF_DEVICE_PUSH:" + message;
			Log.d(tag, message, e);
			writeLog(context, "D", tag, message, e);
		}
	}

	@Override
	protected void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (stream != null) {
			stream.close();
			stream = null;
		}
	}
}
