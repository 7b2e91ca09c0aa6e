/*
 * Shows the forum in a WebView that is built in code and added to a layout, under a progress
 * dialog that is dismissed when a page finishes loading and ends the activity if cancelled. The
 * start URL comes from a saved preference when one exists. Otherwise LoadingModelForumInfoTask
 * asks the data provider for the forum, builds a forum-display URL from its ID, saves that URL and
 * loads it, and falls back to the base forum URL on any failure. Links to other hosts go to an
 * external viewer, and the back key walks the WebView history before closing.
 */
package com.lenovo.service.tablet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.exception.AbortRequestException;
import com.lenovo.service.tablet.exception.SocketNotConnectException;
import com.lenovo.service.tablet.model.ModelForum;
import com.mobclick.android.MobclickAgent;

public class ActivityBBS extends Activity {
	/**
	 * Package-private because the task's onPostExecute loads the resolved URL into it.
	 */
	WebView webView;
	private ProgressDialog progressDialog;
	private ImageButton btnBack;
	/**
	 * Preference key caching the resolved forum URL; once it is written, later launches skip the
	 * provider lookup entirely.
	 */
	public static final String BBS_FORUM_URL = "bbs_url";
	public SharedPreferences prefs = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//隐藏标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		// The no-title feature is requested before super.onCreate and setContentView because
		// window features cannot be requested after content is added.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs);
		  // Only a warning: loading continues on mobile data as well.
		  if (!Util.isWifiConnected(getApplicationContext())) {
	            Toast.makeText(getApplicationContext(), getString(R.string.network_traffic_warning), Toast.LENGTH_SHORT)
	                    .show();
	        }
		  
		   btnBack = (ImageButton) this.findViewById(R.id.bbs_btn_back);
			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
		LinearLayout layoutWv = (LinearLayout) findViewById(R.id.bbs_layout);
		// Created in code, then given MATCH_PARENT size and added to the bbs_layout container
		// below.
		webView = new WebView(this);
		webView.setBackgroundColor(Color.WHITE);
		// 设置缩放控制
		webView.getSettings().setBuiltInZoomControls(true);
		
		webView.getSettings().setJavaScriptEnabled(true); 
		// 设置滚动条样式
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Page scripts can call invoker.download(name), which works only because JavaScript is
		// enabled above.
		webView.addJavascriptInterface(new Invoker(), "invoker");
		 webView.getSettings().setSavePassword(false);
		    webView.getSettings().setSaveFormData(false);
		    webView.getSettings().setSupportZoom(true);
		    webView.getSettings().setUserAgentString("Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.1; Trident/6.0)");
		    
		    webView.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimetype,
						long contentLength) {
					// Nothing is fetched here; a download only shows its URL in a toast.
					Toast.makeText(ActivityBBS.this, url, Toast.LENGTH_SHORT).show();
				}
			});
		webView.setWebViewClient(new WebViewClient() {

			// Only pages of the forum's host load here, where the invoker bridge is; other sites
			// open in the browser.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only hosts are compared, so any path on the forum host stays in the WebView; a
				// URL with no host yields null, compares unequal, and is handed off.
				if (Uri.parse(getString(R.string.bbs_url)).getHost().equals(Uri.parse(url).getHost()))
					return false;
				try {
					// If no app can open the link, the exception is swallowed and true is still
					// returned, so the tap does nothing.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The dialog is shown once, so later page loads find it already dismissed; the
				// check makes repeated calls harmless.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

		});
		webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		layoutWv.addView(webView);
		

		// Shown before any URL is chosen, so it also covers the provider lookup; cancelling it
		// with back finishes the activity.
		progressDialog = ProgressDialog.show(this, null,
				getResources().getString(R.string.bbs_loading_msg), true);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ActivityBBS.this.finish();
			}
		});
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The default in the second read is never used, because this branch runs only when the
		// stored value is non-null.
		if (prefs.getString(BBS_FORUM_URL, null) != null) {
			webView.loadUrl(prefs.getString(BBS_FORUM_URL, getString(R.string.bbs_url)));
		} else {
			// Runs until a lookup succeeds, since only the success path writes the preference.
			new LoadingModelForumInfoTask(ActivityBBS.this).execute();
		}

		Util.SendTrack(getApplicationContext(), "bbs", null);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			Log.e("bbs", "press back");
			WebBackForwardList mWebBackForwardList = webView.copyBackForwardList(); 
			int index = mWebBackForwardList.getCurrentIndex();
			Log.e("bbs", String.valueOf(index));
			// Index 0 is the first page loaded; any later index steps back one page instead of
			// closing.
			if (index != 0) {
				webView.goBack();
			} else {
				this.finish();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * download appends the page-supplied name to the base forum URL and opens it with ACTION_VIEW.
	 * For example, "x/.." gives a path ending "/x/..", and appending "/" exposes it as "/../" so
	 * it is rejected; backslashes are turned into slashes first, so the backslash form is caught
	 * too.
	 */
	class Invoker {
		public void download(String fileName){
			String url = ActivityBBS.this.getString(R.string.bbs_url) + fileName;
			// the file stays under bbs_url: no ".." step out of it
			if ((Uri.parse(url).getPath() + "/").replace('\\', '/').contains("/../"))
				return;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
	}
	
	private class LoadingModelForumInfoTask extends AsyncTask <String, Void, String> {
		private IDataProvider provider = null;
		private ModelForum forum = null;
		private String url = null;
		private Context context = null;
		
		public LoadingModelForumInfoTask(Context context){
			provider = DataFactory.getInstance().getDataProvider();
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			// The default message stays only when getForum throws SocketNotConnectException. An
			// AbortRequestException with a null message leaves err null and forum null, which ends
			// in the default-URL branch below.
			String error = "网络连接失败，请确认网络连接正常后重试！";
			try {
				forum = provider.getForum(ActivityBBS.this);
				error = null;
			} catch (SocketNotConnectException e) {
			} catch (AbortRequestException e) {
				error = e.getMessage();
			}
			
			return error;
		}
		
		@Override
		protected void onPostExecute(String err){
			if (err != null) {
				// error--use default bbs url
				url = ActivityBBS.this.getString(R.string.bbs_url);
			} else {
				// success--get domain of modelForum and concat with ID of this model forum
				if (forum != null){
					// For example, forum ID 42 gives bbs_url +
					// "forum.php?mod=forumdisplay&fid=42".
					url = ActivityBBS.this.getString(R.string.bbs_url) + "forum.php?mod=forumdisplay&fid=";
					String fid = String.valueOf(forum.getForumID());
					url += fid;
					// commit writes synchronously, so the next onCreate finds the cached URL.
					ActivityBBS.this.prefs.edit().putString(BBS_FORUM_URL, url).commit();
				} else {
					// error--use default bbs url
					url = ActivityBBS.this.getString(R.string.bbs_url);
				}
			}
			// Loading this page triggers onPageFinished, which dismisses the progress dialog.
			ActivityBBS.this.webView.loadUrl(url);
		}
		
	}
}
