/*
 * Can be filled through the setters or the public fields alike, since both touch the same fields;
 * one class serves installs, downloads and engine upgrades, as IFeedBackData shows.
 */
package com.lenovo.lsf.push.stat.vo;

/** An app install, download or engine upgrade to report: package, versions, result and the message that caused it. */
public class AppInstall {
	public String messageFBID;
	public String packageName;
	public String currentVersion;
	public String targetVersion;
	public String result;
	public String errorCode;
	/**
	 * A boolean, so getFieldValue finds it through isNeedActive: it tries getNeedActive first,
	 * fails, then tries the is form.
	 */
	public boolean needActive;

	public String getMessageFBID() {
		return messageFBID;
	}

	public void setMessageFBID(String messageFBID) {
		this.messageFBID = messageFBID;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public String getTargetVersion() {
		return targetVersion;
	}

	public void setTargetVersion(String targetVersion) {
		this.targetVersion = targetVersion;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public boolean isNeedActive() {
		return needActive;
	}

	public void setNeedActive(boolean needActive) {
		this.needActive = needActive;
	}
}
