/*
 * Handles notification taps and notification statistics one intent at a time on the IntentService
 * worker thread. For a tap it records a click feedback and then opens the message. A
 * messageintenturi is shown in DisplayActivity; otherwise the parsed intenturi is delivered as an
 * activity, a service or a broadcast according to eventtype. A stat intent records a display or a
 * click for its message ID, and intents from any other package are ignored.
 */
package com.lenovo.lsf.push.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.receiver.PushReceiverAware;
import com.lenovo.lsf.push.stat.FeedBackDataImpl;
import com.lenovo.lsf.push.ui.DisplayActivity;

import java.net.URISyntaxException;

public class SysMessageIntentService extends IntentService {

	/**
	 * A constructor is required, and must call the super
	 * {@link android.app.IntentService#IntentService(String)} constructor with
	 * a name for the worker thread.
	 */
	public SysMessageIntentService() {
		super("SysMessageIntentService");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	public static Intent buildIntent(Context context, String action){
		if (PushReceiverAware.isCurrentPackage(context, "com.lenovo.lsf.device")) {
			return new Intent(action, null, context, SysMessageIntentService.class);
		}else {
			return new Intent(action, null, context, SysMessageIntentService.class);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String invokerPkgName = intent.getStringExtra("packageName");

			if (this.getPackageName().equals(invokerPkgName)) {
				if (action.equals("com.lenovo.leos.push.intent.SYS_NOTIFICATION")) {
					String intentUri = intent.getStringExtra("intenturi");
					String eventtype = intent.getStringExtra("eventtype");
					String msgId = intent.getStringExtra("messagefbid");
					String title = intent.getStringExtra("title");
					String netMode = intent.getStringExtra("netmode");

					// The click is recorded before any URI is parsed, so it counts even when
					// opening the message fails afterwards.
					FeedBackDataImpl.getInstance(this).clickMessages(msgId);

					try {
						

						 String msgIntentUri = intent.getStringExtra("messageintenturi");
						 Log.d("SysMessageIntentService", "show new version msg..msgIntentUri >> " + msgIntentUri);
						 if(!TextUtils.isEmpty(msgIntentUri)){
							 // The parsed intent keeps its own extras: a title already inside it
							 // wins over the notification title, while messagefbid and netmode are
							 // always overwritten. The explicit class sends it to DisplayActivity
							 // whatever component the URI named.
							 Intent msgIntent = Intent.parseUri(msgIntentUri, Intent.URI_INTENT_SCHEME);
							 msgIntent.putExtra("messagefbid", msgId);
							 if(msgIntent.getStringExtra("title") == null){
								 msgIntent.putExtra("title", title);
							 }
							 msgIntent.putExtra("netmode", netMode);
							 msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							 msgIntent.setClass(this, DisplayActivity.class);
							 startActivity(msgIntent);
							 
						 }else{
							Intent serviceIntent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
							serviceIntent.putExtra("messagefbid", msgId);
							if ("Activity".equals(eventtype)) {
								// NEW_TASK is needed to start an activity from a service context;
								// an eventtype other than the three handled values delivers
								// nothing.
								serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								this.startActivity(serviceIntent);
							} else if ("Service".equals(eventtype)) {
								this.startService(serviceIntent);
							} else if ("Broadcast".equals(eventtype)) {
								
								// Lets receivers in packages that are in the stopped state also
								// get the broadcast.
								serviceIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
								this.sendBroadcast(serviceIntent);
							}
						} 

					} catch (URISyntaxException ex) {
						ex.printStackTrace();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (action.equals("com.lenovo.leos.push.intent.SYS_NOTIFICATION_STAT")) {
					String statType = intent.getStringExtra("statType");
					String messageFBID = intent.getStringExtra("messageFBID");
					LogDispatcher.log(this, LogLevel.INFO, "SysMessageIntentService.onHandleIntent", "statType:" + statType + "|messageFBID:" + messageFBID);
					// statType matches case-insensitively; any other value is only logged.
					if ("display".equalsIgnoreCase(statType)) {
						FeedBackDataImpl.getInstance(this).displayMessages(messageFBID);
					} else if ("click".equalsIgnoreCase(statType)) {
						FeedBackDataImpl.getInstance(this).clickMessages(messageFBID);
					}
				}
			}
		}
	}
}
