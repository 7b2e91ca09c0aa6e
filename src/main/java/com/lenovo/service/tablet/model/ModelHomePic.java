/*
 * Describes one picture on the home screen: an id, a numeric type, a title, a link and the file
 * name of the image.
 */
package com.lenovo.service.tablet.model;

/**
 * 首页图片。type 1 recommended app, 2 evaluation.
 */
public class ModelHomePic {
	private int id;
	private int type;
	private String title;
	private String link;
	private String fileName;

	/**
	 * There is no no-argument constructor, so every field is given when the object is created; the
	 * setters only change values later.
	 */
	public ModelHomePic(int id, int type, String title, String link, String fileName) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.link = link;
		this.fileName = fileName;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
