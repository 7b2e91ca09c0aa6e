package com.lenovo.service.tablet;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.lenovo.service.tablet.data.DatabaseProvider;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests that run Main: the stub server, a fresh database helper (it is static
 * and would keep the previous test's files), the stored network choice, and bounded waits.
 */
class HomeRun {
	static void reset(String... networkPrefs) throws Exception {
		stub.StubServer.start();
		Field helper = DatabaseProvider.class.getDeclaredField("dbHelper");
		helper.setAccessible(true);
		helper.set(null, null);
		// a fresh helper at once: a task of the previous test's screen may still post its result
		new DatabaseProvider(RuntimeEnvironment.getApplication());
		for (String pref : networkPrefs)
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(pref, true).commit();
	}

	static Main startMain() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** Runs the main looper until the condition holds, for at most 10 s; returns whether it did. */
	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(100);
		}
		return false;
	}
}
