package com.lenovo.lsf.push.ui;

public final class MessageEnvelope {

    public PushMessage2 message;
    public String payload;

}
