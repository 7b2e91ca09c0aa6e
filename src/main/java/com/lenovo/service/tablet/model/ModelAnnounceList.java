/*
 * Holds one page of announcements with its paging counters. Both size setters recompute hasMore
 * from the two sizes, so the flag is right whichever size is set last. For example, total 25 and
 * current 20 give true, while 25 and 25 give false.
 */
package com.lenovo.service.tablet.model;

import java.util.List;

/**
 * 公告列表。hasMore always follows totalSize > currentSize.
 */
public class ModelAnnounceList {
	private int currentMaxID;
	private List<ModelAnnounce> announceList;

	private int totalSize;
	private int currentSize;
	/**
	 * Has no setter of its own and changes only through setTotalSize and setCurrentSize.
	 */
	private boolean hasMore;

	public int getCurrentMaxID() {
		return currentMaxID;
	}
	public void setCurrentMaxID(int currentMaxID) {
		this.currentMaxID = currentMaxID;
	}
	public List<ModelAnnounce> getAnnounceList() {
		return announceList;
	}
	public void setAnnounceList(List<ModelAnnounce> announceList) {
		this.announceList = announceList;
	}
	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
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
