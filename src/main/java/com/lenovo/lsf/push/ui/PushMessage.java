/*
 * Plain fields filled by the message parser; feedbackId serves as the notification tag, the
 * request-code seed and the statistics key.
 */
package com.lenovo.lsf.push.ui;

/** One system message as the poll reply's SysMessage element gives it. */
public final class PushMessage {
	public String feedbackId;
	public String notificationTitle;
	public String notificationContent;
	public String notificationFlag;
	public String eventType;
	public String intentUri;
	public boolean notificationVisible;
	public PreDownload preDownload;
	public MessageShow show;
}
