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
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.lenovo.lsf.push.db.PushDao;
import com.lenovo.lsf.push.receiver.PushReceiver;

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
	private boolean alarms;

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
		assertTrue(runUntil(polled(1), 20000));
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
		assertTrue(polling(polled(1)));
		pushSender("s-mail", "hello mail");
		String sys = "<SysMessage><MessageFBID>m1</MessageFBID><NotifTitle>Update ready</NotifTitle>"
				+ "<NotifContent>Tap to see</NotifContent><NotifVisib>true</NotifVisib><EveType>Activity</EveType>"
				+ "<IntentURI>intent:#Intent;action=android.intent.action.VIEW;end</IntentURI></SysMessage>";
		pushSender("rsys100", Base64.encodeToString(sys.getBytes("UTF-8"), Base64.NO_WRAP));
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(polling(new Callable<Boolean>() {
			public Boolean call() {
				Intent message = sent("com.example.mail.PUSH");
				return message != null && "hello mail".equals(message.getStringExtra("body"))
						&& !shadowOf(nm).getAllNotifications().isEmpty();
			}
		}));
		assertTrue(sent("com.example.mail.PUSH").hasCategory("com.example.mail"));
		assertEquals("Update ready", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		String ack = app.getSharedPreferences("lsf_sp", 0).getString("ack", null);
		assertFalse("R1:0".equals(ack));
		final int keepAlive = app.getSharedPreferences("PollKeepAlive", 0).getInt("PollKeepAlive", 600);
		assertTrue(polling(stubGot("poll?lpsst=" + st() + "&ack=" + ack + "&")));
		assertTrue(polling(new Callable<Boolean>() {
			public Boolean call() {
				return app.getSharedPreferences("PollKeepAlive", 0).getInt("PollKeepAlive", 600) == keepAlive + 10;
			}
		}));
	}

	@Test
	public void pollRefusedWith401IsRetriedLaterWithANewSt() throws Exception {
		assertTrue(register("s-mail", "com.example.mail"));
		assertTrue(polling(polled(1)));
		final String st = st();
		String pid = android.provider.Settings.System.getString(app.getContentResolver(), "cm_lnv_lsf_pid_share");
		stubAct("revoke?pid=" + new String(Base64.decode(pid, Base64.DEFAULT)).split(":")[0], "");
		assertTrue(polling(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !st.equals(st()) && stubGot("poll?lpsst=" + st() + "&").call();
			}
		}));
		assertTrue(count("poll?lpsst=" + st + "&") >= 2);
	}

	@Test
	public void registrationStoresTheTicketAndAnswersSuccessOrTheStubsError() throws Exception {
		assertTrue(register("s-mail", "com.example.mail"));
		Intent ok = sent("com.example.mail.PUSH");
		assertEquals("success", ok.getStringExtra("result"));
		assertTrue(ok.getStringExtra("push_ticket").startsWith("PT-"));
		assertTrue(Long.parseLong(ok.getStringExtra("expired")) > System.currentTimeMillis());
		assertTrue(new PushDao(app).isExist("s-mail"));
		assertTrue(register("s-chat", "com.example.chat"));
		Intent fail = sent("com.example.chat.PUSH");
		assertEquals("fail", fail.getStringExtra("result"));
		assertEquals("SID_NOT_FOUND", fail.getStringExtra("error_code"));
		assertTrue(fail.hasCategory("com.example.chat"));
	}

	@Test
	public void unregisterAndPackageRemovalDropTheApp() throws Exception {
		assertTrue(register("s-mail", "com.example.mail"));
		assertTrue(register("s-news", "com.example.news"));
		broadcast(new Intent("com.lenovo.lsf.intent.UNREGISTER").putExtra("sid", "s-mail"));
		// Robolectric's manifest receivers take no intents with data, so this one is handed over as Android does
		new PushReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.news"))
				.putExtra(Intent.EXTRA_REPLACING, false));
		final PushDao dao = new PushDao(app);
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !dao.isExist("s-mail") && !dao.isExist("s-news");
			}
		}, 20000));
	}

	@Test
	public void dailyRefreshRenewsTicketsNearExpiry() throws Exception {
		assertTrue(register("s-mail", "com.example.mail"));
		assertTrue(register("s-news", "com.example.news"));
		assertTrue(polling(new Callable<Boolean>() {
			public Boolean call() {
				return app.getSharedPreferences("pt_share_preferences", 0).contains("last_update_pt_date_key");
			}
		}));
		// a day later, and s-news's ticket ends within the hour (s-mail's in a week)
		app.getSharedPreferences("pt_share_preferences", 0).edit().clear().commit();
		ContentValues values = new ContentValues();
		values.put("expired", String.valueOf(System.currentTimeMillis() + 3600000));
		PushDao.database.update("registry", values, "sid = ?", new String[] { "s-news" });
		assertTrue(polling(new Callable<Boolean>() {
			public Boolean call() {
				return expiry("s-news") > System.currentTimeMillis() + 86400000;
			}
		}));
		assertEquals(2, count("gettickets?sid=s-news&"));
		assertEquals(1, count("gettickets?sid=s-mail&"));
		assertTrue(new PushDao(app).isExist("s-mail"));
	}

	@Test
	public void switchOffAndOfflineStopPollingSwitchOnAndOnlineStartIt() throws Exception {
		assertTrue(register("s-mail", "com.example.mail"));
		assertTrue(polling(polled(1)));
		broadcast(new Intent("com.lenovo.lsf.intent.SWITCH_OFF_SERVICE"));
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return retryAlarm() == null && services.isEmpty();
			}
		}, 20000));
		int polls = count(myPoll());
		broadcast(online(true));
		assertFalse(runUntil(polled(polls + 1), 3000));
		broadcast(new Intent("com.lenovo.lsf.intent.SWITCH_ON_SERVICE"));
		assertTrue(runUntil(polled(polls + 1), 20000));
		assertTrue(runUntil(retryAlarmSet(), 20000));
		broadcast(online(false));
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return retryAlarm() == null;
			}
		}, 20000));
		assertFalse(runUntil(polled(polls + 2), 2000));
		broadcast(online(true));
		assertTrue(runUntil(polled(polls + 2), 20000));
	}

	// helpers

	private long expiry(String sid) {
		Cursor c = PushDao.database.query("registry", new String[] { "expired" }, "sid = ?",
				new String[] { sid }, null, null, null);
		try {
			return c.moveToFirst() ? Long.parseLong(c.getString(0)) : 0;
		} finally {
			c.close();
		}
	}

	private String st() {
		return app.getSharedPreferences("ticketst.notify.server.example", 0).getString("Value", null);
	}

	/** The start of this device's polls: the stub serves other tests' devices too. */
	private String myPoll() {
		return "poll?lpsst=" + st() + "&";
	}

	/** True once the stub got n polls with this device's ST. */
	private Callable<Boolean> polled(final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return count(myPoll()) >= n;
			}
		};
	}

	/** The push sender's act on the stub: queue a message for sid. */
	private void pushSender(String sid, String body) throws Exception {
		// to this device only: pollers of earlier tests may still be running
		String pid = android.provider.Settings.System.getString(app.getContentResolver(), "cm_lnv_lsf_pid_share");
		stubAct("send?sid=" + sid + "&pid=" + new String(Base64.decode(pid, Base64.DEFAULT)).split(":")[0], body);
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

	private Callable<Boolean> stubGot(String part) {
		return stubGot(part, 1);
	}

	/** True once the stub got at least n requests containing part (since the test began). */
	private Callable<Boolean> stubGot(final String part, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return count(part) >= n;
			}
		};
	}

	/** Like runUntil, while the poll retry alarm goes off whenever it is set. */
	private boolean polling(Callable<Boolean> condition) throws Exception {
		alarms = true;
		try {
			return runUntil(condition, 30000);
		} finally {
			alarms = false;
		}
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
			if (alarms && retryAlarm() != null) {
				fireRetryAlarm();
			}
			Thread.sleep(50);
		} while (System.nanoTime() / 1000000 < end);
		return false;
	}
}
