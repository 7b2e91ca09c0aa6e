/*
 * Shows one service station on a map. onCreate reads the station's name, address and coordinates
 * from the intent extras, shows a loading dialog and starts LoadingMapTask. That task builds a
 * StationOverlay holding a single item at those coordinates, then posts to the UI thread to attach
 * it, centre the map on it and zoom to 15. onPostExecute closes the dialog and sends a tracking
 * event with the station name. The overlay draws a red dot and the title at the item, and a tap
 * shows the address as a toast.
 */
package com.lenovo.service.tablet;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.autonavi.mapapi.GeoPoint;
import com.autonavi.mapapi.ItemizedOverlay;
import com.autonavi.mapapi.MapActivity;
import com.autonavi.mapapi.MapController;
import com.autonavi.mapapi.MapView;
import com.autonavi.mapapi.OverlayItem;
import com.autonavi.mapapi.Projection;
import com.lenovo.service.tablet.data.Util;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class StationMapView extends MapActivity {
	MapController mMapController;
	MapView mMapView;

	private String name;
	private String address;
	private double latitude;
	private double longitude;

	GeoPoint point;

	private ProgressDialog progressDialog;
	
	/**
	 * Extra keys the starting intent must use; latitude and longitude are read with getDouble, so
	 * they must be put as doubles, and a missing key yields 0.0.
	 */
	public static final String STATION_NAME = "name";
	public static final String STATION_ADDRESS = "addr";
	public static final String ADDRESS_LATITUDE = "la";
	public static final String ADDRESS_LONGITUDE = "lo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before any content is set, so this runs
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mapview);

		mMapView = (MapView) findViewById(R.id.stationMapView);
		mMapView.setBuiltInZoomControls(true);
		
		// Only a warning: the map still loads on a mobile connection.
		if(!Util.isWifiConnected(getApplicationContext()))
			Toast.makeText(getApplicationContext(), getString(R.string.network_traffic_warning), Toast.LENGTH_SHORT).show();

		Bundle bundle = this.getIntent().getExtras();
		// Without extras the fields keep their defaults, null name and address and 0.0
		// coordinates, so the marker lands at latitude 0, longitude 0.
		if (bundle != null) {
			name = bundle.getString(STATION_NAME);
			address = bundle.getString(STATION_ADDRESS);
			latitude = bundle.getDouble(ADDRESS_LATITUDE);
			longitude = bundle.getDouble(ADDRESS_LONGITUDE);
			Log.e("map address", address);
			Log.e("map latitude", String.valueOf(latitude));
			Log.e("map longitude", String.valueOf(longitude));
		}

		Toast.makeText(StationMapView.this, getResources().getString(R.string.map_loading_msg), Toast.LENGTH_SHORT).show();
		// Indeterminate spinner the user may cancel; onPostExecute dismisses it once the overlay
		// is posted.
		this.progressDialog = ProgressDialog.show(StationMapView.this, null, getResources().getString(R.string.map_loading_msg), true);
		progressDialog.setCancelable(true);

		new LoadingMapTask(StationMapView.this).execute();
	}

	private class LoadingMapTask extends AsyncTask<String, Void, String> {
		private Context context;

		public LoadingMapTask(Context context) {
			this.context = context;
		}

		protected String doInBackground(String... args) {
			// Kept in a field so the UI-thread runnable below can centre and zoom with it.
			mMapController = mMapView.getController();

			// add marker
			Drawable marker = getResources().getDrawable(R.drawable.map_marker);
			// A drawable with no bounds has zero size and draws nothing, so its intrinsic size is
			// set first.
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker
					.getIntrinsicHeight());

			final StationOverlay overlay = new StationOverlay(marker, context);

			// The map view is changed on the UI thread, before onPostExecute runs.
			runOnUiThread(new Runnable() {
				public void run() {
					mMapView.getOverlays().add(overlay);

					// Item 0 always exists because the StationOverlay constructor adds exactly one
					// item.
					mMapController.setCenter(overlay.getItem(0).getPoint());
					mMapController.setZoom(15);
				}
			});

			// A null result tells onPostExecute there is no error to toast.
			return null;
		}

		protected void onPostExecute(String result) {
			if (result != null) {
				Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
			Util.SendTrack(context, "station_map", name);
			
		}
	}

	class StationOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> geoList = new ArrayList<OverlayItem>();
		private Drawable marker;
		private Context mContext;

		public StationOverlay(Drawable marker, Context context) {

			// Anchors the marker so that its bottom centre, not its top-left corner, sits on the
			// map point.
			super(boundCenterBottom(marker));
			this.marker = marker;
			mContext = context;
			// GeoPoint takes whole microdegrees, e.g. 39.915 becomes 39915000; the int cast drops
			// any finer fraction.
			GeoPoint p1 = new GeoPoint((int) (latitude * 1E6),
					(int) (longitude * 1E6));
			geoList.add(new OverlayItem(p1, name, address));

			// populate() reads size() and createItem(), so it must run after the item is added to
			// geoList.
			populate();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			Projection pj = mapView.getProjection();

			for (int index = size() - 1; index >= 0; index--) {

				OverlayItem overLayItem = getItem(index);

				String title = overLayItem.getTitle();
				// 把经纬度变换到相对于MapView左上角的屏幕像素坐标
				Point point = pj.toPixels(overLayItem.getPoint(), null);
				
				Paint circlePaint = new Paint();
				circlePaint.setColor(Color.RED);
				canvas.drawCircle(point.x, point.y, 5, circlePaint);

				Paint paint = new Paint();
				paint.setColor(Color.RED);
				paint.setTextSize(15);
				// The label is drawn 18 px right of and 28 px above the point, beside the marker
				// rather than under it.
				canvas.drawText(title, point.x + 18, point.y - 28, paint);
			}
			// Called after the custom drawing so the marker image is painted on top of the dot and
			// label.
			super.draw(canvas, mapView, shadow);
			boundCenterBottom(marker);
		}

		@Override
		protected OverlayItem createItem(int i) {
			return geoList.get(i);
		}

		@Override
		public int size() {
			return geoList.size();
		}

		@Override
		protected boolean onTap(int i) {
			// Marks the tapped item as focused; returning true below consumes the tap so the map
			// does not handle it too.
			setFocus(geoList.get(i)); // 获取选中的
			// 显示被点击的Icon对应的信息框
			Toast.makeText(mContext, geoList.get(i).getSnippet(),
					Toast.LENGTH_SHORT).show();
			return true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Opens the analytics session that onPause closes; both calls must stay paired.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
