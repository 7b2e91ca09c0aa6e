/*
 * Shows the list of chat departments and turns a tapped row into a live-chat request. On start,
 * QueueTask resolves the queue id (from the launching intent's "queue_id" extra, else from the
 * data provider) and loads the departments into QueueListAdapter behind a progress dialog. Tapping
 * a row records the department, asks for a nickname, and RequestTask sends the request; a returned
 * chat id starts a Timer that checks the request state every 3 seconds. Each successful check is
 * posted to m_Handler, which on the main thread updates the waiting text, opens the chat on accept
 * or offers alternatives on decline. m_RequestStopped and stopCheckRequest tie cancellation,
 * destruction and these outcomes together.
 */
package com.lenovo.service.tablet.livechat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavex.framework.exjson.ExJSONArray;
import com.pelsavex.framework.exjson.ExJSONObject;
import com.pelsavex.framework.utility.IntentHelper;
import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.exception.AbortRequestException;
import com.lenovo.service.tablet.exception.SocketNotConnectException;
import com.lenovo.service.tablet.livechat.biz.ActionQueue;
import com.lenovo.service.tablet.livechat.biz.ActionRequest;
import com.lenovo.service.tablet.livechat.biz.ActionRequestCheck;
import com.lenovo.service.tablet.model.ModelChatQueue;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class QueueList extends Activity
{
    public static final int CHAT_QUEUE_CLOSED = -1234;

    /**
     * Created in onCreate before QueueTask runs; QueueTask.onPostExecute fills it with the
     * department array and the resolved queue id.
     */
    protected QueueListAdapter m_Adapter;

    /**
     * Response of the queue action, written on the background thread only when the action returns
     * 1 and read in QueueTask.onPostExecute on the main thread.
     */
    protected ExJSONObject m_Data;

    /**
     * Queue to show: the "queue_id" extra, or 0 when the intent has no extras (Bundle.getInt also
     * gives 0 when the key is absent). QueueTask replaces a 0 with the provider's queue id when it
     * can get one.
     */
    protected int chatQueueID;

    protected ProgressDialog m_ProgressDialog;


    /**
     * Device identifier read in onCreate and sent with each chat request.
     */
    protected String m_IMEI;


    /**
     * Trimmed name of at least 2 characters, set just before RequestTask starts.
     */
    protected String m_NickName;

    /**
     * Chat id of the pending request; copied from RequestTask on success and read by the polling
     * task and by the accept branch to build the chat link.
     */
    protected String m_ChatId;

    /**
     * Set from the tapped row's "id" ("" if the row lacks it); sent with the request and used in
     * the offline-message and robot links after a decline.
     */
    protected String m_DepartmentId;

    protected String m_DepartmentName;

    /**
     * Task of the latest request; the cancel paths and onDestroy cancel it.
     */
    protected RequestTask m_RequestTask;

    /**
     * Stays true until a request is started. While it is true, m_Handler drops every message, so a
     * cancelled or declined request shows no later result.
     */
    protected boolean m_RequestStopped = true;

    /**
     * Polling timer; each beginCheckRequest makes a new one.
     */
    protected Timer m_Timer;

    /**
     * True while no timer is running, so stopCheckRequest cancels m_Timer only once and never
     * touches it before the first beginCheckRequest.
     */
    protected boolean m_TimerStopped = true;

    /**
     * Text view inside the waiting dialog; the handler writes the queue position into it.
     */
    protected TextView m_RequestWaitingView = null;

    protected AlertDialog m_RequestWaitingDialog = null;

    protected boolean chatIsWorkingTime;

    @Override
    public void onBackPressed()
    {
        // Asks for confirmation instead of leaving at once; the positive button finishes the
        // activity and the negative one only closes the dialog.
        new AlertDialog.Builder(this).setTitle("提示").setMessage("确定要退出乐专家吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    @Override
    protected void onDestroy()
    {
        // Stops the request and its polling so that neither goes on after the activity is gone.
        m_RequestStopped = true;
        if (m_RequestTask != null)
            m_RequestTask.cancel(true);
        stopCheckRequest();
        super.onDestroy();
    }

    /**
     * Made once and reused; not cancelable, so the user cannot dismiss it while the queue is
     * loading.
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


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_queue_list);

        ImageButton btnClose  = (ImageButton)findViewById(R.id.chat_queue_btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bundle bundle = this.getIntent().getExtras();

        // With no extras chatQueueID is 0, which makes QueueTask look the queue up from the data
        // provider.
        if(bundle != null)
            chatQueueID = bundle.getInt("queue_id");
        else
            chatQueueID = 0;

        final QueueTask oTask = new QueueTask();

        m_Adapter = new QueueListAdapter();

        // The adapter exists before the task starts, and onPostExecute runs on the main thread
        // only after onCreate returns, so the list view has its adapter by then.
        oTask.execute();

        ListView oQueueView = (ListView) findViewById(R.id.queueListview);
        oQueueView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> p_Parent, View p_View,
                                    int p_Position, long p_ID)
            {
                JSONObject oItem = (JSONObject) p_Parent
                        .getItemAtPosition(p_Position);

                // Cleared first so a row missing "id" or "name" leaves empty strings rather than
                // the previous selection.
                m_DepartmentId = "";
                m_DepartmentName = "";
                try
                {
                    m_DepartmentId = oItem.getString("id");
                    m_DepartmentName = oItem.getString("name");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                showRequestDialog("");
            }
        });

        oQueueView.setAdapter(m_Adapter);


        m_IMEI = Util.GET_IMEI(this);

    }

    protected void showProcessing(String p_Message)
    {
        ProgressDialog oDialog = getProgressDialog();
        oDialog.setMessage(p_Message);
        oDialog.show();
    }

    protected void dismissProcessing()
    {
        getProgressDialog().dismiss();
    }

    /**
     * Builds the dialog shown while a request is pending. Cancelling it, either by the dialog
     * being cancelled or by its own cancel button, runs the same steps: mark the request stopped,
     * cancel the task, stop polling, close the dialog and show a toast.
     */
    protected void showRequestWaitingDialog()
    {
        LayoutInflater oInflater = LayoutInflater.from(this);
        View oWaitingView = oInflater.inflate(R.layout.chat_requestwaitingdialog, null);
        m_RequestWaitingView = (TextView) oWaitingView.findViewById(R.requestWaitingDialog_id.waitingText);
        Button oCancelButton = (Button) oWaitingView.findViewById(R.requestWaitingDialog_id.cancel);
        AlertDialog.Builder oRequestWaitingDialogBuilder = new AlertDialog.Builder(this);
        oRequestWaitingDialogBuilder.setView(oWaitingView);
        oRequestWaitingDialogBuilder.setCancelable(true);
        oRequestWaitingDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Set first so any message already queued to m_Handler is ignored.
                m_RequestStopped = true;
                m_RequestTask.cancel(true);
                stopCheckRequest();
                m_RequestWaitingDialog.dismiss();
                Toast.makeText(QueueList.this, "请求已取消", Toast.LENGTH_LONG).show();
            }
        });
        // Kept so dismissRequestWaitingDialog and the handler can close it later.
        m_RequestWaitingDialog =  oRequestWaitingDialogBuilder.show();

        oCancelButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View p_View)
            {
                m_RequestStopped = true;
                m_RequestTask.cancel(true);
                stopCheckRequest();
                m_RequestWaitingDialog.dismiss();
                Toast.makeText(QueueList.this, "请求已取消", Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void dismissRequestWaitingDialog()
    {
        m_RequestWaitingDialog.dismiss();
    }

    /**
     * After the user acknowledges the error, the nickname dialog reopens with the rejected input
     * so it can be corrected.
     */
    protected void showNameInputErrorMsg(String p_Message, String p_OldInput)
    {
        final String oldInput = p_OldInput;
        new AlertDialog.Builder(this).setTitle("提示").setMessage(p_Message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showRequestDialog(oldInput);
                    }

                }).show();
    }

    protected void showRequestDialog(String p_OldInput)
    {
        LayoutInflater oInflater = LayoutInflater.from(this);
        View oDialogView = oInflater.inflate(R.layout.chat_requestdialog, null);
        final EditText oNickEdit = (EditText) oDialogView.findViewById(R.requestdialog_id.nickname);
        oNickEdit.setText(p_OldInput);
        AlertDialog.Builder oRequestDialogBuilder = new AlertDialog.Builder(this);
        oRequestDialogBuilder.setTitle("请输入个人信息");
        oRequestDialogBuilder.setView(oDialogView);
        oRequestDialogBuilder.setCancelable(true);
        oRequestDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Trimmed before checking: for example " A " becomes "A", length 1, so the second
                // check rejects it and the dialog reopens with "A".
                String sNickName = oNickEdit.getText().toString().trim();

                if (sNickName == null || sNickName.length() == 0)
                {
                    showNameInputErrorMsg("请输入姓名", sNickName);
                    return;
                }
                if (sNickName.length() < 2)
                {
                    showNameInputErrorMsg("姓名至少为2个字符", sNickName);
                    return;
                }

                m_NickName = sNickName;
                dialog.dismiss();

                // The waiting dialog is shown before the task starts, so m_RequestWaitingDialog
                // exists when any result arrives; m_RequestStopped is cleared before execute so
                // the handler accepts that result.
                showRequestWaitingDialog();

                m_RequestTask = new RequestTask();
                m_RequestStopped = false;
                m_RequestTask.execute();
            }

        });
        oRequestDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        oRequestDialogBuilder.show();
    }

    /**
     * Sends the chat request off the main thread with the department, device id and nickname and
     * returns the action's code: 1 means a chat id came back, -10 is handled like a decline, and
     * any other value shows an error.
     */
    protected class RequestTask extends AsyncTask<Void, Void, Integer>
    {
        /**
         * Filled on the background thread and copied to the activity's field in onPostExecute, on
         * the main thread, before polling starts.
         */
        protected String	m_ChatId;

        @Override
        protected Integer doInBackground(Void... p_Params)
        {
            ActionRequest oAction = new ActionRequest();
            oAction.setDepartmentId(m_DepartmentId);
            oAction.setIMEI(m_IMEI);
            oAction.setNickName(m_NickName);

            int iResult = oAction.doAction();

            if (iResult == 1)
            {
                ExJSONObject oData = oAction.getJSONData();
                try
                {
                    // If "chatid" cannot be read the field stays null, yet the result is still 1
                    // and polling starts.
                    m_ChatId = oData.getString("chatid");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            return iResult;
        }

        @Override
        protected void onPostExecute(Integer iResult)
        {
            if (iResult == 1)
            {
                QueueList.this.m_ChatId = m_ChatId;
                // Polling reads the activity's m_ChatId, so it starts only after the copy above.
                beginCheckRequest();
            }
            else if (iResult == -10)
            {
                // Outside service hours: handled like a declined request
                Bundle oBundle = new Bundle();
                oBundle.putString("state", "decline");

                // Routed through m_Handler so the same decline dialog and cleanup run;
                // m_RequestStopped is still false here, so the message is handled.
                Message oMsg = new Message();
                oMsg.setData(oBundle);
                m_Handler.sendMessage(oMsg);
            }
            else
            {
                // Polling was never started, so closing the waiting dialog and showing the alert
                // is all that is left.
                dismissRequestWaitingDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(QueueList.this);
                builder.setTitle("提示");
                builder.setPositiveButton("确定", null);
                builder.setMessage("暂时无法处理您的请求，请" + "稍候再试!");
                builder.create().show();
            }
        }
    }

    /**
     * Loads the department list behind the progress dialog. A queue id of 0 is first looked up
     * from the data provider; then the queue action runs, and its data is kept in m_Data only on
     * result 1.
     */
    protected class QueueTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... p_Params) {
            if(chatQueueID == 0)
            {
                try {
                    // If either exception is thrown, or no queue comes back, chatQueueID stays 0 and
                    // the list still loads. The adapter then hides every row whose id is not 0.
                    ModelChatQueue oChatQueue = DataFactory.getInstance().getDataProvider().getChatQueue(QueueList.this);
                    if (oChatQueue != null)
                        chatQueueID = oChatQueue.getQueueID();
                } catch (SocketNotConnectException e) {
                    Log.e("queue list", e.getLocalizedMessage());
                } catch (AbortRequestException e) {
                    Log.e("queue list", e.getLocalizedMessage());
                }
            }

            // Runs whether or not the lookup above found a queue.
            ActionQueue oAction = new ActionQueue();
            int iResult = oAction.doAction();
            if(iResult == 1) {
                m_Data = oAction.getJSONData();
            }

            return iResult;
        }

        @Override
        protected void onPreExecute() {
            showProcessing("正在载入客服队列...");
        }

        @Override
        protected void onPostExecute(Integer iResult) {
           dismissProcessing();

            // Any result other than 1 shows an alert whose button finishes the activity, since
            // there is no list to choose from.
            if(iResult.intValue() != 1) {
               AlertDialog.Builder builder = new AlertDialog.Builder(QueueList.this);
               builder.setTitle("提示");
               builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       finish();
                   }
               });
               builder.setMessage("获取服务队列失败,清检查您的网络环境!");
               builder.create().show();
            } else {
                try
				{
					// On a JSONException nothing is handed to the adapter, which keeps reporting
					// an empty list.
					ExJSONArray queueArray = m_Data.getExtJSONArray("avaliable_department");
					m_Adapter.setQueueData(queueArray);
                    // Set before notifyDataSetChanged so the redrawn rows are filtered by the
                    // resolved id.
                    m_Adapter.setQueueId(chatQueueID);
					m_Adapter.notifyDataSetChanged();

				} catch (JSONException e)
				{
					e.printStackTrace();
				}
           }
        }

    }

    // Polls the state of the chat request every 3 seconds
    public void beginCheckRequest()
    {
        // A new Timer on each call; its task runs on the timer's own thread, first at once and
        // then 3000 ms apart, so results reach the UI only through m_Handler.
        m_Timer = new Timer();
        m_TimerStopped = false;
        m_Timer.schedule(new TimerTask() {

            @Override
            public void run()
            {
                Bundle oBundle = new Bundle();
                // Neither this first value nor "waiting" below matches a branch in m_Handler, so
                // such messages change nothing on screen.
                oBundle.putString("state", "wating");

                ActionRequestCheck oAction = new ActionRequestCheck();
                oAction.setChatId(m_ChatId);
                int iResult = oAction.doAction();
                // A failed check sends no message; the timer simply tries again 3 seconds later.
                if (iResult == 1)
                {
                    JSONObject oData = oAction.getJSONData();

                    String sRequestState = oData.optString("request_state");
                    if (sRequestState.contentEquals(""))
                    {
                        oBundle.putString("state", "waiting");
                    }
                    if (sRequestState.contentEquals("accept"))
                    {
                        oBundle.putString("state", "accept");
                    }
                    if (sRequestState.contentEquals("decline"))
                    {
                        oBundle.putString("state", "decline");
                    }
                    // Queue position: request_state "sessionnum" with sessionnum 5 makes the
                    // handler show 5 in the waiting text; optInt gives 0 if the number is missing.
                    if (sRequestState.contentEquals("sessionnum"))
                    {
                        oBundle.putString("state", "sessionnum");
                        int iNumber = oData.optInt("sessionnum");
                        oBundle.putInt("sessionnum", iNumber);
                    }

                    Message oMsg = new Message();
                    oMsg.setData(oBundle);
                    m_Handler.sendMessage(oMsg);
                }

            }
        }, 0L, 3000L);
    }

    /**
     * Does nothing when no timer is running; purge drops the cancelled task from the timer's
     * queue.
     */
    public void stopCheckRequest()
    {
        if (m_TimerStopped == false)
        {
            m_TimerStopped = true;
            m_Timer.cancel();
            m_Timer.purge();
        }

    }

    /**
     * The handler is created with the activity on the main thread, so handleMessage may touch
     * dialogs and views. Once an accept has been handled, every later message is ignored for the
     * life of this activity; after a decline, until the user sends a new request.
     */
    protected Handler m_Handler = new Handler() {
        // Local to this handler: once true after an accept, no later message is processed, even if
        // a new request clears m_RequestStopped.
        Boolean processed = false;
        @Override
        public void handleMessage(Message msg) {

            if(!processed && !m_RequestStopped)
            {
                String sState = msg.getData().getString("state");
                if (sState.contentEquals("accept"))
                {
                    processed = true;
                    dismissRequestWaitingDialog();
                    stopCheckRequest();
                    Intent oIntent = IntentHelper.getIntent(String.format("livechat://chat/%s", m_ChatId));
                    finish();
                    startActivity(oIntent);
                }
                else if (sState.contentEquals("decline"))
                {
                    // Drops any further queued messages until the user sends a new request, which
                    // clears the flag again.
                    m_RequestStopped = true;
                    stopCheckRequest();
                    dismissRequestWaitingDialog();
                    AlertDialog.Builder oBuilder = new AlertDialog.Builder(QueueList.this);
                    oBuilder.setTitle("提示");
                    oBuilder.setMessage("很抱歉，由于暂无乐专家能为您提供服务，建议您可以给我们留言，或者访问我们的智能机器人，感谢您的支持与理解。");
                    // Both alternatives open a link carrying m_DepartmentId and close this
                    // activity; the negative button only closes the dialog and leaves the list
                    // open.
                    oBuilder.setPositiveButton("留言", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Intent oIntent = IntentHelper.getIntent(String.format("livechat://sendofflinemessage/%s", m_DepartmentId));
                            finish();
                            startActivity(oIntent);
                        }
                    });
                    oBuilder.setNeutralButton("机器人", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent oIntent = IntentHelper.getIntent(String.format("livechat://robot/%s", m_DepartmentId));
                            finish();
                            startActivity(oIntent);
                        }
                    });
                    oBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog oRequestCancelDialog = oBuilder.create();
                    oRequestCancelDialog.show();
                }
                else if (sState.contentEquals("sessionnum"))
                {
                    int iNumber = msg.getData().getInt("sessionnum");
                    // Null until the waiting dialog has been built at least once.
                    if (m_RequestWaitingView != null)
                    {
                        String sRequestFormat = String.format("还有 %d 个客户在队列中\n请耐心等候", iNumber);
                        m_RequestWaitingView.setText(sRequestFormat);
                    }
                }
            }
        }
    };
}
