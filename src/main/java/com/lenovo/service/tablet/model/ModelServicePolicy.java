/*
 * Holds one service policy as a title and its content, both null until set, with plain getters and
 * setters.
 */
package com.lenovo.service.tablet.model;

/**
 * 服务政策。content is HTML.
 */
public class ModelServicePolicy {
	private String title;
	private String content;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
