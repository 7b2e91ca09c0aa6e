/*
 * An Android service that polls the chat server once per second for the chat id given in its start
 * intent, sending the current typing text each time. Each poll runs ActionGetMessage on a Timer
 * thread and turns any reply content into a Bundle placed on a blocking queue. A bound client
 * drains that queue through takeMessage. A "robot" or "closed" reply queues one last bundle and
 * then cancels the timer, which ends polling.
 */
package com.lenovo.service.tablet.livechat;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.lenovo.service.tablet.livechat.biz.ActionGetMessage;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class ChatService extends Service {

	static public int m_InstanceCount = 0;

	protected int m_ChatId;
	protected boolean m_bStopped = true;
	protected Timer m_Timer;
	protected LinkedBlockingQueue<Bundle> m_MessageQueue;

	protected String m_TypingContent;

	protected String m_LastDepartment;
	protected String m_LastOperator;

	private final ChatServiceBinder m_Binder = new ChatServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return m_Binder;
	}

	/**
	 * Blocks until the timer task queues a bundle. The queue only exists once HandleStart has run
	 * with an intent.
	 */
	public Bundle takeMessage() throws InterruptedException {
		return m_MessageQueue.take();
	};

	protected void HandleStart(Intent intent) {
		if (intent == null) {
			m_bStopped = true;
			stopSelf();
		}
		else {
			// A missing "chatid" extra reads as 0.
			int iChatId = intent.getExtras().getInt("chatid");
			// A repeated start for the same chat while polling is running leaves the timer and
			// queue as they are. A new chat id, or a stopped service, gets a fresh timer and an
			// empty queue.
			if (m_ChatId != iChatId || m_bStopped) {
				m_bStopped = false;
				m_ChatId = iChatId;
				if (m_Timer != null) {
					m_Timer.cancel();
					m_Timer.purge();
				}
				m_Timer = new Timer();
				m_MessageQueue = new LinkedBlockingQueue<Bundle>();
				// The first poll runs at once, then every 1000 ms on the timer's own thread.
				m_Timer.schedule(new ChatTimerTask(), 0, 1000);
			}
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		HandleStart(intent);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		HandleStart(intent);
		// With START_STICKY the system may restart the service with a null intent, which
		// HandleStart treats as a stop.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Skipped when the timer task has already stopped polling, since that path cancels the
		// timer and clears it itself.
		if (m_Timer != null && !m_bStopped) {
			m_Timer.cancel();
			m_Timer.purge();
			m_Timer = null;
			m_bStopped = true;
		}
		super.onDestroy();
	}

	public class ChatServiceBinder extends Binder {
		ChatService getService() {
			return ChatService.this;
		}
	}

	public class ChatTimerTask extends TimerTask {

		protected boolean bHaveData = false;

		@Override
		public void run() {
			// Reset on each tick, so only content found in this poll causes a bundle to be queued.
			bHaveData = false;
			String typingContent = getTypingContent();
			ActionGetMessage check = new ActionGetMessage();
			check.setChatId(m_ChatId);
			check.setTypingContent(typingContent);
			Bundle bundle = new Bundle();
			// Defaults to an empty message, so consumers always find the key even for system-only
			// or operation-only bundles.
			bundle.putString("message", "");
			// Only a result of 1 is examined; any other result drops this tick silently.
			int iResult = check.doAction();
			if (iResult == 1) {
				JSONObject data = check.getJSONData();
				if (data != null) {
					String department = data.optString("department");
					String operator = data.optString("operator");
					String messageString = data.optString("message");
					String sysmsg = data.optString("sysmsg");
					if (messageString != null && messageString.length() > 0) {
						m_LastDepartment = department;
						m_LastOperator = operator;
						bundle.putString("message", messageString);
						bundle.putString("department", department);
						bundle.putString("operator", operator);
						this.bHaveData = true;
					}
					if (sysmsg != null && sysmsg.length() > 0) {
						bundle.putString("sysmsg", sysmsg);
						this.bHaveData = true;
					}
					// "operation" can be overwritten further down. If both download and upload are
					// present, "upload" wins, and a close overrides both.
					if (data.has("download")) {
						this.bHaveData = true;
						String fileSize = data.optString("filesize");
						String fileId = data.optString("fileid");
						bundle.putString("operation", "download");
						bundle.putString("filesize", fileSize);
						bundle.putString("fileid", fileId);
					}
					if (data.has("upload")) {
						this.bHaveData = true;
						bundle.putString("operation", "upload");
					}
					if (data.has("requestrating")) {
						this.bHaveData = true;
						bundle.putString("requestrating", "requestrating");
					}
					// Stops polling right away, so the branch at the end delivers this bundle and
					// then cancels the timer.
					if (data.has("robot")) {
						this.bHaveData = true;
						m_bStopped = true;
						bundle.putString("robot", "robot");
						bundle.putString("departmentid", data.optString("departmentid"));						
					}
					if (data.has("closed")) {
						// The guard means a close is reported once. It adds nothing if the chat
						// had already stopped in this tick, for example through "robot".
						if (!m_bStopped) {
							this.bHaveData = true;
							m_bStopped = true;
							bundle.putString("operation", "close");
						}
					}
				}
				else
					Log.w(GlobalConst.APPID, "null message from server");
				if (this.bHaveData) {
					try {
						if (!m_bStopped)
							m_MessageQueue.put(bundle);
						else if (m_Timer != null) {
							// deliver the final message, then stop polling
							m_bStopped = true;
							m_MessageQueue.put(bundle);
							m_Timer.cancel();
							m_Timer.purge();
							m_Timer = null;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Read on the timer thread each tick, so the most recently set text goes out with the next
	 * poll.
	 */
	public String getTypingContent() {
		return m_TypingContent;
	}

	public void setTypingContent(String p_Content) {
		this.m_TypingContent = p_Content;
	}

}
