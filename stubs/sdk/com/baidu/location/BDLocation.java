/*
 * Stand-in for the Baidu location SDK (v3) class BDLocation, which no registry serves: a plain
 * location record with the getters the app calls.
 */
package com.baidu.location;

public class BDLocation {
	public static final int TypeNone = 0;
	private String addrStr, province, city, cityCode, poi;
	private double latitude, longitude;
	private int locType = TypeNone;

	public String getAddrStr() {
		return addrStr;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getCityCode() {
		return cityCode;
	}

	public String getPoi() {
		return poi;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLocType() {
		return locType;
	}

	public String toJsonString() {
		return null;
	}
}
