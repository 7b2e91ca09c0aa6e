/*
 * Watches the outcome of a poll connection attempt and, on failure, rolls back the poll state held
 * by the ConnectTask's pollImpl: its context, timer factory and polling flag.
 */
package com.lenovo.lsf.push.service;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.support.PushWakeLock;

class PollConnectListener implements ChannelFutureListener{
	
	/**
	 * Used only to reach pollImpl, which must be set before a connection fails.
	 */
	final ConnectTask connectTask;
	
	PollConnectListener(ConnectTask connectTask)
	{
		this.connectTask = connectTask;
	}

	   @Override
	   public void operationComplete(ChannelFuture channelFuture) {
	       // Only failures are handled here. A failure undoes sendPollRequest: the timer is
	       // destroyed, polling is cleared so the next pollNow can retry, the channel is closed,
	       // and the wake lock is released.
	       if (channelFuture != null && !channelFuture.isSuccess()) {
	        	connectTask.pollImpl.timerFactory.destroyAlarmManagerTimer(connectTask.pollImpl.context);
	        	connectTask.pollImpl.setPolling(false);
	   			Channel channel = channelFuture.getChannel();
	   			if (channel != null) {
	   				channel.close();
	   				// Waits for the close to finish, ignoring interrupts, so the wake lock
	   				// outlives the channel; this holds the listener's thread until then.
	   				channel.getCloseFuture().awaitUninterruptibly();
	   			}
	   			LogDispatcher.log(connectTask.pollImpl.context, LogLevel.INFO, "PushMessagePollImpl.sendPollRequest", "connect fail begin to release wake lock!!!");
	   			PushWakeLock.release(connectTask.pollImpl.context, "POLL_WAKE_LOCK");
	       }
	   }
	}
