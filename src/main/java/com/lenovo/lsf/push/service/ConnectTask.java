/*
 * Opens the poll connection for a PollImpl, either through the system default HTTP proxy or
 * straight to the host and port that PollImpl parsed from the poll URL. It runs as a Callable on
 * an executor thread and stores the resulting ChannelFuture in the PollImpl's shared connectFuture
 * field. It also attaches a PollConnectListener so a failed connect is handled there. The
 * bootstrap, host and port must already be set by PollImpl before it runs.
 */
package com.lenovo.lsf.push.service;

import android.net.Proxy;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.jboss.netty.channel.ChannelFuture;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

class ConnectTask implements Callable {

	final PollImpl pollImpl;
	
	ConnectTask(PollImpl pollImpl)
	{
		this.pollImpl = pollImpl;
	}

	@Override
	public Object call() {
		return connect();
	}

	public ChannelFuture connect() {
		String hostIp = Proxy.getDefaultHost();
		int port = Proxy.getDefaultPort();
		try {
			// A proxy is used only when the host is non-empty and the port is non-zero; otherwise
			// the connect goes straight to the server.
			if (hostIp != null && !"".equals(hostIp) && port != 0) {
            
             InetSocketAddress proxyAddress = new InetSocketAddress(hostIp, port);
             java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, proxyAddress);
              LogDispatcher.log(pollImpl.context, LogLevel.INFO, "PushMessagePollImpl.connect", "connect to server through proxy, proxyHost: " + proxyAddress.getHostName() + ",proxyPort:" + proxyAddress.getPort() + " !!!");
			// Only the proxy's socket address is passed to the bootstrap, so the TCP connect goes
			// to the proxy host and port.
			pollImpl.connectFuture = pollImpl.bootstrap.connect(proxy.address());
			
			} else {
				  LogDispatcher.log(pollImpl.context, LogLevel.INFO, "PushMessagePollImpl.connect", "connect to server directly !!!");
				// --- connect
				pollImpl.connectFuture = pollImpl.bootstrap.connect(new InetSocketAddress(pollImpl.host, pollImpl.port));
			}

			// --- close channel on connect fail
			pollImpl.connectFuture.addListener(new PollConnectListener(this));
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If an exception was caught before the assignment, this returns whatever connectFuture
		// held from an earlier attempt, which may be null.
		return pollImpl.connectFuture;
	}
}
