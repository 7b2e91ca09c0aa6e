/*
 * Shows the service policy text in a WebView. onCreate builds the WebView, warns with a toast when
 * not on Wi-Fi, and starts LoadingServicePolicyTask. The task's constructor opens a cancelable
 * progress dialog kept in a field; the background step fetches the policy and wraps its title and
 * content in centered HTML kept in spContent; onPostExecute either loads that HTML or shows the
 * error and closes the page. onResume and onPause report to MobclickAgent.
 */
package com.lenovo.service.tablet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.model.ModelServicePolicy;
import com.mobclick.android.MobclickAgent;

public class ActivityServicePolicyDetail extends BaseActivity {
	private WebView webView;
	/**
	 * Opened by the task constructor and dismissed in onPostExecute.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Written on the background thread and read in onPostExecute only when no error was returned.
	 */
	private String spContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        super.onCreate(savedInstanceState);
		setContentView(R.layout.service_policy_detail);
		MenuUtility menuUtility = new MenuUtility(this, true, false);
		menuUtility.initMenu();
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.sp_layout);
		
		webView = new WebView(this);
		webView.setBackgroundResource(R.drawable.func_bg);
		webView.setBackgroundColor(Color.WHITE);
        webView.getSettings().setBuiltInZoomControls(false);  
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)); 
        
        layout.addView(webView);
        
		// Only a warning; the load starts whatever the connection type.
		if(!Util.isWifiConnected(getApplicationContext()))
        	Toast.makeText(getApplicationContext(), getString(R.string.network_traffic_warning), Toast.LENGTH_SHORT).show();
		
		setClearParameter(R.id.root_service_policy, null, null);
		
		new LoadingServicePolicyTask(this).execute();
    }
	
	private class LoadingServicePolicyTask extends AsyncTask<String, Void, String> {

		private IDataProvider provider = DataFactory.getInstance().getDataProvider();
		private Context context;

		public LoadingServicePolicyTask(Context context) {
			this.context = context;
			
			// Indeterminate dialog; cancelling it aborts the provider request and closes the page.
			progressDialog = ProgressDialog.show(ActivityServicePolicyDetail.this, null, ActivityServicePolicyDetail.this.getResources().getString(R.string.service_policy_loading_msg), true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					provider.abortRequest();
					ActivityServicePolicyDetail.this.finish();
				}
			});
		}

		protected String doInBackground(String... params) {
			String err_msg = null;
			try {	
				ModelServicePolicy sp = provider.getServicePolicy(ActivityServicePolicyDetail.this);
				// A null policy yields the no-content text, which onPostExecute shows as a toast
				// before closing.
				if(sp!= null){
					spContent = "<div align='center'><h2><font color='#5A5A5A'>" + sp.getTitle() + "</font></h2></div>" 
						    	+ "<div align='center'>" + sp.getContent() + "</div>";
				}else{
					err_msg = "暂无相关内容！";
				}

			} catch (Exception e) {
				Log.e("loading service policy detail", e.getLocalizedMessage(), e);
				// The exception message becomes the result, so a null message is treated as
				// success by onPostExecute.
				err_msg = e.getMessage();
			}

			return err_msg;
		}

		protected void onPostExecute(String err) {
			if (err != null) {
				// The "abort request" text is passed over without a toast or finish, since the
				// cancel listener already calls finish.
				if (!err.equals("abort request")){
					Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
					ActivityServicePolicyDetail.this.finish();
				}
			} else {
				webView.loadDataWithBaseURL("fake://", spContent, "text/html", "utf-8", "about:blank");
				// Tracks the view under the device's phone model.
				Util.SendTrack(context, "policy", Util.GET_PHONE_MODEL());
			}
			// Reached on both paths, so the dialog never stays open after the task ends.
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(ActivityServicePolicyDetail.this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(ActivityServicePolicyDetail.this);
	}
}
