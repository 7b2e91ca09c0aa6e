/*
 * Posts the notifications of system messages and the install-done reminder through the
 * NotificationManager, from one process-wide instance. Every notification uses the message's
 * feedback id as its tag and 0 as its id. A later notification with the same id therefore replaces
 * the earlier one, and cancelNotification removes it. The shared static insistentNotifIds set is
 * filled by showNotification and emptied by cancelNotification.
 */
package com.lenovo.lsf.push.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lenovo.lsf.push.service.PackageIntentHelper;
import com.lenovo.lsf.push.service.SysMessageIntentService;
import com.lenovo.lsf.push.stat.FeedBackDataImpl;

import java.util.HashSet;
import java.util.Set;

/** Posts and cancels the notifications of system messages; each is tagged with its message id. */
public class DisplayManager {
	/** Ids of shown messages that stay until the user acts on them. */
	public static Set<String> insistentNotifIds = new HashSet<String>();
	private static DisplayManager instance;
	private final Context context;

	private DisplayManager(Context context) {
		// Holding the application context lets the singleton outlive the caller's activity or
		// service.
		this.context = context.getApplicationContext();
	}

	public static synchronized DisplayManager getInstance(Context context) {
		if (instance == null) {
			instance = new DisplayManager(context);
		}
		return instance;
	}

	public static int getResourceId(Context context, String packageName, String type, String name) {
		// Resolves a resource by name at runtime; getIdentifier returns 0 when no such resource
		// exists.
		return context.getResources().getIdentifier(name, type, packageName);
	}

	/** Shows the message; a tap goes to SysMessageIntentService, which opens what the message names. */
	void showNotification(PushMessage message) {
		Intent intent = PackageIntentHelper.withPackageName(context,
				SysMessageIntentService.buildIntent(context, "com.lenovo.leos.push.intent.SYS_NOTIFICATION"));
		intent.putExtra("intenturi", message.intentUri);
		intent.putExtra("eventtype", message.eventType);
		intent.putExtra("messagefbid", message.feedbackId);
		intent.putExtra("title", message.notificationTitle);
		if (message.show != null) {
			intent.putExtra("messageintenturi", message.show.messageIntentUri);
			intent.putExtra("netmode", message.show.conditions == null ? null : message.show.conditions.netModes);
		}
		// The feedback id's hash is the request code, so each message keeps its own PendingIntent,
		// and FLAG_UPDATE_CURRENT replaces the extras when a message is posted again. Messages
		// without an id all share request code 0.
		PendingIntent pending = PendingIntent.getService(context, message.feedbackId == null ? 0
				: message.feedbackId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The small icon is found as a drawable in the host package under the name held in
		// ResourcesManager's notifyTag.
		int icon = getResourceId(context, context.getPackageName(), "drawable",
				ResourcesManager.getInstance(context).notifyTag);
		Notification notification = new Notification.Builder(context).setSmallIcon(icon)
				.setContentTitle(message.notificationTitle).setContentText(message.notificationContent)
				.setContentIntent(pending).setAutoCancel(true).getNotification();
		if ("insistent".equalsIgnoreCase(message.notificationFlag)) {
			// FLAG_INSISTENT repeats the sound until the user responds, and FLAG_NO_CLEAR keeps a
			// bulk clear from removing it.
			notification.flags |= Notification.FLAG_INSISTENT | Notification.FLAG_NO_CLEAR;
			insistentNotifIds.add(message.feedbackId);
		}
		notificationManager().notify(message.feedbackId, 0, notification);
	}

	public void cancelNotification(String messageFBID) {
		insistentNotifIds.remove(messageFBID);
		notificationManager().cancel(messageFBID, 0);
	}

	/** Tells the user that the app a message installed is ready, and records that this was shown. */
	public void remindInstallSuccess(Context context, String packageName, String messageFBID) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// An app with no launcher activity gets neither a reminder nor a display record.
		if (launch == null) {
			return;
		}
		PendingIntent pending = PendingIntent.getActivity(context, packageName.hashCode(), launch,
				PendingIntent.FLAG_UPDATE_CURRENT);
		CharSequence label = packageName;
		// The package name stays as the title when its label cannot be read.
		try {
			label = context.getPackageManager().getApplicationLabel(
					context.getPackageManager().getApplicationInfo(packageName, 0));
		} catch (Exception e) {
		}
		Notification notification = new Notification.Builder(context).setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(label).setContentIntent(pending).setAutoCancel(true).getNotification();
		notificationManager().notify(messageFBID, 0, notification);
		FeedBackDataImpl.getInstance(context).displayMessages(messageFBID);
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
