/*
 * Registers the device record with the server at most once per device: a stored system setting
 * short-circuits later calls, and a successful send sets that setting.
 */
package com.lenovo.lsf.sdac;

import android.content.Context;
import android.provider.Settings;

/** Sends the encrypted SDAC record to the registration server (setting "sdac_server_url"); on 200 it is registered. */
public class ServerRegistrar {
	private final Context context;

	public ServerRegistrar(Context context) {
		this.context = context;
	}

	public boolean register(SdacRequest request) {
		if (RegistrationState.flag(context, RegistrationState.SERVER_REGISTERED)) {
			return true;
		}
		try {
			if (SdacRegister.send(context, "sdac_server_url", "", request.buildRequest())) {
				// Recording success in system settings makes every later register call return true
				// without sending again.
				Settings.System.putInt(context.getContentResolver(), RegistrationState.SERVER_REGISTERED, 1);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
}
