/*
 * Shows the detail page of one recommended app, whose id and title come from the launching
 * intent's extras. onCreate builds a WebView into the layout, wraps the extras in a
 * ModelRecommendApp and starts LoadingRecommendAppDetailTask. The task's constructor shows a
 * progress dialog, its background step replaces the model with the provider's result, and
 * onPostExecute fills the title, loads the HTML content and wires the download button. The dialog
 * is closed by the WebView client once the page finishes loading. Links tapped inside the page are
 * handed to the system instead of loading in the WebView.
 */
package com.lenovo.service.tablet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.exception.SocketNotConnectException;
import com.lenovo.service.tablet.model.ModelRecommendApp;

/*
 * 推荐应用详细页面
 */
public class ActivityRecommendAppDetail extends BaseActivity{
	private Button btn_download;
	/**
	 * Extras keys: the id is read with getInt and the title with getString.
	 */
	public static final String PARAM_RECOMMEND_APP_ID = "id";
	public static final String PARAM_RECOMMEND_APP_TITLE = "title";
	/**
	 * Built in onCreate from the extras, replaced by the provider's result on the background
	 * thread, then read in onPostExecute and the download click listener.
	 */
	private ModelRecommendApp app;	
	private int id;
	private String title;
	private WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_app);
		
		MenuUtility menuUtility = new MenuUtility(this, true, false);
		menuUtility.initMenu();
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.recommend_app_detail_layout);
		
		webView = new WebView(this);  
        webView.getSettings().setBuiltInZoomControls(false);  
        webView.getSettings().setJavaScriptEnabled(true);  
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)); 
        layout.addView(webView);
        // Returning true consumes the long press, so the WebView's own long-press handling does
        // not run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				return true;
			}
		});
        webView.setWebViewClient(new WebViewClient() {
        	
        	// Closes the progress dialog opened by the task constructor, once the loaded HTML has
        	// finished rendering.
        	@Override  
            public void onPageFinished(WebView view, String url) {
        		dismissProgressDialog();
        	}
        			
        	@Override  
            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
                Uri uri = Uri.parse(url);  
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
                startActivity(intent);  
                return true;  
            }
        });
        
        btn_download = (Button)findViewById(R.id.btn_download);
		
		setClearParameter(R.id.root_recommend_app, null, null);
		
		Bundle extras = getIntent().getExtras();  
        // Without extras no model is built and no task runs, so the page stays empty.
        if(extras != null) { 
        	app = new ModelRecommendApp();
        	id = extras.getInt(PARAM_RECOMMEND_APP_ID);
        	title = extras.getString(PARAM_RECOMMEND_APP_TITLE);
        	app.setId(id);
        	app.setTitle(title);
        	// Constructed on the UI thread because the constructor shows the progress dialog.
        	new LoadingRecommendAppDetailTask(ActivityRecommendAppDetail.this).execute();           
        }		
	}
	
	/**
	 * Loads the app's detail from the data provider; the String result is an error text, or null
	 * on success.
	 */
	private class LoadingRecommendAppDetailTask extends
			AsyncTask<String, Void, String> {

		private IDataProvider provider = DataFactory.getInstance()
				.getDataProvider();
		/**
		 * When the dialog appeared, used by onPostExecute to decide whether to pause.
		 */
		private long showAlertTime;
		private Context context;

		public LoadingRecommendAppDetailTask(Context context) {
			this.context = context;

			showProgressDialog(null, "正在加载详细内容，请稍候...");
			showAlertTime = System.currentTimeMillis();
			// The dialog can be cancelled with Back but not by tapping outside it; cancelling
			// aborts the provider request and closes the page.
			getProgressDialog().setCancelable(true);
			getProgressDialog().setCanceledOnTouchOutside(false);
			getProgressDialog().setOnCancelListener(
					new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							provider.abortRequest();
							ActivityRecommendAppDetail.this.finish();
						}
					});
		}

		protected String doInBackground(String... params) {
			// The network-failure text is the default. A SocketNotConnectException keeps it so the
			// user gets the dialog below. Success clears it to null, and other exceptions use
			// their own message, if they have one.
			String err_msg = "网络连接失败，请确认网络连接正常后重试！";

			try {
				// The provider receives the model carrying only id and title and returns the
				// filled model.
				app = provider
						.getRecommendAppContent(context, app);
				err_msg = null;
			} catch (SocketNotConnectException e) {
			}

			catch (Exception e) {
				if (e.getMessage() != null)
					err_msg = e.getMessage();
			}

			return err_msg;
		}

		protected void onPostExecute(String err) {
			// If the result comes within 2000 ms of the dialog showing, the UI thread waits 500 ms
			// more; a result at 300 ms is handled at about 800 ms.
			if (System.currentTimeMillis() - showAlertTime < 2000) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Skips all UI work once the activity is finishing, for example after the dialog was
			// cancelled.
			if(!isFinishing()){
				if (err != null) {
					// Only the no-content text and texts containing the network-failure phrase
					// show an alert, whose button closes the page; any other error text shows
					// nothing.
					if (err.equals("暂无相关内容！")
							|| err.contains("网络连接失败")) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								context);
						dialog.setTitle("提示").setMessage(err).setPositiveButton(
								"确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										ActivityRecommendAppDetail.this.finish();
									}
								}).show();
					}

				} else {					
					TextView tv_title = (TextView)findViewById(R.id.tv_title);
					tv_title.setText("《" + app.getTitle() + "》");

					webView.loadDataWithBaseURL("fake://", app.getContent(),
							"text/html", "utf-8", "about:blank");
					
					// Tracks the view under the title taken from the extras.
					Util.SendTrack(context, "announce_detail", title);
					// The button gets a listener only when the download URL is non-empty;
					// otherwise tapping it does nothing.
					if(app != null && !app.getDownloadUrl().equals("")){
						btn_download.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Uri uri = Uri.parse(app.getDownloadUrl());  
				                Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
				                startActivity(intent); 
							}
						});
					}
				}
			}
		}
	}

}
