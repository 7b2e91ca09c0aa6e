/*
 * Builds the Netty pipeline for registration connections: an HTTP client codec, a generic response
 * handler, then PtHandler with the wake lock ID and PushTicketImpl, and PtNotificationHandler with
 * the package list and notification flag. getPipeline runs once per channel, so each connection
 * gets new handlers built from the values given to the constructor.
 */
package com.lenovo.lsf.push.pipeline;

import android.content.Context;

import com.lenovo.lsf.push.net.handler.HttpResponseHandler;
import com.lenovo.lsf.push.net.handler.PtHandler;
import com.lenovo.lsf.push.net.handler.PtNotificationHandler;
import com.lenovo.lsf.push.service.PushTicketImpl;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpClientCodec;

public class RegistrationPipelineFactory extends PipelineFactory {

	private Context context;
	private int wakeLockId;
	private String packageList;
	private boolean notifyEnabled;
	private PushTicketImpl pushTicket;
	
	public RegistrationPipelineFactory(Context context,PushTicketImpl pushTicket, int wakeLockId, String packageList, boolean notifyEnabled) {
		this.context = context;
		this.packageList = packageList;
		this.wakeLockId = wakeLockId;
		this.notifyEnabled = notifyEnabled;
		this.pushTicket = pushTicket;
	}
	
	@Override
	public ChannelPipeline getPipeline() {
		ChannelPipeline pipeline = Channels.pipeline();
		// No idle-timeout handler is added here, unlike the poll pipeline.
		pipeline.addLast("codec", new HttpClientCodec());
		pipeline.addLast("handler",new HttpResponseHandler(context));
		pipeline.addLast("pt", new PtHandler(context, wakeLockId, pushTicket));
		pipeline.addLast("pt_notification", new PtNotificationHandler(context, packageList, notifyEnabled));
		return pipeline;
	}

}
