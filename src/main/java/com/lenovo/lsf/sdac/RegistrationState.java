/*
 * Answers registration questions from two flags in Settings.System and from fixed constants.
 * isAllRegistered needs both the server and the SDAC flag, and isRegisterResultReceived asks the
 * same thing; every limit and retry question returns a constant.
 */
package com.lenovo.lsf.sdac;

import android.content.Context;
import android.provider.Settings;

/**
 * SDAC registration state, kept in Settings.System so that every process sees it. The server and
 * the SDAC registrations each store 1 under their key once they succeed. This build sets no
 * registration limit on polling, so the limit checks answer false.
 */
public class RegistrationState {
	public static final String SERVER_REGISTERED = "lsf_sdac_server_registered";
	public static final String SDAC_REGISTERED = "lsf_sdac_registered";

	/** SDAC registration runs with the push client in this build. */
	public static boolean isEnabled(Context context) {
		return true;
	}

	public static boolean isAllRegistered(Context context) {
		return flag(context, SERVER_REGISTERED) && flag(context, SDAC_REGISTERED);
	}

	public static boolean isRegisterLimited(Context context) {
		return false;
	}

	public static boolean hasRegisterRetry(Context context) {
		return false;
	}

	public static boolean isRegisterResultReceived(Context context) {
		return isAllRegistered(context);
	}

	public static boolean isRegisterLimitReached(Context context) {
		return false;
	}

	public static boolean isLimitCheckOptional(Context context) {
		return true;
	}

	public static boolean isLimitEnforced(Context context) {
		return false;
	}

	static boolean flag(Context context, String key) {
		// A missing key reads as 0, so a device never registered answers false, as does any stored
		// value other than 1.
		return Settings.System.getInt(context.getContentResolver(), key, 0) == 1;
	}
}
