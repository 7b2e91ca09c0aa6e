/*
 * Runs push-service commands one after another: enqueueCommand only adds to an unbounded queue,
 * and run takes one command at a time, dispatches it by action string through executeCommand, then
 * pauses 500 ms. Each handler drives the shared PushController or starts the ticket-update,
 * start-all or stop-all service intents. A failing command is logged and the loop moves on; only
 * an interrupt ends it.
 */
package com.lenovo.lsf.push.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.stat.AbstractData;
import com.lenovo.lsf.push.ui.DisplayManager;
import com.lenovo.lsf.push.ui.DisplayTrigger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CommandQueueThread extends PushServiceStub implements Runnable {

	PushService context;
	/**
	 * Raw queue of Command objects; since it is an unbounded LinkedBlockingQueue, offer never
	 * rejects a command for lack of capacity.
	 */
	BlockingQueue commandQueue;
	final PushService pushService;
	PushController controller;

	/**
	 * Both arguments are PushService: pushService is stored in each Command and used for settings
	 * and UI, while context is used for logging, intents and system services.
	 */
	public CommandQueueThread(PushService pushService, PushService context) {
		commandQueue = new LinkedBlockingQueue<Command>();
		this.pushService = pushService;
		this.context = context;
		// One controller is fetched here and shared by every handler below.
		controller = PollManagerProvider.getInstance(context);
	}

	/**
	 * Only queues the command; it runs later, in arrival order, on the thread executing run.
	 */
	@Override
	public synchronized void enqueueCommand(String action, int requestCode) {
		Command command = new Command(pushService, action, requestCode);
		LogDispatcher.log(context, LogLevel.INFO, "PushServiceImpl.onStartCommand", "Add New Command{action:" + action + ",requestCode:" + requestCode + "}");
		commandQueue.offer(command);
	}

	@Override
	public void onOnline() {
		// The stored last poll time in system settings is zeroed and the fail count reset before
		// polling restarts.
		Settings.System.putLong(pushService.getContentResolver(), "last_poll_time", 0);
		controller.resetPollFailCount();
		controller.startPolling();
		pushService.pushUiManager.onOnline();
	}

	@Override
	public void onOffline() {
		controller.resetPollFailCount();
		controller.stopPolling();
	}

	@Override
	public void onSwitchOn() {
		controller.enableSwitch();
		// The ticket-update service is started before the fail count is reset and an immediate
		// poll is requested.
		Intent startIntentTicketUpdate = TicketIntentService.buildIntent(context, "com.lenovo.lsf.intent.internal.UPDATE_PT_SERVICE");
		Intent startIntent = PackageIntentHelper.withPackageName(context, startIntentTicketUpdate);
		context.startService(startIntent);
		controller.resetPollFailCount();
		controller.pollNow();
	}

	@Override
	public void onSwitchOff() {
		controller.disableSwitch();
		controller.resetPollFailCount();
		// Stopping goes through a STOP_ALL_SERVICE intent to the service rather than a direct
		// onStopAll call.
		Intent startIntent = PushService.buildServiceIntent(context, "com.lenovo.lsf.intent.internal.STOP_ALL_SERVICE");
		startIntent = PackageIntentHelper.withPackageName(context, startIntent);
		context.startService(startIntent);
	}

	@Override
	public void onPoll() {
		controller.pollNow();
	}

	@Override
	public void cleanDayPollFlag() {
		controller.resetDayPollCount();
	}

	@Override
	public void onUdpAvailable() {
		controller.activatePoll();
	}

	@Override
	public void onUdpUnavailable() {
		controller.deactivatePoll();
	}

	@Override
	public void onStartAll() {
		Intent startIntentTicketUpdate = TicketIntentService.buildIntent(context, "com.lenovo.lsf.intent.internal.UPDATE_PT_SERVICE");
		Intent startIntent = PackageIntentHelper.withPackageName(context, startIntentTicketUpdate);
		context.startService(startIntent);

		controller.pollNow();
	}

	@Override
	public void onStopAll() {
		controller.shutdown();
		LogDispatcher.log(context, LogLevel.INFO, "PushService.stopAll", "Push Service stop");
		context.stopSelf();
	}

	@Override
	public void onAlarmTimer(int requestCode) {
		controller.onAlarmExpired(requestCode);
	}

	@Override
	public void run() {
		try {
			while (true) {
				Command command = (Command) commandQueue.take();
				String action = command.getAction();
				int requestCode = command.getRequestCode();
				LogDispatcher.log(context, LogLevel.INFO, "PushServiceImpl.run", "Get Command From CommandQueue, Begin To Do Command{action:" + action
						+ ",requestCode:" + requestCode + "} ");
				executeCommand(command);
				// Commands arriving during this pause wait in the queue; an interrupt here also
				// ends the loop.
				Thread.sleep(500);
			}

		} catch (InterruptedException e) {
			// interruption ends the command loop
		}
	}

	/**
	 * Dispatches by exact action match, except package added or replaced, which match by prefix;
	 * unmatched actions do nothing. Any exception, including the NullPointerException a null
	 * action causes, is logged so run keeps looping.
	 */
	private void executeCommand(Command command) {
		String action = command.getAction();
		int requestCode = command.getRequestCode();
		try {
			if (action.equals("com.lenovo.lsf.intent.ONLINE_SERVICE")) {
				onOnline();
			} else if (action.equals("com.lenovo.lsf.intent.OFFLINE_SERVICE")) {
				onOffline();
			} else if (action.equals("com.lenovo.lsf.intent.SWITCH_ON_SERVICE")) {
				onSwitchOn();
			} else if (action.equals("com.lenovo.lsf.intent.SWITCH_OFF_SERVICE")) {
				onSwitchOff();
			} else if (action.equals("com.lenovo.lsf.intent.internal.POLL_SERVICE")) {
				onPoll();
			} else if (action.equals("com.lenovo.lsf.intent.internal.START_ALL_SERVICE")) {
				onStartAll();
			} else if (action.equals("com.lenovo.lsf.intent.internal.STOP_ALL_SERVICE")) {
				// The expected-stop flag is set before onStopAll reaches stopSelf.
				pushService.setExpectedStop(true);
				onStopAll();
			} else if (action.equals("com.lenovo.lsf.intent.internal.UDP_AVAILABLE_SERVICE")) {
				onUdpAvailable();
			} else if (action.equals("com.lenovo.lsf.intent.internal.UDP_UNAVAILABLE_SERVICE")) {
				onUdpUnavailable();
			} else if (action.equals("com.lenovo.lsf.intent.internal.ALARM_TIMER_SERVICE")) {
				LogDispatcher.log(context, LogLevel.INFO, "PushService.onStartCommand", "requestCode:" + requestCode);
				// Only the display alarm code also reaches the UI manager; the controller gets
				// every alarm code.
				if (requestCode == DisplayTrigger.ALARM_REQUEST_CODE) {
					pushService.pushUiManager.onAlarmTimer();
				}
				onAlarmTimer(requestCode);
			} else if (action.equals("com.lenovo.lsf.intent.internal.DAY_POLL_FLAG_CLEAN")) {
				cleanDayPollFlag();
			} else if (action.equals("com.lenovo.lsf.intent.CLEAR_NOTIF")) {
				// Notifications are cancelled only when no insistent notification ids are
				// recorded; cache files are cleared either way.
				if (DisplayManager.insistentNotifIds == null || DisplayManager.insistentNotifIds.isEmpty()) {
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancelAll();
					LogDispatcher.log(context, LogLevel.ERROR, "PushServiceImpl.doCommand", "clear notifis after action:" + action);
				}
				pushService.clearCacheFiles();
			} else if (action.startsWith(Intent.ACTION_PACKAGE_ADDED) || action.startsWith(Intent.ACTION_PACKAGE_REPLACED)) {
				// The package name is the text after the first colon, e.g.
				// "android.intent.action.PACKAGE_ADDED:com.example.app" gives "com.example.app";
				// with no colon, indexOf returns -1 and the whole action is kept.
				String pkgName = action.substring(action.indexOf(":") + 1, action.length());
				LogDispatcher.log(context, LogLevel.ERROR, "PushServiceImpl.doCommand", "action:" + action + ",pkgName:" + pkgName);
				AbstractData.addAppInstall(context, pkgName, "Success", "000");
			} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				// After boot every notification is cancelled, without the insistent-id check used
				// for CLEAR_NOTIF.
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
				LogDispatcher.log(context, LogLevel.ERROR, "PushServiceImpl.doCommand", "clear notifis after action:" + action);
			}
		} catch (Exception e) {
			LogDispatcher.log(context, LogLevel.ERROR, "PushServiceImpl.doCommand", "Do Command{action:" + action + ",requestCode:" + requestCode
					+ "} Exception:" + e.getMessage());
		}
	}
}
