/*
 * Lets the user ask for a live chat with one department and waits for an agent to answer. The
 * department id and label come from the launching URI's query. A tap on the progress image sends
 * the request on a RequestTask, and a second tap cancels it. On success the task copies the
 * returned chat id and starts a Timer that polls the request state every three seconds. Each poll
 * result goes to m_Handler on the main thread, which on accept or decline stops polling, finishes
 * this screen and opens the chat or offline-message screen. The flags m_RequestStopped and
 * m_TimerStopped coordinate cancelling, polling and teardown.
 */
package com.lenovo.service.tablet.livechat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavex.framework.exjson.ExJSONObject;
import com.pelsavex.framework.utility.IntentHelper;
import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.livechat.biz.ActionRequest;
import com.lenovo.service.tablet.livechat.biz.ActionRequestCheck;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class RequestChat extends Activity
{
	protected String m_IMEI;
	protected String m_DepartmentId;
	protected Timer m_Timer;
	/**
	 * Starts true so that stopCheckRequest does nothing before beginCheckRequest has ever run,
	 * while m_Timer is still null.
	 */
	protected boolean m_TimerStopped=true;
	/**
	 * True unless a request is in flight; the handler drops poll results while it is set, so a
	 * message that arrives after a cancel cannot navigate.
	 */
	protected boolean m_RequestStopped=true;
	protected EditText m_NickName;
	protected RequestTask m_RequestTask;
	/**
	 * Set on the UI thread from the task's copy after a successful request; read by the poll task
	 * and by the accept intent.
	 */
	protected int m_ChatId;

	@Override 
	protected void onPause()
	{
		super.onPause();
	}
		
	public void showToast(String p_Message)
	{
		Toast.makeText(this, p_Message, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_requestchat);
		
		Intent oIntent = getIntent();
		// Both values come from the URI query, so a URI ending in ?id=3&name=Sales gives
		// department "3" and the label "Sales"; getData() must be non-null or this throws.
		String sDepartmentId = oIntent.getData().getQueryParameter("id");
		String sDepartmentName = oIntent.getData().getQueryParameter("name");
		m_DepartmentId = sDepartmentId;
		TextView oTextView;
		
		oTextView = (TextView) findViewById(R.requestchat.departmentnameaa);
		if (oTextView != null)
			oTextView.setText(sDepartmentName);
		
		//获得手机IMEI号码.
		m_IMEI=Util.GET_IMEI(this);
		
		oTextView=(TextView)findViewById(R.requestchat.imei);
		oTextView.setText(m_IMEI);
		m_NickName=(EditText)findViewById(R.requestchat.nickname);
		ImageView oImageView=(ImageView)findViewById(R.requestchat.processimage);
		oImageView.setBackgroundResource(R.drawable.chat_backprocess);
		// The view's tag is the toggle state: null means idle and a tap sends; non-null means a
		// request is pending and a tap cancels.
		oImageView.setTag(null);
		oImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if (v.getTag()==null){
					// The nickname is trimmed before the length check, so a nickname of only
					// spaces is rejected with a toast and nothing is sent.
					if (m_NickName.getText().toString().trim().length()<1){
						showToast("请输入昵称!");
					}
					else{
						v.setTag(new Object());
						ImageView oImageView=(ImageView)findViewById(R.requestchat.processimage);
						// The cast relies on the background being the chat_backprocess
						// AnimationDrawable set in onCreate.
						AnimationDrawable oAnimationDrawable=(AnimationDrawable)oImageView.getBackground();
						oAnimationDrawable.start();
						TextView oTextView=(TextView)findViewById(R.requestchat.textMessage);
						oTextView.setText("请求发送中...\n再次点击可取消请求");
						// A new task is built on every send because an AsyncTask instance can
						// execute only once.
						m_RequestTask=new RequestTask();
						m_RequestStopped=false;
						m_RequestTask.execute();
					}
				}
				else{
					m_RequestStopped=true;
					v.setTag(null);
					TextView oTextView=(TextView)findViewById(R.requestchat.textMessage);
					oTextView.setText("请求已经取消...\n点击继续发送请求");
					ImageView oImageView=(ImageView)findViewById(R.requestchat.processimage);
					AnimationDrawable oAnimationDrawable=(AnimationDrawable)oImageView.getBackground();
					oAnimationDrawable.stop();
					// cancel(true) keeps onPostExecute from running, so a late response cannot
					// start polling; stopCheckRequest covers the case where polling had already
					// begun.
					m_RequestTask.cancel(true);
					stopCheckRequest();
				}
			}
		});;
	}
	

	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops the request and polling so the timer thread does not keep posting to a destroyed
		// activity; a cancelled request task never starts polling.
		m_RequestStopped=true;
		if (m_RequestTask!=null)
			m_RequestTask.cancel(true);
		stopCheckRequest();
		super.onDestroy();
	}
	

	
	protected class RequestTask extends AsyncTask<Void, Void, Integer>{
		/**
		 * Holds the id read on the worker thread until onPostExecute copies it to the activity on
		 * the UI thread.
		 */
		protected int m_ChatId;
		
		@Override
		protected Integer doInBackground(Void... arg0)
		{
			ActionRequest oActionRequest=new ActionRequest();
			oActionRequest.setDepartmentId(m_DepartmentId);
			oActionRequest.setIMEI(m_IMEI);
			oActionRequest.setNickName(m_NickName.getText().toString());
			int nResult=oActionRequest.doAction();
			// Only a result of exactly 1 counts as success; any other value is shown as a failure
			// in onPostExecute.
			if (nResult==1){
				ExJSONObject oJSONObject=oActionRequest.getJSONData();
				try
				{
					m_ChatId=oJSONObject.getInt("chatid");
				} catch (JSONException e)
				{
					// If chatid is absent, this field stays 0 while the result is still 1, so
					// polling starts with chat id 0.
					e.printStackTrace();
				}
			}
			return nResult;
		}
		
		@Override
		protected void onPostExecute(Integer p_Result)
		{
			if (p_Result==1){
				TextView oTextView=(TextView)findViewById(R.requestchat.textMessage);
				oTextView.setText("正在等待客服应答...\n点击可取消");
				RequestChat.this.m_ChatId=m_ChatId;
				beginCheckRequest();
			}
			else{
				TextView oTextView=(TextView)findViewById(R.requestchat.textMessage);
				oTextView.setText("发送请求失败...\n点击可重试");
			}
		}
	}
	
	protected Handler m_Handler=new Handler(){
		// Set on the first accept or decline so that any poll messages already queued behind it
		// are ignored and the screen navigates only once.
		Boolean processed=false;
		
		public void handleMessage(Message msg)
		{
			if (!processed){
				if (!m_RequestStopped){
					Bundle oBundle=msg.getData();
					String sState=oBundle.getString("state");
					if (sState.contentEquals("accept")){
						processed=true;
						TextView oTextView=(TextView)findViewById(R.requestchat.textMessage);
						oTextView.setText("请求已接受，即将转入对话...");
						stopCheckRequest();
						Intent oIntent=IntentHelper.getIntent(String.format("livechat://chat/%d",m_ChatId));
						finish();
						startActivity(oIntent);
					}
					if (sState.contentEquals("decline")){
						processed=true;
						TextView oTextView=(TextView)findViewById(R.requestchat.textMessage);
						oTextView.setText("对不起，暂时无法接通您的对话，\n即将转入留言界面...");
						stopCheckRequest();
						// The department id is passed on so the offline-message screen sends to
						// the same department.
						Intent oIntent=IntentHelper.getIntent(String.format("livechat://sendofflinemessage/%s",m_DepartmentId));
						finish();
						startActivity(oIntent);
					}
				}
			}
		}
	};
	
	public class RequestCheckTimerTask extends TimerTask{
		public void run() 
		{
			ActionRequestCheck oActionRequestCheck=new ActionRequestCheck();
			oActionRequestCheck.setChatId(String.valueOf(m_ChatId));
			Message oMessage=new Message();
			Bundle oBundle=new Bundle();
			oBundle.putString("state", "wating");
			// When the check fails, no message is posted for this tick, and the next run three
			// seconds later tries again.
			if (oActionRequestCheck.doAction()==1){
				ExJSONObject oJSONObject=oActionRequestCheck.getJSONData();
				// Any state other than the three matched below keeps the bundle's initial value,
				// which the handler ignores, so polling simply continues.
				String sState=oJSONObject.optString("request_state");
				if (sState.contentEquals(""))
					oBundle.putString("state", "waiting");
				if (sState.contentEquals("accept"))
					oBundle.putString("state", "accept");
				if (sState.contentEquals("decline"))
					oBundle.putString("state", "decline");
				oMessage.setData(oBundle);
				m_Handler.sendMessage(oMessage);
			}
		}
	}
	
	public void beginCheckRequest(){
		m_Timer=new Timer();
		m_TimerStopped=false;
		// A delay of 0 makes the first check immediate, and later checks follow every 3000 ms.
		m_Timer.schedule(new RequestCheckTimerTask(),0,3000);
	}
	
	public void stopCheckRequest(){
		if (!m_TimerStopped){
			m_TimerStopped=true;
			// cancel stops future runs, and purge drops the cancelled task from the queue; a run
			// already in progress may still post, which the handler's flags absorb.
			m_Timer.cancel();
			m_Timer.purge();
		}
	}
}
