/*
 * Stand-in for the Baidu location SDK (v3) LocationClientOption, which no registry serves: keeps
 * the options the app sets.
 */
package com.baidu.location;

public class LocationClientOption {
	boolean poiExtraInfo, disableCache;
	String coorType, addrType;
	int priority, scanSpan;

	public void setPoiExtraInfo(boolean poiExtraInfo) {
		this.poiExtraInfo = poiExtraInfo;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void disableCache(boolean disableCache) {
		this.disableCache = disableCache;
	}
}
