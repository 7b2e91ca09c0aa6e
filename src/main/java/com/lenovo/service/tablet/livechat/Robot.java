/*
 * Runs a chat with an automated helper inside a WebView that loads a bundled HTML page. Typed text
 * is added to the page at once and sent on a SendMessageTask, and the reply, or a fallback text,
 * is added as operator content. Links clicked in the page are not followed; LoadQuestionTask
 * fetches them as help topics and shows the result in a dialog. Both tasks share one
 * non-cancelable progress dialog, shown in onPreExecute and hidden in onPostExecute. Two buttons
 * lead to the offline-message screen or the queue and pass on the chat_is_working flag from the
 * launching intent's extras.
 */
package com.lenovo.service.tablet.livechat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavex.framework.exjson.ExJSONObject;
import com.pelsavex.framework.utility.IntentHelper;
import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.livechat.biz.ActionLoadRobotMessage;
import com.lenovo.service.tablet.livechat.biz.ActionSendRobotMessage;

public class Robot extends Activity
{
	protected EditText m_EditText;
	protected Button m_SendButton;
	protected WebView m_WebView;
	protected ProgressDialog m_ProgressDialog;
	protected String m_DepartmentID;
	protected Button m_OfflineMessageButton;
	protected Button m_QueueButton;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle p_SavedInstanceState)
	{
		super.onCreate(p_SavedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.chat_robot);
		
		Intent oIntent = getIntent();
		m_DepartmentID = oIntent.getData().getLastPathSegment();
		initView();
		bindEvent();	
	}
	
	protected void initView()
	{
		m_WebView = (WebView)findViewById(R.robotchat.webview);
		//enable JavaScript
		WebSettings oWebSettings = m_WebView.getSettings();
		oWebSettings.setJavaScriptEnabled(true);
		oWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		//the html file is located at /assets/chat.html
		m_WebView.loadUrl("file:///android_asset/chat.html");
		//override link click event, not open on browser
		m_WebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				//link click event
				LoadQuestionTask oLoadQuestionTask = new LoadQuestionTask();
				oLoadQuestionTask.execute(url);
			    return true;
			}
		});
		m_EditText = (EditText)findViewById(R.robotchat.message);
		m_SendButton = (Button)findViewById(R.robotchat.send);	
		m_OfflineMessageButton = (Button)findViewById(R.robot_id.btnOfficeLineMessage);
		m_QueueButton = (Button)findViewById(R.robot_id.btnQueue);
	}
	protected void bindEvent(){
		m_SendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View p_V)
			{
				sendMessage();
			}
		});
		
		m_OfflineMessageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View p_V)
			{
				Intent oIntent = IntentHelper.getIntent(String.format("livechat://sendofflinemessage/%s",m_DepartmentID));
				
				// Passes on the launching extras so that chat_is_working reaches the
				// offline-message screen, which hides its queue button when the flag is false.
				Bundle bundle = getIntent().getExtras();
				if (bundle != null)
					oIntent.putExtras(bundle);
				
				Robot.this.startActivity(oIntent);
			}
		});
		
		m_QueueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View p_V)
			{
				//go to the queue unless chat was flagged as not working
				Bundle bundle = getIntent().getExtras();
				// Missing extras count as working, so only an explicit false flag just closes this
				// screen and returns to the one below it.
				if(bundle == null || bundle.getBoolean("chat_is_working")==true){
					Intent oIntent = IntentHelper.getIntent("livechat://queue");
					Robot.this.finish();
					Robot.this.startActivity(oIntent);
				}else{
					Robot.this.finish();
				}
			}
		});
	}
	
	private void sendMessage()
	{
		String sMessage = m_EditText.getText().toString().trim();
		// The text is trimmed first, so trailing newlines are dropped; inner newlines become HTML
		// breaks so the page shows the message on several lines.
		sMessage = sMessage.replace("\n", "<br />");
		if (sMessage == null || sMessage.length() == 0)
		{
			Toast.makeText(this, "请输入内容", Toast.LENGTH_LONG).show();
			return;
		}
		
		WebRunnable oWebRunnable = new WebRunnable();
		oWebRunnable.m_User = "我";
		oWebRunnable.m_Message = sMessage;
		oWebRunnable.m_IsUserMessage = true;
		// run() is called directly on the UI thread, not posted, so the user's line appears before
		// the request starts.
		oWebRunnable.run();
		
		SendMessageTask oSendMessageTask = new SendMessageTask();
		oSendMessageTask.execute(sMessage);
		
		m_EditText.setText("");
	}
	
	protected void showProcessing(String p_Message)
	{
		ProgressDialog oProgressDialog = getProgressDialog();
		oProgressDialog.setMessage(p_Message);
		oProgressDialog.show();
	}
	
	protected void dismissProcessing()
	{
		ProgressDialog oProgressDialog = getProgressDialog();
		oProgressDialog.dismiss();
	}
	
	/**
	 * Creates the dialog lazily and reuses the one instance for both tasks; it cannot be
	 * cancelled, so the user cannot dismiss it during a load.
	 */
	protected ProgressDialog getProgressDialog()
	{
		if (m_ProgressDialog == null)
		{
			m_ProgressDialog = new ProgressDialog(this);
			m_ProgressDialog.setCancelable(false);
		}
		return m_ProgressDialog;
	}
	
	protected class SendMessageTask extends AsyncTask<String, Void, Integer>
	{
		private ExJSONObject m_ResponseData;
		
		@Override
		protected void onPreExecute()
		{
			showProcessing("正在加载...");
		}
		@Override
		protected Integer doInBackground(String... p_Params)
		{
			String sMessage = p_Params[0];
			ActionSendRobotMessage oActionSend = new ActionSendRobotMessage();
			oActionSend.setMessage(sMessage);
			oActionSend.doAction();
			m_ResponseData = oActionSend.getResponseJSON();
			// Returns 1 whatever doAction gave; success is judged only by the message field in
			// onPostExecute.
			return 1;
		}
		@Override
		protected void onPostExecute(Integer p_Result)
		{
			String sMessage = m_ResponseData.optString("message");
			// An empty or missing reply is replaced by a fallback text, so the robot side always
			// adds a line for each message sent.
			if (sMessage == null || sMessage.equals("")){
				sMessage = "找不到相关内容";
			}
			WebRunnable oWebRunnable = new WebRunnable();
			oWebRunnable.m_User = "智能机器人";
			oWebRunnable.m_Message = sMessage;
			oWebRunnable.m_IsUserMessage = false;
			oWebRunnable.run();
			// The dialog is dismissed only after the reply is added, so it covers the whole
			// exchange.
			dismissProcessing();
		}
	}
	
	protected class WebRunnable implements Runnable
	{
		protected boolean m_IsUserMessage = false; 
		protected String m_User = "";
		protected String m_Message = "";

		//escape text placed inside a single-quoted JavaScript string
		protected String escapeScript(String p_Text)
		{
			if (p_Text == null)
				return null;
			// Backslashes are escaped first; if they came last, the backslash added before each
			// quote would be doubled again. For example, it's becomes it\'s, so the quote cannot
			// end the JavaScript literal.
			return p_Text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		}

		@Override
		public void run()
		{
			if (m_IsUserMessage)
			{
				// User messages go to addUserContent and robot replies to addOperatorContent; both
				// functions must be defined by chat.html.
				String sURL = "javascript:addUserContent('" + escapeScript(m_User) + "','" + escapeScript(m_Message) + "')";
				m_WebView.loadUrl(sURL);
			}
			else
			{
				String sURL = "javascript:addOperatorContent('" + escapeScript(m_User) + "','" + escapeScript(m_Message) + "')";
				m_WebView.loadUrl(sURL);
			}
		}
	}
	
	protected class LoadQuestionTask extends AsyncTask<String, Void, Integer>
	{
		protected String m_Title;
		protected String m_Content;
		
		@Override
		protected void onPreExecute()
		{
			showProcessing("正在载入帮助...");
		}
		@Override
		protected Integer doInBackground(String... p_Params)
		{
			String sURL = p_Params[0];
			ActionLoadRobotMessage oActionLoad = new ActionLoadRobotMessage(sURL);
			int nResult = oActionLoad.doAction();
			// Any positive result counts as success here, and the title and content stay null
			// otherwise.
			if(nResult > 0)
			{
				ExJSONObject oJsonData = oActionLoad.getJSONData();
				m_Title = oJsonData.optString("question");
				m_Content = oJsonData.optString("content");
			}	
			return nResult;
		}
		@Override
		protected void onPostExecute(Integer p_Result)
		{
			dismissProcessing();
			AlertDialog.Builder builder = new AlertDialog.Builder(Robot.this);
			if (p_Result > 0)
			{
				builder.setTitle("智能机器人");
				LayoutInflater oInflater = LayoutInflater.from(Robot.this);
				View oQuestionView = oInflater.inflate(R.layout.chat_robotquestion, null);
				TextView oTitleText = (TextView)oQuestionView.findViewById(R.robotquestion_id.title);
				oTitleText.setText(m_Title);
				TextView oContentText = (TextView)oQuestionView.findViewById(R.robotquestion_id.content);
				oContentText.setText(m_Content);
				builder.setView(oQuestionView);
			}
			else
			{
				builder.setTitle("提示");
				builder.setMessage("载入帮助失败，请稍候再试!");				
			}
			// The listener is null, so the button only closes the dialog.
			builder.setPositiveButton("确定", null);
			builder.create().show();
		}
	}
}
