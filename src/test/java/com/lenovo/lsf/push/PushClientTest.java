package com.lenovo.lsf.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stub.PushHandler;
import stub.StubServer;

/** The push client's jobs, each started by a broadcast to its receiver, against the push stub. */
@RunWith(RobolectricTestRunner.class)
public class PushClientTest {
	private static final String[] SINGLETONS = { "push.service.PollManagerProvider.instance", "push.db.PushDao.database",
			"push.db.ShareDataHandler.instance", "push.db.ShareDataHandler.context", "push.auth.PidStore.instance",
			"push.auth.PidStore.pid", "push.auth.PidStore.password", "push.net.handler.MessageNotificationHandler.instance",
			"push.ui.ResourcesManager.instance", "push.ui.DisplayTrigger.instance", "push.ui.DisplayManager.instance",
			"push.stat.StatisticsDataImpl.instance", "push.stat.DynamicDataImpl.instance", "push.stat.FeedBackDataImpl.instance",
			"push.stat.DeviceDataImpl.instance", "push.stat.AbstractData.mShared", "push.stat.AbstractData.feedBackData",
			"push.service.DayPollFlagCleanAlarm.alarmManager", "push.service.DayPollFlagCleanAlarm.pendingIntent",
			"sdac.SimCardInfo.instance", "device.DeviceInfo.cachedDeviceId", "device.DeviceInfo.cachedDeviceIdType" };
	private Application app;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;
	private int seen;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		for (String name : SINGLETONS) {
			int dot = name.lastIndexOf('.');
			Field f = Class.forName("com.lenovo.lsf." + name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
			f.setAccessible(true);
			f.set(null, null);
		}
		seen = PushHandler.requests.size();
	}

	@Test
	public void networkUpAndBootStartThePushServiceAndItsCommandQueue() throws Exception {
		broadcast(online(true));
		assertTrue(runUntil(stubGot("POST pushservice/2.2/poll"), 20000));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(7, new Notification.Builder(app).setSmallIcon(android.R.drawable.ic_dialog_info).getNotification());
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).getAllNotifications().isEmpty();
			}
		}, 10000));
	}

	@Test
	public void authenticationStoresPidTgtAndStAndFetchesAnExpiredStAgain() throws Exception {
		assertTrue(register("s-mail", "com.example.mail"));
		assertEquals(1, count("pid/new"));
		String st = app.getSharedPreferences("ticketst.notify.server.example", 0).getString("Value", null);
		assertTrue(stubGot("gettickets?sid=s-mail&lpsst=" + st).call());
		assertNotNull(app.getSharedPreferences("tickettgt", 0).getString("Value", null));
		// the stored ST was given out two hours ago: its hour is over
		app.getSharedPreferences("ticketst.notify.server.example", 0).edit()
				.putLong("TimeToLive.EffectiveTime", System.currentTimeMillis() - 7200000).commit();
		assertTrue(register("s-news", "com.example.news"));
		String st2 = app.getSharedPreferences("ticketst.notify.server.example", 0).getString("Value", null);
		assertFalse(st.equals(st2));
		assertTrue(stubGot("gettickets?sid=s-news&lpsst=" + st2).call());
		assertEquals(1, count("pid/new"));
		assertEquals(1, count("tgt/pid/get"));
	}

	@Test
	public void pollDispatchesAppAndSystemMessagesAdvancesAckAndLengthensKeepAliveOnEmptyReply() throws Exception {
		assertTrue(register("s-mail", "com.example.mail"));
		assertTrue(runUntil(retryAlarmSet(), 20000));
		int keepAlive = app.getSharedPreferences("PollKeepAlive", 0).getInt("PollKeepAlive", 600);
		pushSender("s-mail", "hello mail");
		String sys = "<SysMessage><MessageFBID>m1</MessageFBID><NotifTitle>Update ready</NotifTitle>"
				+ "<NotifContent>Tap to see</NotifContent><NotifVisib>true</NotifVisib><EveType>Activity</EveType>"
				+ "<IntentURI>intent:#Intent;action=android.intent.action.VIEW;end</IntentURI></SysMessage>";
		pushSender("rsys100", Base64.encodeToString(sys.getBytes("UTF-8"), Base64.NO_WRAP));
		fireRetryAlarm();
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				Intent message = sent("com.example.mail.PUSH");
				return message != null && "hello mail".equals(message.getStringExtra("body"))
						&& !shadowOf(nm).getAllNotifications().isEmpty();
			}
		}, 20000));
		assertTrue(sent("com.example.mail.PUSH").hasCategory("com.example.mail"));
		assertEquals("Update ready", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		String ack = app.getSharedPreferences("lsf_sp", 0).getString("ack", null);
		assertFalse("R1:0".equals(ack));
		assertTrue(runUntil(retryAlarmSet(), 20000));
		fireRetryAlarm();
		assertTrue(runUntil(stubGot("poll?lpsst=" + st() + "&ack=" + ack + "&"), 20000));
		assertTrue(runUntil(retryAlarmSet(), 20000));
		assertEquals(keepAlive + 10, app.getSharedPreferences("PollKeepAlive", 0).getInt("PollKeepAlive", 600));
	}

	@Test
	public void pollRefusedWith401IsRetriedLaterWithANewSt() throws Exception {
		assertTrue(register("s-mail", "com.example.mail"));
		assertTrue(runUntil(retryAlarmSet(), 20000));
		String st = st();
		stubAct("revoke", "");
		fireRetryAlarm();
		assertTrue(runUntil(retryAlarmSet(), 20000));
		fireRetryAlarm();
		assertTrue(runUntil(retryAlarmSet(), 20000));
		assertEquals(2, count("poll?lpsst=" + st + "&"));
		assertFalse(st.equals(st()));
		assertTrue(stubGot("poll?lpsst=" + st() + "&").call());
	}

	// helpers

	private String st() {
		return app.getSharedPreferences("ticketst.notify.server.example", 0).getString("Value", null);
	}

	/** The push sender's act on the stub: queue a message for sid. */
	private void pushSender(String sid, String body) throws Exception {
		stubAct("send?sid=" + sid, body);
	}

	private void stubAct(String act, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/push/" + act).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		assertEquals(200, c.getResponseCode());
	}

	private PendingIntent retryAlarm() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (alarm.operation != null && "com.lenovo.lsf.intent.internal.START_ALL_SERVICE"
					.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm.operation;
			}
		}
		return null;
	}

	private Callable<Boolean> retryAlarmSet() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return retryAlarm() != null;
			}
		};
	}

	/** The poll retry alarm goes off. */
	private void fireRetryAlarm() throws Exception {
		PendingIntent operation = retryAlarm();
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
		operation.send();
	}


	private Intent online(boolean up) {
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up);
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
	}

	/** Registers the app for sid as an app does; true once its result broadcast came back. */
	private boolean register(String sid, final String pkg) throws Exception {
		broadcast(new Intent("com.lenovo.lsf.intent.REGISTER").putExtra("sid", sid).putExtra("package_name", pkg)
				.putExtra("receiver_name", pkg + ".PUSH"));
		return runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sent(pkg + ".PUSH") != null;
			}
		}, 20000);
	}

	/** The last broadcast with this action, or null. */
	private Intent sent(String action) {
		Intent last = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				last = i;
			}
		}
		return last;
	}

	private int count(String part) {
		int n = 0;
		for (String r : new ArrayList<String>(PushHandler.requests.subList(seen, PushHandler.requests.size()))) {
			n += r.contains(part) ? 1 : 0;
		}
		return n;
	}

	private Callable<Boolean> stubGot(final String part) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return count(part) > 0;
			}
		};
	}

	/** Runs the services the app starts, as Android would, until the condition holds (at most ms). */
	private boolean runUntil(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.nanoTime() / 1000000 + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
				ServiceController<? extends Service> controller = services.get(name);
				if (controller == null) {
					controller = Robolectric.buildService(type, intent).create();
					// an IntentService works through its intents on its own thread: one instance each here
					if (!IntentService.class.isAssignableFrom(type)) {
						services.put(name, controller);
					}
				}
				controller.withIntent(intent).startCommand(0, ++startId);
			}
			for (ServiceController<? extends Service> c : new ArrayList<ServiceController<? extends Service>>(services.values())) {
				if (shadowOf(c.get()).isStoppedBySelf()) {
					services.values().remove(c);
					c.destroy();
				}
			}
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		} while (System.nanoTime() / 1000000 < end);
		return false;
	}
}
