/*
 * Describes one hardware check: its own id, the id of the test run it belongs to, a display name,
 * an icon resource, a hardware id, a status code, a result and a remark. The constructors fill
 * only the display and status fields; ids come later through setters.
 */
package com.lenovo.service.tablet.model;

/**
 * 硬件检测项。status: 1 waiting, 2 testing, 3 done. The menu icon is the item icon.
 */
public class ModelHardwareTestItem {
	private int id;
	private int testId;
	private String name;
	private int iconId;
	private int hardwareId;
	private int status;
	private String result;
	private String remark;

	public ModelHardwareTestItem() {
	}
	public ModelHardwareTestItem(String name, int iconId, int hardwareId) {
		this.name = name;
		this.iconId = iconId;
		this.hardwareId = hardwareId;
	}
	/**
	 * Delegates to the three-argument constructor first, so name, icon and hardware id are set the
	 * same way in both.
	 */
	public ModelHardwareTestItem(String name, int iconId, int hardwareId, int status, String result) {
		this(name, iconId, hardwareId);
		this.status = status;
		this.result = result;
	}
	/**
	 * Returns the same iconId as getIconId, so a menu built from these items shows each item's own
	 * icon.
	 */
	public int getMenuIconId() {
		return iconId;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getTestId() {
		return testId;
	}
	public void setTestId(int testId) {
		this.testId = testId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getIconId() {
		return iconId;
	}
	public void setIconId(int iconId) {
		this.iconId = iconId;
	}
	public int getHardwareId() {
		return hardwareId;
	}
	public void setHardwareId(int hardwareId) {
		this.hardwareId = hardwareId;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
}
