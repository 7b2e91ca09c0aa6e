/*
 * Finds service stations near the device. onCreate registers a location listener and starts a
 * loading task that starts the Baidu location client and asks for a POI fix, while onStart
 * schedules a 20-second timeout. The first location or POI callback that carries both a province
 * and a city strips a trailing "市" from each, sets isLocated and launches a search task. That task
 * queries the data provider by province and city, sorts the results by distance and binds them to
 * the list. If the timeout fires first, a dialog offers to exit or to pick a city in
 * ActivityStation.
 */
package com.lenovo.service.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lenovo.service.tablet.adapter.StationAdapter;
import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.model.ModelStation;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近服务网点activity.<br>
 * 开启此activity后先定位，如果定位成功，就按省份城市查询并显示附近的网点，
 * 如果定位不成功，则提示是否转向ActivityStation给用户选择城市.<br>
 *
 */
public class ActivityStationLBS extends Activity {
	private LocationClient mLocClient;
	public MyLocationListener myListener = new MyLocationListener();
	private ProgressDialog progressDialog;
	/**
	 * Set to true once a search has been launched; it blocks any further search and suppresses the
	 * timeout and cancel prompts.
	 */
	private boolean isLocated;
	private List<ModelStation> stations; // 服务网点数据
	private ListView lv_station; // 附近服务网点列表
	private ImageButton btn_back;// 后退按钮

	private IDataProvider provider;

	/**
	 * Both coordinates stay 0 until onReceiveLocation runs; sortStationByDistance treats both
	 * being <= 0 as "no fix" and leaves the list unsorted.
	 */
	private double myLatitude;
	private double myLongitude;

	private String province;
	private String city;

	private int flag = 0;

	/**
	 * Delay in milliseconds; onStart posts the timer each time the activity becomes visible.
	 */
	private final static int STAY_TIME = 20000; // 定位等待时间20秒
	private Handler mHandler;

	public String log;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_lbs);

		// 自己定义标题-----------返回按键---------------
		btn_back = (ImageButton) findViewById(R.id.station_lbs_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// ----------------显示附近服务网点信息-------------------
		lv_station = (ListView) findViewById(R.id.station_lbs_list_view);

		// -----------初始化定位服务---------------
		isLocated = false;
		// The application context keeps the client independent of this activity instance, and the
		// listener is registered before the loading task starts the client.
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		provider = DataFactory.getInstance().getDataProvider();

		// The task builds the progress dialog in its constructor, so it has to be created here on
		// the UI thread.
		new LoadingStationLBSTask(this).execute();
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
	public void onStart() {
		super.onStart();
		// 设置定时器，20秒内如果没有定位完成，则提示定位失败
		mHandler = new Handler();
		// The runnable does not show the dialog itself; it forwards an empty message to handler,
		// which decides.
		mHandler.postDelayed(mTimerRunnable, STAY_TIME);
	}

	// 定位的定时器
	private Runnable mTimerRunnable = new Runnable() {
		public void run() {
			Message msg = Message.obtain();
			msg.what = 0;
			msg.obj = null;
			handler.sendMessage(msg);
		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// A fix that arrived in time sets isLocated and suppresses the prompt, and a finishing
			// activity gets no dialog.
			if (!isLocated && !isFinishing()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// Records the failed lookup together with the phone model.
				Util.SendTrack(ActivityStationLBS.this, "station_lbs",
						"fail " + Util.GET_PHONE_MODEL());
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ActivityStationLBS.this);
				builder.setTitle("提示")
						.setMessage("未能搜索到您附近的服务网点，您还可以通过省份城市来进行查找")
						.setNegativeButton("退出",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// 处理退出逻辑
										finish();
									}
								})
						.setPositiveButton("查找",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// 显示给用户选择城市
										Intent intent = new Intent(
												ActivityStationLBS.this,
												ActivityStation.class);
										startActivity(intent);
										finish();
									}
								}).show();
			}

			super.handleMessage(msg);
		}
	};

	// 得到距离
	private List<ModelStation> sortStationByDistance(
			List<ModelStation> stationlist) {
		// Only when both coordinates are <= 0 is the list returned as is; a fix with one positive
		// coordinate still sorts.
		if (myLatitude <= 0 && myLongitude <= 0) {
			return stationlist;
		} else if (stationlist != null && stationlist.size() > 0) {
			List<ModelStation> newList = new ArrayList<ModelStation>();
			for (int i = 0; i < stationlist.size(); i++) {
				// Each station's distance comes from parsing its Baidu latitude and longitude
				// strings; Double.parseDouble throws NumberFormatException on a non-numeric value.
				stationlist.get(i).setDistance(
						Util.getDistanceFromXtoY(myLatitude, myLongitude,
								Double.parseDouble(stationlist.get(i)
										.getBDlatitude()), Double
										.parseDouble(stationlist.get(i)
												.getBDlongtitude())));
			}

			// Insertion sort: each station is inserted before the first entry that is strictly
			// farther, so equal distances keep their input order. Example: distances 5, 2, 7, 2
			// give [5], then [2,5], then [2,5,7], then [2,2,5,7], with the later 2 placed after
			// the earlier one.
			newList.add(stationlist.get(0));

			for (int i = 1; i < stationlist.size(); i++) {
				boolean added = false;
				for (int j = 0; j < newList.size(); j++) {
					if (stationlist.get(i).getDistance() < newList.get(j)
							.getDistance()) {
						newList.add(j, stationlist.get(i));
						added = true;
						break;
					}
				}

				if (!added) {
					newList.add(stationlist.get(i));
				}
			}

			return newList;
		}

		// Reached for a null or empty list when coordinates are present.
		return null;
	}

	/**
	 * The two callbacks share the same search logic, but only onReceiveLocation stores
	 * coordinates.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				Log.e("location", location.getAddrStr() == null ? "no add str"
						: location.getAddrStr());
				province = location.getProvince();
				city = location.getCity();
				myLatitude = location.getLatitude();
				myLongitude = location.getLongitude();
				log = "loc type:" + location.getLocType() + " addrStr:"
						+ location.getAddrStr() + " province:" + province
						+ " city:" + city + " poi:"
						+ (location.getPoi() == null ? "" : location.getPoi())
						+ " json:"
						+ (location.toJsonString() == null ? "" : location
								.toJsonString()) + " city code:"
						+ location.getCityCode();

				Log.e("location", log);
				// Only the first fix that has both names starts a search. A trailing "市" is
				// removed so that, for example, "北京市" becomes "北京" for the provider query.
				if (!isLocated && province != null && city != null) {
					if (province.endsWith("市")) {
						province = province.substring(0, province.length() - 1);
					}
					if (city.endsWith("市")) {
						city = city.substring(0, city.length() - 1);
					}
					Log.e("province city", province + " " + city);
					isLocated = true;
					new SearchingStationTask(ActivityStationLBS.this).execute(province, city);
				}
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
			if (poiLocation != null) {
				Log.e("poi",
						poiLocation.getAddrStr() == null ? "no add str"
								: poiLocation.getAddrStr());
				// Coordinates are not updated here, so a search started from a POI fix sorts by
				// whatever onReceiveLocation stored, possibly 0.
				province = poiLocation.getProvince();
				city = poiLocation.getCity();
				log = "loc type:"
						+ poiLocation.getLocType()
						+ " addrStr:"
						+ poiLocation.getAddrStr()
						+ " province:"
						+ province
						+ " city:"
						+ city
						+ " poi:"
						+ (poiLocation.getPoi() == null ? "" : poiLocation
								.getPoi())
						+ " json:"
						+ (poiLocation.toJsonString() == null ? "" : poiLocation
								.toJsonString()) + " city code:"
						+ poiLocation.getCityCode();

				Log.e("poi", log);
				if (!isLocated && province != null && city != null) {
					if (province.endsWith("市")) {
						province = province.substring(0, province.length() - 1);
					}
					if (city.endsWith("市")) {
						city = city.substring(0, city.length() - 1);
					}
					Log.e("province city", province + " " + city);
					isLocated = true;
					new SearchingStationTask(ActivityStationLBS.this).execute(province, city);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stops location updates before the activity is torn down so no callback starts a search
		// afterwards.
		mLocClient.stop(); // 活动即将销毁，停止定位
		super.onDestroy();
	}

	// 定位服务配置
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();

		option.setPoiExtraInfo(true);
		option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
		option.setPriority(2); // 设置定位优先级
		option.setAddrType("all");
		option.setScanSpan(100);
		option.disableCache(false);// 启用缓存定位

		mLocClient.setLocOption(option);
	}

	private class LoadingStationLBSTask extends AsyncTask<String, Void, String> {

		private Context context;

		public LoadingStationLBSTask(Context context) {
			// The dialog is created in the constructor and stored in the shared field;
			// SearchingStationTask later dismisses and replaces it.
			this.context = context;
			// progressDialog is shared; SearchingStationTask dismisses and replaces it, and the
			// timeout dismisses whichever one is current.
			progressDialog = ProgressDialog.show(ActivityStationLBS.this, null,
					"正在搜索附近的服务网点", true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling aborts any provider request. If no search has started yet, a
					// prompt follows whose "退出" button only closes the prompt and leaves the
					// activity open.
					provider.abortRequest();
					if (!isLocated) {

						Util.SendTrack(ActivityStationLBS.this,
								"station_lbs",
								"quit " + Util.GET_PHONE_MODEL());

						AlertDialog.Builder builder = new AlertDialog.Builder(
								ActivityStationLBS.this);
						builder.setTitle("提示")
								.setMessage("确定要取消搜索附近的服务网点吗？您还可以通过省份城市来进行查找")
								.setNegativeButton("退出",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										})
								.setPositiveButton("查找",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												// 显示给用户选择城市
												Intent intent = new Intent(
														ActivityStationLBS.this,
														ActivityStation.class);
												startActivity(intent);
												finish();
											}
										}).show();
					}
				}
			});
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... params) {
			if (mLocClient != null) {
				// Options are applied before start(); requestPoi asks for a result that arrives
				// through onReceivePoi.
				setLocationOption();
				if (!mLocClient.isStarted())
					mLocClient.start();
				mLocClient.requestPoi();
			}
			// A null result means onPostExecute shows no error dialog.
			return null;
		}

		@Override
		protected void onPostExecute(String err) {
			if (err != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示")
						.setMessage(err)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// 处理退出逻辑
										finish();
									}
								}).show();
			}
		}

	}

	// 查询服务网点
	private class SearchingStationTask extends
			AsyncTask<String, Void, String> {

		Context context;

		/**
		 * This provider instance is fetched on its own, and the cancel listener aborts through it
		 * rather than through the activity's field.
		 */
		private IDataProvider provider;

		public SearchingStationTask(Context context) {
			provider = DataFactory.getInstance().getDataProvider();
			this.context = context;
			progressDialog.dismiss(); // the location dialog gives way to the search dialog
			progressDialog = ProgressDialog.show(
					ActivityStationLBS.this,
					null,
					ActivityStationLBS.this.getResources().getString(
							R.string.station_searching_msg), true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					provider.abortRequest();
				}
			});
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				String province = params[0];
				String city = params[1];
				// The stations field is written on the background thread and read in onPostExecute
				// on the UI thread.
				stations = provider.getStationInfo(
						ActivityStationLBS.this, province, city);
				if (stations == null || stations.size() == 0) { // 找不到服务网点
					return "找不到相关服务网点！";
				}
			} catch (Exception e) {
				Log.e("ActivityStation", String.valueOf(e.getLocalizedMessage()));
				// The returned message becomes the toast text; when getMessage is null, the
				// exception's toString is used instead.
				return e.getMessage() != null ? e.getMessage() : e.toString();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String err) {
			if (err != null) {
				// An error whose message is exactly "abort request" shows no toast, so a user
				// cancel stays silent.
				if (!err.equals("abort request")) {
					Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
				}
			} else {
				// Sorting runs only on success, where stations is known to be non-empty.
				stations = sortStationByDistance(stations);
				StationAdapter stationAdapter = new StationAdapter(stations,
						context);
				lv_station.setAdapter(stationAdapter);
				lv_station.requestFocus();
			}

			// Dismissed on both success and error.
			progressDialog.dismiss();
		}
	}
}
