/*
 * Bean for one announcement, filled from JSON by setter name; JSONHelper.getAnnounceList takes the
 * largest id as the list's current maximum.
 */
package com.lenovo.service.tablet.model;

/**
 * 用户公告。content is HTML.
 */
public class ModelAnnounce {
	private int id;
	private String title;
	private String type;
	/**
	 * Kept as the server's text, without parsing.
	 */
	private String time;
	private String content;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
