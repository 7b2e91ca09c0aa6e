/*
 * Base Netty pipeline factory whose getPipeline returns null; subclasses override it with real
 * handler chains.
 */
package com.lenovo.lsf.push.pipeline;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

public class PipelineFactory implements ChannelPipelineFactory {

	@Override
	public ChannelPipeline getPipeline() {
		return null;
	}
}
