/*
 * Opens the web chat page named by the "chat_url" extra in a WebView laid over the chat layout. A
 * loading dialog stays up until the page calls invoker.dismissAlert() through the JavaScript
 * bridge; the page can also close the activity with invoker.close(), and cancelling the dialog
 * closes it too. Links on the chat's host stay in the view, and page alerts become native dialogs.
 * Back steps through the page history before leaving.
 */
package com.lenovo.service.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lenovo.service.tablet.data.Util;
import com.mobclick.android.MobclickAgent;

public class ActivityChat extends Activity {

	WebView webView;
	private ImageButton btnBack;
	private ProgressDialog progressDialog;

	/**
	 * Page scripts reach this object under the name "invoker". dismissAlert uses progressDialog,
	 * so that dialog must be set before a page calls it.
	 */
	class Invoker {
		public void dismissAlert() {
			progressDialog.dismiss();
		}

		public void close() {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		// Off Wi-Fi the user only gets a warning about data traffic; loading still goes on.
		if (!Util.isWifiConnected(this.getApplicationContext())) {
			Toast.makeText(this.getApplicationContext(),
					this.getString(R.string.network_traffic_warning),
					Toast.LENGTH_SHORT).show();
		}

		webView = new WebView(this);
		webView.setBackgroundColor(Color.WHITE);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new Invoker(), "invoker");
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		addContentView(webView, webView.getLayoutParams());
		webView.setWebViewClient(new WebViewClient() {
			// Only pages of the chat's own host load here, where the invoker bridge is; other
			// sites open in the browser.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The chat host is read from the launch extra on every navigation; if that URL has
				// no host, every link opens outside.
				String host = Uri.parse(getIntent().getStringExtra("chat_url")).getHost();
				if (host != null && host.equals(Uri.parse(url).getHost())) {
					view.loadUrl(url);
				} else {
					try {
						// If no app can show the link, it is dropped silently. Returning true
						// stops the WebView from loading the URL itself, so loads happen only
						// through the explicit calls.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
					}
				}
				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// One known server message is swapped for a reworded one before it is shown.
				if(message.equals("验证错误，请使用正式发售的联想手机登录！")){
					message = "验证失败，请使用正式发售的联想产品！";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ActivityChat.this).setTitle("错误提示")
						.setMessage(message)
						.setPositiveButton("ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								result.confirm();
							}
						});
				// The dialog cannot be cancelled, so ok is the only way out; ok confirms the
				// alert, and the page's script waits until then.
				builder.setCancelable(false);
				builder.create();
				builder.show();
				return true;
			}
		});

		// Touching outside or pressing back cancels this dialog, and cancelling closes the whole
		// activity.
		progressDialog = ProgressDialog.show(this, null, getResources()
				.getString(R.string.msg_loading), true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				ActivityChat.this.finish();

			}
		});

		// The intent must carry extras with "chat_url"; there is no fallback.
		Bundle extras = getIntent().getExtras();
		String url = extras.getString("chat_url");

		webView.loadUrl(url);

		// Sends the device model as the tracked value.
		Util.SendTrack(this.getApplicationContext(), "chat",
				Util.GET_PHONE_MODEL());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause, so the analytics session covers only the time this
		// screen is in front.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back key event, repeats included, steps one page back while the history index is
		// above 0 and closes the activity on the first page. Back returns false; other keys go to
		// super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Log.e("bbs", "press back");
			int index = webView.copyBackForwardList().getCurrentIndex();
			Log.e("bbs", index + "");
			if (index != 0)
				webView.goBack();
			else
				this.finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

}
