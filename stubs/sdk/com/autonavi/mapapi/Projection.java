/*
 * Stand-in for the AutoNavi map SDK class Projection, which no registry serves. Maps points linearly around the view centre (no real map projection yet).
 */
package com.autonavi.mapapi;

import android.graphics.Point;

public class Projection {
	private final MapView view;

	Projection(MapView view) {
		this.view = view;
	}

	public Point toPixels(GeoPoint point, Point out) {
		Point p = out != null ? out : new Point();
		GeoPoint c = view.getController().center;
		int dx = c == null ? 0 : point.getLongitudeE6() - c.getLongitudeE6();
		int dy = c == null ? 0 : c.getLatitudeE6() - point.getLatitudeE6();
		p.set(view.getWidth() / 2 + dx / 100, view.getHeight() / 2 + dy / 100);
		return p;
	}
}
