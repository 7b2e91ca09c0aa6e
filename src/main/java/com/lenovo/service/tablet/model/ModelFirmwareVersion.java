/*
 * Carries the newest firmware offered by the server as text: version, release date and
 * description. Each starts as an empty string, so reads made before any setter runs return a
 * non-null value.
 */
package com.lenovo.service.tablet.model;

/**
 * 服务器上的最新固件版本。releaseDate is yyyy-MM-dd HH:mm:ss, description is HTML.
 */
public class ModelFirmwareVersion {
	private String version = "";
	private String releaseDate = "";
	private String description = "";

	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getReleaseDate() {
		return releaseDate;
	}
	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
