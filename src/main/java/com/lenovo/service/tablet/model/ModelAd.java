/*
 * Ad bean filled from JSON by setter name. Equality and hashing are both derived from toString, so
 * the two stay consistent.
 */
package com.lenovo.service.tablet.model;

/**
 * 广告信息。type 1 opens url, type 2 shows content; image is a file name; expireTime is yyyy/MM/dd HH:mm:ss.
 * Two ads are equal when every field is equal.
 */
public class ModelAd {
	private int id;
	private String title;
	private int type;
	private String url;
	private String image;
	private String content;
	private String expireTime;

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
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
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
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getExpireTime() {
		return expireTime;
	}
	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}
	@Override
	public boolean equals(Object o) {
		// Null fields print as null, so two ads that both have a null title and are otherwise
		// equal compare equal.
		return o instanceof ModelAd && toString().equals(o.toString());
	}
	@Override
	public int hashCode() {
		// The hash changes whenever any field changes, so an ad must not be modified while it sits
		// in a hash-based collection.
		return toString().hashCode();
	}
	@Override
	public String toString() {
		// With id 3, title Sale, type 1 and all other strings null, this gives
		// 3|Sale|1|null|null|null|null.
		return id + "|" + title + "|" + type + "|" + url + "|" + image + "|" + content + "|" + expireTime;
	}
}
