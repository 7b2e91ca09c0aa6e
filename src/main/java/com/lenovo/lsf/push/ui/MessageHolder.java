package com.lenovo.lsf.push.ui;

public final class MessageHolder {

    public PushMessage2 message;
    public String payload;
}
