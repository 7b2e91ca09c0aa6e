/*
 * Stand-in for the AutoNavi map SDK class MapActivity, which no registry serves. A plain Activity:
 * the stand-in MapView needs no map engine to start or stop.
 */
package com.autonavi.mapapi;

import android.app.Activity;

public class MapActivity extends Activity {
}
