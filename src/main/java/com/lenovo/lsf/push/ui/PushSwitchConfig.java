package com.lenovo.lsf.push.ui;

public final class PushSwitchConfig {

    public String path;
    public boolean enabled;
    public String name;
    public String value;

}
