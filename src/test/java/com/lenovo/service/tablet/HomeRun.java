/*
 * Prepares each Robolectric test that drives Main. reset starts the stub server, clears the static
 * database helper of DatabaseProvider by reflection, builds a new provider, and sets each given
 * network preference to true. oldDatabase must follow reset: it closes the helper that reset made
 * before it deletes the database file and writes an older schema in its place. startMain builds
 * Main through its whole lifecycle. waitFor lets queued main-looper work run between checks of a
 * condition.
 */
package com.lenovo.service.tablet;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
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
		// The field is static, so null is passed as the target; clearing it drops the helper a
		// previous test in the same JVM left behind.
		helper.set(null, null);
		// a fresh helper at once: a task of the previous test's screen may still post its result
		new DatabaseProvider(RuntimeEnvironment.getApplication());
		// Each named preference is written as true; with no names nothing is written.
		for (String pref : networkPrefs)
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(pref, true).commit();
	}

	/** Replaces the database with a file of an older version made by the given SQL, as an install of that version left it. */
	static void oldDatabase(int version, String... sql) throws Exception {
		Field helper = DatabaseProvider.class.getDeclaredField("dbHelper");
		helper.setAccessible(true);
		((SQLiteOpenHelper) helper.get(null)).close();
		helper.set(null, null);
		Context app = RuntimeEnvironment.getApplication();
		app.deleteDatabase("LeService.db");
		SQLiteDatabase db = app.openOrCreateDatabase("LeService.db", Context.MODE_PRIVATE, null);
		for (String statement : sql)
			db.execSQL(statement);
		// The version stored in the file is what SQLiteOpenHelper compares with its own version to
		// decide whether to upgrade.
		db.setVersion(version);
		db.close();
	}

	static Main startMain() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** Runs the main looper until the condition holds, for at most 10 s; returns whether it did. */
	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// 100 rounds with a 100 ms sleep give the 10 s bound; the looper is idled before each
		// check, so even the first check sees posted results.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(100);
		}
		return false;
	}
}
