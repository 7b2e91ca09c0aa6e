/*
 * Plain holder for a forum's numeric id, product line text and display name, with a getter and
 * setter for each and no checks.
 */
package com.lenovo.service.tablet.model;

public class ModelForum {
	private long forumID;
    private String productLine;
    private String forumName;
    
	public long getForumID() {
		return forumID;
	}
	public void setForumID(long forumID) {
		this.forumID = forumID;
	}
	public String getProductLine() {
		return productLine;
	}
	public void setProductLine(String productLine) {
		this.productLine = productLine;
	}
	public String getForumName() {
		return forumName;
	}
	public void setForumName(String forumName) {
		this.forumName = forumName;
	}
}
