/*
 * Every method returns void, and only enqueueCommand and onAlarmTimer carry arguments, so most
 * calls just signal an event; as an IInterface, an implementation also supplies asBinder.
 */
package com.lenovo.lsf.push.service;

import android.os.IInterface;

/** Binder interface of the push service (descriptor com.lenovo.lsf.push.service.IPushService), transactions 1 to 12 in this order. */
public interface IPushService extends IInterface {
	void enqueueCommand(String action, int requestCode);

	void onOnline();

	void onOffline();

	void onSwitchOn();

	void onSwitchOff();

	void onPoll();

	void cleanDayPollFlag();

	void onUdpAvailable();

	void onUdpUnavailable();

	void onStartAll();

	void onStopAll();

	void onAlarmTimer(int requestCode);
}
