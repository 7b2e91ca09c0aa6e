/*
 * Runs the push code under Robolectric as the platform would. setUp clears static singleton fields
 * by reflection and notes how far the stub's request log already reaches. runUntil then loops: it
 * idles the main looper, starts every service intent the app queued through ServiceControllers,
 * destroys the services that stopped themselves and checks a condition until a deadline.
 * Conditions read the stub's requests past seen, the app's broadcasts or its scheduled alarms, and
 * polling also fires the retry alarm each round. tearDown sends the stop-all command to the kept
 * push service and waits until it stops itself.
 */
package com.lenovo.lsf.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import com.lenovo.lsf.push.db.PushDao;
import com.lenovo.lsf.push.service.PackageIntentHelper;
import com.lenovo.lsf.push.service.PushService;
import com.lenovo.lsf.push.ui.DisplayManager;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stub.PushHandler;
import stub.StubServer;

/** Runs the push part as Android would, against the push stub: the services it starts, its alarms, the stub's requests. */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {
	/**
	 * Each entry is a class path and a static field, split at the last dot, under the package
	 * prefix setUp adds. Nulling them keeps one test's cached state out of the next; a renamed or
	 * removed field makes setUp throw for every test.
	 */
	private static final String[] SINGLETONS = { "push.service.PollManagerProvider.instance", "push.db.PushDao.database",
			"push.db.ShareDataHandler.instance", "push.db.ShareDataHandler.context", "push.auth.PidStore.instance",
			"push.auth.PidStore.pid", "push.auth.PidStore.password", "push.net.handler.MessageNotificationHandler.instance",
			"push.ui.ResourcesManager.instance", "push.ui.DisplayTrigger.instance", "push.ui.DisplayManager.instance",
			"push.stat.StatisticsDataImpl.instance", "push.stat.DynamicDataImpl.instance", "push.stat.FeedBackDataImpl.instance",
			"push.stat.DeviceDataImpl.instance", "push.stat.AbstractData.mShared", "push.stat.AbstractData.feedBackData",
			"push.stat.AbstractData.dynamicData", "push.stat.AbstractData.stateChange",
			"push.service.DayPollFlagCleanAlarm.alarmManager", "push.service.DayPollFlagCleanAlarm.pendingIntent",
			"sdac.SimCardInfo.instance", "device.DeviceInfo.cachedDeviceId", "device.DeviceInfo.cachedDeviceIdType" };
	protected Application app;
	/**
	 * Controllers kept by service class name, so later intents reach the same instance; runUntil
	 * never keeps IntentServices here.
	 */
	protected final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Raised before every startCommand so each start gets a new id.
	 */
	protected int startId;
	/**
	 * Size of the stub's request log when the test began; count reads only entries after it.
	 */
	protected int seen;
	/**
	 * Set only while polling runs; runUntil then fires the retry alarm whenever it is scheduled.
	 */
	protected boolean alarms;

	@Before
	public void setUp() throws Exception {
		// The stub must be up before any service of the test polls it.
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		for (String name : SINGLETONS) {
			int dot = name.lastIndexOf('.');
			Field f = Class.forName("com.lenovo.lsf." + name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
			f.setAccessible(true);
			// The target is null, so every listed field has to be static.
			f.set(null, null);
		}
		// The stub logs every test's requests: with 12 entries already logged, count starts
		// reading at index 12.
		seen = PushHandler.requests.size();
		DisplayManager.insistentNotifIds.clear();
	}

	/**
	 * The test's push service stops as a switch-off stops it, its queued commands done: an earlier
	 * test's device, still polling, would record its broadcasts and notifications in the next test.
	 */
	@After
	public void tearDown() throws Exception {
		// Only a push service that runUntil kept needs stopping; a test that never started one has
		// nothing to wait for.
		final ServiceController<? extends Service> push = services.get(PushService.class.getName());
		if (push == null) {
			return;
		}
		push.withIntent(PackageIntentHelper.withPackageName(app, PushService.buildServiceIntent(app,
				"com.lenovo.lsf.intent.internal.STOP_ALL_SERVICE"))).startCommand(0, ++startId);
		// Deadline 20 s ahead, in milliseconds from the monotonic nanoTime clock.
		long end = System.nanoTime() / 1000000 + 20000;
		while (!shadowOf(push.get()).isStoppedBySelf() && System.nanoTime() / 1000000 < end) {
			// Idling runs the work the stop command posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The test fails if the service hasn't stopped itself within the 20 s.
		assertTrue(shadowOf(push.get()).isStoppedBySelf());
	}


	/**
	 * Reads the "expired" column of the registry row for sid, stored as text and parsed to a long;
	 * 0 when no row matches.
	 */
	protected long expiry(String sid) {
		Cursor c = PushDao.database.query("registry", new String[] { "expired" }, "sid = ?",
				new String[] { sid }, null, null, null);
		try {
			return c.moveToFirst() ? Long.parseLong(c.getString(0)) : 0;
		} finally {
			c.close();
		}
	}

	protected String st() {
		// The ST kept in this preference file under "Value"; null until one has been stored.
		return app.getSharedPreferences("ticketst.notify.server.example", 0).getString("Value", null);
	}

	/** The start of this device's polls: the stub serves other tests' devices too. */
	protected String myPoll() {
		// With ST "abc" this gives "poll?lpsst=abc&"; the trailing & stops a shorter ST such as
		// "ab" from matching polls made with "abc".
		return "poll?lpsst=" + st() + "&";
	}

	/** True once the stub got n polls with this device's ST. */
	protected Callable<Boolean> polled(final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return count(myPoll()) >= n;
			}
		};
	}

	/** The push sender's act on the stub: queue a message for sid. */
	protected void pushSender(String sid, String body) throws Exception {
		// to this device only: pollers of earlier tests may still be running
		String pid = android.provider.Settings.System.getString(app.getContentResolver(), "cm_lnv_lsf_pid_share");
		// The shared pid setting is Base64; only the decoded text before its first ':' goes in the
		// send request.
		stubAct("send?sid=" + sid + "&pid=" + new String(Base64.decode(pid, Base64.DEFAULT)).split(":")[0], body);
	}

	protected void stubAct(String act, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/push/" + act).openConnection();
		// Output enabled turns the request into a POST carrying body.
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// Reading the code sends the request and waits; anything but 200 fails the test.
		assertEquals(200, c.getResponseCode());
	}

	protected PendingIntent retryAlarm() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Takes the first scheduled alarm whose PendingIntent holds the START_ALL_SERVICE action;
		// alarms with no operation are skipped.
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (alarm.operation != null && "com.lenovo.lsf.intent.internal.START_ALL_SERVICE"
					.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm.operation;
			}
		}
		return null;
	}

	protected Callable<Boolean> retryAlarmSet() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return retryAlarm() != null;
			}
		};
	}

	/** The poll retry alarm goes off. */
	protected void fireRetryAlarm() throws Exception {
		PendingIntent operation = retryAlarm();
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
		operation.send();
	}


	protected Intent online(boolean up) {
		// up false puts EXTRA_NO_CONNECTIVITY true, i.e. the network went down.
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up);
	}

	protected void broadcast(Intent intent) {
		app.sendBroadcast(intent);
	}

	/** Registers the app for sid as an app does; true once its result broadcast came back. */
	protected boolean register(String sid, final String pkg) throws Exception {
		// The app is expected to answer on the action pkg + ".PUSH", named as the receiver here.
		broadcast(new Intent("com.lenovo.lsf.intent.REGISTER").putExtra("sid", sid).putExtra("package_name", pkg)
				.putExtra("receiver_name", pkg + ".PUSH"));
		return runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sent(pkg + ".PUSH") != null;
			}
		}, 20000);
	}

	/** The last broadcast with this action, or null. */
	protected Intent sent(String action) {
		Intent last = null;
		// Later matches overwrite earlier ones, so the newest broadcast wins.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				last = i;
			}
		}
		return last;
	}

	protected int count(String part) {
		int n = 0;
		// The sublist view is copied at once, so the loop reads a fixed snapshot while the stub
		// may keep appending.
		for (String r : new ArrayList<String>(PushHandler.requests.subList(seen, PushHandler.requests.size()))) {
			n += r.contains(part) ? 1 : 0;
		}
		return n;
	}

	protected Callable<Boolean> stubGot(String part) {
		return stubGot(part, 1);
	}

	/** True once the stub got at least n requests containing part (since the test began). */
	protected Callable<Boolean> stubGot(final String part, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return count(part) >= n;
			}
		};
	}

	/** Like runUntil, while the poll retry alarm goes off whenever it is set. */
	protected boolean polling(Callable<Boolean> condition) throws Exception {
		alarms = true;
		// The finally resets the flag even when the condition throws, so a later runUntil in the
		// same test doesn't fire alarms.
		try {
			return runUntil(condition, 30000);
		} finally {
			alarms = false;
		}
	}

	/** Runs the services the app starts, as Android would, until the condition holds (at most ms). */
	protected boolean runUntil(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.nanoTime() / 1000000 + ms;
		do {
			// Idling first lets receivers run, and services they start are then queued.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			// Each call takes the next started intent off the queue, in start order.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
				ServiceController<? extends Service> controller = services.get(name);
				if (controller == null) {
					// A new controller is created for every IntentService intent, and once per
					// class for the other services.
					controller = Robolectric.buildService(type, intent).create();
					// an IntentService works through its intents on its own thread: one instance each here
					if (!IntentService.class.isAssignableFrom(type)) {
						services.put(name, controller);
					}
				}
				controller.withIntent(intent).startCommand(0, ++startId);
				// as Android's single worker thread: an intent service's intents are handled one after another
				while (IntentService.class.isAssignableFrom(type) && !shadowOf(controller.get()).isStoppedBySelf()
						&& System.nanoTime() / 1000000 < end) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(10);
				}
			}
			// Iterates a copy because stopped controllers are removed from the map inside the
			// loop.
			for (ServiceController<? extends Service> c : new ArrayList<ServiceController<? extends Service>>(services.values())) {
				if (shadowOf(c.get()).isStoppedBySelf()) {
					services.values().remove(c);
					// Destroyed and dropped, so the next intent for that class builds a fresh
					// instance.
					c.destroy();
				}
			}
			// Checked only after the queued services have run, once per 50 ms round.
			if (condition.call()) {
				return true;
			}
			if (alarms && retryAlarm() != null) {
				fireRetryAlarm();
			}
			Thread.sleep(50);
		} while (System.nanoTime() / 1000000 < end);
		// The deadline passed without the condition holding; callers assert on this.
		return false;
	}
}
