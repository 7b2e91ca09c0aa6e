/*
 * Describes one evaluation article by id, title, page url and image, with an empty constructor and
 * one that fills the first three fields.
 */
package com.lenovo.service.tablet.model;

/**
 * 评测文章。image is a file name.
 */
public class ModelEvaluation {
	private int id;
	private String title;
	private String url;
	private String image;

	public ModelEvaluation() {
	}
	/**
	 * Leaves image null; a caller that needs the picture must call setImage afterwards.
	 */
	public ModelEvaluation(int id, String title, String url) {
		this.id = id;
		this.title = title;
		this.url = url;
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
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
}
