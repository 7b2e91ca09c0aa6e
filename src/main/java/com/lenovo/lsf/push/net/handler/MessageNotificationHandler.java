/*
 * Takes polled push messages from the Netty pipeline and acts on each by its sid: two fixed system
 * sids carry a notification body, decoded from Base64 or decrypted with a built-in RSA public key
 * and handed to DisplayTrigger, while any other sid is broadcast to a receiving app. The broadcast
 * target comes from PushDao registrations when the sid is known, otherwise from the sid itself.
 * parseMessages separately turns XML message configuration into PushMessage objects, building
 * nested show, pre-download and condition objects as their tags open and attaching them as they
 * close.
 */
package com.lenovo.lsf.push.net.handler;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.lenovo.lsf.push.db.PushDao;
import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.support.RsaUtils;
import com.lenovo.lsf.push.ui.DisplayTrigger;
import com.lenovo.lsf.push.ui.PreDownload;
import com.lenovo.lsf.push.ui.MessageShow;
import com.lenovo.lsf.push.ui.PushMessage;
import com.lenovo.lsf.push.ui.MessageConditions;
import com.lenovo.lsf.push.ui.GeoAreaCondition;
import com.lenovo.lsf.push.ui.PreInstallCondition;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MessageNotificationHandler extends SimpleChannelUpstreamHandler {
	private Context context;
	/**
	 * Shared by getInstance; it keeps the Context of the first caller, since later calls return
	 * the same object whatever context they pass.
	 */
	private static MessageNotificationHandler instance;

	public MessageNotificationHandler(Context context) {
		this.context = context;
	}


	public static MessageNotificationHandler getInstance(Context context) {
		LogDispatcher.log(context, LogLevel.INFO, "MessageNotificationHandler",
                "instance>>>>" + instance);
		if (instance == null) {
			instance = new MessageNotificationHandler(context);
		}
		return instance;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		try {
			// Only a PollMessageEvent carries messages; other events are ignored and, because
			// super is not called, not sent further upstream. Exceptions from handling are logged
			// at INFO and not rethrown.
			if ((e instanceof PollMessageEvent)) {
				ArrayList messages = ((PollMessageEvent) e).getMessages();
				handleMessages(messages);
			}
		} catch (Exception ex) {
			LogDispatcher.log(context, LogLevel.INFO,
					"MessageNotificationHandler.messageReceived",
					ex.getMessage());
		}
	}

	private void handleMessages(
			ArrayList<PollMessage> messages
	) {
		for (PollMessage msg : messages) {
			if (msg.sid.equals("rsys100")) {
				// Base64-encoded system message
				String data = null;
				try {
					// If decoding fails, data stays null and showNotification below ignores it.
					data = new String(Base64.decode(msg.body, Base64.DEFAULT),"UTF-8");
					LogDispatcher.log(context, LogLevel.INFO, "MessageNotificationHandler.showSystemNotification", "Body Base64 Decode:" + data);
				} catch (UnsupportedEncodingException ex) {
					LogDispatcher.log(context, LogLevel.ERROR, "MessageNotificationHandler.showSystemNotification", "Body Base64 Decode Error:" + ex.getMessage());
				} catch (Exception ex) {
					LogDispatcher.log(context, LogLevel.ERROR, "MessageNotificationHandler.showSystemNotification", "Body Base64 Decode Error:" + ex.getMessage());
				}
				showNotification(data);
			} else if (msg.sid.equals("rsys101")) {
				// RSA-encrypted system message
				String data = null;
				try {
					// The key string is passed unchanged to RsaUtils; on any failure data stays
					// null and no notification is shown.
					data = RsaUtils
							.decryptByPublicKey(
									"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAJLzBpCJiZF79j3xfX9W5OwU7CRUlhs_IjvBcDPHSxeJAQogKnPHfG4Pa7iNX8trRKitZKHHDwNW0b_pWyFqSvMCAwEAAQ",
									msg.body);
					LogDispatcher.log(context, LogLevel.INFO, "MessageNotificationHandler.showSystemNotification", "Body RSA decode:" + data);
				}catch (Exception ex) {
					LogDispatcher.log(context, LogLevel.ERROR, "MessageNotificationHandler.showSystemNotification", "Body RSA Decode Error:" + ex.getMessage());
				}

				showNotification(data);
			}else {
				dispatchBroadcast(msg);
			}
		}
		// Empties the caller's list once every message is handled, so a reused list starts empty.
		messages.clear();
	}

	/**
	 * Null or empty bodies are dropped; others are queued on DisplayTrigger's shared instance.
	 */
	public void showNotification(String body) {

		if (body != null && !body.equals("")) {
			Log.d("processtest", ">>>>> process pid="
					+ android.os.Process.myPid());
			DisplayTrigger.getInstance(context).addNewMsg(body);
		}
	}

	/**
	 * Pull-parses the XML in one pass, keeping the currently open element objects in local
	 * variables; tag names match ignoring case and unknown tags are skipped. Returns an empty list
	 * if the parser cannot be created or given input; later parse errors propagate as
	 * XmlPullParserException or IOException.
	 */
	public static ArrayList parseMessages(String configData)throws IOException, XmlPullParserException {
		ByteArrayInputStream inputStream = null;
		try{
			inputStream = new ByteArrayInputStream(configData.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
		ArrayList messages = new ArrayList();
		XmlPullParser p;
		int eventType;
		PushMessage pushMessage = null;
		PreDownload preDownload = null;
		MessageShow messageShow = null;
		MessageConditions conditions = null;
		PreInstallCondition preInstall = null;
		GeoAreaCondition geoArea = null;
		try {
			XmlPullParserFactory x = XmlPullParserFactory.newInstance();
			x.setNamespaceAware(true);
			p = x.newPullParser();
			p.setInput(inputStream, "UTF-8");

			eventType = p.getEventType();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return messages;
		}
		// getName is null for text events, but name is only read inside the START_TAG and END_TAG
		// branches.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = p.getName();

			if (eventType == XmlPullParser.START_TAG) {
				if (name.equalsIgnoreCase("SysMessage")) {
					// Each SysMessage is added to the result as soon as it opens, so fields set
					// afterwards fill the object already in the list.
					pushMessage = new PushMessage();
					messages.add(pushMessage);
				} else if (name.equalsIgnoreCase("MessageFBID")) {
					// nextText reads the element's text and stops on its END_TAG, so that END_TAG
					// never reaches the END_TAG branch below.
					pushMessage.feedbackId = p.nextText().trim();
				} else if (name.equalsIgnoreCase("NotifTitle")) {
					pushMessage.notificationTitle = p.nextText();
				} else if (name.equalsIgnoreCase("NotifContent")) {
					pushMessage.notificationContent = p.nextText();
				} else if (name.equalsIgnoreCase("NotifFlag")) {
					pushMessage.notificationFlag = p.nextText().trim();
				} else if (name.equalsIgnoreCase("NotifVisib")) {
					pushMessage.notificationVisible = Boolean.parseBoolean(p.nextText()
							.trim());
				} else if (name.equalsIgnoreCase("EveType")) {
					pushMessage.eventType = p.nextText().trim();

				} else if (name.equalsIgnoreCase("IntentURI")) {
					pushMessage.intentUri = p.nextText().trim();
				}  else if (name.equalsIgnoreCase("Show")) {
					messageShow = new MessageShow();
				} else if (name.equalsIgnoreCase("MessageIntentURI")) {
					if (messageShow != null){
						messageShow.messageIntentUri = p.nextText().trim();
					}

				} else if (name.equalsIgnoreCase("PreDownload")) {
					preDownload = new PreDownload();
					// Reads the url attribute with no namespace; a missing attribute leaves url
					// null.
					preDownload.url = p.getAttributeValue(null,
							"url");

				} else if (name.equalsIgnoreCase("Conditions")) {
					// A Conditions block belongs to whichever of preDownload or messageShow is
					// open; it is attached at its closing tag, which must come before the
					// enclosing PreDownload or Show closes.
					conditions = new MessageConditions();
				} else if (name.equalsIgnoreCase("NetModes")) {
					if (conditions != null){
						conditions.netModes = p.nextText().trim();

					}
				} else if (name.equalsIgnoreCase("RangeBegin")) {
					if (conditions != null){
						conditions.rangeBegin = p.nextText().trim();
					}

				} else if (name.equalsIgnoreCase("RangeEnd")) {
					if (conditions != null) {
						conditions.rangeEnd = p.nextText().trim();
					}
				} else if (name.equalsIgnoreCase("PreInstalls")) {
					if (conditions != null) {
						conditions.preInstalls = new ArrayList();
					}
				} else if (name.equalsIgnoreCase("PreInstall")) {
					preInstall = new PreInstallCondition();
					// parseBoolean gives true only for "true" in any case, so a missing include
					// attribute gives false.
					preInstall.include = Boolean.parseBoolean(p.getAttributeValue(null, "include"));
					// A PreInstall outside a PreInstalls list is still parsed but not kept.
					if (conditions != null && conditions.preInstalls != null) {
						conditions.preInstalls.add(preInstall);
					}
				} else if (name.equalsIgnoreCase("PkgName")) {
					if (preInstall != null) {
						preInstall.packageName = p.nextText().trim();
					}
				} else if (name.equalsIgnoreCase("VerCodeBegin")) {
					if (preInstall != null) {
						preInstall.versionCodeBegin = p.nextText().trim();
					}
				} else if (name.equalsIgnoreCase("VerCodeEnd")) {
					if (preInstall != null) {
						preInstall.versionCodeEnd = p.nextText().trim();
					}
				} else if (name.equalsIgnoreCase("GeoAreas")) {
					if (conditions != null) {
						conditions.geoAreas = new ArrayList();
					}
				} else if (name.equalsIgnoreCase("GeoArea")) {
					geoArea = new GeoAreaCondition();
					geoArea.include = Boolean.parseBoolean(p.getAttributeValue(null,
							"include"));
					if (conditions != null && conditions.geoAreas != null) {
						conditions.geoAreas.add(geoArea);
					}
				} else if (name.equalsIgnoreCase("Longitude")) {
					if (geoArea != null) {
						geoArea.longitude = p.nextText().trim();
					}
				} else if (name.equalsIgnoreCase("Latitude")) {
					if (geoArea != null) {
						geoArea.latitude = p.nextText().trim();
					}
				} else if (name.equalsIgnoreCase("GeoRange")) {
					if (geoArea != null) {
						geoArea.geoRange = p.nextText().trim();
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// Closing PreDownload or Show moves the built object onto the current message and
				// clears the local, so a later block starts fresh.
				if (name.equalsIgnoreCase("PreDownload")) {
					if (preDownload != null) {
						pushMessage.preDownload = preDownload;
						preDownload = null;
					}
				} else if (name.equalsIgnoreCase("Show")) {
					if (messageShow != null) {
						pushMessage.show = messageShow;
						messageShow = null;
					}
				} else if (name.equalsIgnoreCase("Conditions")) {
					// preDownload is checked first, so if both blocks are open the conditions go
					// to the pre-download; the local is cleared either way.
					if (preDownload != null) {
						preDownload.conditions = conditions;
					}else if (messageShow != null) {
						messageShow.conditions = conditions;
					}
					conditions = null;
				} else if (name.equalsIgnoreCase("SysMessage")) {
					if (pushMessage != null) {
						// Clearing pushMessage ends the current message; its fields stay in the
						// list entry.
						pushMessage = null;
					}
				}
			}
			eventType = p.next();
		}

		return messages;
	}

	/**
	 * A registered sid sends an ordered broadcast to the stored receiver action, with the stored
	 * package as category; an unregistered sid starting with "r" broadcasts with the sid itself as
	 * action, e.g. sid "rabc" gives action "rabc"; any other sid is only logged. Both broadcasts
	 * require receivers to hold the MESSAGE permission and also reach stopped packages.
	 */
	private void dispatchBroadcast(PollMessage msg) {
		PushDao pushDao = new PushDao(context);
		if (pushDao.isExist(msg.sid)) {
			String packageName = pushDao.getPackageBySid(msg.sid);
			String receiver = pushDao.getReceiverBySid(msg.sid);
			LogDispatcher.log(context, LogLevel.INFO,
					"PTNotificationHandler.sendSuccessNotificationWithReceiver",
					"receiver:" + msg.sid);
			LogDispatcher.log(context, LogLevel.INFO,
					"PTNotificationHandler.sendSuccessNotificationWithReceiver",
					"category:" + packageName);
			LogDispatcher.log(context, LogLevel.INFO,
					"PTNotificationHandler.sendSuccessNotificationWithReceiver",
					"com.lenovo.lsf.device.permission.MESSAGE");
			Intent intent = new Intent(receiver);
			intent.putExtra("body", msg.body);
			intent.addCategory(packageName);
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			// Ordered, so receivers get the intent one at a time by priority.
			context.sendOrderedBroadcast(intent, "com.lenovo.lsf.device.permission.MESSAGE");
		}
		else if (msg.sid.startsWith("r")) {
			Intent intent = new Intent(msg.sid);
			intent.putExtra("body", msg.body);
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			context.sendBroadcast(intent, "com.lenovo.lsf.device.permission.MESSAGE");
		}
		LogDispatcher.log(context, LogLevel.INFO, "notifyPushApp", "sid:"
				+ msg.sid + ", body:" + msg.body);
	}
}
