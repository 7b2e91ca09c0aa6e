/*
 * Server-side Binder for IPushService: each transaction code from 1 to 12 maps to one interface
 * method, which a concrete subclass implements. Every call checks the interface token first, runs
 * the method, then writes an empty no-exception reply, so the caller sees either success or a
 * thrown exception.
 */
package com.lenovo.lsf.push.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PushServiceStub extends Binder implements IPushService {

	public PushServiceStub() {
		// Registering this object under the descriptor lets an in-process caller get it back
		// through queryLocalInterface without marshalling.
		attachInterface(this, "com.lenovo.lsf.push.service.IPushService");
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION:
			reply.writeString("com.lenovo.lsf.push.service.IPushService");
			return true;
		case 1:
			data.enforceInterface("com.lenovo.lsf.push.service.IPushService");
			// The string is read before the int, so the calling side must write the action, then
			// the requestCode, in that order.
			this.enqueueCommand(data.readString(), data.readInt());
			reply.writeNoException();
			return true;
		case 2:
			data.enforceInterface("com.lenovo.lsf.push.service.IPushService");
			onOnline();
			reply.writeNoException();
			return true;
		case 3:
			data.enforceInterface("com.lenovo.lsf.push.service.IPushService");
			onOffline();
			reply.writeNoException();
			return true;
		case 4:
			data.enforceInterface("com.lenovo.lsf.push.service.IPushService");
			onSwitchOn();
			reply.writeNoException();
			return true;
		case 5:
			data.enforceInterface("com.lenovo.lsf.push.service.IPushService");
			onSwitchOff();
			reply.writeNoException();
			return true;
		case 6:
			data.enforceInterface("com.lenovo.lsf.push.service.IPushService");
			onPoll();
			reply.writeNoException();
			return true;
		case 7:
			data.enforceInterface("com.lenovo.lsf.push.service.IPushService");
			cleanDayPollFlag();
			reply.writeNoException();
			return true;
		case 8:
			data.enforceInterface("com.lenovo.lsf.push.service.IPushService");
			onUdpAvailable();
			reply.writeNoException();
			return true;
		case 9:
			data.enforceInterface("com.lenovo.lsf.push.service.IPushService");
			onUdpUnavailable();
			reply.writeNoException();
			return true;
		case 10:
			data.enforceInterface("com.lenovo.lsf.push.service.IPushService");
			onStartAll();
			reply.writeNoException();
			return true;
		case 11:
			data.enforceInterface("com.lenovo.lsf.push.service.IPushService");
			onStopAll();
			reply.writeNoException();
			return true;
		case 12:
			data.enforceInterface("com.lenovo.lsf.push.service.IPushService");
			onAlarmTimer(data.readInt());
			reply.writeNoException();
			return true;
		}
		// Codes not listed fall through to Binder's default handling, which returns false for
		// codes it does not know.
		return super.onTransact(code, data, reply, flags);
	}

}
