/*
 * Extends PelsavexApplication with one flag, false at start, that callers set and read to mark
 * whether an update is running.
 */
package com.lenovo.service.tablet.app;

import com.pelsavex.framework.PelsavexApplication;

public class LeServiceApplication extends PelsavexApplication {
	private boolean isUpdating = false;

	/**
	 * 返回当前是否正在更新
	 */
	public boolean isUpdating() {
		return isUpdating;
	}

	/**
	 * 设置是否正在更新
	 */
	public void setUpdating(boolean isUpdating) {
		this.isUpdating = isUpdating;
	}
	
	
}
