/*
 * Drives the SDAC and push-out registration code through Robolectric the way the system would
 * reach it: boot and alarm broadcasts, inserts into the call log, and direct register calls. It
 * then checks what the registration stub received. setUp clears the cached singletons and static
 * counters by reflection, so every test starts unregistered. It also installs an in-memory
 * call-log provider and notes how much the stub already holds, so requests() and records() see
 * only this test's traffic. drain and runUntil bridge the main looper, the SDAC receiver's worker
 * and the background register threads, none of which the test can join directly.
 */
package com.lenovo.lsf.sdac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lenovo.lsf.pushout.PushOutManager;
import com.lenovo.lsf.pushout.PushOutState;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import stub.RegistrationHandler;
import stub.StubServer;

/** SDAC and push-out registration, started as Android and the push client start them, against the registration stub. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	/**
	 * Each entry is "class.field" relative to the package prefix setUp prepends, and names a
	 * static field that is reset to null before each test.
	 */
	private static final String[] SINGLETONS = { "sdac.AlarmScheduler.instance", "sdac.CallLogChecker.instance",
			"sdac.SdacRegisterManager.instance", "sdac.SdacRegisterManager.registerThread", "sdac.SimCardInfo.instance" };
	private Application app;
	/**
	 * Size of the stub's static request list when this test began; the list outlives tests, so
	 * requests() slices from here.
	 */
	private int seen;
	/**
	 * The same mark for the stub's kept records, used by records().
	 */
	private int kept;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		for (String name : SINGLETONS) {
			// Splits at the last dot, so "sdac.CallLogChecker.instance" gives the class
			// sdac.CallLogChecker under the prefix and the field instance.
			int dot = name.lastIndexOf('.');
			set(Class.forName("com.lenovo.lsf." + name.substring(0, dot)), name.substring(dot + 1), null);
		}
		set(SdacRegisterManager.class, "registerCount", 0);
		set(PushOutState.class, "registered", false);
		set(PushOutState.class, "registerCount", 0);
		set(PushOutState.class, "registering", false);
		// Calls.CONTENT_URI uses the authority call_log, so call() and the code's own call-log
		// queries and observers all reach CallLogProvider.
		Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
		// Taken last, after the resets, so only entries the stub adds from here on are counted.
		seen = RegistrationHandler.requests.size();
		kept = RegistrationHandler.records.size();
	}

	/**
	 * Boot sets the alarm, and an alarm with an empty call log sends nothing. One long outgoing
	 * call then leads to both registrations, and a later alarm must find the device registered.
	 */
	@Test
	public void bootAlarmAndARealCallRegisterTheDeviceOnceWithTheStub() throws Exception {
		imei("860000000000001");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		drain();
		ScheduledAlarm alarm = alarm();
		assertEquals(AlarmScheduler.interval, alarm.triggerAtTime);
		// Robolectric fires no alarms on its own, so the shadow clock is moved two hours on and
		// the alarm's PendingIntent is sent by hand.
		ShadowSystemClock.advanceBy(Duration.ofHours(2));
		alarm.operation.send();
		drain();
		// No call is logged yet, so this round must not reach the stub.
		assertEquals(0, requests().size());
		// A 35-second outgoing call to an eight-digit number, which passes every rule the
		// missed-call test below breaks.
		call("10086123", 35, Calls.OUTGOING_TYPE);
		// Registration finishes on background threads, so this polls for up to 30 seconds while
		// idling the main looper.
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return RegistrationState.isAllRegistered(app);
			}
		}));
		List<String> records = records();
		// Two records: the server registration first, then the SDAC record.
		assertEquals(2, records.size());
		assertTrue(records.get(0).startsWith("server 02"));
		// the server registration set the record's channel to 600
		assertTrue(records.get(1).startsWith("salereg N=600031200;V1.0;M1;N860000000000001;"));
		assertTrue(records.get(1).endsWith("&I=860000000000001&C=600&F=PLUS"));
		// the next alarm finds the device registered and sends nothing
		app.sendBroadcast(new Intent("com.lenovo.lsf.sdac.ALARM"));
		// The alarm action is broadcast directly, without the PendingIntent; drain waits until the
		// worker has handled it.
		drain();
		// Gives any background sender time to reach the stub; the count must still be two.
		Thread.sleep(500);
		assertEquals(2, requests().size());
	}

	/** Round two sends the refused record again and not the server registration, which was kept. */
	@Test
	public void aRefusedSdacRecordIsSentAgainInTheNextRound() throws Exception {
		// With this device id the stub keeps the server registration but refuses the SDAC record,
		// so only one record is kept.
		imei("860000000000999");
		// An incoming call counts as a real call, unlike a missed one.
		call("10086123", 35, Calls.INCOMING_TYPE);
		ShadowSystemClock.advanceBy(Duration.ofHours(2));
		// Two hours must pass on the shadow clock before the alarm's round acts on the call.
		app.sendBroadcast(new Intent("com.lenovo.lsf.sdac.ALARM"));
		drain();
		// Three requests are awaited: the server POST, the SDAC GET, and that GET repeated in the
		// next round.
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return requests().size() >= 3;
			}
		}));
		((Thread) get(SdacRegisterManager.class, "registerThread")).interrupt();
		// The register thread was interrupted above so it stops retrying; only the first three
		// requests are checked.
		assertTrue(requests().get(0).startsWith("POST register"));
		assertTrue(requests().get(1).startsWith("GET salereg/C?N=600") && requests().get(1).endsWith("&I=860000000000999&C=600&F=PLUS"));
		// The retry is the very same request string, N field included.
		assertEquals(requests().get(1), requests().get(2));
		assertEquals(1, records().size());
		// Only the server registration was kept, so not everything counts as registered.
		assertFalse(RegistrationState.isAllRegistered(app));
	}

	/** Missed calls, short numbers and calls of no length are no sign of a sold phone. */
	@Test
	public void missedShortAndSilentCallsStartNoRegistration() throws Exception {
		imei("860000000000002");
		ShadowSystemClock.advanceBy(Duration.ofHours(2));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		drain();
		// Each call breaks one rule: a missed type, a three-digit number, and a zero duration.
		call("10086123", 35, Calls.MISSED_TYPE);
		call("112", 35, Calls.OUTGOING_TYPE);
		call("10086123", 0, Calls.OUTGOING_TYPE);
		// Half a second for any registration these calls might start to reach the stub; none may.
		Thread.sleep(500);
		assertEquals(0, requests().size());
	}

	@Test
	public void pushOutRegistrationReachesTheStubAndStoresTheRegisteredFlag() throws Exception {
		// Push-out registration reads the serial from this system property, and the stub record
		// must carry it in N and I.
		ShadowSystemProperties.override("ro.lenovosn2", "SN-0001");
		PushOutManager.register(app);
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Success shows as the integer 1 under lsf_pushout_registered in Settings.System;
				// a missing value reads as 0.
				return Settings.System.getInt(app.getContentResolver(), "lsf_pushout_registered", 0) == 1;
			}
		}));
		assertEquals(1, records().size());
		// The regex allows 2 or 3 as N's fifth digit and 0 or 1 for M, and leaves the I, P and V
		// fields free.
		assertTrue(records().get(0).matches("salereg N=6660[23]11200;M[01];NSN-0001;I.*;P.*;V.*;&I=SN-0001&C=666&F=PUSH"));
		// The registering flag must be cleared once the task has ended.
		assertFalse(PushOutState.isRegistering());
	}

	/** A refused device is tried three times, its attempt counted in N, and is then free to try again. */
	@Test
	public void refusedPushOutRegistrationIsTriedThreeTimes() throws Exception {
		// The stub refuses this serial, so every attempt fails.
		ShadowSystemProperties.override("ro.lenovosn2", "SN-REFUSED-0001");
		PushOutManager.register(app);
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// the waits between attempts are cut short
				for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
					StackTraceElement[] frames = t.getValue();
					if (frames.length > 1 && "sleep".equals(frames[0].getMethodName())
							&& frames[frames.length - 2].getClassName().equals("com.lenovo.lsf.pushout.RegisterTask")) {
						t.getKey().interrupt();
					}
				}
				// Done when the task clears its registering flag after its last attempt.
				return !PushOutState.isRegistering();
			}
		}));
		assertEquals(3, requests().size());
		for (int attempt = 1; attempt <= 3; attempt++) {
			// Attempt k puts k as N's seventh digit, so the first request has N=6660?11200 and the
			// third N=6660?13200.
			assertTrue(requests().get(attempt - 1).matches("GET salereg/C\\?N=6660[23]1" + attempt + "200;.*&I=SN-REFUSED-0001&C=666&F=PUSH"));
		}
		// Nothing is stored as registered, while registerCount, set to 0 in setUp, ends at 1.
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), "lsf_pushout_registered", 0));
		assertEquals(1, PushOutState.getRegisterCount());
	}

	// helpers

	/** The SDAC alarm set, or null. */
	private ScheduledAlarm alarm() {
		// Alarms are matched by the saved intent's action, so other alarms in the list are
		// skipped.
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if ("com.lenovo.lsf.sdac.ALARM".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/** A call in the call log, as the phone app writes it. */
	private void call(String number, int duration, int type) {
		// Only columns that exist in CallLogProvider's table are set.
		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, number);
		values.put(Calls.DURATION, duration);
		values.put(Calls.TYPE, type);
		values.put(Calls.DATE, System.currentTimeMillis());
		// The insert goes through CallLogProvider.insert, which notifies observers of the call
		// log, so the code under test can see the new call.
		app.getContentResolver().insert(Calls.CONTENT_URI, values);
	}

	private void imei(String imei) {
		// The SDAC records carry this id after N and after I=.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	private List<String> requests() {
		// A copy of the slice, so stub threads that add later do not change a list the test is
		// reading.
		return new ArrayList<String>(RegistrationHandler.requests.subList(seen, RegistrationHandler.requests.size()));
	}

	/** The registrations the stub kept since the test began. */
	private List<String> records() {
		return new ArrayList<String>(RegistrationHandler.records.subList(kept, RegistrationHandler.records.size()));
	}

	/** Delivers the broadcasts sent and waits until the SDAC receiver's worker has handled them. */
	private static void drain() throws Exception {
		// Idling first delivers broadcasts queued on the main looper, so the receiver can hand
		// them to its worker.
		shadowOf(Looper.getMainLooper()).idle();
		final CountDownLatch done = new CountDownLatch(1);
		// The marker runs only after every message already on the worker's queue, because a
		// Handler runs its messages in order.
		SDACReceiver.worker.getHandler().post(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		// Fails the test if the worker has not reached the marker within 20 seconds.
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	private static boolean runUntil(Callable<Boolean> condition) throws Exception {
		// The deadline is 30 seconds ahead, in milliseconds from nanoTime, which does not jump
		// with the wall clock.
		long end = System.nanoTime() / 1000000 + 30000;
		do {
			// The main looper is idled on each pass, so callbacks that background threads post to
			// it also run.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			// Polls every 50 ms; false once 30 seconds pass without the condition holding.
			Thread.sleep(50);
		} while (System.nanoTime() / 1000000 < end);
		return false;
	}

	private static Object get(Class<?> type, String name) throws Exception {
		// Reads a static field, private ones included, by name; get(null) works only for static
		// fields.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		// Writes a static field by name, private ones included; a primitive field takes the boxed
		// value, as with registerCount set to 0.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The phone's call log: the calls table of a database in memory. */
	public static class CallLogProvider extends ContentProvider {
		/**
		 * Each provider instance owns its own database, so each test's log starts empty.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path makes SQLiteDatabase.create open a database in memory.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table calls (_id integer primary key autoincrement, number text, date integer, duration integer, type integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The URI is ignored; every query reads the one calls table.
			return db.query("calls", projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// db.insert returns the new row id, so the first row is the insert URI plus /1.
			Uri row = ContentUris.withAppendedId(uri, db.insert("calls", null, values));
			// Observers registered on the call log are told of every insert.
			getContext().getContentResolver().notifyChange(uri, null);
			return row;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Rows are never changed; update reports zero rows.
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Rows are never deleted; delete reports zero rows.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			// No MIME type is given for any URI.
			return null;
		}
	}
}
