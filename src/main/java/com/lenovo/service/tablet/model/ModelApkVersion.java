/*
 * Describes the newest app package the server offers: version code and name, a message, a download
 * link and the file size as text.
 */
package com.lenovo.service.tablet.model;

/**
 * 服务器上的最新安装包版本。link is the download URL.
 */
public class ModelApkVersion {
	private int versionCode;
	private String versionName;
	/**
	 * Starts as an empty string rather than null until setMsg runs; the other text fields start
	 * null.
	 */
	private String msg = "";
	private String link;
	private String fileSize;

	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getFileSize() {
		return fileSize;
	}
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
}
