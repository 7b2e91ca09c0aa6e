/*
 * Looks up the base URL for a named service through ServerUrls, run on an executor thread. Any
 * exception from the lookup is swallowed and yields an empty string rather than null, which
 * PollUrlTask then uses as an empty prefix.
 */
package com.lenovo.lsf.push.service;

import com.lenovo.lsf.server.ServerUrls;

import java.util.concurrent.Callable;

public class ServiceUrlTask implements Callable {
	
	final PushNetworkState network;
    String serviceName;

    @Override
    public java.lang.Object call()
    {
        return fetchServiceUrl();
    }
	
	ServiceUrlTask(PushNetworkState network, String serviceName)
	{
	    this.network = network;
		this.serviceName = serviceName;
	}

	public String fetchServiceUrl()
	{
		String serverurl = "";
        try
        {
        	serverurl = ServerUrls.getServiceUrl(this.network.context, serviceName);
        }catch(Exception e)
        {

        }

		return serverurl;
	}
}
