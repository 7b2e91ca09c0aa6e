/*
 * Describes one service station: name, address and phone number, latitude and longitude kept as
 * text, and a distance that callers store.
 */
package com.lenovo.service.tablet.model;

/**
 * 服务网点。toString is the row text.
 */
public class ModelStation {
	private String fullName;
	private String address;
	private String tel;
	private String BDlatitude;
	private String BDlongtitude;
	/**
	 * Zero until setDistance is called; nothing here computes it from the coordinates.
	 */
	private double distance;

	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getBDlatitude() {
		return BDlatitude;
	}
	public void setBDlatitude(String BDlatitude) {
		this.BDlatitude = BDlatitude;
	}
	public String getBDlongtitude() {
		return BDlongtitude;
	}
	public void setBDlongtitude(String BDlongtitude) {
		this.BDlongtitude = BDlongtitude;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	@Override
	public String toString() {
		return fullName + "\n地址：" + address;
	}
}
