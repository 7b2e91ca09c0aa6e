/*
 * Groups three parts that are compared one by one: CellInfo, DataAccessInfo and StateChange each
 * compare and hash all their fields through the null-safe same. DynamicData keeps the default
 * identity equals, so comparing two reports means comparing their parts.
 */
package com.lenovo.lsf.push.stat.vo;

/** The changing part of the statistics report: cell, data access and charging state; equal values are not sent again. */
public class DynamicData {
	private CellInfo cellInfo;
	private DataAccessInfo dataAccessInfo;
	private StateChange stateChange;

	public CellInfo getCellInfo() {
		return cellInfo;
	}

	public void setCellInfo(CellInfo cellInfo) {
		this.cellInfo = cellInfo;
	}

	public DataAccessInfo getDataAccessInfo() {
		return dataAccessInfo;
	}

	public void setDataAccessInfo(DataAccessInfo dataAccessInfo) {
		this.dataAccessInfo = dataAccessInfo;
	}

	public StateChange getStateChange() {
		return stateChange;
	}

	public void setStateChange(StateChange stateChange) {
		this.stateChange = stateChange;
	}

	/**
	 * Both null are equal, null against a value is not, and otherwise the value's equals decides.
	 */
	static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The serving cell and its position. */
	public static class CellInfo {
		private String cellID;
		private String locationID;
		private String systemID;
		private String latitude;
		private String longitude;

		public String getCellID() {
			return cellID;
		}

		public void setCellID(String cellID) {
			this.cellID = cellID;
		}

		public String getLocationID() {
			return locationID;
		}

		public void setLocationID(String locationID) {
			this.locationID = locationID;
		}

		public String getSystemID() {
			return systemID;
		}

		public void setSystemID(String systemID) {
			this.systemID = systemID;
		}

		public String getLatitude() {
			return latitude;
		}

		public void setLatitude(String latitude) {
			this.latitude = latitude;
		}

		public String getLongitude() {
			return longitude;
		}

		public void setLongitude(String longitude) {
			this.longitude = longitude;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof CellInfo)) {
				return false;
			}
			CellInfo o = (CellInfo) other;
			// All five fields take part and compare as text, so latitude "1.0" and "1.00" count as
			// different.
			return same(cellID, o.cellID) && same(locationID, o.locationID) && same(systemID, o.systemID) && same(latitude, o.latitude) && same(longitude, o.longitude);
		}

		@Override
		public int hashCode() {
			// Arrays.hashCode over the same five fields as equals, so equal objects hash alike, as
			// HashMap and HashSet need.
			return java.util.Arrays.hashCode(new Object[] { cellID, locationID, systemID, latitude, longitude });
		}
	}

	/** How the device reaches the network. */
	public static class DataAccessInfo {
		private String networkMode;
		private String ip;
		private String apn;
		private String operatorCode;
		private String imsi;

		public String getNetworkMode() {
			return networkMode;
		}

		public void setNetworkMode(String networkMode) {
			this.networkMode = networkMode;
		}

		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		public String getApn() {
			return apn;
		}

		public void setApn(String apn) {
			this.apn = apn;
		}

		public String getOperatorCode() {
			return operatorCode;
		}

		public void setOperatorCode(String operatorCode) {
			this.operatorCode = operatorCode;
		}

		public String getImsi() {
			return imsi;
		}

		public void setImsi(String imsi) {
			this.imsi = imsi;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof DataAccessInfo)) {
				return false;
			}
			DataAccessInfo o = (DataAccessInfo) other;
			return same(networkMode, o.networkMode) && same(ip, o.ip) && same(apn, o.apn) && same(operatorCode, o.operatorCode) && same(imsi, o.imsi);
		}

		@Override
		public int hashCode() {
			// Same fields, in the same order, as equals.
			return java.util.Arrays.hashCode(new Object[] { networkMode, ip, apn, operatorCode, imsi });
		}
	}

	/** The charging state. */
	public static class StateChange {
		/**
		 * A Boolean rather than a boolean, so null can stand apart from true and false.
		 */
		private Boolean batteryState;

		public Boolean getBatteryState() {
			return batteryState;
		}

		public void setBatteryState(Boolean batteryState) {
			this.batteryState = batteryState;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof StateChange && same(batteryState, ((StateChange) other).batteryState);
		}

		@Override
		public int hashCode() {
			// Null hashes to 0; true and false use Boolean.hashCode.
			return batteryState == null ? 0 : batteryState.hashCode();
		}
	}
}
