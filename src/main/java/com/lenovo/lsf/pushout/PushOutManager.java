/*
 * Starts device registration at most once at a time. register skips if the device is already
 * marked registered or a task is running. Otherwise it sets the registering flag, bumps the
 * in-memory count and runs RegisterTask on a new thread. The count caps starts at six per process.
 */
package com.lenovo.lsf.pushout;

import android.content.Context;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

public class PushOutManager {

	public static void register(Context context) {
		if (!isRegisteredOnDevice(context) && !isRegistering()) {
			LogDispatcher.log(context, LogLevel.INFO, "PushOutManager.register", "started");
			if (canRegister()) {
				setRegistering(true);
				new Thread(new RegisterTask(context.getApplicationContext())).start();
			}
		}
	}

	private static boolean canRegister() {
		return PushOutState.getRegisterCount() < 6;
	}
	
	private static boolean isRegistering() {
		return PushOutState.isRegistering();
	}
	
	private static void setRegistering(boolean registering) {
		PushOutState.setRegistering(registering);
		PushOutState.incrementRegisterCount();
	}

	private static boolean isRegisteredOnDevice(Context context) {
		return PushOutState.isRegisteredOnDevice(context);
	}
	
    public static boolean isEnabled(Context context) {
        String enablePushOut = "$lsf-device.enablePUSHOUT$";
        if ("true".equalsIgnoreCase(enablePushOut)) {
            return true;
        }
        return false;
    }
    
}
