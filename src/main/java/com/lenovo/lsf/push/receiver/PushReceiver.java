/*
 * Broadcast receiver that routes system and push-related intents to the push services. It handles
 * the log toggle first, then decides whether this package should act at all. When the
 * com.lenovo.lsf.device app is installed, this package is not that app, and its version is not the
 * old V4.0.0 build, nearly everything is left to that app. Otherwise it turns off an old engine if
 * one is present, and maps each action to a PushService or TicketIntentService start, or to direct
 * calls on the notification, battery-state and resource managers.
 */
package com.lenovo.lsf.push.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.lenovo.lsf.pushout.PushOutManager;
import com.lenovo.lsf.push.PushApplication;
import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.net.handler.MessageNotificationHandler;
import com.lenovo.lsf.push.service.PackageIntentHelper;
import com.lenovo.lsf.push.service.PushService;
import com.lenovo.lsf.push.service.TicketIntentService;
import com.lenovo.lsf.push.stat.DynamicDataImpl;
import com.lenovo.lsf.push.support.PushUtil;
import com.lenovo.lsf.push.ui.DisplayManager;
import com.lenovo.lsf.push.ui.ResourcesManager;

/**
 *  notice that one broadcast may be supply services
 */
public class PushReceiver extends PushReceiverAware {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returns early on null arguments or a missing action, since every branch below needs
        // both.
        if (context == null || intent == null) {
            return;
        }

        String action = intent.getAction();
        if (null == action) {
            return;
        }

        // The log toggle is handled before exitIfNeeded and the lsf checks, so it takes effect in
        // every package, whichever one does the push work.
        if ("com.lenovo.lsf.intent.LOG_CONTROL".equals(action)) {
            PushApplication.setLogEnabled(context, intent.getBooleanExtra("enablelog",
                    false));
            return;
        }

        PushApplication.exitIfNeeded(context);

        
        // hasLsf and oldDevice both come from one cached version lookup in PushReceiverAware; an
        // empty version means the app is not installed.
        boolean isLsfAPk = isCurrentPackage(context, "com.lenovo.lsf.device");
        boolean hasLsf = hasLsfInstalled(context);
        boolean oldDevice = isOldDevice(context);
        
        final String myPkg = context.getPackageName();
        LogDispatcher.log(context, LogLevel.INFO, "PushReceiver.onReceive", myPkg + " : lsfApk=" + isLsfAPk + ", lsfInstall=" + hasLsf + ", oldDevice=" + oldDevice);

        // lsf.apk is installed and this package is not lsf.apk: leave the broadcast to lsf.apk
        if (!isLsfAPk && hasLsf && !oldDevice) {
            // Only one case is still handled here: a REGISTER when the lsf app's version sorts
            // below V4.1.
            String lsfAPkVer = getLsfVersion(context);
            LogDispatcher.log(context, LogLevel.INFO, "PushReceiver.onReceive", myPkg + " : lsfAPkVer=" + lsfAPkVer);
            
            // compareTo compares the strings character by character, not numerically. V4.0.9 sorts
            // below V4.1, while V4.10 sorts above it, because it starts with V4.1 and is longer.
            if (lsfAPkVer.compareTo("V4.1") < 0 && action.equals("com.lenovo.lsf.intent.REGISTER")) {
                LogDispatcher.log(context, LogLevel.INFO, "PushReceiver.onReceive", myPkg + " : New SDK call resetPollLimit.");
                PushUtil.resetPollLimit(context, intent);
            } else {
                LogDispatcher.log(context, LogLevel.INFO, "PushReceiver.onReceive", myPkg + " : lsf device exists, ignore sdk self!");
            }
            
            // Returning here means none of the action dispatch below runs in this package.
            return;
        }

        // Runs on every broadcast that gets this far while a V4.0.0 lsf build is installed;
        // afterwards, processing continues into the dispatch below.
        if (oldDevice) {
            // stop old pushengine
            LogDispatcher.log(context, LogLevel.INFO, "PushReceiver.onReceive", "stop old pushengine !");
            Settings.System.putInt(context.getContentResolver(),
                    "push_switch", 0);

            Intent i = new Intent("android.intent.action.PUSHCONF_UPDATE");
            i.putExtra("sid", "PushService");
            i.putExtra("switch_on", false); // turn off
            // old pushengine
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in stopped
            // packages, which broadcasts otherwise skip.
            context.sendBroadcast(i);
        }

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // A missing EXTRA_NO_CONNECTIVITY defaults to false, so such a broadcast is treated as
            // coming online.
            boolean noConnectivity = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            LogDispatcher.log(context, LogLevel.INFO, "PushReceiver.onReceive", (noConnectivity ? "OFFLINE" : "ONLINE"));

            if (noConnectivity) {
                Intent offlineIntent = PushService.buildServiceIntent(context,
                        "com.lenovo.lsf.intent.OFFLINE_SERVICE");
                context.startService(PackageIntentHelper.withPackageName(context, offlineIntent));
            } else {
                Intent onlineIntent = PushService.buildServiceIntent(context,
                        "com.lenovo.lsf.intent.ONLINE_SERVICE");
                context.startService(PackageIntentHelper.withPackageName(context, onlineIntent));
                // Only the online path registers with PushOutManager, and only when PushOutManager
                // reports itself enabled.
                if (PushOutManager.isEnabled(context)) {
                    PushOutManager.register(context);
                }
            }
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Intent intentBoot = PushService.buildServiceIntent(context,
                    Intent.ACTION_BOOT_COMPLETED);
            context.startService(PackageIntentHelper.withPackageName(context, intentBoot));
        } else if (action.equals("com.lenovo.lsf.intent.SWITCH_ON_SERVICE")) {
            Intent switchonIntent = PushService.buildServiceIntent(context,
                    "com.lenovo.lsf.intent.SWITCH_ON_SERVICE");
            context.startService(PackageIntentHelper.withPackageName(context, switchonIntent));
        } else if (action.equals("com.lenovo.lsf.intent.SWITCH_OFF_SERVICE")) {
            Intent switchoffIntent = PushService.buildServiceIntent(context,
                    "com.lenovo.lsf.intent.SWITCH_OFF_SERVICE");
            context.startService(PackageIntentHelper.withPackageName(context, switchoffIntent));
        } else if (action.equals("com.lenovo.lsf.intent.REGISTER")
                || action.equals("com.lenovo.leos.push.intent.REGISTER")) {
            Intent registerIntent = TicketIntentService.buildIntent(context,
                    "com.lenovo.lsf.intent.REGISTER_SERVICE");
            // All extras of the incoming broadcast are copied, so the caller's registration data
            // reaches TicketIntentService unchanged. Both the lsf and the leos action names lead
            // here.
            registerIntent.putExtras(intent);
            context.startService(PackageIntentHelper.withPackageName(context, registerIntent));
        } else if (action.equals("com.lenovo.lsf.intent.UNREGISTER")
                || action.equals("com.lenovo.leos.push.intent.UNREGISTER")) {
            Intent unregisterIntent = TicketIntentService.buildIntent(context,
                    "com.lenovo.lsf.intent.UNREGISTER_SERVICE");
            unregisterIntent.putExtras(intent);
            context.startService(PackageIntentHelper.withPackageName(context, unregisterIntent));
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            boolean isDataRemoved = intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false);
            // EXTRA_REPLACING defaults to true, so a removal without it counts as an update and is
            // ignored unless data was removed. An update removal, with replacing true and data
            // kept, starts nothing.
            boolean isUpdated = intent.getBooleanExtra(Intent.EXTRA_REPLACING, true);
            if (!isUpdated || isDataRemoved) {
                // getSchemeSpecificPart turns the data package:com.example.app into
                // com.example.app.
                String packageName = intent.getData().getSchemeSpecificPart();
                Intent packageRemoved = TicketIntentService.buildIntent(context,
                        "com.lenovo.lsf.intent.PACKAGE_REMOVED_SERVICE");
                packageRemoved.putExtra("pkg", packageName);
                context.startService(PackageIntentHelper.withPackageName(context, packageRemoved));
            }
        } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            DynamicDataImpl.getInstance(context).setBatteryState(true);
        } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            DynamicDataImpl.getInstance(context).setBatteryState(false);
        } else if(action.equals(Intent.ACTION_PACKAGE_ADDED)
        		||action.equals(Intent.ACTION_PACKAGE_REPLACED)){
    		// The data string starts with package:, so cutting off that prefix leaves the package
    		// name. The service action becomes the broadcast action, a colon and that name, e.g.
    		// android.intent.action.PACKAGE_ADDED:com.example.app.
    		String packageName = intent.getDataString().substring("package:".length());
    		LogDispatcher.log(context, LogLevel.INFO, "PushReceiver.onReceive", 
    				"intent.getDataString:"+intent.getDataString()+" | packageName:"+packageName);
    		context.startService(PackageIntentHelper.withPackageName(context, PushService.buildServiceIntent(context, action+":"+packageName)));

    	}else if(action.equals(Intent.ACTION_SCREEN_ON)){
    		// screen on needs no handling
    	}else if(action.equals("com.lenovo.lsf.intent.PUSH_TEST_MESSAGE")){
    		MessageNotificationHandler notificationHandler = MessageNotificationHandler.getInstance(context);
    		String json=null;
    		// Only a non-null body extra is shown, and it is passed unchanged to showNotification.
    		if((json=intent.getStringExtra("body"))!=null){
    			notificationHandler.showNotification(json);
    		}
    		
    	}else if(action.equals("com.lenovo.lsf.intent.CLEAR_NOTIF")){
    		Intent registerIntent = PushService.buildServiceIntent(context, "com.lenovo.lsf.intent.CLEAR_NOTIF");
			context.startService(PackageIntentHelper.withPackageName(context, registerIntent));
    	} else if (action.endsWith("com.lenovo.lsf.intent.CANCEL_NOTIFICATION")) {
			// This action is matched with endsWith, so any action ending with this text is
			// accepted. A missing messageFBID extra reaches cancelNotification as null.
			String fbid = intent.getStringExtra("messageFBID");
			DisplayManager dm = DisplayManager.getInstance(context);
			dm.cancelNotification(fbid);
		}else if(action.endsWith("com.lenovo.lsf.intent.ACTIVE_APP")){
			// Also matched with endsWith. active defaults to true when absent, and the stored
			// notifyTag is replaced only when the activeIcon extra is present.
			boolean enabled  =intent.getBooleanExtra("active", true );
			String notifyTag = intent.getStringExtra("activeIcon");
			LogDispatcher.log(context, LogLevel.INFO, "PushReceiver.onReceive", "active: "+enabled+"|activeIcon: "+notifyTag);
			ResourcesManager.getInstance(context).enabled=enabled;
			if(notifyTag!=null){
				ResourcesManager.getInstance(context).notifyTag = notifyTag;
			}
		}
    }
}
