/*
 * Holds one page of FAQ search results and derives hasMore from the total and current counts. Both
 * count setters recompute the flag, so they may be called in either order and the flag still
 * matches the last pair of values.
 */
package com.lenovo.service.tablet.model;

import java.util.List;

public class ModelFAQSearchResult {
	private int totalSize;
	private int currentSize;
	private boolean hasMore;
	private List<ModelFAQ> faqList;
	
	

	public List<ModelFAQ> getFaqList() {
		return faqList;
	}

	public void setFaqList(List<ModelFAQ> faqList) {
		this.faqList = faqList;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
		// hasMore is true only when more results exist than are held. For example, total 50 and
		// current 20 give true, and current 50 then gives false. It has no setter of its own.
		if (this.totalSize > this.currentSize) {
			this.hasMore = true;
		} else {
			this.hasMore = false;
		}
	}

	

	public int getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(int currentSize) {
		this.currentSize = currentSize;
		if (this.totalSize > this.currentSize) {
			this.hasMore = true;
		} else {
			this.hasMore = false;
		}

	}

	public boolean isHasMore() {
		return hasMore;
	}
	

}
