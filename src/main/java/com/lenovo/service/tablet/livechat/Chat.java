/*
 * Runs one live support chat screen whose id comes from the last segment of the launching URI, and
 * keeps it wired to a started and bound ChatService. A background thread takes bundles from the
 * service and hands them to a main-thread handler. That handler renders messages into a local
 * chat.html page through JavaScript calls and reacts to control keys such as rating requests,
 * robot handoff, close, and file download or upload offers. Sent text, transcript HTML, transfer
 * panels and rating prompts all share activity fields. Once endChat sets m_ServiceStopped, server
 * operations are ignored and no pause notification is posted.
 */
package com.lenovo.service.tablet.livechat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavex.framework.utility.AppUtility;
import com.pelsavex.framework.utility.IntentHelper;
import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.livechat.FaceView.OnFaceClickListener;
import com.lenovo.service.tablet.livechat.biz.ActionEndChat;
import com.lenovo.service.tablet.livechat.biz.ActionSendMessage;
import com.lenovo.service.tablet.livechat.biz.ActionUpload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Chat extends Activity
{
	/**
	 * Counts onCreate calls across all instances; it is static, so it survives individual
	 * activities.
	 */
	public static int m_InstanceCount = 0;
	/**
	 * Values for the state argument of showDownloadState and showUploadState: a panel is first
	 * offered, then shows progress, then closes.
	 */
	protected final static int TRANSFER_BEGIN = 1;
	protected final static int TRANSFER_RUNNING = 2;
	protected final static int TRANSFER_STOPPED = 3;
	protected ChatService m_Service;
	protected Handler m_WebHandler = new Handler();
	protected static final int CODE_REQUEST_SHOT = 1;
	protected static final int CODE_REQUEST_GALLERY = 2;
	/**
	 * Shares the value 2 with CODE_REQUEST_GALLERY, so gallery results arrive through the
	 * CODE_REQUEST_FILE branches and are told apart by m_FileSelectMode.
	 */
	protected static final int CODE_REQUEST_FILE = 2;
	protected static final int CODE_REQUEST_COMMENT=10000;
	protected int m_ChatId;
	protected int m_IsCommented=0;
	protected int m_FileId = 0;
	protected Intent m_ServiceIntent;
	protected WebView m_WebView;
	protected EditText m_EditText;
	protected Uri m_ImageUri;
	protected FaceView m_FaceView;
	/**
	 * Starts true and is cleared by startChat; endChat sets it again. While true, doOperation
	 * ignores server operations and onPause posts no notification.
	 */
	protected boolean m_ServiceStopped = true;
	/**
	 * Makes onResume start the chat only once per activity lifetime; onDestroy clears it.
	 */
	protected boolean m_bResumed = false;
	protected boolean m_bFaceViewVisible = false;
	/**
	 * Set to which + 1 by the upload chooser, so 1 means gallery and 2 means camera; 0 selects the
	 * FILE_PATH extra branch in onActivityResult.
	 */
	protected int m_FileSelectMode;
	/**
	 * Accumulated transcript HTML, one block per rendered message, which is saved and replayed
	 * across instance-state restores.
	 */
	protected StringBuilder m_MessageBuilder = new StringBuilder();
	protected String m_LastOperator;
	protected String m_LastDepartment;
	protected String m_FilePath;
	protected DownloadFileTask m_DownloadTask;
	/**
	 * Polled by the running download loop in the background; setting it makes the loop stop and
	 * the task report failure.
	 */
	protected boolean m_DownloadCanceled = false;
	protected boolean m_UploadCanceled = false;
	protected UploadTask m_UploadTask;

	/**
	 * Created once with the activity and started on the first service connection; it feeds service
	 * bundles to m_Handler.
	 */
	protected Thread m_MessageThread = new Thread(new MessageRunnable());
	protected ServiceConnection mConnection = new ChatServiceConnection();
	protected Handler m_Handler = new MessageHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_InstanceCount++;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		// Requires a data URI whose last path segment is a decimal integer, such as ".../7" giving
		// chat id 7; anything else makes Integer.valueOf throw.
		String s = intent.getData().getLastPathSegment();
		m_ChatId = Integer.valueOf(s);
		setContentView(R.layout.chat);
		m_EditText = (EditText) findViewById(R.chat.message);
		m_WebView = (WebView) findViewById(R.chat.webview);
		WebSettings settings = m_WebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;

		m_FaceView = (FaceView) findViewById(R.id.tableLayout1);
		// Passes the screen density so FaceView can size its face icons.
		m_FaceView.LoadFace(density);
		m_WebView.loadUrl("file:///android_asset/chat.html");

		bindEvents();
	}

	@Override
	protected void onResume()
	{
		clearNotify();
		// Chat startup happens here rather than in onCreate, and only on the first resume; later
		// resumes just clear the ongoing-chat notification.
		if (!m_bResumed)
		{
			m_bResumed = true;
			startChat();
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("selectmode", m_FileSelectMode);
		// Only the selection mode and transcript HTML are kept; the chat id is read from the
		// intent again on recreation.
		outState.putString("message", m_MessageBuilder.toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		m_FileSelectMode = savedInstanceState.getInt("selectmode");
		m_MessageBuilder.append(savedInstanceState.getString("message"));
		// Replays the saved transcript into the freshly loaded page. escapeJs keeps quotes,
		// backslashes and newlines from breaking out of the single-quoted JavaScript string.
		m_WebView.loadUrl("javascript:addContent('" + escapeJs(m_MessageBuilder.toString()) + "')");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (!m_ServiceStopped)
		{
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			Intent notificationIntent = getIntent();
			// CLEAR_TOP with SINGLE_TOP makes tapping the notification return to the existing chat
			// activity instead of stacking a new one.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			int icon = R.drawable.icon;
			CharSequence tickerText = "乐专家对话保持中";
			long when = System.currentTimeMillis();
			final Notification notification = new Notification(icon, tickerText, when);
			Context context = this;
			CharSequence contentTitle = "乐服务";
			CharSequence contentText = "乐专家对话保持中...点击返回对话。";
			final PendingIntent contentIntent = PendingIntent.getActivity(Chat.this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			// The resource id is used only as a stable notification id; clearNotify cancels the
			// same id.
			final int SIMPLE_NOTIFICATION_ID = R.string.chatBaseUrl;
			mNotificationManager.notify(SIMPLE_NOTIFICATION_ID, notification);
		}
	}

	@Override
	protected void onDestroy()
	{
		m_bResumed = false;
		if (m_MessageThread.isAlive())
		{
			// The message thread ends when the interrupt reaches takeMessage as
			// InterruptedException.
			m_MessageThread.interrupt();
		}
		unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		closeChatActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean bFileSelected = false;
		// A gallery pick returns under request code 2 too; m_FileSelectMode 0 reads a plain path
		// extra, while 1 resolves a content URI through MediaStore.
		if (requestCode == CODE_REQUEST_FILE && data != null && m_FileSelectMode == 0)
		{
			m_FilePath = data.getExtras().getString("FILE_PATH");
			bFileSelected = true;
		}
		if (requestCode == CODE_REQUEST_FILE && data != null && m_FileSelectMode == 1)
		{
			m_ImageUri = data.getData();

			String[] proj = { MediaStore.Images.Media.DATA };

			// 从多媒体数据库中查询所选图片的记录
			Cursor cursor = managedQuery(m_ImageUri, proj, null, null, null);
			// 获得图片路径所在列的索引
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// 将光标移至开头 ，这个很重要，不小心很容易引起越界
			cursor.moveToFirst();
			// 最后根据索引值获取图片路径
			m_FilePath = cursor.getString(column_index);
			showToast("选择图片成功");
			bFileSelected = true;
		}
		// Camera results return no data; the photo was written to the m_FilePath chosen in
		// openCamera, and only RESULT_OK counts as a selection.
		if (requestCode == CODE_REQUEST_SHOT && resultCode == RESULT_OK && m_FileSelectMode == 2)
		{
			try
			{
				File oFile = new File(m_FilePath);
				m_ImageUri = Uri.fromFile(oFile);
				bFileSelected = true;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		// Any successful selection starts an upload of m_FilePath at once, after clearing a
		// previous cancel flag.
		if (bFileSelected)
		{
			m_UploadTask = new UploadTask();
			m_UploadCanceled = false;
			m_UploadTask.execute((String) null);
		}
		// A result from the comment screen records whether a rating was given and hides the rating
		// button so it cannot be opened again.
		if(requestCode==CODE_REQUEST_COMMENT&&data!=null)
		{
			m_IsCommented=data.getIntExtra("commentted", 0);
			Button oRatingButton=(Button)findViewById(R.chat_id.btnRating);
			oRatingButton.setVisibility(View.GONE);
		}
	}

	private void bindEvents()
	{
		Button button = (Button) findViewById(R.chat.send);
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendTextBoxContent();
			}
		});

		Button button1 = (Button) findViewById(R.chat.faceButton);
		button1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hides the soft keyboard first so the face panel is not covered by it.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(m_EditText.getWindowToken(), 0);
				FaceView faceView = (FaceView) findViewById(R.id.tableLayout1);
				faceView.setVisibility(View.VISIBLE);
				m_bFaceViewVisible = true;
			}

		});

		m_FaceView.setOnFaceClickListener(new OnFaceClickListener()
		{
			@Override
			public void onClick(String faceName)
			{
				// Inserts the face code at the cursor; with "hello" and the cursor at 5, face
				// "smile" gives "hello[smile]". The panel then closes.
				int index = m_EditText.getSelectionStart();
				m_EditText.getText().insert(index, "[" + faceName + "]");
				m_FaceView.setVisibility(View.GONE);
			}
		});

		m_EditText.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Tapping the text box closes an open face panel so typing can resume.
				if (m_bFaceViewVisible)
				{
					m_bFaceViewVisible = false;
					FaceView faceView = (FaceView) findViewById(R.id.tableLayout1);
					faceView.setVisibility(View.GONE);
				}
			}
		});

		m_EditText.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(m_EditText.getWindowToken(), 0);
				}
			}
		});
		
		Button oRatingButton=(Button)findViewById(R.chat_id.btnRating);
		oRatingButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Launched for a result so onActivityResult can record the rating and hide this
				// button.
				Intent commentIntent = IntentHelper.getIntent(String.format("livechat://comment/%1$d", m_ChatId));
				startActivityForResult(commentIntent,CODE_REQUEST_COMMENT);
			}
			
		});
		Button oEndChat=(Button)findViewById(R.chat_id.btnEnd);
		oEndChat.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				closeChatActivity();
			}
			
		});
		
		Button downloadButton=(Button)findViewById(R.chat.downloadbutton);
		downloadButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				LinearLayout layout=(LinearLayout)findViewById(R.chat.downloadPanel);
				// The file id was stored as the panel tag by doOperation when the server offered
				// the file.
				String fileid=(String)layout.getTag();
				m_DownloadCanceled = false;
				m_DownloadTask=new DownloadFileTask();
				m_DownloadTask.execute(fileid);
			}
		});
		
		Button cancelDownloadButton=(Button)findViewById(R.chat.cancelDownload);
		cancelDownloadButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				showPanel(R.chat.downloadPanel,View.GONE);
				m_DownloadCanceled=true;
				if(m_DownloadTask!=null)
				{
					// Also sets the flag, because the running loop checks m_DownloadCanceled
					// between reads rather than relying only on task cancellation.
					m_DownloadTask.cancel(true);
					m_DownloadTask=null;
				}
			}			
		});
		
		Button uploadButton=(Button)findViewById(R.chat.upload);
		uploadButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// 1 从图库选择图片，2 拍照
				new AlertDialog.Builder(Chat.this).setItems(new String[] { "选择图片", "拍照" }, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Dialog index 0 maps to mode 1 (gallery) and index 1 to mode 2 (camera),
						// which onActivityResult uses to choose how to read the result.
						m_FileSelectMode = which + 1;
						if (which == 0)
							openGallery();
						else
							openCamera();
					}
				}).show();
			}
		});
		
		Button cancelUploadButton=(Button)findViewById(R.chat.cancelUpload);
		cancelUploadButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				showPanel(R.chat.uploadPanel,View.GONE);
				m_UploadCanceled=true;
				if(m_UploadTask!=null)
				{
					m_UploadTask.cancel(true);
					m_UploadTask=null;
				}
			}			
		});
		
		final EditText oSendBox = (EditText) findViewById(R.chat.message);
		oSendBox.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String typingContent = oSendBox.getText().toString();
				// 服务尚未连接或已断开时不通知输入内容
				if (m_Service != null)
				{
					// Each keystroke sends the whole current box text to the service, not only the
					// change.
					m_Service.setTypingContent(typingContent);
				}
			}
		});
	}

	public void startChat()
	{
		// Cleared before the service starts so doOperation and onPause treat the chat as active
		// from now on.
		m_ServiceStopped = false;
		m_ServiceIntent = new Intent(this, ChatService.class);
		m_ServiceIntent.putExtra("chatid", m_ChatId);
		startService(m_ServiceIntent);
		// Starting the service before binding keeps it running on its own terms; binding only
		// gives this activity a reference through ChatServiceConnection.
		bindService(m_ServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	public void endChat()
	{
		// The intent is null if startChat never ran, in which case there is no service to stop.
		if (m_ServiceIntent != null)
		{
			stopService(m_ServiceIntent);
		}
		m_ServiceStopped=true;

		String message = m_MessageBuilder.toString();
		// With an empty transcript there is nothing more to do after stopping the service.
		if (message == null || message.length() < 1)
		{
			return;
		}
		
		Date oNow = new Date();
		ContentValues values = new ContentValues();
		values.put("department", m_LastDepartment);
		values.put("operator", m_LastOperator);
		values.put("transdate", oNow.getTime());
		values.put("message", message);
	}

	protected void closeChatActivity()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您确定要退出此次对话吗?");
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Stops the local service first, then tells the server in the background that the
				// chat ended, then offers a rating before finishing.
				endChat();
				
				EndChatTask task=new EndChatTask();
				task.execute(m_ChatId);
				
				ratingWhenClose();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	protected void ratingWhenClose()
	{
		// Any nonzero m_IsCommented means a rating was already given, so the activity just
		// finishes.
		if(m_IsCommented==0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("您愿意对本次会话做出评价吗?");
			builder.setCancelable(false);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					Intent commentIntent = IntentHelper.getIntent(String.format("livechat://comment/%1$d", m_ChatId));
					// Started without a result here, since this activity finishes right after.
					startActivity(commentIntent);
					Chat.this.finish();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					Chat.this.finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
			finish();
	}

	private void sendTextBoxContent()
	{
		// Trimming means text of only spaces or newlines is rejected with a toast.
		String message = m_EditText.getText().toString().trim();
		if (message == null || message.length() == 0)
		{
			Toast.makeText(this, "请输入内容", Toast.LENGTH_LONG).show();
			return;
		}

		SendMessageTask task = new SendMessageTask();
		task.execute(message);

		// Echoes the message locally without waiting for the send; newlines become <br/> for HTML.
		// run() is called directly because this already runs on the main thread.
		WebRunnable runnable = new WebRunnable();
		runnable.sMessage = message;
		runnable.sMessage = runnable.sMessage.replace("\n", "<br/>");
		runnable.sOperator = "我";
		runnable.bIsUserMessage = true;
		runnable.run();

		m_EditText.setText("");
	}
	
	protected void doOperation(String operation,Bundle data)
	{
		// After endChat, late server operations such as download offers are dropped.
		if(m_ServiceStopped)
			return;
		
		if(operation.contentEquals("download"))
		{
			View layout = showPanel(R.chat.downloadPanel,View.VISIBLE);
			
			String fileid=data.getString("fileid");
			layout.setTag(fileid);
			// Integer.parseInt throws if the server sends a non-numeric file id.
			m_FileId=Integer.parseInt(fileid);
			String sFileSize = data.getString("filesize");
			// The file size arrives URL-encoded and is decoded for display in showDownloadState.
			showDownloadState(TRANSFER_BEGIN,sFileSize,0);
		}
		
		if(operation.contentEquals("upload"))
		{
			showPanel(R.chat.uploadPanel,View.VISIBLE);
			showUploadState(TRANSFER_BEGIN);
		}
		
		if(operation.contentEquals("close"))
		{
			// A server-side close stops the service; unless already rated, the prompt's only
			// button leads to the comment screen and finishes this activity.
			endChat();
			if(m_IsCommented==0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("会话已结束，请对我们的服务做出评价。");
				builder.setCancelable(false);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						Intent commentIntent = IntentHelper.getIntent(String.format("livechat://comment/%1$d",m_ChatId));
						startActivity(commentIntent);
						Chat.this.finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	protected void showDownloadState(int state,String fileSize,int process)
	{
		TextView messageView=(TextView)findViewById(R.chat.panelMessage);
		Button downButton=(Button)findViewById(R.chat.downloadbutton);
		ProgressBar bar=(ProgressBar)findViewById(R.chat.downloadProgress);
		// BEGIN shows the offer text and download button and hides the progress bar.
		if(state==TRANSFER_BEGIN)
		{
			downButton.setVisibility(View.VISIBLE);
			messageView.setVisibility(View.VISIBLE);
			bar.setVisibility(View.GONE);
			messageView.setText(String.format("客服想要传送一个大小为%s的文件给您!", URLDecoder.decode(fileSize)));
		}
		
		if(state==TRANSFER_RUNNING)
		{
			// The first progress update swaps the download button for a 0 to 100 bar; later
			// updates only move the bar.
			if(process==0)
			{
				downButton.setVisibility(View.GONE);
				bar.setVisibility(View.VISIBLE);
				bar.setMax(100);
			}
			
			messageView.setVisibility(View.GONE);
			bar.setProgress(process);
		}
		
		if(state==TRANSFER_STOPPED)
		{
			showPanel(R.chat.downloadPanel,View.GONE);
			// Success is signalled only by process 100, which onPostExecute passes after a
			// completed download.
			if(process==100)
			{
				showToast("文件已下载到SD卡的download文件夹中");
			}
			else
			{
				showToast("文件下载失败");
			}
		}
	}
	
	protected void showUploadState(int state)
	{
		TextView messageView=(TextView)findViewById(R.chat.uploadMessage);
		Button uploadButton=(Button)findViewById(R.chat.upload);
		ProgressBar bar=(ProgressBar)findViewById(R.chat.uploadProcess);
		// BEGIN shows the server's request with the upload button; RUNNING swaps the button for
		// the progress bar while the task works.
		if(state==TRANSFER_BEGIN)
		{
			messageView.setText("客服希望您上传一个文件或图片给他/她!");
			uploadButton.setVisibility(View.VISIBLE);
			bar.setVisibility(View.GONE);
		}
		
		if(state==TRANSFER_RUNNING)
		{
			messageView.setText("正在上传文件，请稍候...");
			uploadButton.setVisibility(View.GONE);
			bar.setVisibility(View.VISIBLE);
		}
		
		if(state==TRANSFER_STOPPED)
		{
			showPanel(R.chat.downloadPanel,View.GONE);
			showToast("文件已上传");
		}
	}
	
	protected void openGallery()
	{
		Intent oIntent = new Intent();
		oIntent.setType("image/*");
		oIntent.setAction(Intent.ACTION_GET_CONTENT);
		// The chooser result comes back with request code 2, the same value as CODE_REQUEST_FILE.
		startActivityForResult(Intent.createChooser(oIntent, "选择图片"), CODE_REQUEST_GALLERY);
	}

	protected void openCamera()
	{
		// The photo path must be chosen before launching, because the camera returns no data and
		// onActivityResult reads m_FilePath, such as livechat/bmb-<millis>.jpg on external
		// storage.
		m_FilePath = Environment.getExternalStorageDirectory() + File.separator + "livechat" + File.separator + "bmb-" + System.currentTimeMillis() + ".jpg";
		Intent oIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		oIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(m_FilePath)));

		File mediaStorageDir = new File(m_FilePath).getParentFile();
		if (!mediaStorageDir.exists())
		{
			// A failed directory creation is only logged; the camera is still launched.
			if (!mediaStorageDir.mkdirs())
			{
				try
				{
					throw new IOException("Path to file could not be created.");
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		startActivityForResult(oIntent, CODE_REQUEST_SHOT);
	}

	protected void clearNotify()
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		// Cancels the notification posted by onPause, using the same id.
		mNotificationManager.cancel(R.string.chatBaseUrl);
	}

	// 转义内容，使其可以放入JavaScript单引号字符串中
	private static String escapeJs(String p_Value)
	{
		if (p_Value == null)
			return null;
		// Backslashes are doubled first so escapes added afterwards are not doubled again; "it's"
		// becomes "it\'s". A null result concatenated into a script string appears as the text
		// null.
		return p_Value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	protected class EndChatTask extends AsyncTask<Integer, Void, Void>
	{

		@Override
		protected Void doInBackground(Integer... params)
		{
			int chatid = params[0];
			ActionEndChat actionEnd = new ActionEndChat();
			actionEnd.setChatId(chatid);
			// Runs off the main thread because doAction is a server call.
			actionEnd.doAction();
			return null;
		}
	}

	/**
	 * Renders one message in the page and appends matching HTML to the transcript. Exactly one
	 * branch runs: user, system, otherwise operator.
	 */
	protected class WebRunnable implements Runnable
	{
		protected String sMessage = "";
		protected String sOperator = "";
		protected boolean bIsUserMessage = false;
		protected boolean bIsSystemMessage = false;

		public void run()
		{
			DateFormat mediumDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
			Date date = new Date();
			// The timestamp is taken when the message is rendered, not when the server sent it.
			String nowTime = mediumDateFormat.format(date);
			if (bIsUserMessage)
			{
				// The JavaScript call gets escaped text, while the transcript block below stores
				// sMessage as raw HTML.
				String url = "javascript:addUserContent('" + escapeJs(sOperator) + "','" + escapeJs(sMessage) + "')";
				m_WebView.loadUrl(url);
				String message = "<div class=\"messageblock guest\">";
				message += "<div class=\"title\"><span class=\"username\">" + sOperator + "</span><span class=\"time\">" + nowTime + "</span></div>";
				message += "<div class=\"messagecontent\">" + sMessage + "</div></div>";
				m_MessageBuilder.append(message);
			}
			else if (bIsSystemMessage)
			{
				// Operator and system branches both record the sender in m_LastOperator; for
				// system messages the handler leaves sOperator empty.
				m_LastOperator = sOperator;
				String url = "javascript:addSystemMessage('" + escapeJs(sMessage) + "')";
				m_WebView.loadUrl(url);
				String message = "<div class=\"messageblock system\">";
				message += "<div class=\"title\"><span class=\"username\">" + "system" + "</span><span class=\"time\">" + nowTime + "</span></div>";
				message += "<div class=\"messagecontent\">" + sMessage + "</div></div>";
				m_MessageBuilder.append(message);
			}
			else
			{
				m_LastOperator = sOperator;
				String url = "javascript:addOperatorContent('" + escapeJs(sOperator) + "','" + escapeJs(sMessage) + "')";
				m_WebView.loadUrl(url);
				String message = "<div class=\"messageblock operator\">";
				message += "<div class=\"title\"><span class=\"username\">" + sOperator + "</span><span class=\"time\">" + nowTime + "</span></div>";
				message += "<div class=\"messagecontent\">" + sMessage + "</div></div>";
				m_MessageBuilder.append(message);
			}
		}
	}

	protected class ChatServiceConnection implements ServiceConnection
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ChatService.ChatServiceBinder binder = (ChatService.ChatServiceBinder) service;
			m_Service = binder.getService();
			// The isAlive check keeps a reconnect from starting the running thread a second time.
			if (!m_MessageThread.isAlive())
			{
				m_MessageThread.start();
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			m_Service = null;
			// Stops the message thread, since there is no service left to take messages from.
			m_MessageThread.interrupt();
			Log.e("test", "onServiceDisconnected");
		}
	}

	/**
	 * Runs on the main thread, as m_Handler is created while the activity is built. One bundle may
	 * carry several keys, and each is handled on its own.
	 */
	protected class MessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			String sMessage = msg.getData().getString("message");
			String sOperator = msg.getData().getString("operator");
			String sSysMessage = msg.getData().getString("sysmsg");
			
			// The message key must be present, since length() is called on it; an empty string
			// means the bundle carries only control data.
			if (sMessage.length() > 0)
			{
				WebRunnable run = new WebRunnable();
				run.sMessage = sMessage;
				run.sOperator = sOperator;
				m_WebHandler.post(run);
			}
			
			if (sSysMessage != null)
			{
				WebRunnable run = new WebRunnable();
				run.sMessage = sSysMessage;
				run.bIsSystemMessage = true;
				m_WebHandler.post(run);
			}

			String requestRating = msg.getData().getString("requestrating");
			// The rating invitation is skipped once a rating was recorded; launching for a result
			// lets the button be hidden afterwards.
			if (requestRating != null&&m_IsCommented==0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Chat.this);
				builder.setMessage("我们的乐专家邀请您对本次服务进行一下评价。请点击“确定”跳转到评价界面。");
				builder.setCancelable(false);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						Intent commentIntent = IntentHelper.getIntent(String.format("livechat://comment/%1$d", m_ChatId));
						startActivityForResult(commentIntent,CODE_REQUEST_COMMENT);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			
			String robot = msg.getData().getString("robot");
			if (robot != null)
			{
				// Robot handoff stops the chat service right away; the departmentid extra is
				// carried into the robot screen's URI.
				endChat();
				final String departmentid = msg.getData().getString("departmentid");
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Chat.this);
				builder.setMessage("我们的乐专家正忙。请点击“确定”跳转到智能机器人界面。");
				builder.setCancelable(false);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						Intent robotIntent = IntentHelper.getIntent(String.format("livechat://robot/%s", departmentid));
						startActivity(robotIntent);
						Chat.this.finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			
			String sOperation = msg.getData().getString("operation");
			if(sOperation!=null)
			{
				doOperation(sOperation,msg.getData());
			}
			
		}
	}

	protected class MessageRunnable implements Runnable
	{
		public void run()
		{
			while (true)
			{
				// The loop keeps checking until a service is bound; each bundle taken is sent to
				// m_Handler so all UI work stays on the main thread.
				if (m_Service != null)
				{
					Bundle bundle;
					try
					{

						bundle = m_Service.takeMessage();
					}
					catch (InterruptedException e)
					{
						// Interruption is the only exit from this loop, triggered by onDestroy or
						// a lost service connection.
						return;
					}
					Message message = new Message();
					message.setData(bundle);
					m_Handler.sendMessage(message);
				}
			}
		}

	}

	protected class UploadTask extends AsyncTask<String, Void, Integer>
	{
		@Override
		protected Integer doInBackground(String... params)
		{
			ActionUpload upload = new ActionUpload();
			upload.setChatId(m_ChatId);
			upload.setFilePath(m_FilePath);
			// Returns 1 on success, which onPostExecute checks.
			return upload.doAction();
		}
		
		protected void onPreExecute()
		{
			// onPreExecute runs on the main thread before the upload, so the panel switches to its
			// running state first.
			showUploadState(TRANSFER_RUNNING);
		}
		
		protected void onPostExecute(Integer result)
		{
			showPanel(R.chat.uploadPanel,View.GONE);
			if(result==1)
				showToast("文件发送成功!");
			else
				showToast("文件发送失败!");
		}
	}
	
	protected class SendMessageTask extends AsyncTask<String, Void, Integer>
	{
		@Override
		protected Integer doInBackground(String... params)
		{
			// The send result is returned, but onPostExecute is not overridden, so it goes unused.
			String s = params[0];
			ActionSendMessage send = new ActionSendMessage();
			send.setMessage(s);
			send.setChatId(m_ChatId);
			return send.doAction();
		}
	}
	
	protected class DownloadFileTask extends AsyncTask<String,Integer,Integer>
	{

		@Override
		protected Integer doInBackground(String... params) 
		{
			String sFileid=params[0];
			Integer iResult=0;
			// Publishing 0 first makes the panel swap its button for the progress bar before any
			// bytes arrive.
			publishProgress(0);
			int iProcess=0;
			HttpClient client = new DefaultHttpClient();
			String url = AppUtility.getResourceString(R.string.chatBaseUrl);
			url += AppUtility.getResourceStringFormat(R.string.chatDownloadUrl, m_ChatId,sFileid);
			HttpGet get = new HttpGet(url);
			try {
				HttpResponse response=client.execute(get); 
				
				HttpEntity entity=response.getEntity();
				long length= entity.getContentLength();  
				InputStream is= entity.getContent(); 
				Header headerContent=response.getFirstHeader("Content-Disposition");
				// An unknown or zero length, or no Content-Disposition header, ends the task as a
				// failure before anything is written.
				if(length<1||headerContent==null)
				{
					return 0;
				}
				
				String sFileName=headerContent.getElements()[0].getParameter(0).getValue();
				// Header bytes are read as ISO-8859-1, so re-decoding them as UTF-8 recovers
				// non-ASCII file names.
				String sFileutf = new String (sFileName.getBytes("ISO8859_1"),"UTF-8");
				FileOutputStream fileOutputStream=null;
				
				if(is!=null)
				{  
				  // 只取文件名部分，防止写到download目录之外
				  File file = new File(Environment.getExternalStorageDirectory()+"/download/",new File(sFileutf).getName());
				  file.getParentFile().mkdirs();
				  fileOutputStream = new FileOutputStream(file);
				  byte[] buf =new byte[1024];  
				  int index=0;
				  int ch=-1;
				  int iLastProcess=-1;
				  
				  while((ch=is.read(buf))!=-1)
				  {
				    if(m_DownloadCanceled)
				    	break;
				    
					fileOutputStream.write(buf,0,ch); 
					index+=ch;
					// The long multiply avoids int overflow on large files; 524288 bytes of
					// 2097152 gives 52428800 / 2097152 = 25.
					iProcess=(int)(index*100L / length);
					
					// Publishes only when progress rose by more than one point: from 0, a value of
					// 1 is skipped and 2 is published, which limits UI updates.
					if(iProcess-iLastProcess>1)
					{
						publishProgress(iProcess);
						iLastProcess=iProcess;
					}
				  }  
				}  
				if(fileOutputStream!=null)
				{
					fileOutputStream.flush();  
					fileOutputStream.close();  
				}
				
				// A canceled loop leaves iResult at 0, so a partial file is reported as a failed
				// download.
				if(!m_DownloadCanceled)
				{
					iResult=1;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return iResult;
		}
		
		@Override
		protected void onProgressUpdate (Integer... values) 
		{
			int process=values[0];
			showDownloadState(TRANSFER_RUNNING,null,process);
		}
		
		protected void onPostExecute(Integer result)
		{
			if(result==1)
			{
				// Jumps the bar to full before closing the panel with the success toast.
				showDownloadState(TRANSFER_RUNNING,null,100);
				showDownloadState(TRANSFER_STOPPED,null,100);
			}
			else
			{
				showDownloadState(TRANSFER_STOPPED,null,0);
			}
		}
		
	}

	public void showToast(String p_Message)
	{
		Toast.makeText(this, p_Message, Toast.LENGTH_LONG).show();
	}
	
	private View showPanel(int panelId,int visible)
	{
		// Returns the panel so callers such as doOperation can attach the file id as its tag.
		LinearLayout layout=(LinearLayout)findViewById(panelId);
		layout.setVisibility(visible);
		return layout;
	}

}
