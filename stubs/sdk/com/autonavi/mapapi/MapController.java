/*
 * Stand-in for the AutoNavi map SDK class MapController, which no registry serves. Keeps the centre
 * and zoom of its MapView and redraws it when they change.
 */
package com.autonavi.mapapi;

public class MapController {
	private final MapView view;
	GeoPoint center;
	int zoom;

	MapController(MapView view) {
		this.view = view;
	}

	public void setCenter(GeoPoint point) {
		center = point;
		view.postInvalidate();
	}

	/**
	 * The level is stored and returned exactly as given, unlike the SDK controller, which clamps
	 * it to the map's zoom range.
	 */
	public int setZoom(int zoom) {
		this.zoom = zoom;
		view.postInvalidate();
		return zoom;
	}
}
