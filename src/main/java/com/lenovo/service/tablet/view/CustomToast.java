/*
 * Routes every toast of the app through one method, which passes its arguments to Toast.makeText
 * and returns the toast unshown.
 */
package com.lenovo.service.tablet.view;

import android.content.Context;
import android.widget.Toast;

/**
 * 应用统一使用的提示
 */
public class CustomToast {
	public static Toast makeText(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}
}
