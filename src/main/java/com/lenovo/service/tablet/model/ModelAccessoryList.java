/*
 * Page of accessories with server totals; JSONHelper.getAccessoryList sets the list first, then
 * totalSize, then currentSize.
 */
package com.lenovo.service.tablet.model;

import java.util.List;

/**
 * 配件列表。hasMore always follows totalSize > currentSize.
 */
public class ModelAccessoryList {
	private List<ModelAccessory> accList;

	private int totalSize;
	private int currentSize;
	private boolean hasMore;

	public List<ModelAccessory> getAccList() {
		return accList;
	}
	public void setAccList(List<ModelAccessory> accList) {
		this.accList = accList;
	}
	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
		// Both setters recompute the flag, so it reflects the latest pair of values: total 25 with
		// current 10 gives true, while 10 with 10 gives false.
		this.hasMore = this.totalSize > this.currentSize;
	}
	public int getTotalSize() {
		return totalSize;
	}
	public void setCurrentSize(int currentSize) {
		this.currentSize = currentSize;
		this.hasMore = this.totalSize > this.currentSize;
	}
	public int getCurrentSize() {
		return currentSize;
	}
	public boolean isHasMore() {
		return hasMore;
	}
}
