/*
 * Keeps the application context in a static field so code without a context of its own can reach
 * it.
 */
package com.pelsavex.framework;

import android.app.Application;
import android.content.Context;

/**
 * 应用基类，保存全局的应用上下文
 */
public class PelsavexApplication extends Application {
	/**
	 * Null until onCreate runs, so getContext called earlier returns null.
	 */
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	/**
	 * 返回应用上下文
	 */
	public static Context getContext() {
		return context;
	}
}
