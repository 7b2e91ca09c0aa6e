/*
 * Holds a ticket's realm, name, value and time-to-live. A Ticket is built either from a server XML
 * reply by parseXml or from SharedPreferences by load, and written back by save. Each ticket kind
 * lives in its own preferences file, which is cleared before every save. TimeToLive reads and
 * writes its own entries through the editor and preferences it is given.
 */
package com.lenovo.lsf.push.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lenovo.lsf.device.TimeToLive;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Ticket {
	private String name = null;
	private String value = null;
	private TimeToLive ttl = null;
	private String realm = null;

	private Ticket() {}

	public void setTtl(TimeToLive ttl) {
		this.ttl = ttl;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public boolean isValid() {
		if (ttl != null) {
			return ttl.isExpired();
		}
		return false;
	}

	/**
	 * Element names are matched case-insensitively. The Realm, Name, Value and TTL children of
	 * each TicketInfo element set the fields, so a later TicketInfo overrides an earlier one.
	 * Other elements are skipped.
	 */
	public static Ticket parseXml(String xml) {
		Ticket ticket = new Ticket();

		StringReader reader = new StringReader(xml);
		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);

			XmlPullParser xmlPullParser = factory.newPullParser();
			xmlPullParser.setInput(reader);

			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equalsIgnoreCase("TicketInfo")) {
					while (eventType != XmlPullParser.END_TAG || !xmlPullParser.getName().equalsIgnoreCase("TicketInfo")) {
						eventType = xmlPullParser.next();
						if (eventType == XmlPullParser.START_TAG) {
							if (xmlPullParser.getName().equalsIgnoreCase("Realm")) {
								ticket.setRealm(xmlPullParser.nextText());
							} else if (!xmlPullParser.getName().equalsIgnoreCase("Name")) {
								if (xmlPullParser.getName().equalsIgnoreCase("Value")) {
									ticket.setValue(xmlPullParser.nextText());
								} else if (xmlPullParser.getName().equalsIgnoreCase("TTL")) {
									// TTL text is parsed as an int; non-numeric text throws
									// NumberFormatException, which is not caught here.
									ticket.setTtl(new TimeToLive(Integer.parseInt(xmlPullParser.nextText())));
								}
							}else {
								ticket.setName(xmlPullParser.nextText());
							}
						}
					}
				}

				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			Log.e("Ticket","Failed to parse:"+xml);
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ticket;
	}

	public String getValue() {
		return value;
	}

	public void save(Context context, String preferencesName) {
		SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		// Clearing first drops keys such as an old TTL when the new ticket has none.
		editor.clear();
		editor.putString("Name", name);
		editor.putString("Value", value);
		editor.putString("Realm", realm);
		if(ttl != null){
			ttl.save(editor);
		}
		// commit writes synchronously, so the ticket is on disk before save returns.
		editor.commit();
	}

	public static Ticket load(Context context, String preferencesName) {
		SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		Ticket ticket = null;
		String name = preferences.getString("Name", null);
		// A missing Name means no ticket was saved, and null is returned; other missing fields
		// load as empty strings.
		if (name != null) {
			ticket = new Ticket();
			ticket.setName(preferences.getString("Name", ""));
			ticket.setValue(preferences.getString("Value", ""));
			ticket.setRealm(preferences.getString("Realm", ""));
			ticket.setTtl(TimeToLive.load(preferences));
		}
		return ticket;
	}

	@Override
	public String toString(){
		String ttlStr = "null";
		if(ttl != null){
			ttlStr = ttl.toString();
		}
		// For example, realm "r", name "n", value "v" and no TTL print as "r:n=v:null".
		return realm+":"+name +"="+ value+":"+ttlStr;
	}
}
