/*
 * Keeps registration state for PushOutManager and RegisterTask in static fields, so it resets with
 * the process. The exception is the registered flag, which is also read from and written to the
 * system setting lsf_pushout_registered.
 */
package com.lenovo.lsf.pushout;

import android.content.Context;
import android.provider.Settings;

public class PushOutState {

	private static boolean registered = false;
	/**
	 * volatile because RegisterTask clears it from its own thread while register reads it on the
	 * caller's thread.
	 */
	private static volatile boolean registering = false;
	private static int registerCount = 0;
	private static int attempt = 0;
	
	public static int getAttempt() {
		return attempt;
	}
	
	public static void setAttempt(int attempt) {
		PushOutState.attempt = attempt;
	}
	
	public static int getRegisterCount() {
		return registerCount;
	}

	public static int incrementRegisterCount() {
		// Post-increment returns the count before adding one, for example 0 on the first call.
		return registerCount++;
	}
	
	public static boolean isRegistering() {
		return registering;
	}

	public static void setRegistering(boolean registering) {
		PushOutState.registering = registering;
	}

	/**
	 * 注册状态保存在系统设置 lsf_pushout_registered 中
	 */
	public static boolean isRegisteredOnDevice(Context context) {
		// Once true, the flag is cached and settings are not read again.
		if(registered)
			return registered;
		
		registered = false;
		boolean stored = Settings.System.getInt(context.getContentResolver(), "lsf_pushout_registered", 0) == 1;
		if (stored) {
			registered = true;
		}
		return registered;
	}

	public static void markRegistered(Context context, boolean registered) {
		PushOutState.registered = registered;
		Settings.System.putInt(context.getContentResolver(), "lsf_pushout_registered", 1);
	}

}
