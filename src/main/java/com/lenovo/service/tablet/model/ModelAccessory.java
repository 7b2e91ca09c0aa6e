/*
 * Plain bean for one accessory. JSONHelper fills it by matching JSON keys to its setters, so each
 * setter's name fixes the key it reads. Every setter takes an int, a boolean or a String, all of
 * which fill can convert.
 */
package com.lenovo.service.tablet.model;

/**
 * 配件信息。image and bigImage are full image URLs.
 */
public class ModelAccessory {
	/**
	 * A key that is absent or JSON null leaves the field at its default of 0, false or null.
	 */
	private int id;
	private String name;
	private String image;
	private String link;
	/**
	 * For setMatch, fill looks for the key isMatch first, then Match, then match, so a server
	 * boolean named isMatch lands here.
	 */
	private boolean match;
	private String bigImage;
	private String brand;
	private String manufacturer;
	private String style;
	private String material;
	private String param;
	private String description;
	private String targetCustomer;
	private String advantage;
	private String maintain;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public boolean isMatch() {
		return match;
	}
	public void setMatch(boolean match) {
		this.match = match;
	}
	public String getBigImage() {
		return bigImage;
	}
	public void setBigImage(String bigImage) {
		this.bigImage = bigImage;
	}
	public String getBrand() {
		return brand;
	}
	public void setBrand(String brand) {
		this.brand = brand;
	}
	public String getManufacturer() {
		return manufacturer;
	}
	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}
	public String getStyle() {
		return style;
	}
	public void setStyle(String style) {
		this.style = style;
	}
	public String getMaterial() {
		return material;
	}
	public void setMaterial(String material) {
		this.material = material;
	}
	public String getParam() {
		return param;
	}
	public void setParam(String param) {
		this.param = param;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getTargetCustomer() {
		return targetCustomer;
	}
	/**
	 * Renaming a setter changes the JSON key it reads; setTargetCustomer reads TargetCustomer or
	 * targetCustomer.
	 */
	public void setTargetCustomer(String targetCustomer) {
		this.targetCustomer = targetCustomer;
	}
	public String getAdvantage() {
		return advantage;
	}
	public void setAdvantage(String advantage) {
		this.advantage = advantage;
	}
	public String getMaintain() {
		return maintain;
	}
	public void setMaintain(String maintain) {
		this.maintain = maintain;
	}
}
