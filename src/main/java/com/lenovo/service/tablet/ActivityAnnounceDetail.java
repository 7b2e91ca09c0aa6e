/*
 * Shows one announcement's HTML in a WebView beside a list of all announcements, letting the user
 * switch between them. initView reads the id and title from the extras and starts
 * LoadingAnnounceListTask. When the list arrives and is not empty, that task fills the ListView
 * and starts LoadingAnnounceDetailTask for the id taken from the extras. Tapping a row updates the
 * title and announceId, then runs the detail task again. Both tasks store their dialog in the
 * shared progressDialog field. Cancelling a dialog, or confirming an error alert, closes the
 * activity.
 */
package com.lenovo.service.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.service.tablet.adapter.AnnounceAdapter;
import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.exception.AbortRequestException;
import com.lenovo.service.tablet.exception.SocketNotConnectException;
import com.lenovo.service.tablet.model.ModelAnnounce;
import com.lenovo.service.tablet.model.ModelAnnounceList;
import com.mobclick.android.MobclickAgent;

public class ActivityAnnounceDetail extends Activity {

	private WebView webView;
	private ProgressDialog progressDialog;
	private AnnounceAdapter adapter;

	private ListView lv_announce;

	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.announce_detail);
		initView();
	}

	/**
	 * announceId starts as the id from the extras and is replaced on each row tap. The detail task
	 * reads it on its worker thread.
	 */
	private int announceId;
	private String title;
	private String type;
	private String date;

	private TextView tv_announce_title;

	private ModelAnnounceList announceList;
	private String announceContent;

	private void initView() {
		lv_announce = (ListView) findViewById(R.id.announce_list_view);
		lv_announce.setOnItemClickListener(listItemlistener);

		LinearLayout layout = (LinearLayout) findViewById(R.id.announce_detail_layout);
		webView = new WebView(this);
		// 禁用缩放工具栏
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		layout.addView(webView);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// These keys match the PARAM_ANNOUNCE_* constants that ActivityAnnounceList puts into
			// the intent.
			announceId = bundle.getInt("id");

			title = bundle.getString("title");
			type = bundle.getString("type");
			date = bundle.getString("date");
			tv_announce_title = (TextView) findViewById(R.id.tv_announce_title);
			tv_announce_title.setText(title);
			// The detail is only fetched after the list has loaded successfully, so the list task
			// is the entry point.
			new LoadingAnnounceListTask(this).execute();
		}
	}

	// 点击列表项加载对应公告详情
	AdapterView.OnItemClickListener listItemlistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {

			// When Util.CheckNetwork returns false the tap does nothing here, and the shown
			// announcement stays as it is.
			if (Util.CheckNetwork(ActivityAnnounceDetail.this)) {

				// position indexes getAnnounceList() directly, which relies on the adapter having
				// been built from the same announceList with rows in the same order.
				tv_announce_title.setText(announceList.getAnnounceList()
						.get(position).getTitle());
				announceId = announceList.getAnnounceList().get(position)
						.getId();

				new LoadingAnnounceDetailTask(ActivityAnnounceDetail.this)
						.execute();

			}
		}
	};

	class Invoker {
		public void dismissAlert() {
			if (!isFinishing()) {
				progressDialog.dismiss();
			}
		}
	}

	private class LoadingAnnounceDetailTask extends
			AsyncTask<String, Void, String> {
		private Context context;
		private long showAlertTime;
		private IDataProvider provider = DataFactory.getInstance()
				.getDataProvider();

		public LoadingAnnounceDetailTask(Context context) {
			this.context = context;
			// Each run overwrites the shared progressDialog field with a new indeterminate dialog,
			// so a later dismiss closes only the most recent one.
			progressDialog = ProgressDialog
					.show(ActivityAnnounceDetail.this,
							null,
							getResources().getString(
									R.string.announce_list_detail_loading_msg),
							true);
			// The start time feeds the elapsed-time check in onPostExecute.
			showAlertTime = System.currentTimeMillis();
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							provider.abortRequest();
							finish();

						}
					});
		}

		@Override
		protected String doInBackground(String... arg0) {
			String err = "网络连接失败，请确认网络连接正常后重试！";
			try {
				ModelAnnounce announceInfo = provider.getAnnounceInfo(
						ActivityAnnounceDetail.this, announceId);
				if (announceInfo != null) {
					// String concatenation turns a null content into the text "null<br>".
					announceContent = announceInfo.getContent()
							+ "<br>";
					err = null;
				} else {
					err = "暂无相关内容！";
				}
			} catch (SocketNotConnectException snce) {
			} catch (AbortRequestException e) {
				err = e.getMessage();
			}
			return err;
		}

		@Override
		protected void onPostExecute(String err) {
			// Guarded because the dialog may already have been dismissed or cancelled.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// If the result came back in under 2000 ms, the UI thread waits 500 ms before showing
			// it. For example, a reply after 800 ms is shown at about 1300 ms, while one after
			// 2500 ms is shown at once.
			if ((System.currentTimeMillis() - showAlertTime) < 2000) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (err != null) {
				// Only the no-content and network-failure messages raise the alert; its button
				// closes the activity. Other messages, such as an abort message, show nothing.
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

				webView.loadDataWithBaseURL("fake://", announceContent,
						"text/html", "utf-8", "about:blank");
				Util.SendTrack(context, "announce_detail", String.valueOf(announceId));

			}
		}
	}

	private class LoadingAnnounceListTask extends
			AsyncTask<String, Void, String> {
		private Context context;
		private IDataProvider provider = DataFactory.getInstance()
				.getDataProvider();

		public LoadingAnnounceListTask(Context context) {
			this.context = context;
			progressDialog = ProgressDialog
					.show(ActivityAnnounceDetail.this,
							null,
							getResources().getString(
									R.string.announce_list_loading_msg), true);
			// Back cancels the dialog but touching outside does not; cancelling aborts the request
			// and closes the activity.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							provider.abortRequest();
							finish();
						}
					});
		}

		@Override
		protected String doInBackground(String... arg0) {
			String err = "网络连接失败，请确认网络连接正常后重试！";
			try {
				announceList = provider
						.getAnnounceList(ActivityAnnounceDetail.this);
				err = null;
			} catch (SocketNotConnectException snce) {
			} catch (AbortRequestException e) {
				err = e.getMessage();
			}
			return err;
		}

		@Override
		protected void onPostExecute(String err) {
			if (!isFinishing()) {
				progressDialog.dismiss();
				if (err != null) {
					// A message equal to "abort request" is ignored, because the cancel listener
					// has already closed the activity. Any other error is toasted and the activity
					// closes.
					if (!err.equals("abort request")) {
						Toast.makeText(context, err, Toast.LENGTH_LONG).show();
						finish();
					}
				} else {
					// An empty list closes the activity with a toast, and no detail is fetched.
					if (announceList.getTotalSize() <= 0) {
						Toast.makeText(context,
								getString(R.string.no_announce_msg),
								Toast.LENGTH_SHORT).show();
						finish();
					} else {
						adapter = new AnnounceAdapter(announceList, context);
						lv_announce.setAdapter(adapter);

						// Fetches the detail for the announceId read from the extras in initView.
						new LoadingAnnounceDetailTask(
								ActivityAnnounceDetail.this).execute();

					}
					// Sent on every successful list load, including an empty one, with the phone
					// model as the value.
					Util.SendTrack(context, "announce_list", Util.GET_PHONE_MODEL());
				}
			}
		}
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
