/*
 * Stand-in for the AutoNavi map SDK class Projection, which no registry serves. Maps points
 * linearly around the view's centre: 256 * 2^zoom pixels per 360 degrees, on both axes.
 */
package com.autonavi.mapapi;

import android.graphics.Point;

public class Projection {
	private final MapView view;

	Projection(MapView view) {
		this.view = view;
	}

	/** Pixels per microdegree at the view's zoom. */
	private double scale() {
		return 256 * Math.pow(2, view.getController().zoom) / 360e6;
	}

	private GeoPoint center() {
		GeoPoint c = view.getController().center;
		return c == null ? new GeoPoint(0, 0) : c;
	}

	public Point toPixels(GeoPoint point, Point out) {
		Point p = out != null ? out : new Point();
		GeoPoint c = center();
		p.set(view.getWidth() / 2 + (int) Math.round((point.getLongitudeE6() - c.getLongitudeE6()) * scale()),
				view.getHeight() / 2 - (int) Math.round((point.getLatitudeE6() - c.getLatitudeE6()) * scale()));
		return p;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = center();
		return new GeoPoint(c.getLatitudeE6() - (int) Math.round((y - view.getHeight() / 2) / scale()),
				c.getLongitudeE6() + (int) Math.round((x - view.getWidth() / 2) / scale()));
	}
}
