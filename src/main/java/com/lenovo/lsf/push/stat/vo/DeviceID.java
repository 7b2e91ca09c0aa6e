package com.lenovo.lsf.push.stat.vo;

/** The id of one SIM slot: phone standard and IMEI. */
public class DeviceID {
	public String devStand;
	public String imei;
	/**
	 * Has a setter but no getter, so getFieldValue cannot read it and throws
	 * NoSuchMethodException.
	 */
	private int sim;

	public void setSim(int sim) {
		this.sim = sim;
	}

	public String getDevStand() {
		return devStand;
	}

	public String getImei() {
		return imei;
	}
}
