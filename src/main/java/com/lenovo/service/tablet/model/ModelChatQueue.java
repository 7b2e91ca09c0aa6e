/*
 * Plain holder for a chat queue's state: two flags, a closed-time message and an integer queue id,
 * each read and written through its own getter and setter with no checks, defaults or derived
 * values.
 */
package com.lenovo.service.tablet.model;

public class ModelChatQueue {
	private boolean isWorkingTime;//是不是在工作时间
	private boolean isOpen;//是否有人值班
	private String closeMsg; //未开始时，展示的提示信息；
	private int queueID;
	
	public boolean isWorkingTime() {
		return isWorkingTime;
	}
	public void setWorkingTime(boolean isWorkingTime) {
		this.isWorkingTime = isWorkingTime;
	}
	public boolean isOpen() {
		return isOpen;
	}
	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}
	public String getCloseMsg() {
		return closeMsg;
	}
	public void setCloseMsg(String closeMsg) {
		this.closeMsg = closeMsg;
	}
	public int getQueueID() {
		return queueID;
	}
	public void setQueueID(int queueID) {
		this.queueID = queueID;
	}
	
	
}
