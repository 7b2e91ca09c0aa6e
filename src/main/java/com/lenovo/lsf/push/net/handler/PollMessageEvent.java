/*
 * Upstream Netty event that carries the raw poll HttpResponse as its message, plus the PollMessage
 * list parsed from it. The list stays null until setMessages is called.
 */
package com.lenovo.lsf.push.net.handler;

import java.net.SocketAddress;
import java.util.ArrayList;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.UpstreamMessageEvent;

class PollMessageEvent extends UpstreamMessageEvent {

    private ArrayList messages;

    public PollMessageEvent(Channel channel, Object message, SocketAddress remoteAddress) {
        super(channel, message, remoteAddress);
    }

    public void setMessages(ArrayList messages)
    {
        this.messages = messages;
    }

    ArrayList getMessages()
    {
        return this.messages;
    }
}
