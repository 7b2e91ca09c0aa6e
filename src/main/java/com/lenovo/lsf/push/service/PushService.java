/*
 * Long-running push service that funnels every start request and bind into one CommandQueueThread.
 * The runner is created lazily, seeded with a START_ALL_SERVICE command and run on its own
 * single-thread executor. onStartCommand enqueues each accepted action with its requestCode, and
 * onBind hands the same runner out as the binder. The service restarts itself from onDestroy
 * unless expectedStop was set first.
 */
package com.lenovo.lsf.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.receiver.PushReceiverAware;
import com.lenovo.lsf.push.stat.StatisticsDataImpl;
import com.lenovo.lsf.push.support.PushWakeLock;
import com.lenovo.lsf.push.ui.DisplayTrigger;

import java.io.File;
import java.util.concurrent.Executors;

public class PushService extends Service {
	DisplayTrigger pushUiManager;

	/**
	 * Builds an explicit intent for PushService carrying the given action, whichever package the
	 * context belongs to.
	 */
	public static Intent buildServiceIntent(Context context, String action) {
		Intent intent = null;
		if (PushReceiverAware.isCurrentPackage(context, "com.lenovo.lsf.device")) {
			intent = new Intent(action, null, context, PushService.class);
		} else {
			intent = new Intent(action, null, context, PushService.class);
		}
		return intent;
	}

	/**
	 * Must be set to true before a deliberate stop; when it is still false, onDestroy starts the
	 * service again.
	 */
	private boolean expectedStop = false;

	private CommandQueueThread taskRunner;

	public PushService() {
		super();
	}

	/**
	 * @return the expectedStop
	 */
	public boolean getExpectedStop() {
		return expectedStop;
	}

	/**
	 * @param expectedStop the expectedStop to set
	 */
	public void setExpectedStop(boolean expectedStop) {
		this.expectedStop = expectedStop;
	}

	/**
	 * @return taskRunner
	 */
	public CommandQueueThread getTaskRunner() {
		// Only the first call builds the runner, so the seed START_ALL_SERVICE command, the device
		// version check and the day poll alarm happen once per service instance.
		if (taskRunner == null) {
			taskRunner = new CommandQueueThread(this, this);
			Command command = new Command(this, "com.lenovo.lsf.intent.internal.START_ALL_SERVICE", -1);
			taskRunner.commandQueue.offer(command);
			Executors.newSingleThreadExecutor().submit(taskRunner);
			StatisticsDataImpl.getInstance().checkDeviceVer(this);
			
			// interalVersion is always true, so the alarm is always set, first firing about five
			// seconds after now.
			boolean interalVersion = "false".equalsIgnoreCase("false");
			if(interalVersion){
				DayPollFlagCleanAlarm.setDayPollFlagCleanAlarm(this, 0L, 5000L);
			}
		}
		return taskRunner;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return getTaskRunner();
	}

	@Override
	public void onCreate() {
		LogDispatcher.log(this, LogLevel.INFO, "PushService.onCreate", "push service instance has been created !!!, process pid=" + android.os.Process.myPid());
		// Creating the runner here makes sure the taskRunner field is set before onStartCommand
		// reads it directly.
		getTaskRunner();
		pushUiManager = DisplayTrigger.getInstance(this);
		pushUiManager.noop();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is what a restarted sticky service receives, so a START_ALL_SERVICE intent
		// is built in its place.
		if (null == intent) {
			intent = new Intent();
			PushReceiverAware.addWhoami(this, intent);
			intent.setAction("com.lenovo.lsf.intent.internal.START_ALL_SERVICE");
		}
		try {
			String action = intent.getAction();
			String invokerPackageName = intent.getStringExtra("packageName");
			String currentPackageName = getPackageName();

			// 判断是否本Service Package要求的启钛,如果不是,则不处理
			if (currentPackageName.equals(invokerPackageName)) {
				PushWakeLock.acquire(this, "PUSH_SERVICE_WAKE_LOCK", 30);
				LogDispatcher.log(this, LogLevel.INFO,"PushService.onStartCommand", "invokerPackageName:" + invokerPackageName 
								+ ",currentPackageName:" + currentPackageName
								+ ",action:" + action);
				// Stays -1 when there are no extras; if extras exist without a requestCode, getInt
				// yields 0 instead.
				int requestCode = -1;
				Bundle cmdBundle = intent.getExtras();
				if(cmdBundle != null){
					requestCode = cmdBundle.getInt("requestCode");
				}
				taskRunner.enqueueCommand(action, requestCode);
			}

		} catch (Exception ex) {
			LogDispatcher.log(this, LogLevel.ERROR,"PushService.onStartCommand", "Exception:" + ex.getMessage());
			ex.printStackTrace();
		} finally {
			PushWakeLock.release(this, "PUSH_SERVICE_WAKE_LOCK");
		}

		/**
		 * should we rebroadcast the intent if we are killed?
		 */
		boolean needExist = "true".equalsIgnoreCase("false");
		// needExist is always false, so the service always asks to be restarted with START_STICKY.
		if (needExist) {
			LogDispatcher.log(this, LogLevel.INFO, "PushService.onStartCommand", "need exit,return START_NOT_STICKY");
			return START_NOT_STICKY;
		} else {
			return START_STICKY;
		}
	}

	@Override
	public void onDestroy() {
		LogDispatcher.log(this, LogLevel.INFO, "PushService.onDestroy", "Push Service onDestroy");
		if (!this.getExpectedStop()) {
			LogDispatcher.log(this, LogLevel.INFO, "PushService.onDestroy", "unexpected destoryed, begin to restart !!!");

			Intent starterIntent = PushService.buildServiceIntent(this, "com.lenovo.lsf.intent.internal.START_ALL_SERVICE");
			starterIntent = PackageIntentHelper.withPackageName(this,starterIntent);
			startService(starterIntent);
		}
	}

	/**
	 * Deletes the LSF_PUSH cache directory on external storage.
	 */
	final void clearCacheFiles() {
		String cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "LSF_PUSH";
		File file = new File(cacheDir);
		// Only direct children are deleted. The directory itself is removed only if it had entries
		// and all of them, including any subdirectories, were deleted. A missing or empty
		// directory gives null or an empty array and is left as is.
		File[] cacheFiles = file.listFiles();
		if (null != cacheFiles && cacheFiles.length > 0) {
			for (File f : cacheFiles) {
				f.delete();
			}
			boolean result = file.delete();
			LogDispatcher.log(this, LogLevel.INFO, "PushService.clearCacheFiles", "delete file result:" + result);
		} else {
			LogDispatcher.log(this, LogLevel.INFO, "PushService.clearCacheFiles", "LSF_PUSH dir nothing to delete");
		}
	}
}
