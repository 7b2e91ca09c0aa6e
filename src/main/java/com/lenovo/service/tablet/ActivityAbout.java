/*
 * Screen that shows the app version and a bundled about page, and lets the user check for,
 * download and install a newer build. Tapping the first list row runs checkUpdate, which starts
 * LoadingApkVersion; a successful result goes to ShowApkUpdateAlert, which compares version codes
 * and, if the user accepts, calls downFile and posts a progress notification. downFile copies the
 * APK on a worker thread and sends message 0, which starts a thread that refreshes the
 * notification every 500 ms. installUpdateApk then runs on the UI thread, checks the signature and
 * opens the package installer. fileSize, downLoadFileSize and isStopDownload are written by the
 * download thread and read by the polling thread and the UI thread.
 */
package com.lenovo.service.tablet;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.service.tablet.adapter.AboutListAdapter;
import com.lenovo.service.tablet.app.LeServiceApplication;
import com.lenovo.service.tablet.data.Constants;
import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.exception.AbortRequestException;
import com.lenovo.service.tablet.model.ModelApkVersion;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ActivityAbout extends BaseActivity {
	/**
	 * Set by LoadingApkVersion on its background thread and read afterwards by ShowApkUpdateAlert
	 * and the download button.
	 */
	private ModelApkVersion apkVersion;
	private Notification versionDownloadNotification;//新版本下载的notification
	private RemoteViews versionDownloadView;
	
	// 下载升级包进度
	private int fileSize;
	/**
	 * fileSize holds the response Content-Length, which is negative when unknown; downLoadFileSize
	 * counts the bytes written so far.
	 */
	private int downLoadFileSize;// 已下载文件大小
	/**
	 * Set to true by message 3, by download errors and by installUpdateApk; it ends both the copy
	 * loop and the polling loop.
	 */
	public boolean isStopDownload;// 是否停止下载
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, so
	 * messages and posted runnables run on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case -1:
					String error = msg.getData().getString("error");
					Toast.makeText(ActivityAbout.this, error, Toast.LENGTH_SHORT).show();
					break;
				// Sent by downFile just before the copy loop starts.
				case 0:
					new Thread() {
						public void run() {
							try {
								// The copy loop stops at fileSize, so downLoadFileSize never
								// passes it. With fileSize 2048, after two 1024-byte chunks the
								// count is 2048, which still satisfies <=, so polling continues
								// until installUpdateApk or an error sets isStopDownload; the
								// notification is then cancelled.
								while (downLoadFileSize <= fileSize && !isStopDownload) {
									updateDownloadProgress();// 当前下载大小修改
									Thread.sleep(500);
								}
								NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								notificationManager.cancel(Constants.NOTIFICATION_ID_NEW_VERSION_DOWNLOAD);
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					}.start();
					break;
				// Message 2 from downFile has no case and falls through to default.
				case 3:
					isStopDownload = true;
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_about);
		webView = new WebView(this);
		webView.setBackgroundColor(Color.WHITE);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		layout.addView(webView);
		webView.loadUrl("file:///android_asset/about.html");
		TextView tv_version=(TextView)findViewById(R.id.tv_version);
		tv_version.setText(getAppVersion());
		ListView list = (ListView) findViewById(R.id.about_list);
		list.setAdapter(new AboutListAdapter(this));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the first row does anything; it starts the version check.
				switch (position) {
				case 0:
					checkUpdate();
					break;
				default:
					break;
				}
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
		
	}
	public String getAppVersion() {
        String appVersionName = "";
        try {
            // If the package lookup fails, the catch leaves the version as an empty string.
            PackageInfo pinfo = this.getPackageManager().getPackageInfo("com.lenovo.service.tablet", PackageManager.GET_CONFIGURATIONS);
            Log.e("version name", pinfo.versionName);
            appVersionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appVersionName;
    }
	/**
	 * 检查乐服务apk是否需要升级
	 */
	private void checkUpdate() {
		// The check starts only when Util.CheckNetwork reports a connection.
		if (Util.CheckNetwork(this))
			new LoadingApkVersion(this).execute();
	}

	private class LoadingApkVersion extends AsyncTask<String, Void, String> {
		private IDataProvider provider;
		private Context context;
		private boolean isCancel;
		
		/**
		 * The constructor runs on the caller's UI thread, so the progress dialog is shown before
		 * execute; cancelling it marks the task cancelled and aborts the provider request.
		 */
		public LoadingApkVersion(Context context){
			provider = DataFactory.getInstance().getDataProvider();
			this.context = context;
			isCancel = false;
			showProgressDialog(null, "正在检查版本，请稍候！");
			getProgressDialog().setCancelable(true);
			getProgressDialog().setCanceledOnTouchOutside(false);
			getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog){
					isCancel = true;
					provider.abortRequest();
				}
			});
		}

		@Override
		protected String doInBackground(String... params) {
			// Result protocol: null means success, "abort" means the request was aborted, and any
			// other value is an error message (toString when the exception has no message).
			String result = "abort";
			try {
				apkVersion = provider.getApkVersion(ActivityAbout.this);
				result = null;
			} catch (AbortRequestException e) {
			} catch (Exception e) {
				Util.SendTrack(context, "apk_update", e.getMessage());
				result = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dismissProgressDialog();
			
			// Only a successful, uncancelled check shows an alert; errors and aborts just close
			// the dialog.
			if (result == null && !isCancel) {
				ShowApkUpdateAlert();
			}
		}
	}
	
	private void ShowApkUpdateAlert() {
		// With a local code of 12, a remote code of 12 gives the "latest version" dialog and a
		// remote code of 13 offers the download.
		if (apkVersion == null || Util.getVersionCode(this) >= apkVersion.getVersionCode())
			Util.showAlertDialog(this, "版本更新", "您使用的是最新的乐服务版本！");
		else
		{
			if (Util.getVersionCode(this) < apkVersion.getVersionCode()) {
				// Builds the text from the trimmed change notes, the file size only when it is
				// non-empty, and a closing advice line.
				String msg = "更新内容：\n" + apkVersion.getMsg().trim();
				if (apkVersion.getFileSize() != null && !apkVersion.getFileSize().equals("")) {
					msg += "\n\n文件大小：" + apkVersion.getFileSize() + "\n\n";
				}
				msg += "（建议在无线网络环境下下载）";
	
				new AlertDialog.Builder(ActivityAbout.this)
						.setTitle("发现新的版本（" + apkVersion.getVersionName() + "）")
						.setMessage(msg)
						.setPositiveButton("下载",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// The download thread starts before the notification and
										// its RemoteViews are built.
										downFile(apkVersion.getLink());// 下载安装升级包
										showNewVersionDownloadNotification(apkVersion.getVersionName());//提示apk下载进度
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										/* User clicked Cancel */
									}
								}).show();
			}
		}
	}
	
	//提示新版本apk的下载进度
	private void showNewVersionDownloadNotification(String apkVersionName){
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		
		int icon = R.drawable.msg_icon_2;
		CharSequence tickerText = "乐服务版本更新("+apkVersionName+") ";
		//触发时间
		long when = System.currentTimeMillis();
		
		versionDownloadNotification = new Notification(icon, tickerText, when);
		versionDownloadNotification.defaults |= 8;
		
		CharSequence contentTitle = "乐服务版本更新";
		CharSequence contentText = "已下载0%";
		
		//获得PendingIntent模式
		Intent anIntent = new Intent(Intent.ACTION_MAIN);
		// The tap intent reopens this activity with a stopDownload extra; SINGLE_TOP delivers it
		// to an existing top instance instead of creating a new one.
		anIntent.setClass(this, this.getClass());
		anIntent.putExtra("stopDownload", true);
		anIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, anIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Custom layout with an icon, a title and a percent text; updateDownloadProgress rewrites
		// only the text.
		versionDownloadView = new RemoteViews(getPackageName(), R.layout.notification);
		versionDownloadView.setImageViewResource(R.notification.image, R.drawable.icon);
		versionDownloadView.setTextViewText(R.notification.title, "正在下载乐服务"+apkVersionName);
		versionDownloadView.setTextViewText(R.notification.text, "已下载0%");
		
		versionDownloadNotification.contentView = versionDownloadView;
		//设置notification点击时显示内容
		versionDownloadNotification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		//用mNotificationManager的notify方法通知用户生成标题栏消息通
		mNotificationManager.notify(Constants.NOTIFICATION_ID_NEW_VERSION_DOWNLOAD, versionDownloadNotification);
	}
	//更新apk下载进度
	public void updateDownloadProgress(){
		// Integer percentage with fileSize as a non-zero divisor: 512 of 2048 bytes gives
		// 51200/2048 = 25.
		int curPercent = downLoadFileSize*100/fileSize;
			versionDownloadView.setTextViewText(R.notification.text, "已下载"+curPercent+"%");
			versionDownloadNotification.contentView = versionDownloadView;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Notifying again with the same ID replaces the shown notification instead of adding
			// one.
			mNotificationManager.notify(Constants.NOTIFICATION_ID_NEW_VERSION_DOWNLOAD,versionDownloadNotification);
	}
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
	
	void downFile(final String url) {
		// Clears any earlier stop request and marks the application as updating; only
		// installUpdateApk's runnable sets it back to false.
		isStopDownload = false;
		((LeServiceApplication) getApplicationContext()).setUpdating(true);

		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					// The length is cast to int; when it is negative, the size check in the copy
					// loop is skipped and only end of stream or a stop ends it.
					fileSize = (int) entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;

					if (is != null) {
						// Writes to the external storage root when Util.getSDcardPath is non-null,
						// otherwise to app-private files in world-readable mode; installUpdateApk
						// picks the same location with the same test.
						if (Util.getSDcardPath() != null){
							File sdFile = new File(Environment.getExternalStorageDirectory(), "LeService.apk");
							fileOutputStream = new FileOutputStream(sdFile);
						}else
							fileOutputStream = ActivityAbout.this.openFileOutput(
									"LeService.apk", MODE_WORLD_READABLE);
						byte[] buf = new byte[1024];
						int ch = -1;
						// Reset before message 0 so the polling thread starts counting from zero.
						downLoadFileSize = 0;
						int count = 0;
						sendMsg(0);// 发送消息，更新下载进度
						while ((ch = is.read(buf)) != -1) {
							// The check runs after each read, so a stop request discards the chunk
							// just read; with fileSize 3000, chunks of 1024, 1024 and 952 reach
							// exactly 3000 and the loop ends on the next pass.
							if (isStopDownload || (fileSize >= 0 && downLoadFileSize >= fileSize))
								break;
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							downLoadFileSize += ch;
						}
						sendMsg(2);
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					// Called even after a stop; installUpdateApk does nothing when isStopDownload
					// is already true.
					installUpdateApk();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// Setting the flag ends the polling thread, which then cancels the
					// notification.
					isStopDownload = true;
				} catch (IOException e) {
					e.printStackTrace();
					isStopDownload = true;
				}
			}
		}.start();
	}
	//检查下载的apk与当前应用的签名是否一致
	private boolean isSignedLikeThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// An archive that cannot be parsed or carries no signatures is rejected.
		if (archive == null || archive.signatures == null || archive.signatures.length == 0)
			return false;
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null)
				return false;
			// Comparing sets ignores order and duplicates, but both sides must hold exactly the
			// same signatures.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	//安装下载的apk
	private void installUpdateApk(){
		// Setting the flag before posting makes the install run at most once per download and also
		// ends the polling loop.
		if (!isStopDownload) {
			isStopDownload = true;
			handler.post(new Runnable() {
				public void run() {			
					((LeServiceApplication) getApplicationContext()).setUpdating(false);
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_VIEW);
					
					File apkFile;
					// Picks the same location that downFile wrote to, then changes file
					// permissions through Util.exec before pointing the intent at the file.
					if (Util.getSDcardPath() != null){
						String[] args1 = { "chmod", "604", Util.getSDcardPath().getAbsolutePath() + "/LeService.apk"};
			    	    Util.exec(args1);
			    	    apkFile = new File(Util.getSDcardPath().getAbsolutePath() + "/LeService.apk");
						intent.setDataAndType(Uri.fromFile(apkFile),
								"application/vnd.android.package-archive"); //执行的数据类型
					}else{
						// In private storage the files directory's mode is changed as well as the
						// APK's.
						String[] args1 = { "chmod", "705", getFilesDir() + "/"};
			    	    Util.exec(args1);
			    	    String[] args2 = { "chmod", "604", getFilesDir() + "/LeService.apk"};
			    	    Util.exec(args2);
			    	    apkFile = new File(getFilesDir() + "/LeService.apk");
			    	    intent.setDataAndType(Uri.fromFile(apkFile),
								"application/vnd.android.package-archive");
					}
					
					// A mismatched signature returns silently, so the installer never opens and
					// the downloaded file stays in place.
					if (!isSignedLikeThisApp(apkFile)) {
						return;
					}
					startActivity(intent);
				}
			});
		}
	}
}
