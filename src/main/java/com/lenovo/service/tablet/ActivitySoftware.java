/*
 * Builds a device status screen: on creation a background load gathers CPU details, model,
 * firmware and Android versions, the installed apps split into system and other lists, and RAM,
 * internal storage and SD card usage, then fills the views. When that load finishes it starts a
 * one-second timer and a firmware check against a remote data provider. Each timer tick posts a
 * message to a control handler, which starts a usage refresh only while the activity is between
 * onResume and onPause. Tapping the underlined fields opens dialogs with CPU details or app lists,
 * and package-removal broadcasts and uninstall results rebuild the other-apps list.
 */
package com.lenovo.service.tablet;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.service.tablet.adapter.AppAdapter;
import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.DatabaseProvider;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.data.SoftwareInfo;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.exception.SocketNotConnectException;
import com.lenovo.service.tablet.model.ModelAppInfo;
import com.lenovo.service.tablet.model.ModelCpuInfo;
import com.lenovo.service.tablet.model.ModelFirmwareVersion;
import com.lenovo.service.tablet.view.CustomToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The list and info fields below are written from AsyncTask background threads in doInBackground
 * and read on the UI thread in onPostExecute and the click listeners, so a dialog opened before
 * the first load completes sees them still null.
 */
@SuppressLint("NewApi")
public class ActivitySoftware extends BaseActivity {
	/**
	 * Delay in milliseconds for the first timer post and for every repost after it, so usage
	 * refreshes are requested about once per second.
	 */
	private final static int SOFTWARE_INFO_UPDATE_DURATION = 1000;

	/**
	 * Set only by the firmware check's onPostExecute; it picks which firmware dialog the click
	 * listener shows.
	 */
	private boolean hasNewFirmwareVersion;
	/**
	 * Keeps the click listener from stacking dialogs: it is set when a dialog opens and cleared
	 * only by that dialog's buttons or its cancel listener.
	 */
	private boolean isClicked;
	/**
	 * Filled on the background thread by the initial load and shown as the firmware dialog's
	 * message.
	 */
	private String firmwareVersion;
	private TextView tv_model;
	private TextView tv_android_version;
	private TextView tv_firmware_version;
	private ImageView iv_new_firmware;
	private ProgressBar pb_cpu;
	private ProgressBar pb_ram;
	private ProgressBar pb_rom;
	private ProgressBar pb_sd;
	private TextView tv_cpu_freq;
	private TextView tv_cpu_rate;
	private TextView tv_ram_total;
	private TextView tv_ram_avail;
	private TextView tv_rom_total;
	private TextView tv_rom_avail;
	private TextView tv_sd_total;
	private TextView tv_sd_avail;
	private TextView tv_sys_app_number;
	private TextView tv_other_app_number;

	private ListView otherAppListView;
	/**
	 * Replaced each time the other-apps dialog opens and each time the other-apps list is
	 * reloaded.
	 */
	public AppAdapter otherAppAdapter;

	/**
	 * Every installed app from the latest query; sysAppList and otherAppList partition it by
	 * isSys(), and bootAppList is the subset of non-system apps whose isBoot() is true.
	 */
	private List<ModelAppInfo> appList;
	private List<ModelAppInfo> bootAppList;
	private List<ModelAppInfo> sysAppList;
	private List<ModelAppInfo> otherAppList;

	/**
	 * Maps a device model name to a fixed maximum frequency, which replaces the frequency read
	 * into cpuInfo when Util.GET_PHONE_MODEL() matches a key exactly.
	 */
	private HashMap<String, ModelCpuInfo> cpuInfoList;

	/**
	 * Result of the remote firmware query; it stays null if the query is skipped or throws.
	 */
	private ModelFirmwareVersion fv;
	private ModelCpuInfo cpuInfo;

	private DatabaseProvider dp;

	/**
	 * Cleared each time the other-apps dialog opens, so isAppExisting checks only a package chosen
	 * after that point.
	 */
	public String uninstallPackageName;
	private UninstallReceiver mUninstallReceiver;
	/**
	 * True only between onResume and onPause; the control handler reads it to drop refresh ticks
	 * while the screen is not in front.
	 */
	private boolean isUpdateSoftwareInfo = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
			// Window features must be requested before any content is added, so this comes before
			// setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.software_test1);

		dp = new DatabaseProvider(this);

		new MenuUtility(this, true, false, 2).initMenu();

		tv_model = (TextView) this.findViewById(R.id.tv_model);
		tv_firmware_version = (TextView) this
				.findViewById(R.id.tv_firmware_version);
		tv_android_version = (TextView) this
				.findViewById(R.id.tv_android_version);
		tv_cpu_freq = (TextView) findViewById(R.id.tv_cpu_freq);
		tv_cpu_rate = (TextView) findViewById(R.id.tv_cpu_rate);
		tv_ram_total = (TextView) findViewById(R.id.tv_ram_total);
		tv_ram_avail = (TextView) findViewById(R.id.tv_ram_avail);
		tv_rom_total = (TextView) findViewById(R.id.tv_rom_total);
		tv_rom_avail = (TextView) findViewById(R.id.tv_rom_avail);
		tv_sd_total = (TextView) findViewById(R.id.tv_sd_total);
		tv_sd_avail = (TextView) findViewById(R.id.tv_sd_avail);
		iv_new_firmware = (ImageView) findViewById(R.id.new_firmware);
		pb_cpu = (ProgressBar) findViewById(R.id.pb_cpu);
		pb_ram = (ProgressBar) findViewById(R.id.pb_ram);
		pb_rom = (ProgressBar) findViewById(R.id.pb_rom);
		pb_sd = (ProgressBar) findViewById(R.id.pb_sd);
		tv_sys_app_number = (TextView) findViewById(R.id.tv_sys_app_number);
		tv_other_app_number = (TextView) findViewById(R.id.tv_other_app_number);

		// All four fields share one listener that branches on the view id.
		tv_sys_app_number.setOnClickListener(text_click_listener);
		tv_other_app_number.setOnClickListener(text_click_listener);

		tv_cpu_freq.setOnClickListener(text_click_listener);
		tv_firmware_version.setOnClickListener(text_click_listener);
		setClearParameter(R.id.root_software_test, null, null);

		// Keys are compared against Util.GET_PHONE_MODEL() after the initial load, so each key
		// must match that string exactly.
		cpuInfoList = new HashMap<String, ModelCpuInfo>();
		cpuInfoList.put("Lenovo A360", new ModelCpuInfo("1.00GHz"));
		cpuInfoList.put("Lenovo A326", new ModelCpuInfo("1.00GHz"));
		cpuInfoList.put("Lenovo A60+", new ModelCpuInfo("1.00GHz"));
		cpuInfoList.put("Lenovo A690", new ModelCpuInfo("1.00GHz"));
		cpuInfoList.put("Lenovo A656", new ModelCpuInfo("1.21GHz"));
		cpuInfoList.put("Lenovo K860", new ModelCpuInfo("1.40GHz"));
		cpuInfoList.put("Lenovo K860i", new ModelCpuInfo("1.60GHz"));
		cpuInfoList.put("Lenovo A376", new ModelCpuInfo("1.00GHz"));
		cpuInfoList.put("Lenovo P780", new ModelCpuInfo("1.21GHz"));
		cpuInfoList.put("Lenovo A516", new ModelCpuInfo("1.30GHz"));
		cpuInfoList.put("IdeaTabA1000-T", new ModelCpuInfo("1.21GHz"));
		cpuInfoList.put("IdeaTabA1010-T", new ModelCpuInfo("1.21GHz"));
		cpuInfoList.put("IdeaTabA1020-T", new ModelCpuInfo("1.21GHz"));
		cpuInfoList.put("LenovoA1000L-F", new ModelCpuInfo("1.21GHz"));
		// The task's constructor shows the progress dialog, so it runs here on the UI thread after
		// every view it later writes to has been looked up.
		new LoadingSoftwareInfoTask(this).execute();

		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity.
		mUninstallReceiver = new UninstallReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		// Package-removed broadcasts carry the package as a "package:" URI, and a filter with no
		// data scheme would not match them.
		filter.addDataScheme("package");
		registerReceiver(mUninstallReceiver, filter);

	}

	@Override
	public void onResume() {
		super.onResume();
		// From here on, timer ticks start refresh tasks.
		isUpdateSoftwareInfo = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ticks that arrive while paused are dropped, though the timer itself keeps reposting.
		isUpdateSoftwareInfo = false;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mUninstallReceiver);
		// The timer handler exists only once the initial load has finished on a non-finishing
		// activity, so it can still be null here.
		if (softwareInfoUpdateTimerHandler != null) {
			softwareInfoUpdateTimerHandler.removeCallbacks(updateSoftwareInfoRunnable);
		}
		super.onDestroy();
	}

	/**
	 * Opens the same dialogs as text_click_listener, but without the isClicked guard and without
	 * resetting anything when a dialog closes.
	 */
	private View.OnTouchListener touch_listener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A tap brings a down, maybe moves, and an up event; only the up opens a dialog.
			if (event.getAction() != MotionEvent.ACTION_UP) {
				return false;
			}
			switch (v.getId()) {
			case R.id.tv_firmware_version:
				new AlertDialog.Builder(ActivitySoftware.this)
						.setTitle("固件版本").setMessage(firmwareVersion)
						.setCancelable(false)
						.setPositiveButton("关闭", new OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
				break;
			case R.id.tv_cpu_freq:
				LinearLayout cpuInfoLayout = (LinearLayout) getLayoutInflater()
						.inflate(R.layout.cpu_info, null);
				TextView tv_cpu_processor = (TextView) cpuInfoLayout
						.findViewById(R.id.tv_cpu_processor);
				TextView tv_cpu_hardware = (TextView) cpuInfoLayout
						.findViewById(R.id.tv_cpu_hardware);
				TextView tv_cpu_bogomips = (TextView) cpuInfoLayout
						.findViewById(R.id.tv_cpu_bogomips);
				TextView tv_cpu_core_number = (TextView) cpuInfoLayout
						.findViewById(R.id.tv_cpu_core_number);
				TextView tv_cpu_max_freq = (TextView) cpuInfoLayout
						.findViewById(R.id.tv_cpu_max_freq);

				// cpuInfo is assigned by the initial load's background work and is still null
				// before that finishes.
				tv_cpu_processor.setText(cpuInfo.getProcessor());
				tv_cpu_hardware.setText(cpuInfo.getHardware());
				tv_cpu_bogomips.setText(cpuInfo.getBogoMIPS());
				tv_cpu_core_number.setText(cpuInfo.getCoreNumber() + "");
				tv_cpu_max_freq.setText(cpuInfo.getMaxFreq());

				new AlertDialog.Builder(ActivitySoftware.this)
						.setTitle("CPU信息").setView(cpuInfoLayout)
						.setCancelable(false)
						.setPositiveButton("关闭", new OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();

				break;
			case R.id.tv_sys_app_number:
				LinearLayout appLayout = (LinearLayout) getLayoutInflater()
						.inflate(R.layout.app_list, null);
				ListView appListView = (ListView) appLayout
						.findViewById(R.id.app_list_view);
				AppAdapter sysAppAdapter = new AppAdapter(sysAppList, false,
						ActivitySoftware.this);
				appListView.setAdapter(sysAppAdapter);
				new AlertDialog.Builder(ActivitySoftware.this)
						.setCancelable(false)
						.setTitle(
								getString(R.string.sys_app_detail_title))
						.setView(appLayout)
						.setPositiveButton("关闭", new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
				break;
			case R.id.tv_other_app_number:
				LinearLayout otherAppLayout = (LinearLayout) getLayoutInflater()
						.inflate(R.layout.app_list, null);
				otherAppListView = (ListView) otherAppLayout
						.findViewById(R.id.app_list_view);
				otherAppAdapter = new AppAdapter(otherAppList, true,
						ActivitySoftware.this);
				otherAppListView.setAdapter(otherAppAdapter);
				// Clears any earlier choice so isAppExisting refers only to a package picked from
				// this dialog.
				uninstallPackageName = null;
				new AlertDialog.Builder(ActivitySoftware.this)
						.setTitle(
								getString(R.string.other_app_detail_title))
						.setView(otherAppLayout).setCancelable(false)
						.setPositiveButton("关闭", new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
				break;
			}
			// Returning false leaves the event unconsumed, so the view's normal touch and click
			// handling still runs.
			return false;
		}
	};

	/**
	 * Each branch checks and sets isClicked before building its dialog, and every button and
	 * cancel path clears it again, so a second tap while a dialog is up does nothing.
	 */
	private View.OnClickListener text_click_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_firmware_version:
				if (!isClicked) {
					isClicked = true;
					if (hasNewFirmwareVersion) {
						// On Ice Cream Sandwich and later the dialog gets an upgrade button that
						// calls upgradeFirmwareVersion; older versions only get a close button.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							new AlertDialog.Builder(ActivitySoftware.this)
									.setTitle("固件版本")
									.setMessage(
											firmwareVersion + "\n\n"
													+ "有新的固件版本，点击下方按钮可在线升级")
									.setOnCancelListener(
											new OnCancelListener() {
												@Override
												public void onCancel(
														DialogInterface arg0) {
													isClicked = false;
												}
											})
									.setPositiveButton("固件升级",
											new OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													upgradeFirmwareVersion();
													isClicked = false;
												}
											})
									.setNegativeButton("关闭",
											new OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													isClicked = false;
												}
											}).show();
						} else {
							new AlertDialog.Builder(ActivitySoftware.this)
									.setTitle("固件版本")
									.setMessage(
											firmwareVersion + "\n\n"
													+ "有新的固件版本，请通过官方算途径进行升级")
									.setOnCancelListener(new OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface arg0) {
											isClicked = false;
										}
									})
									.setPositiveButton("关闭",
											new OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													isClicked = false;
												}
											}).show();
						}
					} else {
						new AlertDialog.Builder(ActivitySoftware.this)
								.setTitle("固件版本")
								.setMessage(firmwareVersion)
								.setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface arg0) {
										isClicked = false;
									}
								})
								.setPositiveButton("关闭",
										new OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												isClicked = false;
											}
										}).show();
					}

				}
				break;
			case R.id.tv_cpu_freq:
				if (!isClicked) {
					isClicked = true;
					// Builds the CPU view fresh for each dialog from the cpuInfo filled during the
					// initial load, including any maximum frequency overridden from cpuInfoList.
					LinearLayout cpuInfoLayout = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.cpu_info, null);
					TextView tv_cpu_processor = (TextView) cpuInfoLayout
							.findViewById(R.id.tv_cpu_processor);
					TextView tv_cpu_hardware = (TextView) cpuInfoLayout
							.findViewById(R.id.tv_cpu_hardware);
					TextView tv_cpu_bogomips = (TextView) cpuInfoLayout
							.findViewById(R.id.tv_cpu_bogomips);
					TextView tv_cpu_core_number = (TextView) cpuInfoLayout
							.findViewById(R.id.tv_cpu_core_number);
					TextView tv_cpu_max_freq = (TextView) cpuInfoLayout
							.findViewById(R.id.tv_cpu_max_freq);

					tv_cpu_processor.setText(cpuInfo.getProcessor());
					tv_cpu_hardware.setText(cpuInfo.getHardware());
					tv_cpu_bogomips.setText(cpuInfo.getBogoMIPS());
					tv_cpu_core_number.setText(cpuInfo.getCoreNumber() + "");
					tv_cpu_max_freq.setText(cpuInfo.getMaxFreq());

					new AlertDialog.Builder(ActivitySoftware.this)
							.setTitle("CPU信息").setView(cpuInfoLayout)
							.setOnCancelListener(new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
									isClicked = false;
								}
							})
							.setPositiveButton("关闭", new OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									isClicked = false;
								}
							}).show();
				}
				break;
			case R.id.tv_sys_app_number:
				if (!isClicked) {
					isClicked = true;
					LinearLayout appLayout = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.app_list, null);
					ListView appListView = (ListView) appLayout
							.findViewById(R.id.app_list_view);
					AppAdapter sysAppAdapter = new AppAdapter(sysAppList,
							false, ActivitySoftware.this);
					appListView.setAdapter(sysAppAdapter);
					new AlertDialog.Builder(ActivitySoftware.this)
							.setTitle(
									getString(R.string.sys_app_detail_title))
							.setView(appLayout)
							.setOnCancelListener(new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
									isClicked = false;
								}
							})
							.setPositiveButton("关闭", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isClicked = false;
								}
							}).show();
				}
				break;
			case R.id.tv_other_app_number:
				if (!isClicked) {
					isClicked = true;
					LinearLayout otherAppLayout = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.app_list, null);
					// The list view is kept in a field so that onActivityResult and
					// LoadingOtherAppListTask can put a rebuilt adapter into the open dialog.
					otherAppListView = (ListView) otherAppLayout
							.findViewById(R.id.app_list_view);
					otherAppAdapter = new AppAdapter(otherAppList, true,
							ActivitySoftware.this);
					otherAppListView.setAdapter(otherAppAdapter);
					uninstallPackageName = null;
					new AlertDialog.Builder(ActivitySoftware.this)
							.setTitle(
									getString(R.string.other_app_detail_title))
							.setView(otherAppLayout)
							.setOnCancelListener(new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
									isClicked = false;
								}
							})
							.setPositiveButton("关闭", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isClicked = false;
								}
							}).show();

				}
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("software", "uninstall return");
		// Refreshes only for the uninstall request, and only after the other-apps list has been shown
		// once. It rebuilds the other-apps list and its adapter and empties bootAppList, while
		// sysAppList is left unchanged.
		if (requestCode == AppAdapter.GET_UNINSTALL_RESULT && otherAppListView != null) {
			// Runs the app query again on the UI thread. The loop below also clears the uploaded
			// flag on every app, system apps included, and only non-system apps are counted.
			appList = SoftwareInfo.getAppInfo(this);
			bootAppList = new ArrayList<ModelAppInfo>();
			otherAppList = new ArrayList<ModelAppInfo>();
			int otherAppNumber = 0;
			for (int i = 0; i < appList.size(); i++) {
				if (!appList.get(i).isSys()) {
					otherAppNumber++;
					otherAppList.add(appList.get(i));
				}
				appList.get(i).setUploaded(false);
			}

			otherAppAdapter = new AppAdapter(otherAppList, true,
					ActivitySoftware.this);
			tv_other_app_number.setText(Html
					.fromHtml("<u>" + otherAppNumber + "</u>"));
			// Swapping in a new adapter updates the list inside the dialog that is still open.
			otherAppListView.setAdapter(otherAppAdapter);
		}
	}

	/**
	 * Reports whether uninstallPackageName is still known to the package manager.
	 * GET_UNINSTALLED_PACKAGES makes packages removed with their data kept count as existing, and
	 * NameNotFoundException is the only path that yields false.
	 */
	public boolean isAppExisting() {
		boolean isAppExist = false;
		try {
			Log.e("software", "app exist " + uninstallPackageName);
			getPackageManager().getApplicationInfo(uninstallPackageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			isAppExist = true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("software", "app not exist " + uninstallPackageName);
			isAppExist = false;
		}
		return isAppExist;
	}

	/**
	 * Reloads the other-apps list on every package removal, whichever package was removed.
	 */
	private class UninstallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			new LoadingOtherAppListTask(ActivitySoftware.this).execute();
		}
	}

	/**
	 * Returns {total, available} RAM in bytes from ActivityManager. MemoryInfo.totalMem exists
	 * only from Jelly Bean (API 16), which is why the initial load calls this only on that level
	 * or later.
	 */
	private long[] getRAMInfo() {
		long[] result = new long[2];
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(outInfo);
		result[0] = outInfo.totalMem;
		result[1] = outInfo.availMem;
		return result;
	}

	/**
	 * Compares the device's firmware version with the one the remote provider reports. It is
	 * started once, after the initial load finishes, and only sets the new-firmware flag, the icon
	 * and the text color.
	 */
	private class LoadingFirmwareVersionTask extends
			AsyncTask<String, Void, String> {
		private Context context;
		private IDataProvider provider = DataFactory.getInstance()
				.getDataProvider();

		public LoadingFirmwareVersionTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			// Default result; it stays as the error when SocketNotConnectException is caught.
			String err = "网络连接失败，请确认网络连接正常后重试！";
			try {
				String tmpFirmwareVersion = Util.GET_FIRMWARE_VERSION();
				// The check is case-insensitive through toUpperCase. If either marker is present,
				// the remote query is skipped and "chita" is returned, which onPostExecute treats
				// like any other error and hides the icon.
				if (tmpFirmwareVersion.toUpperCase().contains("CHITA")
						|| tmpFirmwareVersion.toUpperCase().contains(
								"INNOVATION")) {
					err = "chita";
				} else {
					fv = provider.getFirmwareVersion(ActivitySoftware.this);
					Util.SendTrack(context, "firmware", Util.GET_PHONE_MODEL());
					err = null;
				}
			} catch (SocketNotConnectException e) {
			} catch (Exception e) {
				// If the exception has no message, err becomes null, so onPostExecute takes the
				// success branch and fv decides the outcome.
				err = e.getMessage();
			}
			return err;
		}

		@Override
		protected void onPostExecute(String err) {
			dismissProgressDialog();
			if (err != null) {
				// An "abort request" result leaves the flag and the icon exactly as they were.
				if (!err.equals("abort request")) {
					Log.e("software", err);
					hasNewFirmwareVersion = false;
					iv_new_firmware.setVisibility(View.INVISIBLE);
				}
			} else {
				if (fv != null) {
					// Any mismatch counts as a new version, not only a higher one: for example,
					// local "A" and remote "B" lights the icon.
					if (!Util.GET_FIRMWARE_VERSION().equals(fv.getVersion())) {
						hasNewFirmwareVersion = true;
						// Opaque ARGB color (alpha 0xff), the same one the initial load uses for
						// the underlined firmware version.
						tv_firmware_version.setTextColor(0xffd67219);
						iv_new_firmware.setVisibility(View.VISIBLE);
					} else {
						hasNewFirmwareVersion = false;
						iv_new_firmware.setVisibility(View.INVISIBLE);
					}
				} else {
					hasNewFirmwareVersion = false;
					iv_new_firmware.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	private class LoadingSoftwareInfoTask extends
			AsyncTask<String, Void, String> {
		private Context context;
		private String model;
		private String totalRam;
		private String availRam;
		private String totalRom;
		private String availRom;
		private String totalSd;
		private String availSd;
		private String androidVersion;
		private int romRate;
		private int sdRate;
		private int ramRate;
		private int cpuRate;
		private int sysAppNumber;
		private int otherAppNumber;
		private int bootAppNum;

		public LoadingSoftwareInfoTask(Context context) {
			this.context = context;
			// Cancelling the progress dialog cancels this task and finishes the activity.
			// cancel(true) also means onPostExecute will not run, so the timer and the firmware
			// check never start.
			showProgressDialog(null,
					getResources().getString(R.string.software_testing_msg));
			getProgressDialog().setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					LoadingSoftwareInfoTask.this.cancel(true);
					ActivitySoftware.this.finish();
				}
			});
			getProgressDialog().setCancelable(true);
			getProgressDialog().setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... params) {
			cpuInfo = SoftwareInfo.getCpuInfo();

			model = Util.GET_PHONE_MODEL_FOR_MAIN();
			// Drops the "LNV-" prefix wherever it occurs in the model string before display.
			model = model.replace("LNV-", "");

			firmwareVersion = Util.GET_FIRMWARE_VERSION();
			androidVersion = Util.GET_ANDROID_VERSION();

			appList = SoftwareInfo.getAppInfo(context);
			bootAppList = new ArrayList<ModelAppInfo>();
			sysAppList = new ArrayList<ModelAppInfo>();
			otherAppList = new ArrayList<ModelAppInfo>();
			bootAppNum = 0;
			sysAppNumber = 0;
			otherAppNumber = 0;
			// Boot apps are only looked for among non-system apps, so bootAppNum never counts a
			// system app.
			for (int i = 0; i < appList.size(); i++) {
				if (!appList.get(i).isSys()) {
					otherAppNumber++;
					otherAppList.add(appList.get(i));
					if (appList.get(i).isBoot()) {
						bootAppNum++;
						bootAppList.add(appList.get(i));
					}
				} else {
					sysAppNumber++;
					sysAppList.add(appList.get(i));
				}
				appList.get(i).setUploaded(false);
			}

			long availRamSize = SoftwareInfo.getAvailRAM(context);
			long totalRamSize = SoftwareInfo.getTotalRAM(context);
			long[] romSize = SoftwareInfo.getROMSize();
			long[] sdSize = SoftwareInfo.getSDCardSize();
			// Below Jelly Bean RAM figures come from SoftwareInfo; from Jelly Bean on they come
			// from getRAMInfo.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				totalRam = "运行内存总量:"
						+ Formatter.formatFileSize(context, totalRamSize);
				availRam = "可用:"
						+ Formatter.formatFileSize(context, availRamSize);
				// The 100L forces long arithmetic, and multiplying before dividing keeps
				// precision: total 2000 MB with 500 MB free gives 1500*100/2000 = 75.
				ramRate = (int) ((totalRamSize - availRamSize) * 100L / totalRamSize);
			} else {
				long[] ramInfo = getRAMInfo();
				totalRam = "运行内存总量:"
						+ Formatter.formatFileSize(context, ramInfo[0]);
				availRam = "可用:" + Formatter.formatFileSize(context, ramInfo[1]);
				ramRate = (int) ((ramInfo[0] - ramInfo[1]) * 100L / ramInfo[0]);
			}
			cpuRate = SoftwareInfo.getCpuUsage();
			totalRom = "内存:" + Formatter.formatFileSize(context, romSize[0]);
			availRom = "可用:" + Formatter.formatFileSize(context, romSize[1]);
			availSd = "可用:" + Formatter.formatFileSize(context, sdSize[1]);
			totalSd = "存储空间:" + Formatter.formatFileSize(context, sdSize[0]);
			romRate = (int) ((romSize[0] - romSize[1]) * 100L / romSize[0]);
			// With no SD size reported, the bar shows 100 instead of dividing by zero. Otherwise,
			// for example, 8 GB total with 2 GB free gives 6*100/8 = 75.
			if (sdSize[0] == 0) {
				sdRate = 100;
			} else {
				sdRate = (int) ((sdSize[0] - sdSize[1]) * 100L / sdSize[0]);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String err) {
			dismissProgressDialog();
			// If the activity is already finishing, the views are not touched, and neither the
			// timer nor the firmware check is started.
			if (!isFinishing()) {
				try {
					if (err != null) {
						if (!err.equals("abort request")) {
							CustomToast.makeText(context, err,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						tv_model.setText(model);

						// Only versions of 22 or more characters are underlined and colored.
						// Shorter ones are made non-clickable, which turns off the firmware
						// dialog.
						if (firmwareVersion.length() >= 22) {
							tv_firmware_version.setText(Html.fromHtml("<u>"
									+ firmwareVersion + "</u>"));
							tv_firmware_version.setTextColor(0xffd67219);
						} else {
							tv_firmware_version.setText(firmwareVersion);
							tv_firmware_version.setClickable(false);
						}

						tv_android_version.setText(androidVersion);
						pb_cpu.setProgress(cpuRate);
						pb_ram.setProgress(ramRate);
						pb_rom.setProgress(romRate);
						pb_sd.setProgress(sdRate);
						tv_cpu_rate.setText("占用率:" + cpuRate + "%");
						tv_ram_total.setText(totalRam);
						tv_ram_avail.setText(availRam);
						tv_rom_total.setText(totalRom);
						tv_rom_avail.setText(availRom);
						tv_sd_total.setText(totalSd);
						tv_sd_avail.setText(availSd);
						
						// Overrides the frequency read from the device with the fixed value for
						// the model, when one exists and is not null.
						if (cpuInfoList.containsKey(Util.GET_PHONE_MODEL())) {
							if (cpuInfoList.get(Util.GET_PHONE_MODEL())
									.getMaxFreq() != null) {
								cpuInfo.setMaxFreq(cpuInfoList.get(
										Util.GET_PHONE_MODEL()).getMaxFreq());
							}
						}
						
						tv_cpu_freq.setText(Html.fromHtml("<u>"
								+ cpuInfo.getMaxFreq() + "</u>"));
						tv_sys_app_number.setText(Html
								.fromHtml("<u>" + sysAppNumber + "</u>"));
						// With no apps, tapping the number would open an empty list, so the field
						// is made non-clickable.
						if (sysAppNumber == 0) {
							tv_sys_app_number.setClickable(false);
						}
						tv_other_app_number.setText(Html
								.fromHtml("<u>" + otherAppNumber + "</u>"));
						if (otherAppNumber == 0) {
							tv_other_app_number.setClickable(false);
						}
					}
				} catch (Exception e) {
					Log.e("software exception", e.getMessage());
				}
				// Everything from here runs even if filling the views threw, because the catch
				// above only logs.
				Util.SendTrack(ActivitySoftware.this, "software_test",
						Util.getVersionName(ActivitySoftware.this));
				// Creating the handler here ties the timer to the UI thread and starts it only
				// after the first load has completed.
				softwareInfoUpdateTimerHandler = new Handler();
				softwareInfoUpdateTimerHandler.postDelayed(
						updateSoftwareInfoRunnable, SOFTWARE_INFO_UPDATE_DURATION);
				// Its onPostExecute calls dismissProgressDialog again, after this task already
				// dismissed it.
				new LoadingFirmwareVersionTask(context).execute();
			}

		}
	}
	
	/**
	 * Rebuilds only appList, otherAppList and the count. sysAppList and bootAppList stay as they
	 * were, and the uploaded flags are not reset.
	 */
	private class LoadingOtherAppListTask extends AsyncTask<String, Void, String> {
		private Context context;
		
		private int otherAppNumber;
		private String androidVersion;

		public LoadingOtherAppListTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {

			appList = SoftwareInfo.getAppInfo(context);
			otherAppList = new ArrayList<ModelAppInfo>();
			otherAppNumber = 0;
			for (int i = 0; i < appList.size(); i++) {
				if (!appList.get(i).isSys()) {
					otherAppNumber++;
					otherAppList.add(appList.get(i));
				} 
			}

			return null;
		}

		@Override
		protected void onPostExecute(String err) {
			// If the other-apps dialog was never opened, otherAppListView is still null. The
			// resulting exception is caught and logged.
			try {
				tv_other_app_number.setText(Html
						.fromHtml("<u>" + otherAppNumber + "</u>"));
				if (otherAppNumber == 0) {
					tv_other_app_number.setClickable(false);
				}
				otherAppAdapter = new AppAdapter(otherAppList, true,
						ActivitySoftware.this);
				// Setting the adapter updates an open other-apps dialog. If that dialog was never
				// opened, the label above has already been updated before the exception is raised.
				otherAppListView.setAdapter(otherAppAdapter);
			
				
			} catch (Exception e) {
				Log.e("software exception", e.getMessage());
			}
		}
	}

	/**
	 * The control handler reads neither what nor obj, so the message only serves as a tick.
	 */
	private void sendMessage(int what, String str) {

		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = str;
		softwareInfoUpdateControlHandler.sendMessage(msg);
	}

	/**
	 * Refreshes only the usage bars and size labels. Unlike the initial load, it always takes RAM
	 * figures from SoftwareInfo, whatever the API level.
	 */
	private class UpdateSoftwareInfoTask extends
			AsyncTask<String, Void, String> {
		private Context context;
		private String totalRam;
		private String availRam;
		private String totalRom;
		private String availRom;
		private String totalSd;
		private String availSd;
		private int romRate;
		private int sdRate;
		private int ramRate;
		private int cpuRate;

		public UpdateSoftwareInfoTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			long availRamSize = SoftwareInfo.getAvailRAM(context);
			long totalRamSize = SoftwareInfo.getTotalRAM(context);
			long[] romSize = SoftwareInfo.getROMSize();
			long[] sdSize = SoftwareInfo.getSDCardSize();
			cpuRate = SoftwareInfo.getCpuUsage();
			availRam = "可用:" + Formatter.formatFileSize(context, availRamSize);
			totalRam = "运行内存总量:"
					+ Formatter.formatFileSize(context, totalRamSize);
			availRom = "可用:" + Formatter.formatFileSize(context, romSize[1]);
			totalRom = "内存:" + Formatter.formatFileSize(context, romSize[0]);
			availSd = "可用:" + Formatter.formatFileSize(context, sdSize[1]);
			totalSd = "存储空间:" + Formatter.formatFileSize(context, sdSize[0]);
			// Same percentage formula as the initial load: 4 GB total with 1 GB free gives 3*100/4
			// = 75.
			ramRate = (int) ((totalRamSize - availRamSize) * 100L / totalRamSize);
			romRate = (int) ((romSize[0] - romSize[1]) * 100L / romSize[0]);
			if (sdSize[0] == 0) {
				sdRate = 100;
			} else {
				sdRate = (int) ((sdSize[0] - sdSize[1]) * 100L / sdSize[0]);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String err) {
			// Called on every tick, whether or not a progress dialog is showing.
			dismissProgressDialog();
			if (err == null) {
				pb_cpu.setProgress(cpuRate);
				pb_ram.setProgress(ramRate);
				pb_rom.setProgress(romRate);
				pb_sd.setProgress(sdRate);
				tv_cpu_rate.setText("占用率:" + cpuRate + "%");
				tv_ram_total.setText(totalRam);
				tv_ram_avail.setText(availRam);
				tv_rom_total.setText(totalRom);
				tv_rom_avail.setText(availRom);
				tv_sd_total.setText(totalSd);
				tv_sd_avail.setText(availSd);
			}
		}
	}

	/**
	 * Reposts itself after each tick, so one post starts a 1000 ms cycle that never stops on its
	 * own; onDestroy removes it. It is first posted only after the initial load completes.
	 */
	private Runnable updateSoftwareInfoRunnable = new Runnable() {

		@Override
		public void run() {
			sendMessage(0, "");
			softwareInfoUpdateTimerHandler
					.postDelayed(updateSoftwareInfoRunnable,
							SOFTWARE_INFO_UPDATE_DURATION);
		}
	};

	/**
	 * Created in LoadingSoftwareInfoTask.onPostExecute. onDestroy removes the runnable from it,
	 * which is what stops the cycle.
	 */
	private Handler softwareInfoUpdateTimerHandler;

	/**
	 * Bound to the UI thread that creates the activity. Each tick that passes the
	 * isUpdateSoftwareInfo check starts a new UpdateSoftwareInfoTask, without waiting for the
	 * previous one to finish.
	 */
	private Handler softwareInfoUpdateControlHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (isUpdateSoftwareInfo) {
				new UpdateSoftwareInfoTask(ActivitySoftware.this).execute();
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Starts the first over-the-air update action. If startActivity throws, for example because no
	 * activity handles that action, it tries the fallback action. If both fail, it only prints the
	 * stack trace, and the tracking event is sent only after a successful start.
	 */
	private void upgradeFirmwareVersion()
	{
		try{
			Intent intent	= new Intent("com.lenovo.intent.LenovoOtaClient");				
			startActivity(intent);
			Util.SendTrack(this, "OTA", Util.GET_PHONE_MODEL());
		}catch(Exception e){
			try{
				Intent intent	= new Intent("com.mediatek.intent.GoogleOtaClient");				
				startActivity(intent);
				Util.SendTrack(this, "OTA", Util.GET_PHONE_MODEL());
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}		
	}
	
}
