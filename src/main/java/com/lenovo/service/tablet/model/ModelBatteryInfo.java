/*
 * Carries the battery values shown on screen: the charge level as an int, and the technology,
 * health, plug and charge states, scale and voltage as display text.
 */
package com.lenovo.service.tablet.model;

/**
 * 电池信息。Texts start empty until the first battery broadcast.
 */
public class ModelBatteryInfo {
	/**
	 * Zero until setCurrentLevel is called.
	 */
	private int currentLevel;
	/**
	 * Each text field starts as an empty string rather than null, so it can be read and shown
	 * before any value has been set.
	 */
	private String technology = "";
	private String healthStatus = "";
	private String plugStatus = "";
	private String chargeStatus = "";
	private String scale = "";
	private String voltage = "";

	public int getCurrentLevel() {
		return currentLevel;
	}
	public void setCurrentLevel(int currentLevel) {
		this.currentLevel = currentLevel;
	}
	public String getTechnology() {
		return technology;
	}
	public void setTechnology(String technology) {
		this.technology = technology;
	}
	public String getHealthStatus() {
		return healthStatus;
	}
	public void setHealthStatus(String healthStatus) {
		this.healthStatus = healthStatus;
	}
	public String getPlugStatus() {
		return plugStatus;
	}
	public void setPlugStatus(String plugStatus) {
		this.plugStatus = plugStatus;
	}
	public String getChargeStatus() {
		return chargeStatus;
	}
	public void setChargeStatus(String chargeStatus) {
		this.chargeStatus = chargeStatus;
	}
	public String getScale() {
		return scale;
	}
	public void setScale(String scale) {
		this.scale = scale;
	}
	public String getVoltage() {
		return voltage;
	}
	public void setVoltage(String voltage) {
		this.voltage = voltage;
	}
}
