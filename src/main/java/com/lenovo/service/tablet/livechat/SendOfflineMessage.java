/*
 * Collects an offline message for one department and submits it. On send, verifyInput reads five
 * fields in order and toasts the first empty one. If all are filled, it builds the
 * ActionSendOfflineMessage into m_Action, and only then does OfflineMessageTask run that action in
 * the background. Success shows a dialog that leads to the queue, and failure toasts the reason
 * returned by the action. The other buttons open the robot screen with the chat flagged as not
 * working, go straight to the queue, or close this screen.
 */
package com.lenovo.service.tablet.livechat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavex.framework.utility.IntentHelper;
import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.livechat.biz.ActionSendOfflineMessage;

public class SendOfflineMessage extends Activity
{
    protected Button m_SendButton;
    protected Button m_QueueButton;
    protected ActionSendOfflineMessage m_Action;
    protected String m_DepartmentId;
    protected Button m_RobotButton;
    protected Button closeBtn;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_offlinemessage);
        
        Intent oIntent = getIntent();
        m_DepartmentId = oIntent.getData().getLastPathSegment();
        
        m_SendButton = (Button)findViewById(R.offlinemessage.send); 
        m_RobotButton = (Button)findViewById(R.offlinemessage_id.btnRobot);
        m_QueueButton = (Button)findViewById(R.offlinemessage_id.btnQueue);
        
        closeBtn = (Button) findViewById(R.id.btn_msg_close);
        closeBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SendOfflineMessage.this.finish();
			}
        });
		Bundle bundle = getIntent().getExtras();
		// The queue button is hidden only when extras exist and the flag is false; with no extras
		// it stays visible. INVISIBLE keeps its space in the layout.
		if(bundle != null&&!bundle.getBoolean("chat_is_working")){
			m_QueueButton.setVisibility(View.INVISIBLE);
		}
		
        bindEvent();        
    }


	private void bindEvent(){
        m_SendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p_V)
            {
            	int result=verifyInput();
            	if(result>0){            	
            		// The task reads m_Action, which verifyInput fills, so it may only start after
            		// a positive result; the button is disabled so a second tap cannot start a
            		// parallel submission.
            		new OfflineMessageTask().execute((Void[])null);
                    m_SendButton.setEnabled(false);
            	}
            }
        });
        
        m_RobotButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0)
			{
				Intent oIntent = IntentHelper.getIntent(String.format("livechat://robot/%s",m_DepartmentId));
				Bundle bundle = new Bundle();
				// The false flag makes the robot screen's queue button just close it, instead of
				// opening the queue.
				bundle.putBoolean("chat_is_working", false);
				oIntent.putExtras(bundle);
				SendOfflineMessage.this.startActivity(oIntent);
			} 	
        });
        
        m_QueueButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				//直接结束该页面进入排队页面
				Intent oIntent = IntentHelper.getIntent("livechat://queue");
				// finish() comes before the queue opens, so this screen is not left beneath it.
				SendOfflineMessage.this.finish();
				SendOfflineMessage.this.startActivity(oIntent);
			}
		});     
	}
	
    protected int verifyInput(){
        String sString;
        // The result stays 1 only if every check passes. The checks run in the order title,
        // content, name, email, phone, and each returns its own negative code, so a blank title
        // and a blank content give -13 and a single toast.
        int result=1;
        TextView oTextView = (TextView)findViewById(R.offlinemessage_id.title);
        sString = oTextView.getText().toString().trim();
        if (sString == null || sString.length() == 0){
        	Toast.makeText(this, "标题不能为空", Toast.LENGTH_LONG).show();
        	return -13;
        }
        String title = sString;
        
        oTextView = (TextView)findViewById(R.offlinemessage_id.content);
        sString = oTextView.getText().toString().trim();
        if (sString == null || sString.length() == 0)       
        {
        	Toast.makeText(this, "内容不能为空", Toast.LENGTH_LONG).show();
        	return -14;
        }
        String content = sString;
        
        oTextView = (TextView)findViewById(R.offlinemessage_id.username);
        sString = oTextView.getText().toString().trim();
        if (sString == null || sString.length() == 0)       
        {
        	Toast.makeText(this, "姓名不能为空", Toast.LENGTH_LONG).show();
        	return -10;
        }
        String name = sString;
        
        oTextView = (TextView)findViewById(R.offlinemessage_id.email);
        sString = oTextView.getText().toString().trim();
        if (sString == null || sString.length() == 0)       
        {
        	Toast.makeText(this, "邮箱不能为空", Toast.LENGTH_LONG).show();
        	return  -11;
        }
        String email = sString;
        
        oTextView = (TextView)findViewById(R.offlinemessage_id.phone);
        sString = oTextView.getText().toString().trim();
        if (sString == null || sString.length() == 0)       
        {
        	Toast.makeText(this, "电话不能为空", Toast.LENGTH_LONG).show();
        	return -12;
        }
        String phone = sString;
		
        // The value from Util.GET_IMEI is read at validation time and sent with the message.
        String imei=Util.GET_IMEI(this);
        
        // A new action is built on each successful validation, replacing the previous one, so a
        // resend after a failure uses the current field text.
        m_Action = new ActionSendOfflineMessage();
        m_Action.setDepartmentId(m_DepartmentId);
        m_Action.setName(name);
        m_Action.setPhone(phone);
        m_Action.setEmail(email);
        m_Action.setTitle(title);
        m_Action.setContent(content);
        m_Action.setIMEI(imei);        
        
        return  result;
    }
    
    protected class OfflineMessageTask extends AsyncTask<Void, Void, Integer>
    {
        private String m_Message;
        
        @Override
        protected Integer doInBackground(Void... p_Params)
        {
            ActionSendOfflineMessage oAction = m_Action;
            int nResult = oAction.doAction();
            if (nResult != 1)
            {
                // The action's message is read only on failure and is used as the reason in the
                // toast.
                m_Message = oAction.getMessage();
            }
            return nResult;
        }
        
        @Override
        protected void onPostExecute(Integer p_Result)
        {
            // The button is re-enabled on both outcomes, so the user can retry after a failure.
            m_SendButton.setEnabled(true);
            if (p_Result != 1)
            {
                String sMessage = String.format("留言失败，原因：%1$s。", m_Message);
                Toast.makeText(SendOfflineMessage.this, sMessage, Toast.LENGTH_SHORT).show();
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(SendOfflineMessage.this);
                builder.setMessage("留言成功，请耐心等待我们的回复，谢谢。");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface p_Dialog, int p_Which)
                    {
						// Opens the queue after the user confirms and then finishes this screen.
						Intent oIntent=IntentHelper.getIntent("livechat://queue");
						startActivity(oIntent);
						finish();
                    }
                });
                builder.create().show();
            }
        }
    }
}
