/*
 * Stand-in for the AutoNavi map SDK class MapActivity, which no registry serves. A plain Activity for now.
 */
package com.autonavi.mapapi;

import android.app.Activity;

public class MapActivity extends Activity {
}
