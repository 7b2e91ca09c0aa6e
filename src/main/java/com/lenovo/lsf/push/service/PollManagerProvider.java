/*
 * Lazily creates one shared PollImpl from the first Context passed in; later calls return that
 * instance and ignore their own context argument.
 */
package com.lenovo.lsf.push.service;

import android.content.Context;

public class PollManagerProvider {

	static PushController instance;
	
	public static PushController getInstance(Context context) {
		return createInstance(context);
	}

	private static PushController createInstance(Context context) {
		if (instance == null) {
			instance = new PollImpl(context);
		}
		return instance;
	}
}
