/*
 * Hands out a service-ticket value for one realm, caching tickets in SharedPreferences and
 * refreshing them over HTTP. A service ticket is fetched with a ticket-granting ticket, and that
 * ticket is fetched with the PID and password from PidManager. A static lock serializes refreshes
 * across all instances. Tickets are reloaded from preferences inside that lock, so work done by
 * another instance is reused.
 */
package com.lenovo.lsf.push.auth;

import android.content.Context;
import android.util.Log;

import com.lenovo.lsf.http.HttpClientFactory;
import com.lenovo.lsf.http.HttpRequestException;

import org.apache.http.client.HttpClient;

public class TicketManager {
	Ticket serviceTicket = null;
	Ticket ticketGrantingTicket = null;
	Context context = null;
	String realm = null;
	String serviceTicketKey = null;

	private static final Object ticketLock = new Object();
	
	public TicketManager(Context context, String realm) {
		this.context = context;
		this.realm = realm;
		// Each realm has its own preferences file for its service ticket, while the
		// ticket-granting ticket file is shared.
		this.serviceTicketKey = "ticketst." + realm;
		this.serviceTicket = Ticket.load(context, this.serviceTicketKey);
		this.ticketGrantingTicket = Ticket.load(context, "tickettgt");
	}

	public String getTicket(boolean force) {
		String tk = null; 
		if (force || serviceTicket == null || serviceTicket.isValid()) {
			synchronized (ticketLock) {
				serviceTicket = Ticket.load(context, serviceTicketKey);
				// The condition is checked again after reloading, because another thread may have
				// refreshed the ticket while this one waited.
				if (force || serviceTicket == null || serviceTicket.isValid()) {
					try {
						HttpClient client = HttpClientFactory.getClient("RequestTicket");
						refreshTicketGrantingTicket(client, false);
						if (ticketGrantingTicket != null) {
							ServiceTicketRequest serviceTicketRequest = new ServiceTicketRequest(client,ticketGrantingTicket.getValue(), realm,context);
							if (serviceTicketRequest.execute(true)) {
								serviceTicket = serviceTicketRequest.getTicket();
							} else if (!force) {
								// There is one retry: the ticket-granting ticket is forcibly
								// renewed and getTicket calls itself with force true, which cannot
								// recurse again. Java monitors are reentrant, so the nested call
								// runs under the same lock.
								refreshTicketGrantingTicket(client, true);
								getTicket(true);
							} 
						}
						
						if (serviceTicket != null) {
							serviceTicket.save(context, serviceTicketKey);
						}
					} catch(HttpRequestException e){
						// Any request failure discards the ticket, so null is returned.
						serviceTicket = null;
						Log.e("TicketManager", e.getMessage());
					}finally{
						HttpClientFactory.releaseClient("RequestTicket");
					}
				}
			}
		} 

		if (serviceTicket != null) {
			tk = serviceTicket.getValue();
		}
		
		return tk;
	}

	private Ticket refreshTicketGrantingTicket(HttpClient client,boolean force) {
		ticketGrantingTicket = Ticket.load(context, "tickettgt");
		if (force || ticketGrantingTicket == null || ticketGrantingTicket.isValid()) {
			// The password is read after getOrRegisterPid, so a freshly registered PID's password
			// is used. If no PID can be obtained, the loaded ticket is kept.
			String pid = PidManager.getOrRegisterPid(context,client);
			String password = PidManager.getPassword(context);
			if (pid != null) {
				TicketGrantingTicketRequest tgtRequest = new TicketGrantingTicketRequest(client,context,pid, password);
				if (tgtRequest.execute(true)) {
					ticketGrantingTicket = tgtRequest.getTicket();
					if (ticketGrantingTicket != null) {
						ticketGrantingTicket.save(context, "tickettgt");
					}
				} else {
					// A failed request clears the ticket, which makes getTicket skip the
					// service-ticket request.
					ticketGrantingTicket = null;
				}
			}
		} 
		return ticketGrantingTicket;
	}
}
