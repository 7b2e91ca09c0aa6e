/*
 * Upstream message event that adds a list of parsed ticket records.
 */
package com.lenovo.lsf.push.net.handler;

import java.net.SocketAddress;
import java.util.ArrayList;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.UpstreamMessageEvent;

/**
 * Carries the parsed TicketRecord list upstream together with the original HttpResponse.
 */
class TicketMessageEvent extends UpstreamMessageEvent {

	private ArrayList tickets;

	public TicketMessageEvent(Channel channel, Object message,
			SocketAddress remoteAddress) {
		super(channel, message, remoteAddress);
	}

	/**
	 * Stores the reference itself; PtNotificationHandler clears this same list after it dispatches
	 * the records.
	 */
	public void setTickets(ArrayList tickets) {
		this.tickets = tickets;
	}

	ArrayList getTickets() {
		return tickets;
	}
}
