/*
 * Shows the full details of one accessory. onCreate sets up two WebViews: one shows a bundled
 * loading page where the image will go, the other is the JavaScript-enabled text view. It reads
 * the summary values from the launching intent's extras and starts LoadingAccDetailTask. The task
 * fetches the accessory record by id in the background and builds an HTML fragment into the shared
 * fields acc and accDetail. Its onPostExecute then loads that HTML, and the big image if there is
 * one, on the UI thread. Cancelling the progress dialog aborts the request and closes the screen.
 * Any other error is toasted and also closes it.
 */
package com.lenovo.service.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.model.ModelAccessory;
import com.mobclick.android.MobclickAgent;

public class ActivityAccDetail extends Activity {
	private WebView imageWebView, webView;
	private ProgressDialog progressDialog;
	private int id;
	private String accModel;
	private String accOnMarket;
	private String accPrice;
	private String accDetail;
	private String accName;
	private ModelAccessory acc;
	private ImageButton btn_acc_back;
	private TextView tv_acc_detail_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature has to run before setContentView or the framework throws; here it
		// also runs before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acc_detail);

		// This is only a warning: loading goes ahead on a metered connection too.
		if (!Util.isWifiConnected(getApplicationContext())) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.network_traffic_warning),
					Toast.LENGTH_SHORT).show();
		}

		LinearLayout imageLayout = (LinearLayout) this
				.findViewById(R.id.acc_image_layout);// 新建一个显示图片的Webview
		// The image view is built in code and added to acc_image_layout. It keeps the bundled
		// loading page unless onPostExecute finds a non-blank big image to replace it.
		imageWebView = new WebView(this);
		imageWebView.setBackgroundColor(getResources().getColor(
				R.color.acc_detail_bg_color));
		imageWebView.getSettings().setBuiltInZoomControls(false);
		imageWebView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		imageWebView.setVerticalScrollBarEnabled(false);

		imageLayout.addView(imageWebView);
		imageWebView.loadUrl("file:///android_asset/imageloading.html");

		LinearLayout layout = (LinearLayout) this
				.findViewById(R.id.acc_detail_layout);// 新建一个显示配件信息的Webview
		webView = new WebView(this);
		webView.setBackgroundColor(getResources().getColor(
				R.color.acc_detail_bg_color));
		webView.getSettings().setBuiltInZoomControls(false);
		// JavaScript is turned on only for the detail view, not for the image view.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		layout.addView(webView);

		tv_acc_detail_name = (TextView) this
				.findViewById(R.id.acc_detail_name); // 部件名称
		btn_acc_back = (ImageButton) this
				.findViewById(R.id.acc_detail_btn_back); // 返回按钮
		btn_acc_back.setOnClickListener(btn_Listener);
		findViewById(R.id.btn_acc_call).setOnClickListener(btn_Listener); // 电话咨询

		// 得到部件信息
		Bundle bundle = getIntent().getExtras();
		// Without extras no task starts, so the screen keeps the loading page and an empty name.
		if (bundle != null) {
			// These keys are the same strings as the PARAM_ constants of ActivityAccList. A
			// missing "id" reads as 0.
			id = bundle.getInt("id");
			accModel = bundle.getString("model");
			accOnMarket = bundle.getString("om");
			accPrice = bundle.getString("price");
			accName = bundle.getString("name");

			tv_acc_detail_name.setText(accName);

			// Building the task already shows the progress dialog, before execute queues the
			// background work.
			new LoadingAccDetailTask(this).execute();
		}
	}

	// button click listener
	private View.OnClickListener btn_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.acc_detail_btn_back:
				ActivityAccDetail.this.finish();
				break;
			case R.id.btn_acc_call:
				showHotline();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The fetched data reaches the UI through the outer fields acc and accDetail. The returned
	 * string only carries an error message, and null means success.
	 */
	private class LoadingAccDetailTask extends AsyncTask<String, Void, String> {

		private Context context;
		private IDataProvider provider = DataFactory.getInstance()
				.getDataProvider();

		public LoadingAccDetailTask(Context context) {
			this.context = context;

			progressDialog = ProgressDialog.show(ActivityAccDetail.this, null,
					getResources().getString(R.string.acc_detail_loading_msg),
					true);
			progressDialog.setCancelable(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling aborts the provider's pending request and closes the
							// screen. The task itself is not cancelled, so onPostExecute can still
							// run afterwards.
							provider.abortRequest();
							ActivityAccDetail.this.finish();
						}
					});
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				// This runs off the UI thread. A null record is treated as a network failure.
				acc = provider.getAccInfo(ActivityAccDetail.this, id);

				if (acc != null) {
					// Model, availability and price always appear, and encode turns a missing
					// extra into the text "null". For example, a price extra of "99" gives the
					// price label, then 99 and two line breaks.
					accDetail = "<font size='+2'>";// 生成配件信息

					accDetail += "型&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;号：" + encode(accModel)
							+ "<br>上市情况：" + encode(accOnMarket) + "<br>价&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;格："
							+ encode(accPrice) + "<br><br>";

					// The optional fields are added only when they are non-null and non-empty, in
					// a fixed order: brand, manufacturer, style, material, parameters,
					// description, target customers, advantages, upkeep.
					if (acc.getBrand() != null && !acc.getBrand().equals("")) {
						accDetail += "品&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;牌："
								+ encode(acc.getBrand()) + "<br><br>";
					}

					if (acc.getManufacturer() != null
							&& !acc.getManufacturer().equals("")) {
						accDetail += "生产厂商：" + encode(acc.getManufacturer()) + "<br><br>";
					}

					if (acc.getStyle() != null && !acc.getStyle().equals("")) {
						accDetail += "款&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;式："
								+ encode(acc.getStyle()) + "<br><br>";
					}

					if (acc.getMaterial() != null
							&& !acc.getMaterial().equals("")) {
						accDetail += "材质构成：" + encode(acc.getMaterial()) + "<br><br>";
					}

					if (acc.getParam() != null && !acc.getParam().equals("")) {
						accDetail += "参&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;数："
								+ encode(acc.getParam()) + "<br><br>";
					}

					if (acc.getDescription() != null
							&& !acc.getDescription().equals("")) {
						accDetail += "功能描述：" + encode(acc.getDescription()) + "<br><br>";
					}

					if (acc.getTargetCustomer() != null
							&& !acc.getTargetCustomer().equals("")) {
						accDetail += "目标客户群：" + encode(acc.getTargetCustomer())
								+ "<br><br>";
					}

					if (acc.getAdvantage() != null
							&& !acc.getAdvantage().equals("")) {
						accDetail += "优&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;势："
								+ encode(acc.getAdvantage()) + "<br><br>";
					}

					if (acc.getMaintain() != null
							&& !acc.getMaintain().equals("")) {
						accDetail += "保&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; 养："
								+ encode(acc.getMaintain()) + "<br><br>";
					}

					accDetail += "</font>";

					Log.e("acc detail", accDetail);

				} else {
					// A non-null result marks failure. onPostExecute shows this text as a toast
					// and finishes.
					result = "网络连接失败，请重试！";
				}

			} catch (Exception e) {
				Log.e("get acc detail", e.getLocalizedMessage(), e);
				// This message becomes the toast text, and onPostExecute stays silent only when it
				// is exactly "abort request". An exception without a message still fails.
				result = e.getMessage() != null ? e.getMessage() : e.toString();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String err) {

			// A null err means doInBackground filled both acc and accDetail.
			if (err != null) {
				if (!err.equals("abort request")) {
					Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
					ActivityAccDetail.this.finish();
				}
			} else {

				// The HTML is loaded from the in-memory string rather than fetched from a URL.
				webView.loadDataWithBaseURL("fake://", accDetail, "text/html",
						"utf-8", "about:blank");

				// A null or whitespace-only image value leaves the loading page in place.
				if (acc.getBigImage() != null
						&& !acc.getBigImage().trim().equals("")) {
					// 显示配件图片
					String imageHtml = "<div align='center' valign='center'><img width='395px' height='395px' src='"
							+ encode(acc.getBigImage()) + "'/></div>";

					imageWebView.loadDataWithBaseURL("fake://", imageHtml,
							"text/html", "utf-8", "about:blank");
				}

				Util.SendTrack(context, "acc_detail", accName);
			}

			// The dialog is dismissed on every path, including the silent abort case.
			progressDialog.dismiss();
		}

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

	/**
	 * Null becomes the literal text "null"; any other value is HTML-escaped so server text cannot
	 * add markup, e.g. "a<b" becomes "a&lt;b".
	 */
	private static String encode(String text) {
		return text == null ? "null" : TextUtils.htmlEncode(text);
	}

	/**
	 * Sends a hotline tracking event tagged with the phone model, then shows a dialog inflated
	 * from phone_number_dialog. Its OK listener is empty, so pressing OK only closes the dialog.
	 */
	private void showHotline() {
		Util.SendTrack(getApplicationContext(), "hotline", Util
				.GET_PHONE_MODEL());
		LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(
				R.layout.phone_number_dialog, null);
		String title = "选件订购咨询热线";
		TextView tvShowText = (TextView) ll.findViewById(R.id.phone_number);
		tvShowText
				.setText("400 0000 000");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setView(ll);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

}
