/*
 * Wires up the shared navigation of an activity: an optional bottom tab bar, plus a left ListView
 * that shows either the main service menu or the test-center menu, depending on type. The click
 * handlers map a clicked row's drawable-id tag or a button's view id to an action: starting an
 * activity, opening a browser or mail app, running a hardware tester, or showing a dialog. Chat
 * and firmware lookups run as AsyncTasks that show a progress dialog on construction and dismiss
 * it in onPostExecute. Both tasks store that dialog in the shared progressDialog field. initMenu
 * must be called after the activity's layout is set, since every step looks views up by id.
 */
package com.lenovo.service.tablet;

import android.app.Activity;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavex.framework.utility.IntentHelper;
import com.lenovo.service.tablet.adapter.MenuAdapter;
import com.lenovo.service.tablet.adapter.TestLeftMenuAdapter;
import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.exception.AbortRequestException;
import com.lenovo.service.tablet.exception.SocketNotConnectException;
import com.lenovo.service.tablet.model.ModelChatQueue;
import com.lenovo.service.tablet.model.ModelFirmwareVersion;
import com.lenovo.service.tablet.test.GSensorTester;
import com.lenovo.service.tablet.test.HardwareTester;
import com.lenovo.service.tablet.test.LCDTester;
import com.lenovo.service.tablet.test.MicTester;
import com.lenovo.service.tablet.test.ProximitySensorTester;
import com.lenovo.service.tablet.test.ReceiverTester;
import com.lenovo.service.tablet.test.SpeakerTester;
import com.lenovo.service.tablet.test.TouchPanelTester;
import com.lenovo.service.tablet.test.VibratorTester;
import com.lenovo.service.tablet.test.WifiTester;

public class MenuUtility {

	/**
	 * When true, the home button is only restyled and gets no click listener; on other screens it
	 * returns to Main, and left-menu picks finish the current screen.
	 */
	private boolean isHome;
	private boolean hasBottomMenu;
	private ProgressDialog progressDialog;
	private Activity activity;
	private int currentBottomMenuRes;
	private ImageButton menu_test;
	/**
	 * Selects the menu set: 0 gives the main left menu, and any other value gives the test-center
	 * left menu. A value of 1 also highlights the test tab and makes that tab's button do nothing.
	 */
	private int type;
	/**
	 * Key for the int queue id extra put on the live-chat queue intent.
	 */
	public static final String PARAM_CHAT_QUEUE_ID = "queue_id";
	/**
	 * Key for the boolean extra set to false on the offline-message and robot intents.
	 */
	public static final String PARAM_CHAT_IS_WORKING_TIME = "chat_is_working";
	public static final String PARAM_CHAT_URL = "chat_url";
	public static final String ANNOUNCE_READ_ID = "announceID";
	
	public MenuUtility(Activity activity, boolean hasBottomMenu, boolean isHome) {
		this.activity = activity;
		this.hasBottomMenu = hasBottomMenu;
		this.isHome = isHome;
	}

	/**
	 * Used by screens that need a nonzero type; the three-argument constructor leaves type at 0.
	 */
	public MenuUtility(Activity activity, boolean hasBottomMenu, boolean isHome, int type) {
		this.activity = activity;
		this.hasBottomMenu = hasBottomMenu;
		this.isHome = isHome;
		this.type = type;
	}

	/**
	 * The bottom menu is set up first because it assigns menu_test, which initTestCenterTab reads.
	 * Exactly one of the two left-menu builders runs.
	 */
	public void initMenu() {
		if (hasBottomMenu) {
			initBottomMenu();
		}
		if (type != 0) {
			initTestLeftMenu();
		} else {
			initLeftMenu();
		}
	}

	private void initTestLeftMenu() {
		TextView test_title_first = (TextView) activity.findViewById(R.id.test_title_first);
		test_title_first.setText("检测中心");
		ListView lv_menu = (ListView) activity.findViewById(R.id.menu_List);
		lv_menu.setAdapter(new TestLeftMenuAdapter(activity));
		lv_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's tag is expected to hold a drawable resource id as decimal text. A null
				// tag or non-numeric text throws here, before any action is taken.
				int menuIconId = Integer.parseInt(view.getTag().toString());
				Intent intent = new Intent();
				switch (menuIconId) {
				case R.drawable.menu_firmware_pressed:
					// Two OTA client actions are tried in turn. startActivity throws when nothing
					// handles an action, and that moves control to the next fallback. The last
					// resort is querying the server for the latest firmware version. Tracking is
					// sent only after a launch succeeds.
					try{
						  Intent i = new Intent("com.lenovo.intent.LenovoOtaClient");
						  activity.startActivity(i);
						  Util.SendTrack(activity, "OTA", Util.GET_PHONE_MODEL());
						}catch(Exception ex1){
							try{
								Intent i = new Intent("com.mediatek.intent.GoogleOtaClient");
								activity.startActivity(i);
								Util.SendTrack(activity, "OTA", Util.GET_PHONE_MODEL());
							}catch(Exception ex2){
								new LoadingFirmwareVersionTask(activity).execute();
							}
						}
					break;
				case R.drawable.menu_software_pressed:
					Intent softwareInt = new Intent(activity, ActivitySoftware.class);
					activity.startActivity(softwareInt);
					break;
				case R.drawable.menu_test_back_camera_pressed:
					// Only the model string "S2005A-H" gets its own back-camera test screen; every
					// other model uses the generic one.
					if (Util.GET_PHONE_MODEL().equals("S2005A-H")) {
						intent.setClass(activity, ActivityBackCameraTestFor2005.class);
					} else {
						intent.setClass(activity, ActivityBackCameraTest.class);
					}
					activity.startActivity(intent);
					break;
				case R.drawable.menu_test_battery_pressed:
					intent.setClass(activity, ActivityBatteryChargingTest.class);
					activity.startActivity(intent);
					break;
				case R.drawable.menu_test_form_camera_pressed:
					intent.setClass(activity, ActivityFormCameraTest.class);
					activity.startActivity(intent);
					break;
					
				case R.drawable.menu_test_g_sensor_pressed:
					// All sensor and peripheral tests share this pattern: build the tester for
					// this activity, then call start. The one local variable is reused across the
					// cases.
					HardwareTester tester = new GSensorTester(activity);
					tester.start();
					break;
				case R.drawable.menu_test_lcd_pressed:
					tester = new LCDTester(activity);
					tester.start();
					break;
				case R.drawable.menu_test_mic_pressed:
					tester = new MicTester(activity);
					tester.start();
					break;
				case R.drawable.menu_test_proximity_pressed:
					tester = new ProximitySensorTester(activity);
					tester.start();
					break;
				case R.drawable.menu_test_receiver_pressed:
					tester = new ReceiverTester(activity);
					tester.start();
					break;
				case R.drawable.menu_test_speaker_pressed:
					tester = new SpeakerTester(activity);
					tester.start();
					break;
				case R.drawable.menu_test_touch_panel_pressed:
					tester = new TouchPanelTester(activity);
					tester.start();
					break;
				case R.drawable.menu_test_vibrator_pressed:
					tester = new VibratorTester(activity);
					tester.start();
					break;
				case R.drawable.menu_test_wlan_pressed:
					tester = new WifiTester(activity);
					tester.start();
					break;
				}
			}
		});
	}

	/**
	 * Every bottom button shares the single menu_Listener, which tells them apart by view id.
	 */
	private void initBottomMenu() {
		ImageButton menu_bbs = (ImageButton) activity.findViewById(R.id.menu_bbs);

		ImageButton menu_web = (ImageButton) activity.findViewById(R.id.menu_web);

		ImageButton menu_firmware = (ImageButton) activity.findViewById(R.id.menu_firmware);

		menu_test = (ImageButton) activity.findViewById(R.id.menu_test);
		menu_test.setOnClickListener(menu_Listener);
		menu_bbs.setOnClickListener(menu_Listener);
		menu_web.setOnClickListener(menu_Listener);
		menu_firmware.setOnClickListener(menu_Listener);

		ImageButton menu_home = (ImageButton) activity.findViewById(R.id.menu_home);

		// On the home screen the home button has no listener, so tapping it does nothing.
		if (isHome) {
			menu_home.setBackgroundResource(R.drawable.icon_home2);
		} else {
			menu_home.setBackgroundResource(R.drawable.icon_home_pressed);
			menu_home.setOnClickListener(menu_Listener);
		}
		// Only type 1 changes the bottom bar; other values leave the default tab backgrounds.
		switch (type) {
		case 1:
			initTestCenterTab();
			break;
		default:
		}
	}

	private View.OnClickListener menu_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_home:
				// The current screen is finished before Main starts, so going home does not leave
				// this screen on the back stack.
				activity.finish();
				Intent int_home = new Intent(activity, Main.class);
				activity.startActivity(int_home);
				break;
			case R.id.menu_web:
				// Both web buttons hand a fixed URL to whatever app handles ACTION_VIEW. No
				// ActivityNotFoundException is caught on these paths.
				Uri u = Uri.parse("http://www.service-site.example/default.aspx");
				Intent it = new Intent(Intent.ACTION_VIEW, u);
				activity.startActivity(it);
				break;
			case R.id.menu_bbs:
				Uri bbsURL = Uri.parse("http://bbs.forum-site.example/?hmsr=%E4%B9%90%E6%9C%8D%E5%8A%A1%E5%8A%9F%E8%83%BD%E8%8F%9C%E5%8D%95&hmmd=&hmpl=&hmkw=&hmci=");
				Intent bbsIntent = new Intent(Intent.ACTION_VIEW, bbsURL);
				activity.startActivity(bbsIntent);
				break;
			// Uses the same OTA-then-server fallback chain as the firmware row in the test-center
			// list.
			case R.id.menu_firmware:
				try{
				Intent i = new Intent("com.lenovo.intent.LenovoOtaClient");
				activity.startActivity(i);
				Util.SendTrack(activity, "OTA", Util.GET_PHONE_MODEL());
				}catch(Exception ex1){
					try{
						Intent i = new Intent("com.mediatek.intent.GoogleOtaClient");
						activity.startActivity(i);
						Util.SendTrack(activity, "OTA", Util.GET_PHONE_MODEL());
					}catch(Exception ex2){
						new LoadingFirmwareVersionTask(activity).execute();
					}
				}
				break;
			case R.id.menu_test:
				// On the test-center screen itself (type 1), the test tab does nothing. Elsewhere
				// it opens the test center and finishes the current screen.
				if (type != 1) {
					Intent testInt = new Intent(activity, ActivityTestCenter.class);
					activity.startActivity(testInt);
					activity.finish();
				}
				break;
			}
		}
	};

	/**
	 * Depends on initBottomMenu having assigned menu_test first; called before that, it throws a
	 * NullPointerException.
	 */
	private void initTestCenterTab() {
		menu_test.setBackgroundResource(R.drawable.tab_menu_test2);
	}

	private void initLeftMenu() {
		ListView lv_menu = (ListView) activity.findViewById(R.id.menu_List);
		lv_menu.setAdapter(new MenuAdapter(activity));

		lv_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is parsed the same way as in the test-center list, so the adapter's tags
				// must be numeric drawable ids.
				int menuIconId = Integer.parseInt(view.getTag().toString());

				// Leaving a non-home screen finishes it before the next one opens, so screens do
				// not pile up. Hotline, mail and chat show dialogs owned by this activity, so it
				// must stay alive for them, and a tag of 0 also keeps it open.
				if (!isHome && menuIconId != R.drawable.icon_menu_hotline && menuIconId != R.drawable.icon_menu_mail
						&& menuIconId != R.drawable.icon_menu_chat && menuIconId != 0) {
					activity.finish();
				}
				switch (menuIconId) {
				case R.drawable.icon_menu_station:
					Intent intentStation = new Intent();
					intentStation.setClass(activity, ActivityStation.class);
					activity.startActivity(intentStation);

					break;
				case R.drawable.icon_menu_weibo:
					Intent intentWeibo = new Intent(Intent.ACTION_VIEW, Uri.parse("http://bbs.forum-site.example/leservicewebservice/link/weibo.aspx"));
					activity.startActivity(intentWeibo);
					break;
				case R.drawable.icon_menu_wx:
					Intent intentWeixin = new Intent();
					intentWeixin.setClass(activity, ActivityWeixin.class);
					activity.startActivity(intentWeixin);
					break;
				case R.drawable.icon_menu_acc:
					Intent intentAcc = new Intent();
					intentAcc.setClass(activity, ActivityAccList.class);
					activity.startActivity(intentAcc);
					break;
				case R.drawable.icon_menu_chat:
					// On Wi-Fi, chat loads at once. Otherwise a dialog offers three choices:
					// continue anyway, open the Wi-Fi settings screen, or cancel, which just
					// closes the dialog.
					if (Util.isWifiConnected(activity)) {
						new LoadingChat(activity).execute();
					} else {
						new AlertDialog.Builder(activity).setTitle("提示").setMessage("乐专家对网络要求较高，建议您使用WLAN网络访问！").setPositiveButton("继续访问", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new LoadingChat(activity).execute();
							}
						}).setNeutralButton("网络设置", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Util.callApplication(activity, "com.android.settings", "wifi.WifiSettings");
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					}
					break;
				case R.drawable.icon_menu_faq:
					Intent intentFaq = new Intent();
					intentFaq.setClass(activity, ActivityFAQ.class);
					activity.startActivity(intentFaq);
					break;
				case R.drawable.icon_menu_policy:
					Intent intentPolicy = new Intent();
					intentPolicy.setClass(activity, ActivityServicePolicyDetail.class);
					activity.startActivity(intentPolicy);
					break;
				case R.drawable.icon_menu_about:
					Intent intentAbout = new Intent();
					intentAbout.setClass(activity, ActivityAbout.class);
					activity.startActivity(intentAbout);
					break;
				case R.drawable.icon_menu_hotline:
					showHotline();
					break;
				case R.drawable.icon_menu_mail:
					// The dialog explains what to write before the mail app opens. Dismissing it
					// sends nothing.
					new AlertDialog.Builder(activity).setTitle("友情提示").setMessage("请在邮件中填写详细的问题描述及您的有效联系方式，以便我们迅速有效的给您回复！")
							.setPositiveButton("填写邮件", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									try {
										// ACTION_SENDTO with a mailto URI targets mail apps only.
										// The body is pre-filled with a template for the user to
										// complete.
										Intent mail = new Intent(Intent.ACTION_SENDTO);
										mail.setData(Uri.parse("mailto:support@mail.example"));
										mail.putExtra(Intent.EXTRA_TEXT, "问题描述：\n\n\n\n联系电话：\n\n");
										activity.startActivity(mail);
									} catch (ActivityNotFoundException e) {
										Util.showAlertDialog(activity, "提示", "无法调用您设备上的邮箱程序，你可以使用其他方法发送邮件至：support@mail.example");
									}
								}
							}).show();
					break;
				case R.drawable.icon_menu_announce:
					Intent intentAnnounce = new Intent();
					intentAnnounce.setClass(activity, ActivityAnnounceList.class);
					activity.startActivity(intentAnnounce);
					break;
				}
			}
		});
	}

	private void showHotline() {
		// The tracking event is sent before the dialog appears, on every tap.
		Util.SendTrack(activity, "hotline", Util.GET_PHONE_MODEL());
		Util.showAlertDialog(activity, "服务热线", "400 000 0000\n\n联想服务热线人工服务时间为周一至周日9:00 ~ 21:00");
	}

	/**
	 * Checks whether live chat is open for this device, then routes the user to the chat queue, or
	 * to offline-message and robot options when outside working hours. A null result from
	 * doInBackground means success; any string is an error message to show.
	 */
	private class LoadingChat extends AsyncTask<String, Void, String> {
		private ModelChatQueue chatQueue;
		private final IDataProvider provider = DataFactory.getInstance().getDataProvider();
		private Context context;

		public LoadingChat(Context context) {
			this.context = context;

			// The dialog is shown in the constructor, so the task must be built on the UI thread.
			// Cancelling it, which is allowed here, calls abortRequest on the same provider that
			// is running the query.
			progressDialog = ProgressDialog.show(activity, null, activity.getResources().getString(R.string.msg_loading), true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					provider.abortRequest();
				}
			});
			progressDialog.setCancelable(true);
		}

		@Override
		protected String doInBackground(String... arg0) {
			try {
				chatQueue = provider.getChatQueue(activity);
				// A null result means success here. Only an open queue goes on to onPostExecute
				// with no error; a missing one counts as not open for this model.
				if (chatQueue != null && chatQueue.isOpen()) {
					return null;
				} else if (chatQueue == null || chatQueue.getCloseMsg() == null) {
					return "暂未对该机型开放！";
				} else {
					Util.SendTrack(context, "chat", "close");
					return chatQueue.getCloseMsg() == null ? "网络连接失败" : chatQueue.getCloseMsg();
				}
			} catch (SocketNotConnectException e) {
				Util.SendTrack(context, "chat", "网络连接失败");
				return "网络连接失败，请确认网络连接正常后重试！";
			} catch (AbortRequestException e) {
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String err) {
			// An error equal to "abort request" is dropped silently; every other error string is
			// shown in an alert.
			if (err != null) {
				if (!err.equals("abort request")) {
					Util.showAlertDialog(context, "提示", err);
				}
			} else {
				// Start chat activity
				if (!chatQueue.isWorkingTime()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("提示");
					builder.setMessage("很抱歉，乐专家在线时间为非节假日周一至周五早上9:00-12:00下午13:00-18:00,您可以给我们留言，或者访问我们的智能机器人，感谢您的支持与理解。");
					builder.setPositiveButton("留言", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent messageIntent = IntentHelper.getIntent(String.format("livechat://sendofflinemessage/%s", chatQueue.getQueueID()));
							Bundle bundle = new Bundle();
							bundle.putBoolean(MenuUtility.PARAM_CHAT_IS_WORKING_TIME, false);
							messageIntent.putExtras(bundle);
							activity.startActivity(messageIntent);
						}
					});
					builder.setNeutralButton("机器人", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent robotIntent = IntentHelper.getIntent(String.format("livechat://robot/%s", chatQueue.getQueueID()));
							Bundle bundle = new Bundle();
							bundle.putBoolean(MenuUtility.PARAM_CHAT_IS_WORKING_TIME, false);
							robotIntent.putExtras(bundle);
							activity.startActivity(robotIntent);
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					// During working hours, the queue id goes as an int extra rather than in the
					// URI.
					Intent queueIntent = IntentHelper.getIntent("livechat://queue");
					Bundle bundle = new Bundle();
					bundle.putInt(MenuUtility.PARAM_CHAT_QUEUE_ID, chatQueue.getQueueID());
					queueIntent.putExtras(bundle);
					activity.startActivity(queueIntent);
				}
			}
			// The progress dialog is dismissed only while the activity is still alive. This is
			// also the dismissal for the successful and error paths above.
			if (!activity.isFinishing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Fetches the latest firmware version from the data provider and compares it with the device's
	 * own firmware. The result is a dialog describing the update, or one saying no newer version
	 * exists. This is the final fallback when no OTA client can be launched.
	 */
	private class LoadingFirmwareVersionTask extends AsyncTask<String, Void, String> {

		private final IDataProvider provider = DataFactory.getInstance().getDataProvider();

		private ModelFirmwareVersion fv;
		private Context context;

		public LoadingFirmwareVersionTask(Context context) {
			this.context = context;

			// Shown in the constructor, like LoadingChat's dialog. The cancel listener aborts the
			// provider request.
			progressDialog = ProgressDialog.show(activity, null, activity.getResources().getString(R.string.firmware_version_loading_msg), true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					provider.abortRequest();
				}

			});
		}

		@Override
		protected String doInBackground(String... arg0) {
			try {
				// Any exception from the fetch or the tracking call is logged, and its localized
				// message becomes the error string. A successful fetch returns null.
				fv = provider.getFirmwareVersion(activity);
				Util.SendTrack(context, "firmware", Util.GET_PHONE_MODEL());
				return null;
			} catch (Exception e) {
				Log.e("get firmware version", e.getLocalizedMessage(), e);
				return e.getLocalizedMessage();
			}
		}

		@Override
		protected void onPostExecute(String err) {
			// The dialog is dismissed before either branch, so it closes on success, error and
			// abort alike.
			progressDialog.dismiss();
			if (err != null) {
				// The abort message is skipped; other errors appear as a short toast.
				if (!err.equals("abort request")) {
					Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
				}
			} else {
				LinearLayout contentLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.firmware_version, null);
				String msg, title;
				// An update is shown only when a version came back and differs as a string from
				// the installed firmware. A null fv falls through to the no-update branch.
				if (fv != null && !Util.GET_FIRMWARE_VERSION().equals(fv.getVersion())) {
					WebView webView = new WebView(context);
					webView.getSettings().setBuiltInZoomControls(false);
					// JavaScript stays off; the WebView only renders the assembled HTML message.
					webView.getSettings().setJavaScriptEnabled(false);
					webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					contentLayout.addView(webView);
					// The version and the date are HTML-escaped before being placed in the markup.
					// The description is appended as given, so any HTML inside it renders.
					msg = activity.getString(R.string.firmware_version_update_msg) + "<br><br>" + "固件版本：" + TextUtils.htmlEncode(String.valueOf(fv.getVersion())) + "<br><br>";
					if (!fv.getReleaseDate().equals("")) {
						// Only the part of the release date before the first space is kept. For
						// example, "A B" becomes "A". An empty date omits the line entirely.
						msg += "发布日期：" + TextUtils.htmlEncode(fv.getReleaseDate().split(" ")[0]) + "<br><br>";
					}
					msg += "固件说明:" + fv.getDescription() + "<br>";
					webView.loadDataWithBaseURL("fake://", msg, "text/html", "utf-8", "about:blank");
					// A transparent background lets the dialog background show
					// through the WebView.
					webView.setBackgroundColor(Color.TRANSPARENT);
					// The title set in this branch and the one in the else branch become the
					// dialog title once the content is chosen.
					title = activity.getString(R.string.firmware_version_new_title);
				} else {
					// With no newer version, a plain TextView replaces the WebView inside the same
					// inflated layout.
					TextView tv_info = new TextView(context);
					tv_info.setText(activity.getString(R.string.firmware_version_nonew_title));
					contentLayout.addView(tv_info);
					title = activity.getString(R.string.firmware_version_nonew_msg);
				}
				// The confirm button has an empty handler; pressing it only closes the dialog.
				new AlertDialog.Builder(activity).setTitle(title).setView(contentLayout).setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
			}

		}
	}
}
