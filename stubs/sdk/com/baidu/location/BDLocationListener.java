/*
 * Stand-in for the Baidu location SDK (v3) listener interface, which no registry serves.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
