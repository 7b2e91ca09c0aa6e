/*
 * Builds the Netty pipeline for each poll connection: an idle timeout, an HTTP client codec, then
 * handlers for the response, the poll logic and message notifications. Netty calls getPipeline for
 * every new channel, so each connection gets fresh handler instances that share the same context,
 * timer and PollImpl.
 */
package com.lenovo.lsf.push.pipeline;

import android.content.Context;

import com.lenovo.lsf.push.net.handler.HttpResponseHandler;
import com.lenovo.lsf.push.net.handler.MessageNotificationHandler;
import com.lenovo.lsf.push.net.handler.PollHandler;
import com.lenovo.lsf.push.service.PollImpl;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpClientCodec;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.Timer;

public class PollPipelineFactory extends PipelineFactory {

	private Context context;
	private Timer timer;
	private PollImpl pollImpl;
	
	public PollPipelineFactory(Context context, Timer timer, PollImpl impl) {
		this.context = context;
		this.timer = timer;
		this.pollImpl = impl;
	}

	@Override
	public ChannelPipeline getPipeline() {
		ChannelPipeline pipeline = Channels.pipeline();
		// Reader and writer idle checks are disabled (0). An all-idle event fires after the
		// keep-alive value plus 10 seconds with no traffic; for example, 300 gives 310.
		pipeline.addLast("poll_timeout", new IdleStateHandler(timer, 0, 0, pollImpl.getNetMonitor().getPollKeepAlive()+10));
		pipeline.addLast("codec", new HttpClientCodec());
		// Inbound events pass through the handlers in the order they were added, so the codec
		// decodes responses before the later handlers see them.
		pipeline.addLast("handler", new HttpResponseHandler(context));
		pipeline.addLast("poll", new PollHandler(context,pollImpl));
		pipeline.addLast("poll_notification",new MessageNotificationHandler(context));
		return pipeline;
	}
	
}
