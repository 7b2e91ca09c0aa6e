/*
 * Sends an HTTP GET to the push URL as soon as the channel connects, then turns the reply into
 * ticket records for the next upstream handler. The request uses Connection: close, and the URL
 * and Host header come from the PushTicketImpl passed in. The wake lock "PT_WAKE_LOCK-" plus the
 * given id is released once the request is written, and again on idle or on an exception. On a
 * reply the channel is closed first, waiting for the close to finish. A 200 body is parsed as XML
 * into a TicketMessageEvent, while any other status sets the static
 * PushTicketImpl.serverFetchFlag.
 */
package com.lenovo.lsf.push.net.handler;

import android.content.Context;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.support.PushWakeLock;
import com.lenovo.lsf.push.service.PushTicketImpl;

import java.io.IOException;
import java.io.StringBufferInputStream;
import java.util.ArrayList;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.jboss.netty.util.CharsetUtil;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PtHandler extends IdleStateAwareChannelHandler {

	private Context appContext;
	/**
	 * Suffix of the wake lock name this handler releases; for id 3 the name is "PT_WAKE_LOCK-3".
	 */
	private int wakeLockId=0;
	/**
	 * Supplies the URL and Host used in createRequest and owns the static flag set on a failed
	 * reply.
	 */
	private PushTicketImpl service;
	
	public PtHandler(Context context,int wakelockId,PushTicketImpl service){
		this.appContext=context;
		this.wakeLockId=wakelockId;
		this.service=service;
	}	
	/**
	 * The only write this handler makes: one bodiless GET per connection.
	 */
	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		HttpRequest request=createRequest();
		ctx.getChannel().write(request);
	}
	
	/**
	 * Releases the lock after the write, before any reply has come back.
	 */
	@Override
	public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
		LogDispatcher.log(appContext,LogLevel.INFO,"PTHandler.writeComplete","write pt request complete begin to release wake lock!!!");
		PushWakeLock.release(appContext, "PT_WAKE_LOCK-" + wakeLockId);
	}
	
	/**
	 * The channel is closed and the close is waited for before the message is examined, so no more
	 * data is expected on this connection.
	 */
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		
		closeChannel(ctx);
		
		if (e.getMessage() instanceof HttpResponse) {
			HttpResponse response=(HttpResponse)e.getMessage();
			// Only status 200 produces an upstream event; any other code sends nothing upstream
			// and only sets the shared flag.
			if(response.getStatus().getCode() == 200){//http success
				String content=response.getContent().toString(CharsetUtil.UTF_8);
				if(content!=null){
					ArrayList<TicketRecord> records=parseTickets(content);
					// The event carries the original response as its message plus the parsed list;
					// an empty list still goes upstream, where PtNotificationHandler reports a
					// failure for each entry of its package list.
					TicketMessageEvent tme=new TicketMessageEvent(ctx.getChannel(),e.getMessage(),ctx.getChannel().getRemoteAddress());
					tme.setTickets(records);
					ctx.sendUpstream(tme);
				}
			}
			else{
				LogDispatcher.log(appContext,LogLevel.INFO,"PTHandler.messageReceived","response error code:"+response.getStatus().getCode()+" try to update st .");
				// Static field, so it is shared by every PushTicketImpl user, not just this
				// handler.
				PushTicketImpl.serverFetchFlag=true;
			}

		}
	}
	
	@Override
	public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) {
		LogDispatcher.log(appContext,LogLevel.INFO,"PTHandler.channelIdle","IdleStateEvent:" + e.getState().name());
		PushWakeLock.release(appContext, "PT_WAKE_LOCK-" + wakeLockId);
		closeChannel(ctx);
		PushWakeLock.release(appContext, "PT_WAKE_LOCK-" + wakeLockId);
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		LogDispatcher.log(appContext,LogLevel.INFO,"PTHandler.exceptionCaught","Exception:" + e.getCause().getMessage());
		PushWakeLock.release(appContext, "PT_WAKE_LOCK-" + wakeLockId);
		e.getCause().printStackTrace();
		closeChannel(ctx);
	}
	
	/**
	 * Blocks the calling thread until the channel has closed; awaitUninterruptibly keeps waiting
	 * even if the thread is interrupted.
	 */
	public void closeChannel(ChannelHandlerContext ctx){
		Channel ch=ctx.getChannel();
		ch.close();
		ch.getCloseFuture().awaitUninterruptibly();
	}
	
	/**
	 * Connection: close asks the server to end the connection after its reply, matching the close
	 * done in messageReceived.
	 */
	public HttpRequest createRequest() {
		HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1,
				HttpMethod.GET, service.getPushUrl());
		request.headers().set(HttpHeaders.Names.HOST, service.getHost());
		request.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.CLOSE);
		return request;
	}
	
	/**
	 * Each <Ticket> element starts a new record. SID, Expired, Value and Error fill sid, expired,
	 * pt and error of the most recent record. Element names are matched ignoring case. For
	 * example, <Ticket><SID>a</SID><Expired>t</Expired></Ticket> gives one record with sid "a",
	 * expired "t" and pt null.
	 */
	public ArrayList<TicketRecord> parseTickets(String content) {
		String sid = null;
		StringBufferInputStream input = new StringBufferInputStream(content);
		ArrayList<TicketRecord> records = new ArrayList<TicketRecord>();
		XmlPullParser parser = null;
		int eventType;
		String expired = null;
		String pt = null;
		TicketRecord record = null;
		String error = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespaces on, getName returns the local name without any prefix.
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
			parser.setInput(input, "UTF-8");

			eventType = parser.getEventType();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			eventType = XmlPullParser.START_DOCUMENT;
		}
		// errors while reading a value are logged and parsing goes on; an error while advancing
		// ends it with the records read so far
		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {
			case XmlPullParser.START_TAG:
				// The checks are separate ifs, not else-ifs, but a name can match only one of
				// them.
				String name = parser.getName();
				if (name.equalsIgnoreCase("Ticket")) {
					record = new TicketRecord();
					records.add(record);
				}
				if (name.equalsIgnoreCase("SID")) {
					try {
						// nextText leaves the parser on the matching end tag, so the next() at the
						// bottom of the loop moves past the element; if it throws, sid still holds
						// the value read earlier and that value is stored.
						sid = parser.nextText();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					// Goes to the record created by the latest Ticket start tag; in
					// <Ticket><SID>a</SID></Ticket><Ticket><SID>b</SID></Ticket> the second SID
					// fills the second record.
					record.sid = sid;
				}
				if (name.equalsIgnoreCase("Expired")) {
					try {
						expired = parser.nextText();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					record.expired = expired;
				}
				if (name.equalsIgnoreCase("Value")) {
					try {
						pt = parser.nextText();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					record.pt = pt;
				}
				if (name.equalsIgnoreCase("Error")) {
					try {
						error = parser.nextText();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					record.error = error;
				}

				break;
			case XmlPullParser.END_TAG:
				break;
			default:
				break;
			}
			try {
				// End tags and text between elements need no work; this call just moves on to the
				// next event.
				eventType = parser.next();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				eventType = XmlPullParser.END_DOCUMENT;
			} catch (IOException ex) {
				ex.printStackTrace();
				eventType = XmlPullParser.END_DOCUMENT;
			}
		}
		// A body with no Ticket element returns an empty list.
		return records;
	}

}
