/*
 * Holds one entry of the test center menu as a display name and an icon resource id, both unset
 * until their setters run.
 */
package com.lenovo.service.tablet.model;

/**
 * 检测中心菜单项
 */
public class ModelTestMenu {
	private String menuName;
	private int menuIconId;

	public String getMenuName() {
		return menuName;
	}
	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}
	public int getMenuIconId() {
		return menuIconId;
	}
	public void setMenuIconId(int menuIconId) {
		this.menuIconId = menuIconId;
	}
}
