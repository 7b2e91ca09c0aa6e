/*
 * Shows one ad's HTML content, fetched by id in the background, inside a WebView built in code.
 * onCreate builds the view, reads the id and title from the launching intent's extras and, only
 * when extras exist, starts LoadingAdContentTask. The task's constructor opens a cancelable
 * progress dialog, doInBackground fills the content field, and onPostExecute either loads that
 * content into the WebView or shows an alert whose button closes the activity. The WebViewClient
 * closes the progress dialog once the page finishes, and sends every followed link to an external
 * viewer.
 */
package com.lenovo.service.tablet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.exception.SocketNotConnectException;
import com.mobclick.android.MobclickAgent;

public class ActivityAd extends BaseActivity {

	/**
	 * Extra keys a caller puts in the launching intent: an int id under BUNDLE_AD_ID and a string
	 * title under BUNDLE_AD_TITLE.
	 */
	public static final String BUNDLE_AD_ID = "adId";
	public static final String BUNDLE_AD_TITLE = "adTitle";

	private WebView webView;
	private TextView tv_ad_title;
	private ProgressDialog progressDialog;

	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this has to come ahead
		// of setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad);

		new MenuUtility(this, true, false).initMenu();

		tv_ad_title = (TextView) findViewById(R.id.tv_ad_title);

		LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);

		webView = new WebView(this);
		webView.setBackgroundResource(R.drawable.func_bg);

		// 背景色设置为白色
		webView.setBackgroundColor(Color.WHITE);
		// 禁用缩放工具栏
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		layout.addView(webView);

		// Only warns about data use when not on Wi-Fi; loading goes ahead either way.
		if (!Util.isWifiConnected(getApplicationContext())) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.network_traffic_warning),
					Toast.LENGTH_SHORT).show();
		}

		webView.setWebViewClient(new WebViewClient() {

			public void onPageFinished(WebView view, String url) {
				// Closes the dialog that the task's constructor opened, so it stays up until the
				// HTML has rendered rather than only until it has been downloaded.
				dismissProgressDialog();
			}

			// Every link followed inside the page goes to an external ACTION_VIEW activity; a link
			// no installed app opens does nothing. Returning true stops the WebView from loading
			// the link itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}
		});

		// Consuming every long click stops the WebView's default long-press handling, such as text
		// selection.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		// Without extras no task runs, and the title and WebView stay empty.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			id = bundle.getInt(BUNDLE_AD_ID);
			title = bundle.getString(BUNDLE_AD_TITLE);
			tv_ad_title.setText(title);
			new LoadingAdContentTask(this).execute();
		}

		setClearParameter(R.id.root_ad_content, null, null);
	}

	/**
	 * id and title are set in onCreate; content is written on the task's worker thread and read in
	 * onPostExecute, which AsyncTask runs after doInBackground completes.
	 */
	private int id;
	private String title;
	private String content;
	private String spContent;

	private class LoadingAdContentTask extends AsyncTask<String, Void, String> {
		private Context context;
		private IDataProvider provider = DataFactory.getInstance()
				.getDataProvider();

		public LoadingAdContentTask(Context context) {
			this.context = context;
			// No dialog is opened if the activity is already closing. Cancelling aborts the
			// provider request and closes the activity.
			if (!isFinishing()) {
				showProgressDialog(null, "正在加载内容，请稍候！");
				getProgressDialog().setCanceledOnTouchOutside(false);
				getProgressDialog().setCancelable(true);
				getProgressDialog().setCanceledOnTouchOutside(false);
				getProgressDialog().setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								provider.abortRequest();
								finish();
							}
						});
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			// The SocketNotConnectException catch, and an exception without a message, leave this
			// default message in err.
			String err = "网络连接失败，请确认网络连接正常后重试！";
			try {
				content = provider.getAdContent(ActivityAd.this, id);
				// A null result is treated as no content rather than as a network failure.
				if (content == null) {
					err = "暂无相关内容！";
				} else {
					err = null;
				}
			} catch (SocketNotConnectException snce) {
			} catch (Exception e) {
				if (e.getMessage() != null)
					err = e.getMessage();
			}
			return err;
		}

		@Override
		protected void onPostExecute(String err) {
			// Nothing is shown once the activity is finishing, for example after the dialog was
			// cancelled.
			if (!isFinishing()) {
				if (err != null) {
					// The alert appears only for the no-content message or a message containing
					// the network-failure text; any other error message is not shown.
					if (err.equals("暂无相关内容！")
							|| err.contains("网络连接失败")) {
						new AlertDialog.Builder(context)
								.setTitle("提示")
								.setMessage(err)
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												finish();
											}
										}).show();
					}
				} else {
					webView.loadDataWithBaseURL("fake://", content, "text/html",
							"utf-8", "about:blank");
					// Tracks the view with the numeric id as a string, e.g. id 42 is sent as "42".
					Util.SendTrack(context, "announce_detail", String.valueOf(id));
				}
			}
		}
	}

	public void onResume() {
		super.onResume();
		// Paired with onPause so MobclickAgent can time the visible session.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
