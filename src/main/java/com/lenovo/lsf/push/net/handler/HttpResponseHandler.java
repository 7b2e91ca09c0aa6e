/*
 * Logs an incoming Netty HTTP response (status, version, headers, body) through LogDispatcher and
 * passes a complete response further upstream. A plain response is forwarded at once; a chunked
 * one is held in the response field while later HttpChunk messages are appended to its content,
 * and it is forwarded only when the last chunk arrives. The chunked flag and the response field
 * carry this state between calls, so the messages of one response must reach the same instance in
 * order.
 */
package com.lenovo.lsf.push.net.handler;

import android.content.Context;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.util.CharsetUtil;

public class HttpResponseHandler extends SimpleChannelUpstreamHandler {
	private Context context;
	private HttpResponse response;
	/**
	 * True between a chunked response head and its last chunk; decides whether the next message is
	 * cast to HttpResponse or to HttpChunk.
	 */
	private boolean chunked;

	public HttpResponseHandler(Context context) {
		this.context = context;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		if (!chunked) {
			this.response = (HttpResponse) e.getMessage();
			LogDispatcher.log(context, LogLevel.INFO,
					"HttpResponseHandler.messageReceived",
					"STATUS: " + this.response.getStatus());
			LogDispatcher.log(context, LogLevel.INFO,
					"HttpResponseHandler.messageReceived",
					"VERSION: " + this.response.getProtocolVersion());
			LogDispatcher.log(context, LogLevel.INFO,
					"HttpResponseHandler.messageReceived", "");

			if (!this.response.headers().names().isEmpty()) {
				for (String name : this.response.headers().names()) {
					for (String value : this.response.headers().getAll(name)) {
						LogDispatcher.log(context, LogLevel.INFO,
								"HttpResponseHandler.messageReceived",
								"HEADER: " + name + " = " + value);
					}
				}
				LogDispatcher.log(context, LogLevel.INFO,
						"HttpResponseHandler.messageReceived", "");

			}

			if (this.response.isChunked()) {
				this.chunked = true;
				LogDispatcher.log(context, LogLevel.INFO,
						"HttpResponseHandler.messageReceived",
						"CHUNKED CONTENT {");
			} else {
				ChannelBuffer content = this.response.getContent();
				if (content.readable()) {
					LogDispatcher.log(context, LogLevel.INFO,
							"HttpResponseHandler.messageReceived", "CONTENT {");
					LogDispatcher.log(
							context,
							LogLevel.INFO,
							"HttpResponseHandler.messageReceived",
							content.toString(CharsetUtil.UTF_8));
					LogDispatcher.log(context, LogLevel.INFO,
							"HttpResponseHandler.messageReceived",
							"} END OF CONTENT");
				}
				// Forwards the same response object as a new upstream event to the next handler,
				// carrying the channel's remote address.
				ctx.sendUpstream(new UpstreamMessageEvent(ctx.getChannel(),
						this.response, ctx.getChannel().getRemoteAddress()));
			}
		} else {
			HttpChunk chunk = (HttpChunk) e.getMessage();
			if (chunk.isLast()) {
				// Reset before forwarding so the next message is read as a new response head.
				this.chunked = false;
				LogDispatcher.log(context, LogLevel.INFO,
						"HttpResponseHandler.messageReceived",
						"} END OF CHUNKED CONTENT");
				ctx.sendUpstream(new UpstreamMessageEvent(ctx.getChannel(),
						this.response, ctx.getChannel().getRemoteAddress()));
			} else {
				LogDispatcher
						.log(context, LogLevel.INFO,
								"HttpResponseHandler.messageReceived",
								chunk.getContent()
										.toString(CharsetUtil.UTF_8));
				// Clears the transfer-encoding header and the chunked flag so the accumulated
				// response is forwarded as a plain one holding the full content.
				this.response.headers().remove(HttpHeaders.Names.TRANSFER_ENCODING);
				this.response.setChunked(false);
				// copiedBuffer builds a new buffer with the old content followed by this chunk,
				// e.g. 10 bytes plus a 5-byte chunk gives 15; each chunk copies everything
				// gathered so far.
				this.response
						.setContent(ChannelBuffers.copiedBuffer(
								this.response.getContent(), chunk.getContent()));
			}
		}
	}

}
