/*
 * Turns a uri string into a view intent and leaves the choice of the handling activity to the
 * system.
 */
package com.pelsavex.framework.utility;

import android.content.Intent;
import android.net.Uri;

public class IntentHelper {
	/**
	 * 根据 uri 生成打开对应界面的 Intent
	 */
	public static Intent getIntent(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}
}
