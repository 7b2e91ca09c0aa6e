/*
 * Renders test-center menu entries whose icons start actions when tapped, and checks the device
 * firmware for updates. Each tap is debounced by Util.isFastDoubleClick and routed by the entry's
 * icon resource id. The routes lead to the hardware or software activities, an OTA client, or the
 * speaker, receiver and mic testers. When neither OTA intent can start, LoadingFirmwareVersionTask
 * shows the shared progressDialog and fetches the server's firmware version off the UI thread. It
 * then dismisses the dialog and shows an error, a notice or an update dialog.
 */
package com.lenovo.service.tablet.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.service.tablet.ActivityHardware;
import com.lenovo.service.tablet.ActivitySoftware;
import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.exception.SocketNotConnectException;
import com.lenovo.service.tablet.model.ModelFirmwareVersion;
import com.lenovo.service.tablet.model.ModelTestMenu;
import com.lenovo.service.tablet.test.HardwareTester;
import com.lenovo.service.tablet.test.MicTester;
import com.lenovo.service.tablet.test.ReceiverTester;
import com.lenovo.service.tablet.test.SpeakerTester;

import java.util.List;

public class TestCenterMenuAdapter extends BaseAdapter {

	private Activity activity;
	private SharedPreferences prefs;
	private ProgressDialog progressDialog;
	private List<ModelTestMenu> menuList;
	
	public TestCenterMenuAdapter(Activity activity, List<ModelTestMenu> menuList) {
		this.activity = activity;
		this.menuList = menuList;
	}

	@Override
	public int getCount() {
		return menuList == null ? 0 : menuList.size();
	}

	@Override
	public Object getItem(int position) {
		return menuList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ModelTestMenu menu = menuList.get(position);
		View view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.item_test_menu, null);
		ImageView menu_icon = (ImageView) view.findViewById(R.id.menu_icon);
		menu_icon.setBackgroundResource(menu.getMenuIconId());
		// The click listener is attached to the icon only, not to the whole row.
		menu_icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!Util.isFastDoubleClick()) {
					// Icon ids that match no case do nothing when tapped.
					switch (menu.getMenuIconId()) {
						case R.drawable.menu_test_more_pressed:
							Intent hardwareIntent = new Intent(activity, ActivityHardware.class);
							activity.startActivity(hardwareIntent);
							break;
						case R.drawable.menu_software_pressed:
							Intent softwareIntent = new Intent(activity, ActivitySoftware.class);
							activity.startActivity(softwareIntent);
							break;
						case R.drawable.menu_firmware_pressed:
							// Two OTA client actions are tried in turn. startActivity throws when
							// no activity handles an action, which moves on to the next fallback.
							// The track event is sent only after a launch succeeds.
							try {
								Intent otaIntent = new Intent("com.lenovo.intent.LenovoOtaClient");
								activity.startActivity(otaIntent);
								Util.SendTrack(activity, "OTA", Util.GET_PHONE_MODEL());
							} catch (Exception e) {
								try {
									Intent otaIntent = new Intent("com.mediatek.intent.GoogleOtaClient");
									activity.startActivity(otaIntent);
									Util.SendTrack(activity, "OTA", Util.GET_PHONE_MODEL());
								} catch (Exception e2) {
									// This is the last resort: the firmware version is queried
									// over the network.
									new LoadingFirmwareVersionTask(activity).execute();
								}
							}
							break;
						case R.drawable.menu_test_speaker_pressed:
							HardwareTester speakerTester = new SpeakerTester(activity);
							speakerTester.start();
							break;
							
						case R.drawable.menu_test_receiver_pressed:
							HardwareTester receiverTester = new ReceiverTester(activity);
							receiverTester.start();
							break;
							
						case R.drawable.menu_test_mic_pressed:
							HardwareTester micTester = new MicTester(activity);
							micTester.start();
							break;
						}
					}
				}
		});
		TextView menu_title = (TextView) view.findViewById(R.id.menu_title);
		menu_title.setText(menu.getMenuName());
		// The row's tag holds the same icon id that the click switch routes on.
		view.setTag(menu.getMenuIconId());
		return view;
	}

	/**
	 * The result of doInBackground follows a contract. Null means fv was fetched. "chita" means
	 * the local firmware carries one of the two markers. Any other string is a message for the
	 * user.
	 */
	private class LoadingFirmwareVersionTask extends AsyncTask<String, Void, String> {
		private ModelFirmwareVersion fv;
		private IDataProvider provider = DataFactory.getInstance().getDataProvider();
		private Context context;
		
		/**
		 * The progress dialog is shown during construction, so the task must be created on the UI
		 * thread. Cancelling the dialog calls provider.abortRequest() on the pending request.
		 */
		public LoadingFirmwareVersionTask(Context context) {
			this.context = context;
			progressDialog = ProgressDialog.show(activity, null, activity.getResources().
					getString(R.string.firmware_version_loading_msg), true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					provider.abortRequest();
				}
			});
		}
		
		@Override
		protected String doInBackground(String... params) {
			// This default network-failure message is returned unchanged when
			// SocketNotConnectException is thrown.
			String s = "网络连接失败，请确认网络连接正常后重试！";
			try {
				String firmwareVersion = Util.GET_FIRMWARE_VERSION();
				// Upper-casing makes the match case-insensitive, so a version containing "Chita"
				// or "innovation" also matches. In that case no network request is made.
				if (firmwareVersion.toUpperCase().contains("CHITA")
								|| firmwareVersion.toUpperCase().contains("INNOVATION")) {
					s = "chita";
				} else {
					fv = provider.getFirmwareVersion(activity);
					//上报进入firmware界面
			        Util.SendTrack(context, "firmware", Util.GET_PHONE_MODEL());
					s = null;
				}
			} catch (SocketNotConnectException e) {
			} catch (Exception e) {
				// If the exception's message is null, the result is null and onPostExecute takes
				// the success branch. fv then stays null, so the no-update dialog is shown.
				s = e.getMessage();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String err) {
			
			try {
				// Dismissal is guarded so that a failure there does not stop the result from being
				// handled.
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (err != null) {
				if (err.equals("chita")) {
					Util.showAlertDialog(context, "检查固件版本", "您使用的是联想乐OS创新CHITA版本固件,有关此固件的相关信息请关注乐论坛!");
				} else if (!err.equals("abort request")) {
					Toast.makeText(context, err, Toast.LENGTH_LONG).show();
				}
			} else {
				LinearLayout contentLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.firmware_version, null);
				String title;
				// An update is offered only when fv exists and its version string differs from the
				// device's. Equal strings, or a null fv, lead to the no-update dialog.
				if (fv != null && !Util.GET_FIRMWARE_VERSION().equals(fv.getVersion())) {
					WebView webView = new WebView(context);
					webView.setBackgroundColor(Color.WHITE);
					webView.getSettings().setBuiltInZoomControls(false);
					webView.getSettings().setJavaScriptEnabled(false);
					webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					contentLayout.addView(webView);
					// The version and the release date are HTML-escaped before they are placed
					// into the markup.
					String webViewInfo = "<font color='white'>" + activity.getString(R.string.firmware_version_update_msg)
							+ "<br><br>固件版本：" + TextUtils.htmlEncode(fv.getVersion()) + "</font><br><br>";
					if (!fv.getReleaseDate().equals("")) {
						// Only the text before the first space is shown: a release value of "A B"
						// displays as "A".
						webViewInfo += "发布日期：" + TextUtils.htmlEncode(fv.getReleaseDate().split(" ")[0]) + "<br><br>";
					}
					// A blank description is skipped. Otherwise the description is appended
					// without escaping, and the whole text is wrapped in a second font tag.
					if (!fv.getDescription().trim().equals("")) {
						webViewInfo = "<font color='white'>" + webViewInfo + "固件说明:" + fv.getDescription() + "<br></font>";
					}
	                webView.loadDataWithBaseURL("fake://", webViewInfo, "text/html", "utf-8", "about:blank");
	                // Transparent replaces the white background set above.
	                webView.setBackgroundColor(Color.TRANSPARENT);
					title = activity.getString(R.string.firmware_version_new_title);
				} else {
					TextView tv_info = new TextView(context);
					tv_info.setText(activity.getString(R.string.firmware_version_nonew_title));
					tv_info.setTextColor(Color.WHITE);
					contentLayout.addView(tv_info);
					title = activity.getString(R.string.firmware_version_nonew_msg);
				}
				// The OK listener is empty; the dialog closes by itself when its button is
				// pressed.
				new AlertDialog.Builder(activity)
				.setTitle(title)
				.setView(contentLayout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			}
		}
	}

}
