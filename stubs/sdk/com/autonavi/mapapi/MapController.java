/*
 * Stand-in for the AutoNavi map SDK class MapController, which no registry serves. Keeps the centre and zoom of its MapView.
 */
package com.autonavi.mapapi;

public class MapController {
	GeoPoint center;
	int zoom;

	public void setCenter(GeoPoint point) {
		center = point;
	}

	public int setZoom(int zoom) {
		this.zoom = zoom;
		return zoom;
	}
}
