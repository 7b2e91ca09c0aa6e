/*
 * Describes one menu entry: its label, an icon resource id, whether it is a category row and
 * whether a divider is drawn. The constructor sets all four at once, and the setters allow each to
 * change later.
 */
package com.lenovo.service.tablet.model;

public class ModelMenu {
	private String menuName;
	private int menuIconId;
	private boolean isCategory;
	private boolean showDivider;
	
	/**
	 * Takes the values in the same order as the fields, so the caller must give the label first
	 * and the divider flag last.
	 */
	public ModelMenu(String menuName,int menuIconId,boolean isCategory,boolean showDivider){
		this.menuName=menuName;
		this.menuIconId=menuIconId;
		this.isCategory=isCategory;
		this.showDivider=showDivider;
	}
	
	public boolean isShowDivider() {
		return showDivider;
	}
	public void setShowDivider(boolean showDivider) {
		this.showDivider = showDivider;
	}

	public boolean isCategory() {
		return isCategory;
	}

	public void setCategory(boolean isCategory) {
		this.isCategory = isCategory;
	}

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
