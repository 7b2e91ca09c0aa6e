/*
 * Listener for a push-ticket connection attempt; the ticket supplies the context for logging and
 * the id that names its wake lock.
 */
package com.lenovo.lsf.push.service;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.support.PushWakeLock;

/**
 * Acts only on failure. It closes the channel, waits for the close, then releases the same named
 * wake lock taken in sendPTRequest. On success nothing is released here.
 */
class PtConnectListener implements ChannelFutureListener {

	final PushTicketImpl ticket;

	PtConnectListener(PushTicketImpl ticket) {
		this.ticket = ticket;
	}

	@Override
	public void operationComplete(ChannelFuture future) {
		// The future is used without a null check, so it must never be null here.
		if (!future.isSuccess()) {
			Channel channel = future.getChannel();
			channel.close();
			channel.getCloseFuture().awaitUninterruptibly();
			LogDispatcher.log(ticket.context, LogLevel.INFO, "PushTicketImpl.sendPTRequest", "connect fail begin to release wake lock!!!");
			// The id makes the name per ticket, e.g. wakeLockId 3 releases PT_WAKE_LOCK-3 and no
			// other ticket's lock.
			PushWakeLock.release(ticket.context, "PT_WAKE_LOCK-" + ticket.wakeLockId);
		}
	}
}
