/*
 * Takes the ticket records that arrive in a TicketMessageEvent and reports each one to the
 * application it belongs to by ordered broadcast. For each record, PushDao maps its sid to a
 * package name and a receiver name. A record with an error gets a failure broadcast. A record with
 * sid, expired and pt gets saved in the "registry" table and then a success broadcast. If
 * controlServices is set, each save is followed by a stop-all or start-all service intent, chosen
 * by whether the registry is empty. An empty record list instead sends an "UNKNOWN" failure for
 * each comma-separated sid in the package list.
 */
package com.lenovo.lsf.push.net.handler;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.db.PushDao;
import com.lenovo.lsf.push.service.PackageIntentHelper;
import com.lenovo.lsf.push.service.PushService;

import java.util.ArrayList;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class PtNotificationHandler  extends SimpleChannelUpstreamHandler{

	private Context appContext;
	/**
	 * Comma-separated sids, read only when the event carries no records.
	 */
	private String packageList;
	private boolean controlServices;
	
	public PtNotificationHandler(Context context,String packageList,boolean controlServices){
		this.appContext=context;
		this.packageList=packageList;
		this.controlServices=controlServices;
	}
	
	/**
	 * Events of other types are neither handled nor passed further upstream.
	 */
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {

		if (e instanceof TicketMessageEvent) {
			TicketMessageEvent tme = (TicketMessageEvent) e;
			ArrayList<TicketRecord> records = tme.getTickets();
			dispatchTickets(tme, appContext, records);
		}
	}
	
	
	private void dispatchTickets(TicketMessageEvent tme, Context context,
			ArrayList<TicketRecord> records) {
		PushDao dao = new PushDao(appContext);
		if (!records.isEmpty()) {

			for (TicketRecord record : records) {

				// Both lookups run before the error check, so success and failure broadcasts use
				// the same package and receiver values.
				String packageName = dao.getPackageBySid(record.sid);
				String category = dao.getReceiverBySid(record.sid);
				// A non-empty error wins even if sid, expired and pt are also present.
				if (record.error != null && !record.error.equals("")) {// no ticket
					sendFailureBroadcast(context, record,packageName,category);
					
				} else {// ticket ok

					// A record with no error but a missing field is dropped silently: no save and
					// no broadcast.
					if (record.sid != null && record.expired != null && record.pt != null) {
						saveTicketAndToggleService(context, record, packageName, category, controlServices);
						sendSuccessBroadcast(context, record, packageName,category);
					}
				}

			}
			// This is the same list the event holds, so the event is left empty after dispatch.
			records.clear();
			
		} else {// no tickets parsed, report every requested sid as failed

			if (packageList != null) {
				// For "s1,s2" two failure broadcasts go out, with sids "s1" and "s2", each with
				// error "UNKNOWN".
				String[] packs = packageList.split(",");
				if (packs != null) {
					for(int i=0;i<packs.length;i++){
						TicketRecord record=new TicketRecord();
						record.sid=packs[i];
						record.error="UNKNOWN";
						sendFailureBroadcast(context, record,dao.getPackageBySid(record.sid),dao.getReceiverBySid(record.sid));
					}
				}
			}

		}
	}

	/**
	 * Writes sid, package, receiver, expired and pt as one registry row, inserting when the sid is
	 * new and updating otherwise.
	 */
	private void saveTicketAndToggleService(Context context,
			TicketRecord record, String packageName, String category,
			boolean controlService) {
		ContentValues values = new ContentValues();
		values.put("sid", record.sid);
		values.put("package", packageName);
		values.put("receiver", category);
		values.put("expired", record.expired);
		values.put("pt", record.pt);
		PushDao dao = new PushDao(context);
		if (!dao.isExist(record.sid)) {
			dao.insert("registry", values);
		}
		else{
			dao.update("registry", values);
		}
		
		
		if(controlService){
			// Emptiness is checked after the insert or update above.
			if(dao.isEmpty()){//registry is empty
				Intent stopIntent = PushService.buildServiceIntent(appContext, "com.lenovo.lsf.intent.internal.STOP_ALL_SERVICE");
				stopIntent = PackageIntentHelper.withPackageName(appContext, stopIntent);
				appContext.startService(stopIntent);
			}
			else{
				
				//dispatch service start intent
				Intent startIntent = PushService.buildServiceIntent(appContext, "com.lenovo.lsf.intent.internal.START_ALL_SERVICE");
				startIntent = PackageIntentHelper.withPackageName(appContext, startIntent);
				appContext.startService(startIntent);
			}
		}
	}
	
	/**
	 * The intent's action is the receiver value from the registry and its category is the package
	 * name; the result, expiry and ticket go in as extras.
	 */
	private void sendSuccessBroadcast(Context context, TicketRecord record,String packageName,String category) {
		LogDispatcher.log(appContext,LogLevel.INFO,"PTNotificationHandler.sendSuccessNotificationWithReceiver","receiver:"+category);
		LogDispatcher.log(appContext,LogLevel.INFO,"PTNotificationHandler.sendSuccessNotificationWithReceiver","category:"+packageName);
		LogDispatcher.log(appContext,LogLevel.INFO,"PTNotificationHandler.sendSuccessNotificationWithReceiver","com.lenovo.lsf.device.permission.MESSAGE");
		Intent broadcastIntent = new Intent(category);
		broadcastIntent.addCategory(packageName);
		broadcastIntent.putExtra("result", "success");
		broadcastIntent.putExtra("expired", record.expired);
		broadcastIntent.putExtra("push_ticket", record.pt);
		broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);//include all stopped apps
		appContext.sendOrderedBroadcast(broadcastIntent, "com.lenovo.lsf.device.permission.MESSAGE");
	}	

	/**
	 * The required permission is built from the package name, so package "p.q" gives
	 * "p.q.permission.MESSAGE".
	 */
	private void sendFailureBroadcast(Context context, TicketRecord record,String packageName,String category) {
		LogDispatcher.log(appContext,LogLevel.INFO,"PTNotificationHandler.sendSuccessNotificationWithReceiver","receiver:"+category);
		LogDispatcher.log(appContext,LogLevel.INFO,"PTNotificationHandler.sendSuccessNotificationWithReceiver","category:"+packageName);
		LogDispatcher.log(appContext,LogLevel.INFO,"PTNotificationHandler.sendSuccessNotificationWithReceiver","com.lenovo.lsf.device.permission.MESSAGE");
		Intent broadcastIntent = new Intent(category);
		broadcastIntent.addCategory(packageName);
		broadcastIntent.putExtra("result", "fail");
		broadcastIntent.putExtra("error_code", record.error);
		broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);//include all stopped apps
		appContext.sendOrderedBroadcast(broadcastIntent, packageName + ".permission.MESSAGE");
	}
}
