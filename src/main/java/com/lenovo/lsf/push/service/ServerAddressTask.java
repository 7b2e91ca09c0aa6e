/*
 * Fetches the session token through TicketManager for a fixed service identifier, passing the
 * shared serverFetchFlag; fetchSessionToken uses the result as the token.
 */
package com.lenovo.lsf.push.service;

import com.lenovo.lsf.push.auth.TicketManager;

import java.util.concurrent.Callable;

class ServerAddressTask implements Callable {
        final PushNetworkState network;
	
	ServerAddressTask(PushNetworkState network)
	{
		this.network = network;
	}

	@Override
	public Object call()
	{
		return fetchServerAddress();
	}
	
	public String fetchServerAddress()
	{
		TicketManager helper = new TicketManager(this.network.context, "notify.server.example");
		return helper.getTicket(PushNetworkState.serverFetchFlag);
	}
}
