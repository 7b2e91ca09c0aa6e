/*
 * Stand-in for the maker's Software Update Service (SUS) SDK, which no registry serves: the
 * callback through which SUS reports a query reply and the download and install steps.
 */
package com.lenovo.lps.sus;

public interface SUSListener {
	void onUpdateNotification(EventType eventType, String data, Object extra);
}
