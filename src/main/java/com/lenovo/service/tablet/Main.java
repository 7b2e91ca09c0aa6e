/*
 * Drives the home screen. It fills an ad carousel, two recommended-app tiles and two evaluation
 * tiles, first from the DatabaseProvider cache or built-in defaults and then from the network. All
 * network work waits for the USE_NETWORK_ALL preference or the user's consent in the data-use
 * dialog; accepting runs the same update check, ad refresh, tile load and announcement check that
 * onCreate runs when consent is already stored. Background AsyncTasks write the shared appList,
 * evaluationList and apkVersion fields and hand results back to the UI thread in onPostExecute.
 * The update path goes through LoadingApkVersion, ShowApkUpdateAlert, downFile on a plain thread
 * reporting to handler, and down, which opens the installer only when the archive's signatures
 * match this app's.
 */
package com.lenovo.service.tablet;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.service.tablet.ad.AdManager;
import com.lenovo.service.tablet.ad.DownloadHelper;
import com.lenovo.service.tablet.data.AsyncImageLoader;
import com.lenovo.service.tablet.data.Constants;
import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.DatabaseProvider;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.exception.AbortRequestException;
import com.lenovo.service.tablet.exception.SocketNotConnectException;
import com.lenovo.service.tablet.model.ModelApkVersion;
import com.lenovo.service.tablet.model.ModelEvaluation;
import com.lenovo.service.tablet.model.ModelHomePic;
import com.lenovo.service.tablet.model.ModelRecommendApp;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Main extends BaseActivity {
	/**
	 * SharedPreferences key for permanent consent to network use, written when the dialog's
	 * checkbox is ticked.
	 */
	public static final String USE_NETWORK_ALL = "all";
	/**
	 * SharedPreferences key written when the user agrees without ticking the checkbox;
	 * showAlertDialog skips the dialog when it is true.
	 */
	public static final String USE_NETWORK_THIS_TIME = "t";
	/**
	 * SharedPreferences key holding the highest announcement id already read; CheckingNewAnnounce
	 * reads it with a default of 0.
	 */
	public static final String ANNOUNCE_READ_ID = "announceID";
	private ModelApkVersion apkVersion;
	private AdManager adManager;
	private ImageView recommendApp1;
	private ImageView recommendApp2;
	private ImageView evaluation1;
	private ImageView evaluation2;
	private ProgressDialog progressBar;
	/**
	 * Written by the download thread and read by handler on the UI thread; it comes from
	 * getContentLength, which is -1 when the server sends no length.
	 */
	private int fileSize; // 文件总大小
	private int downLoadFileSize;// 已下载的文件大小
	private DatabaseProvider dp;
	/**
	 * Replaced wholesale by LoadingAppAndEvaluation; click listeners index into it at click time,
	 * so they always see the current list.
	 */
	List<ModelRecommendApp> appList = null;
	List<ModelEvaluation> evaluationList = null;
	private boolean useNetwork;
	private SharedPreferences prefs;
	private AsyncImageLoader imageLoader = new AsyncImageLoader();
	private DownloadHelper downloadHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The update check runs only when consent was stored permanently; otherwise the dialog's
		// positive button triggers it.
		if (prefs.getBoolean(USE_NETWORK_ALL, false))
			checkUpdate();
		dp = new DatabaseProvider(this);
		initView();
		// Without permanent consent the dialog is shown and nothing is fetched until the user
		// agrees.
		if (!prefs.getBoolean(USE_NETWORK_ALL, false)) {
			showAlertDialog(USE_NETWORK_ALL);

		} else {
			adManager.refresh();
			new LoadingAppAndEvaluation(Main.this).execute();
			checkNewAnnounce();
		}
		downloadHelper = new DownloadHelper();
		showScreenSize();
	}

	private void initView() {
		// Binds the ad carousel to its view; show displays current content and refresh is called
		// later, once network use is allowed.
		adManager = new AdManager(this, R.id.vp_ad);
		adManager.show();
		recommendApp1 = (ImageView) findViewById(R.id.recommend_app_1);
		recommendApp2 = (ImageView) findViewById(R.id.recommend_app_2);
		evaluation1 = (ImageView) findViewById(R.id.evaluation_1);
		evaluation2 = (ImageView) findViewById(R.id.evaluation_2);
		MenuUtility menuUtility = new MenuUtility(this, true, true);
		menuUtility.initMenu();
		// Must be created before showHomePic, because setViewImage reads its disk cache.
		downloadHelper = new DownloadHelper();
		// Cached tiles from the local database; showHomePic treats a null list as no cache and
		// falls back to defaults.
		this.appList = dp.getHomeAppList();
		this.evaluationList = dp.getHomeEvaluationList();
		showHomePic();
	}

	private void showHomePic() {
		// With no cached apps, fixed drawables and two hard-coded entries (ids 16 and 15) are used
		// so the tiles still open a detail page.
		if (this.appList == null) {
			this.appList = new ArrayList<ModelRecommendApp>();
			// Clears the background so that only the default image shows.
			recommendApp1.setBackgroundDrawable(null);
			recommendApp2.setBackgroundDrawable(null);
			recommendApp1
					.setImageResource(R.drawable.default_recommend_app_1);
			recommendApp2
					.setImageResource(R.drawable.default_recommend_app_2);
			ModelRecommendApp ra1 = new ModelRecommendApp(16,
					"分享味蕾的快乐--食色");
			ModelRecommendApp ra2 = new ModelRecommendApp(15, "yon有点童年的味道--天天富翁");
			this.appList.add(ra1);
			this.appList.add(ra2);
		} else {
			// Relies on the list holding at least two entries, one per tile.
			setViewImage(recommendApp1, appList.get(0).getImage());
			setViewImage(recommendApp2, appList.get(1).getImage());
		}

		// Listeners are re-attached every time showHomePic runs, including after
		// LoadingAppAndEvaluation finishes.
		recommendApp1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a network the tap is ignored and no activity starts.
				if (Util.CheckNetwork(Main.this)) {
					Intent intent = new Intent();
					intent.setClass(Main.this, ActivityRecommendAppDetail.class);
					Bundle bundle = new Bundle();
					bundle.putInt("id", appList.get(0).getId());
					bundle.putString("title", appList.get(0).getTitle());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		recommendApp2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Util.CheckNetwork(Main.this)) {
					Intent intent = new Intent();
					intent.setClass(Main.this, ActivityRecommendAppDetail.class);
					Bundle bundle = new Bundle();
					bundle.putInt("id", appList.get(1).getId());
					bundle.putString("title", appList.get(1).getTitle());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		// Same fallback for evaluations: default drawables and two fixed entries (ids 4 and 1)
		// whose URLs are opened in the browser.
		if (this.evaluationList == null) {
			this.evaluationList = new ArrayList<ModelEvaluation>();
			evaluation1.setBackgroundDrawable(null);
			evaluation2.setBackgroundDrawable(null);
			evaluation1
					.setImageResource(R.drawable.default_evaluation_1);
			evaluation2
					.setImageResource(R.drawable.default_evaluation_2);
			ModelEvaluation ev1 = new ModelEvaluation(
					4, "K920vsS5评测", "http://bbs.service.example/forum.php?mod=viewthread&tid=198814");
			ModelEvaluation ev2 = new ModelEvaluation(1,
					"【乐妹点评】黄金斗士ⅡA8 重磅来袭（4G）", "http://bbs.service.example/forum.php?mod=viewthread&tid=194684");
			this.evaluationList.add(ev1);
			this.evaluationList.add(ev2);
		} else {
			setViewImage(evaluation1, evaluationList.get(0).getImage());
			setViewImage(evaluation2, evaluationList.get(1).getImage());
		}

		evaluation1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Records the hit in the background, then opens the evaluation's URL in
				// onPostExecute.
				new LoadingEvaluationPage(evaluationList.get(0)).execute();
			}
		});
		evaluation2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new LoadingEvaluationPage(evaluationList.get(1)).execute();
			}
		});
	}

	private void checkNewAnnounce() {
		// The announcement check only runs when Util reports network use as allowed.
		if (Util.isNetworkAllowed(this))
			new CheckingNewAnnounce(this).execute();
	}

	private void showNewAnnounceNotification(int newAnnounceNumber) {
		// Builds the notification with the legacy field-based API; tapping it opens
		// ActivityUserAnnounce.
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.msg_icon_2;
		notification.tickerText = "有新的用户公告！";
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(this, ActivityUserAnnounce.class);// 通知的内容是intent指向页面
		// 用户通过点击通知，来决定是否去查看内容
		// 这个PendingIntent则是用于表示一个动作的状态，请注意这是个状态
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		// 动作的内容
		notification.setLatestEventInfo(this, "乐服务用户公告提示", "有" + newAnnounceNumber
				+ "个新的用户公告，点击查看", contentIntent);

		try {
			// Looks up the platform's internal view id named icon by reflection so the expanded
			// view can show R.drawable.icon while the status bar keeps msg_icon_2; any failure is
			// only printed and the notification is still posted.
			Class<?> idClass = Class.forName("com.android.internal.R$id");
			Field field = idClass.getField("icon");
			field.setAccessible(true);
			int id_icon = field.getInt(null);

			// contentView is filled by setLatestEventInfo above, so this runs only after that
			// call.
			if (notification.contentView != null) {
				notification.contentView.setImageViewResource(id_icon,
						R.drawable.icon);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 通过通知管理器发出通知
		nm.notify(Constants.NOTIFICATION_ID_NEW_ANNOUNCE, notification);
	}

	/**
	 * Counts announcements newer than the stored read id in the background and posts a
	 * notification when the count is positive.
	 */
	private class CheckingNewAnnounce extends AsyncTask<String, Void, String> {
		private IDataProvider provider;
		private Context context;
		private int newAnnounceNumber;

		public CheckingNewAnnounce(Context context) {
			this.provider = DataFactory.getInstance().getDataProvider();
			this.context = context;
		}

		protected String doInBackground(String... args) {
			try {
				// 获取已读公告最大id
				int readId = prefs.getInt(ANNOUNCE_READ_ID, 0);
				Log.e("check new annouce readed id", readId + "");
				newAnnounceNumber = provider.getNewAnnounceNumber(Main.this,
						readId);
				Log.e("check new annouce number", newAnnounceNumber + "");
				Util.SendTrack(context, "new_announce", Util.GET_PHONE_MODEL());
			} catch (SocketNotConnectException e) {
				Util.SendTrack(context, "new_announce", "网络连接失败");
			} catch (Exception e) {
				// Any other failure returns its message, which onPostExecute takes as an error and
				// skips the notification.
				return e.getMessage();
			}
			return null;
		}

		protected void onPostExecute(String result) {
			if (result == null) {
				// Only a positive count posts a notification; for example a count of 3 shows
				// "有3个新的用户公告".
				if (newAnnounceNumber > 0)
					showNewAnnounceNotification(newAnnounceNumber);
			}
		}
	}

	/**
	 * Shows the data-use consent dialog; func decides whether agreeing also starts the network
	 * loads.
	 */
	private void showAlertDialog(final String func) {
		// Either preference counts as consent; when one is true the method returns without showing
		// anything.
		useNetwork = prefs.getBoolean(USE_NETWORK_ALL, false) ? true : prefs
				.getBoolean(USE_NETWORK_THIS_TIME, false);
		if (useNetwork == false) {
			final LinearLayout alertLayout = (LinearLayout) getLayoutInflater()
					.inflate(R.layout.network_alert_dialog, null);
			TextView tv_alert = (TextView) alertLayout
					.findViewById(R.id.net_alert_content);
			TextView tv_check = (TextView) alertLayout
					.findViewById(R.id.alert_not_to_show_txt);
			// One specific phone model gets black dialog text.
			if (Util.GET_PHONE_MODEL().equals("Lenovo A606")) {
				tv_alert.setTextColor(Color.BLACK);
			}
			AlertDialog.Builder b = null;
			// Before Ice Cream Sandwich the builder has no theme argument, so both text views are
			// set to white for the older default dialog style.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				b = new AlertDialog.Builder(this);
				tv_alert.setTextColor(Color.WHITE);
				tv_check.setTextColor(Color.WHITE);
			} else {
				b = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			}
			// The dialog cannot be cancelled, so the user must either agree or exit.
			b.setTitle("网络流量提示").setView(alertLayout)
					.setPositiveButton("同意", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							CheckBox cbClearAlert = (CheckBox) alertLayout
									.findViewById(R.id.cb_clear_alert);
							// A ticked checkbox stores permanent consent; otherwise only
							// USE_NETWORK_THIS_TIME is stored.
							if (cbClearAlert.isChecked()) {
								prefs.edit().putBoolean(USE_NETWORK_ALL, true)
										.commit();
							} else {
								prefs.edit()
										.putBoolean(USE_NETWORK_THIS_TIME, true)
										.commit();
							}
							// Only a call made with USE_NETWORK_ALL starts the loads.
							if (func.equals(USE_NETWORK_ALL)) {
								// checkUpdate re-reads USE_NETWORK_ALL, so the update check runs
								// here only when the checkbox was ticked.
								checkUpdate();
								adManager.refresh();
								new LoadingAppAndEvaluation(Main.this).execute();
								checkNewAnnounce();
							}
						}
					})

					.setNegativeButton("退出", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Declining closes the home screen.
							finish();
						}
					}).setCancelable(false).show();
		}
	}

	private void loadData() {
		// Refreshes ads and tiles only over Wi-Fi.
		if (Util.isWifiConnected(this)) {
			adManager.refresh();
			new LoadingAppAndEvaluation(this).execute();
		}
	}

	/**
	 * Fetches recommended apps and evaluations, redraws the tiles and replaces the database cache
	 * with the new lists.
	 */
	private class LoadingAppAndEvaluation extends AsyncTask<String, Void, String> {
		private IDataProvider provider;
		private Context context;

		public LoadingAppAndEvaluation(Context context) {
			this.provider = DataFactory.getInstance().getDataProvider();
			this.context = context;
		}

		@Override
		protected String doInBackground(String... arg0) {
			try {
				// Writes the shared fields from the background thread; if getEvaluation throws,
				// appList is already replaced while evaluationList keeps its old value.
				appList = this.provider.getRecommendApp(context);
				evaluationList = this.provider.getEvaluation(context);
			} catch (Exception e3) {
				return e3.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs whether or not the fetch failed, since result is not checked; showHomePic
			// redraws from whatever the fields now hold.
			showHomePic();
			if (appList != null && appList.size() > 0) {
				// The cache is cleared only when a non-empty list arrived, so a null or empty
				// response keeps the old cached tiles.
				dp.deleteHomeApp();
				for (ModelRecommendApp app : appList) {
					// App rows are stored with an empty URL; evaluation rows below keep theirs for
					// the browser link.
					dp.addHomePic(new ModelHomePic(app.getId(), DatabaseProvider.HOME_PIC_TYPE_APP, app
							.getTitle(), "", app.getImage()));
				}
			}
			if (evaluationList != null && evaluationList.size() > 0) {
				dp.deleteHomeEvaluation();
				for (ModelEvaluation eva : evaluationList) {
					dp.addHomePic(new ModelHomePic(eva.getId(), DatabaseProvider.HOME_PIC_TYPE_EVALUATION, eva
							.getTitle(), eva.getUrl(), eva.getImage()));
				}
			}
		}
	}

	private void showScreenSize() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Session tracking is resumed only when background data and network use are both allowed.
		if (!Util.isBackgroundDataAllowed())
			return;
		if (!Util.isNetworkAllowed(this))
			return;
		MobclickAgent.onResume(this);
	}

	private void ShowApkUpdateAlert() {
		// Prompts only when the server's versionCode is higher; for example installed 12 and
		// remote 13 prompts, while 13 and 13 does not.
		if (apkVersion != null
				&& (Util.getVersionCode(this) < apkVersion.getVersionCode())) {
			new AlertDialog.Builder(this)
					.setTitle("发现新的版本（" + apkVersion.getVersionName() + "）")
					.setMessage(apkVersion.getMsg())
					// 设置内容
					.setPositiveButton("下载", new DialogInterface.OnClickListener() {// 设置确定按钮
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// A new progress dialog is built on every tap, before
									// downFile, which shows it and needs it set.
									progressBar = new ProgressDialog(Main.this);
									progressBar.setTitle("正在下载");
									progressBar.setMessage("请稍候...");
									progressBar
											.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									downFile(apkVersion.getLink());
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}
	}

	void downFile(final String url) {
		// Shows the dialog on the calling UI thread; the download itself runs on a new thread and
		// reports through handler.
		progressBar.show();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					fileSize = (int) entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						// 判断是否存在SD卡
						if (Util.getSDcardPath() != null)
							fileOutputStream = new FileOutputStream(new File(
									Environment.getExternalStorageDirectory(),
									"LeService.apk"));
						else {
							fileOutputStream = openFileOutput("LeService.apk",
									Context.MODE_WORLD_READABLE);
						}
						// Reads in 1024-byte chunks and sends one progress message per chunk.
						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						downLoadFileSize = 0;
						// Message 0 sets the dialog's maximum to fileSize before any progress
						// arrives.
						sendMsg(0);
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							downLoadFileSize += ch;
							sendMsg(1);
						}
						// handler has no case for 2, so this message changes nothing.
						sendMsg(2);
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					// Reached only after the file is written and closed; any
					// ClientProtocolException or IOException is only printed and skips it.
					down();

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}.start();

	}

	private void sendMsg(int flag) {
		// what carries the progress stage that handler switches on: 0 start, 1 chunk written, 2
		// done.
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	/**
	 * 通知进行安装
	 */
	private void down() {
		// Posted to handler so that cancelling the dialog and starting the installer happen on the
		// UI thread.
		Main.this.handler.post(new Runnable() {
			public void run() {
				progressBar.cancel();
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// 执行动作
				intent.setAction(Intent.ACTION_VIEW);
				// 执行的数据类型
				if (Util.getSDcardPath() != null) {
					// Mode 604 gives the owner read and write and everyone else read, so the
					// installer can open the file.
					String[] args1 = { "chmod", "604",
							Util.getSDcardPath().getAbsolutePath()
									+ "/LeService.apk" };
					Util.exec(args1);
					String apkPath = Util.getSDcardPath().getAbsolutePath()
							+ "/LeService.apk";
					// A mismatched or unsigned archive returns here with the dialog already
					// cancelled and no installer started.
					if (!isSignedLikeThisApp(apkPath))
						return;
					intent.setDataAndType(Uri.fromFile(new File(apkPath)),
							"application/vnd.android.package-archive");
				} else {
					// The files directory gets 705 so other apps can traverse it, then the APK
					// gets 604 so it can be read.
					String[] args1 = { "chmod", "705", getFilesDir() + "/" };
					Util.exec(args1);
					String[] args2 = { "chmod", "604", getFilesDir() + "/LeService.apk" };
					Util.exec(args2);
					if (!isSignedLikeThisApp(getFilesDir() + "/LeService.apk"))
						return;
					intent.setDataAndType(Uri.fromFile(new File(getFilesDir() + "/LeService.apk")),
							"application/vnd.android.package-archive");
				}
				startActivity(intent);// 启动安装
			}
		});
	}

	/**
	 * True only when the archive carries at least one signature and its signature array equals
	 * this installed app's, element by element and in order.
	 */
	private boolean isSignedLikeThisApp(String archivePath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(archivePath,
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0)
				return false;
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			// If this app's own package info cannot be found, the archive is rejected.
			return false;
		}
	}

	/**
	 * Fetches the latest APK version into apkVersion and shows the update prompt or an error
	 * toast.
	 */
	private class LoadingApkVersion extends AsyncTask<String, Void, String> {
		private IDataProvider provider;
		private Context context;

		public LoadingApkVersion(Context context) {
			this.provider = DataFactory.getInstance().getDataProvider();
			this.context = context;
		}

		@Override
		protected String doInBackground(String... arg0) {
			try {
				apkVersion = this.provider.getApkVersion(Main.this);
				Util.SendTrack(context, "apk_update", "");
			} catch (SocketNotConnectException e) {
				Util.SendTrack(context, "apk_update", "网络连接失败");
				// Connection failures produce this message, shown as a toast in onPostExecute.
				return "网络连接失败，请确认网络连接正常后重试！";
			} catch (AbortRequestException e2) {
				return e2.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// An "abort request" message is handled like success, so ShowApkUpdateAlert runs with
			// whatever apkVersion holds; a null apkVersion shows nothing.
			if (result == null || result.equals("abort request")) {
				ShowApkUpdateAlert();
			} else {
				Toast.makeText(context, result, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void openRecommendAppDetail(int position) {
		Intent intent = new Intent();
		intent.setClass(this, ActivityRecommendAppDetail.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id", appList.get(position).getId());
		bundle.putString("title", appList.get(position).getTitle());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void checkUpdate() {
		if (prefs.getBoolean(USE_NETWORK_ALL, false))
			new LoadingApkVersion(this).execute();
	}

	private class LoadingEvaluationPage extends
			AsyncTask<String, Void, String> {

		private ModelEvaluation eva;

		/**
		 * Built inside the click handler, so the progress dialog appears on the UI thread before
		 * the task starts.
		 */
		public LoadingEvaluationPage(ModelEvaluation model) {
			eva = model;
			showProgressDialog("提示", "正在拼命加载...");
		}

		@Override
		protected String doInBackground(String... arg0) {
			try {
				// Failures are only printed and null is always returned, so the page opens even
				// when the hit was not recorded.
				DataFactory.getInstance().getDataProvider()
						.hitEvaluation(Main.this, eva.getId(), eva.getTitle());
			} catch (SocketNotConnectException e) {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dismissProgressDialog();
			Uri u = Uri.parse(eva.getUrl());
			Intent it = new Intent(Intent.ACTION_VIEW, u);
			startActivity(it);
		}
	}

	/**
	 * Created during field initialisation on the UI thread, so messages from the download thread
	 * are handled there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The interrupt check applies to the UI thread that runs this handler.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					// Case 0 sets the maximum from fileSize and then the current progress.
					progressBar.setMax(fileSize);
					progressBar.setProgress(downLoadFileSize);
					break;
				case 1:
					progressBar.setProgress(downLoadFileSize);
					break;
				case -1:
					// Case -1 expects an error string in the message's data bundle under the key
					// error.
					String error = msg.getData().getString("error");
					Toast.makeText(Main.this, error, Toast.LENGTH_LONG).show();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	public void setViewImage(final ImageView v, final String src) {
		// A copy already on disk is decoded directly; otherwise the image is fetched from the base
		// URL plus src.
		if (downloadHelper.isImageFileExist(src)) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// A sample size of 1 decodes at full resolution.
			opt.inSampleSize = 1;
			Bitmap bm = BitmapFactory.decodeFile(downloadHelper.getDirPath()
					+ downloadHelper.getImageFileName(src), opt);
			v.setImageBitmap(bm);
		} else {
			String url = getString(R.string.image_base_url)
					+ src;
			imageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					// Only a drawable with positive width is used; it is then kept in the memory
					// map and saved to disk, so the next call takes the disk branch.
					if (imageDrawable != null
							&& imageDrawable.getIntrinsicWidth() > 0) {
						v.setImageDrawable(imageDrawable);
						v.setBackgroundDrawable(null);
						Util.IMAGE_MAP.put(src, imageDrawable);
						downloadHelper.saveFile(imageDrawable, src);
					}
				}
			});
		}

	}

}
