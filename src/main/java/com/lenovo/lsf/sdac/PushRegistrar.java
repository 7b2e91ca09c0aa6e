/*
 * Sends the same record as SdacRegister with its F=PLUS field switched to F=PUSH; success stores 1
 * under its own Settings.System key, which isRegistered reads.
 */
package com.lenovo.lsf.sdac;

import android.content.Context;
import android.provider.Settings;

/** Registers the SDAC record through the sales registration server for the push product; on 200 it is registered. */
public class PushRegistrar {
	static final String PUSH_REGISTERED = "lsf_sdac_push_registered";
	private final Context context;

	public PushRegistrar(Context context) {
		this.context = context;
	}

	public static boolean isRegistered(Context context) {
		return RegistrationState.flag(context, PUSH_REGISTERED);
	}

	public boolean register(SdacRequest request) {
		// A record without "&F=PLUS" goes unchanged.
		if (SdacRegister.send(context, "sdac_salereg_url", "?" + request.toString().replace("&F=PLUS", "&F=PUSH"), null)) {
			Settings.System.putInt(context.getContentResolver(), PUSH_REGISTERED, 1);
			return true;
		}
		return false;
	}
}
