/*
 * Stand-in for the AutoNavi map SDK class Overlay, which no registry serves. The base of what a
 * MapView draws and hands taps to; it draws nothing and takes no tap.
 */
package com.autonavi.mapapi;

import android.graphics.Canvas;

public class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
