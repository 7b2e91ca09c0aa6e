/*
 * Describes one installed application: display name, package name, version name and code, the
 * platform ApplicationInfo it came from, and three flags, sys, boot and uploaded, that callers set
 * and read. It does no work of its own; every member is a plain getter or setter.
 */
package com.lenovo.service.tablet.model;

import android.content.pm.ApplicationInfo;

/**
 * 已安装应用信息
 */
public class ModelAppInfo {
	private String appName;
	private String packageName;
	private String versionName;
	/**
	 * Kept as text here, unlike the int versionCode of ModelApkVersion, so comparing the two needs
	 * a parse.
	 */
	private String versionCode;
	private ApplicationInfo appInfo;
	private boolean sys;
	private boolean boot;
	private boolean uploaded;

	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public String getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}
	public ApplicationInfo getAppInfo() {
		return appInfo;
	}
	public void setAppInfo(ApplicationInfo appInfo) {
		this.appInfo = appInfo;
	}
	public boolean isSys() {
		return sys;
	}
	public void setSys(boolean sys) {
		this.sys = sys;
	}
	public boolean isBoot() {
		return boot;
	}
	public void setBoot(boolean boot) {
		this.boot = boot;
	}
	public boolean isUploaded() {
		return uploaded;
	}
	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}
}
