/*
 * Stand-in for the Baidu location SDK (v3) LocationClient, which no registry serves. It gets the
 * device's position from the platform's LocationManager (every enabled provider, the last known
 * fix first unless the cache is disabled, then updates every scan span) and its address from the
 * platform's Geocoder on a worker thread, and delivers each as a BDLocation to the registered
 * listeners on the main thread. It has no point-of-interest source, so requestPoi delivers nothing.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient implements LocationListener {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Geocoder geocoder;
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
		geocoder = new Geocoder(context, Locale.CHINA);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : manager.getProviders(true)) {
			Location last = option.disableCache ? null : manager.getLastKnownLocation(provider);
			if (last != null)
				onLocationChanged(last);
			manager.requestLocationUpdates(provider, option.scanSpan, 0, this, Looper.getMainLooper());
		}
	}

	public void stop() {
		started = false;
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	public int requestPoi() {
		return started ? 0 : 1;
	}

	@Override
	public void onLocationChanged(final Location fix) {
		new Thread() {
			public void run() {
				Address address = null;
				try {
					List<Address> found = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
					address = found == null || found.isEmpty() ? null : found.get(0);
				} catch (Exception e) {
					// no address: the location goes out without province and city
				}
				final BDLocation location = new BDLocation(fix, address);
				handler.post(new Runnable() {
					public void run() {
						for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners))
							listener.onReceiveLocation(location);
					}
				});
			}
		}.start();
	}

	@Override
	public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
