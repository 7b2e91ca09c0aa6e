/*
 * A serializable key/value pair of strings carrying one detail parameter of an upgrade message,
 * with plain accessors and no validation.
 */
package com.lenovo.lsf.upgrade.bean;

import java.io.Serializable;

/**
 * 升级消息的详细参数封装
 */
public class UpgradeDetail implements Serializable {
    // 键值
    private String key;
    // 所代表的Value
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
