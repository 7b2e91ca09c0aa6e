package com.lenovo.lsf.push.ui;

public final class PushSwitchStatus {

    public String path;
    public String value;
    public boolean enabled;

    public String name;
}
