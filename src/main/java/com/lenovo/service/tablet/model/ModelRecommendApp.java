/*
 * Describes one recommended app: an id, a title, an image file name, HTML content and a download
 * url.
 */
package com.lenovo.service.tablet.model;

/**
 * 推荐应用。image is a file name, content is HTML.
 */
public class ModelRecommendApp {
	private int id;
	private String title;
	private String image;
	private String content;
	/**
	 * Starts as an empty string while the other text fields start null.
	 */
	private String downloadUrl = "";

	public ModelRecommendApp() {
	}
	/**
	 * Fills only id and title; the other fields keep their defaults until set.
	 */
	public ModelRecommendApp(int id, String title) {
		this.id = id;
		this.title = title;
	}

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
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
