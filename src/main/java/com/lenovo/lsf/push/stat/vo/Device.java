/*
 * Mixes public fields (model, mac, sn, ids), which callers assign directly, with private ones set
 * through setters.
 */
package com.lenovo.lsf.push.stat.vo;

import java.util.ArrayList;
import java.util.List;

/** The device section of the statistics report. */
public class Device {
	public String deviceModel;
	public String mac;
	public String sn;
	/**
	 * Starts empty rather than null; the raw List does not check element types.
	 */
	public List deviceIDs = new ArrayList();
	private String deviceOSVer;
	private String deviceCustVer;
	private AppInfo appInfo;
	private AppInfo channelInfo;

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getMac() {
		return mac;
	}

	public String getSn() {
		return sn;
	}

	/**
	 * No field holds this value, so only code that calls this getter sees it.
	 */
	public String getOsName() {
		return "Android";
	}

	public List getDeviceIDs() {
		return deviceIDs;
	}

	public String getDeviceOSVer() {
		return deviceOSVer;
	}

	public void setDeviceOSVer(String deviceOSVer) {
		this.deviceOSVer = deviceOSVer;
	}

	public String getDeviceCustVer() {
		return deviceCustVer;
	}

	public void setDeviceCustVer(String deviceCustVer) {
		this.deviceCustVer = deviceCustVer;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public AppInfo getChannelInfo() {
		return channelInfo;
	}

	public void setChannelInfo(AppInfo channelInfo) {
		this.channelInfo = channelInfo;
	}
}
