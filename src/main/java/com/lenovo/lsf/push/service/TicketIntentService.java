/*
 * Handles registration requests one at a time on an IntentService worker: register, unregister,
 * package removal and a once-a-day registration refresh. Each accepted action is checked for its
 * required extras, handed to a task on a freshly created single-thread executor, then reported
 * through PushUtil. Because the tasks run on their own threads, onHandleIntent returns and
 * releases its wake lock without waiting for them.
 */
package com.lenovo.lsf.push.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.receiver.PushReceiverAware;
import com.lenovo.lsf.push.service.task.UnregisterTask;
import com.lenovo.lsf.push.service.task.RegisterTask;
import com.lenovo.lsf.push.service.task.RefreshRegistrationsTask;
import com.lenovo.lsf.push.support.PushUtil;
import com.lenovo.lsf.push.support.PushWakeLock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;

public class TicketIntentService extends IntentService {
	public TicketIntentService() {
		super("CancelPTAlarmTask");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogDispatcher.log(this, LogLevel.INFO, "TicketIntentService.onCreate",
				"TicketIntentService instance has been created !!!");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogDispatcher.log(this, LogLevel.INFO, "TicketIntentService.onDestroy",
				"TicketIntentService instance has been destroyed !!!");
	}

	/**
	 * Builds an explicit intent for this service carrying the given action, whichever package the
	 * context belongs to.
	 */
	public static Intent buildIntent(Context context, String action) {
		if (PushReceiverAware.isCurrentPackage(context, "com.lenovo.lsf.device")) {
			return new Intent(action, null, context, TicketIntentService.class);
		} else {
			return new Intent(action, null, context, TicketIntentService.class);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		String action = null;
		String sid = null;
		try {
			action = intent.getAction();
			// 判断当前包名是否是启动者
			String currentPackageName = this.getPackageName();
			String invokerPackageName = intent.getStringExtra("packageName");
			// A missing packageName extra fails this comparison, so such intents are dropped
			// before the wake lock is taken.
			if (!currentPackageName.equals(invokerPackageName)) {
				return;
			}
			LogDispatcher.log(this, LogLevel.INFO, "TicketIntentService.onHandleIntent",
					"invokerPackageName:" + invokerPackageName 
					+ ",currentPackageName:" + currentPackageName
					+ ",action:" + action);
			
			PushWakeLock.acquire(this, "TICKET_INTENT_SERVICE_WAKE_LOCK", 30);
			if (action.equals("com.lenovo.lsf.intent.REGISTER_SERVICE")) {
				sid = intent.getStringExtra("sid");
				String packageName = intent.getStringExtra("package_name");
				String receiverName = intent.getStringExtra("receiver_name");
				// receiverName may be null and is passed on as is, while a missing sid or package
				// ends the request with only the finally block running.
				if (sid == null || packageName == null) {
					return;
				}
				this.registerService(sid, packageName, receiverName);
				PushUtil.regStatus(this,sid ,packageName, intent);
			} else if (action.equals("com.lenovo.lsf.intent.UNREGISTER_SERVICE")) {
				sid = intent.getStringExtra("sid");
				if (sid == null) {
					return;
				}
				this.unregisterService(sid);
				// The PushUtil bookkeeping runs right after submission, so it can happen before
				// the unregister task has finished or even started.
				PushUtil.unregSid(this, sid);
			} else if (action.equals("com.lenovo.lsf.intent.PACKAGE_REMOVED_SERVICE")) {
				String packageName = intent.getStringExtra("pkg");
				if (packageName == null) {
					return;
				}
				this.removePackageService(packageName);
				PushUtil.unregPkg(this, packageName);
			} else if (action.equals("com.lenovo.lsf.intent.internal.UPDATE_PT_SERVICE")) {
				this.updatePt();
			}
		} catch (Exception ex) {
			LogDispatcher.log(this, LogLevel.ERROR, "TicketIntentService.onHandleIntent",
					"Exception:" + ex.getMessage());
		} finally {
			 PushWakeLock.release(this, "TICKET_INTENT_SERVICE_WAKE_LOCK");
		}
	}

	/**
	 * Each call creates a new single-thread executor for just this task, so tasks from separate
	 * requests can run at the same time.
	 */
	private void registerService(String sid, String packageName, String receiverName) {
		Executors.newSingleThreadExecutor().execute(new RegisterTask(this, sid, packageName, receiverName));
	}

	private void unregisterService(String sid) {
		Executors.newSingleThreadExecutor().execute(new UnregisterTask(this, sid, null));
	}

	private void removePackageService(String packageName) {
		Executors.newSingleThreadExecutor().execute(new UnregisterTask(this, null, packageName));
	}

	/**
	 * Runs the refresh at most once per calendar day by formatting today as yyyy-MM-dd in the
	 * default time zone and comparing it, as a string, with the saved date. When no date has been
	 * saved yet the stored default never matches, so the refresh runs. The date is saved once the
	 * task is submitted, not when it succeeds, so a failed refresh waits until the next day.
	 */
	private void updatePt() {
		Date date = new Date(System.currentTimeMillis());
		String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
		String lastUpdatePtDate = this.getLastUpdatePtDate();
		if (!lastUpdatePtDate.equals(currentDate)) {
			LogDispatcher.log(this, LogLevel.INFO, "TicketIntentService.updatePT",
					"currentDate:" + currentDate+",lastDate:" + lastUpdatePtDate + " begin to start Update PT Task !!!");
			Executors.newSingleThreadExecutor().execute(new RefreshRegistrationsTask(this));
			this.saveLastUpdatePtDate(currentDate);
		} else {
			LogDispatcher.log(this, LogLevel.INFO, "TicketIntentService.updatePT",
					"currentDate:" + currentDate+",lastDate:" + lastUpdatePtDate + " same day, discard updatePT invoke !!!");
		}
	}

	private synchronized String getLastUpdatePtDate() {
		return this.getSharedPreferences("pt_share_preferences", Context.MODE_PRIVATE).getString("last_update_pt_date_key", "");
	}

	private synchronized void saveLastUpdatePtDate(String currentDate) {
		SharedPreferences settings = this.getSharedPreferences("pt_share_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("last_update_pt_date_key", currentDate);
		// commit writes synchronously, so the saved date is stored before the next intent is
		// handled.
		editor.commit();
	}
}
