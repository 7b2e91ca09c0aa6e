/*
 * A mutable holder for one available update: message text, file size as text, numeric version
 * code, download link and version name. Nothing is validated; versionCode starts at 0 and the
 * strings start at null until set.
 */
package com.lenovo.lsf.upgrade.bean;

/**
 * 更新信息的封装
 */
public class UpgradeInfo {
    private String msg;
    private String fileSize;
    private int versionCode;
    private String link;
    private String versionName;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }
}
