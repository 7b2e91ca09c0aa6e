/*
 * Stand-in for the Baidu location SDK (v3) class BDLocation, which no registry serves: a location
 * record made by LocationClient from a platform fix and, when the Geocoder found one, its address.
 */
package com.baidu.location;

public class BDLocation {
	public static final int TypeNone = 0;
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;
	private String addrStr, province, city, cityCode, poi;
	private double latitude, longitude;
	private int locType = TypeNone;

	BDLocation(android.location.Location fix, android.location.Address address) {
		latitude = fix.getLatitude();
		longitude = fix.getLongitude();
		locType = android.location.LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
		if (address != null) {
			addrStr = address.getAddressLine(0);
			province = address.getAdminArea();
			city = address.getLocality();
		}
	}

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
		try {
			return new org.json.JSONObject().put("latitude", latitude).put("longitude", longitude).put("locType", locType)
					.put("addr", addrStr).put("province", province).put("city", city).toString();
		} catch (org.json.JSONException e) {
			return null;
		}
	}
}
