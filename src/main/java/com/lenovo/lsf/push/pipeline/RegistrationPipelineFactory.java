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
	private int channelType;
	private String realm;
	private boolean notifyEnabled;
	private PushTicketImpl pushConfig;
	
	public RegistrationPipelineFactory(Context context,PushTicketImpl pushConfig, int channelType, String realm, boolean notifyEnabled) {
		this.context = context;
		this.realm = realm;
		this.channelType = channelType;
		this.notifyEnabled = notifyEnabled;
		this.pushConfig = pushConfig;
	}
	
	@Override
	public ChannelPipeline getPipeline() {
		ChannelPipeline pipeline = Channels.pipeline();
		pipeline.addLast("codec", new HttpClientCodec());
		pipeline.addLast("handler",new HttpResponseHandler(context));
		pipeline.addLast("pt", new PtHandler(context, channelType, pushConfig));
		pipeline.addLast("pt_notification", new PtNotificationHandler(context, realm, notifyEnabled));
		return pipeline;
	}

}
