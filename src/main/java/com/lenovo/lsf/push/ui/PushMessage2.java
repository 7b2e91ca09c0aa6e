package com.lenovo.lsf.push.ui;

import java.util.List;

public final class PushMessage2 {

    public String messageId;

    public String title;

    public String content;

    public List buttons;

    public List images;
}
