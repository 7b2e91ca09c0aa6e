/*
 * Stand-in for the AutoNavi map SDK class Overlay, which no registry serves. Draws nothing for now.
 */
package com.autonavi.mapapi;

import android.graphics.Canvas;

public class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
