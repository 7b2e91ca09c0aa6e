/*
 * Each test drives the push client only through broadcasts, shared preferences, settings and the
 * PushDao database, then waits with runUntil or polling for a state the app or the stub server
 * must reach. Waits are bounded at 2 to 20 seconds, and negative checks use short waits that must
 * time out. Counts of stub requests prove how often a ticket, PID or poll was asked for.
 */
package com.lenovo.lsf.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.lenovo.lsf.push.db.PushDao;
import com.lenovo.lsf.push.net.handler.PtHandler;
import com.lenovo.lsf.push.receiver.PushReceiver;

import java.util.concurrent.Callable;

import org.jboss.netty.util.AlarmManagerTimer;
import org.junit.Test;

/** The push client's jobs, each started by a broadcast to its receiver, against the push stub. */
public class PushClientTest extends PushTestBase {
	@Test
	public void networkUpAndBootStartThePushServiceAndItsCommandQueue() throws Exception {
		// Coming online must alone trigger the first poll. A notification is then posted so the
		// boot broadcast can be shown to clear every notification.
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
		// The ST stored for the notify server must be the one the ticket request carried.
		String st = app.getSharedPreferences("ticketst.notify.server.example", 0).getString("Value", null);
		assertTrue(stubGot("gettickets?sid=s-mail&lpsst=" + st).call());
		assertNotNull(app.getSharedPreferences("tickettgt", 0).getString("Value", null));
		// the stored ST was given out two hours ago: its hour is over
		app.getSharedPreferences("ticketst.notify.server.example", 0).edit()
				.putLong("TimeToLive.EffectiveTime", System.currentTimeMillis() - 7200000).commit();
		// With the ST backdated by 7200000 ms, two hours, a second registration must get a new ST
		// from the stored TGT: pid/new stays at one call and tgt/pid/get is called exactly once.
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
		// A system message is an XML document, Base64 encoded without line wraps and sent from the
		// rsys100 sender; its NotifTitle must become the notification's title.
		String sys = "<SysMessage><MessageFBID>m1</MessageFBID><NotifTitle>Update ready</NotifTitle>"
				+ "<NotifContent>Tap to see</NotifContent><NotifVisib>true</NotifVisib><EveType>Activity</EveType>"
				+ "<IntentURI>intent:#Intent;action=android.intent.action.VIEW;end</IntentURI></SysMessage>";
		pushSender("rsys100", Base64.encodeToString(sys.getBytes("UTF-8"), Base64.NO_WRAP));
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(polling(new Callable<Boolean>() {
			public Boolean call() {
				Intent message = sent("com.example.mail.PUSH");
				// The ack is read with R1:0 as its default, so any other value shows the client
				// has acknowledged a message.
				String ack = app.getSharedPreferences("lsf_sp", 0).getString("ack", "R1:0");
				return message != null && "hello mail".equals(message.getStringExtra("body"))
						&& !shadowOf(nm).getAllNotifications().isEmpty() && !"R1:0".equals(ack);
			}
		}));
		assertTrue(sent("com.example.mail.PUSH").hasCategory("com.example.mail"));
		assertEquals("Update ready", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		String ack = app.getSharedPreferences("lsf_sp", 0).getString("ack", null);
		assertFalse("R1:0".equals(ack));
		// Read with 600 as its default. After the next poll carries the new ack, the value must
		// grow by exactly 10, for example from 600 to 610.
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
		// The PID is read from a system setting as Base64; the part of the decoded text before the
		// first colon is what the stub revokes.
		String pid = android.provider.Settings.System.getString(app.getContentResolver(), "cm_lnv_lsf_pid_share");
		stubAct("revoke?pid=" + new String(Base64.decode(pid, Base64.DEFAULT)).split(":")[0], "");
		assertTrue(polling(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !st.equals(st()) && stubGot("poll?lpsst=" + st() + "&").call();
			}
		}));
		// The old ST must have been polled at least twice: once before the revoke and once in the
		// refused poll.
		assertTrue(count("poll?lpsst=" + st + "&") >= 2);
	}

	@Test
	public void registrationStoresTheTicketAndAnswersSuccessOrTheStubsError() throws Exception {
		assertTrue(register("s-mail", "com.example.mail"));
		Intent ok = sent("com.example.mail.PUSH");
		assertEquals("success", ok.getStringExtra("result"));
		assertTrue(ok.getStringExtra("push_ticket").startsWith("PT-"));
		// expired is a millisecond time held as text and must lie in the future.
		assertTrue(Long.parseLong(ok.getStringExtra("expired")) > System.currentTimeMillis());
		assertTrue(new PushDao(app).isExist("s-mail"));
		// The stub answers s-chat with an error, and the failure broadcast must still carry that
		// package's category.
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
		// EXTRA_REPLACING false below marks a real removal rather than an app update.
		broadcast(new Intent("com.lenovo.lsf.intent.UNREGISTER").putExtra("sid", "s-mail"));
		// Robolectric's manifest receivers take no intents with data, so this one is handed over as Android does
		new PushReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.news"))
				.putExtra(Intent.EXTRA_REPLACING, false));
		// Both drops happen asynchronously, so the database is checked repeatedly for up to 20
		// seconds.
		final PushDao dao = new PushDao(app);
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !dao.isExist("s-mail") && !dao.isExist("s-news");
			}
		}, 20000));
		// a ticket reply for a sid no longer registered finds no package and no receiver
		assertNull(dao.getPackageBySid("s-mail"));
		assertNull(dao.getReceiverBySid("s-news"));
	}

	@Test
	public void aTicketReplyCutShortGivesTheTicketsReadSoFar() throws Exception {
		// Starts at -1 so a parse that never returns leaves a value that fails the check below.
		final int[] read = { -1 };
		Thread parse = new Thread() {
			public void run() {
				// The XML stops inside a closing tag, after one complete Ticket element.
				read[0] = new PtHandler(app, 0, null).parseTickets("<Tickets><Ticket><SID>s-mail</SID><Expired>1</Expired></").size();
			}
		};
		// The thread is a daemon and is joined with a 10 second limit, so a hanging parse fails
		// the test instead of keeping the JVM alive.
		parse.setDaemon(true);
		parse.start();
		parse.join(10000);
		assertEquals(1, read[0]);
	}

	@Test
	public void pollTimeoutsKeepDistinctRequestCodesPastTheWrap() {
		AlarmManagerTimer timer = new AlarmManagerTimer(app);
		int last = timer.getRequestCode();
		// Each code is compared only with the one just before it, over 300 calls.
		for (int i = 0; i < 300; i++) {
			int code = timer.getRequestCode();
			assertFalse("code " + code + " twice", code == last);
			last = code;
		}
	}

	@Test
	public void dailyRefreshRenewsTicketsNearExpiry() throws Exception {
		assertTrue(register("s-mail", "com.example.mail"));
		assertTrue(register("s-news", "com.example.news"));
		// Waits for the refresh date key to appear, then for the refresh thread to be gone.
		assertTrue(polling(new Callable<Boolean>() {
			public Boolean call() {
				return app.getSharedPreferences("pt_share_preferences", 0).contains("last_update_pt_date_key");
			}
		}));
		// the day's refresh is done (it runs on a thread of its own)
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Scans every live thread's stack for a frame of a class ending in
				// .RefreshRegistrationsTask; finding none means the refresh has finished.
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
					for (StackTraceElement frame : stack) {
						if (frame.getClassName().endsWith(".RefreshRegistrationsTask")) {
							return false;
						}
					}
				}
				return true;
			}
		}, 10000));
		// s-news's ticket ends within the hour (s-mail's in a week), and then a day later
		ContentValues values = new ContentValues();
		// Moves the s-news expiry to one hour, 3600000 ms, from now. Clearing the preferences
		// below removes the stored refresh date, so the test can expect another refresh.
		values.put("expired", String.valueOf(System.currentTimeMillis() + 3600000));
		PushDao.database.update("registry", values, "sid = ?", new String[] { "s-news" });
		app.getSharedPreferences("pt_share_preferences", 0).edit().clear().commit();
		assertTrue(polling(new Callable<Boolean>() {
			public Boolean call() {
				// 86400000 ms is one day, so this holds only once s-news has a new ticket.
				return expiry("s-news") > System.currentTimeMillis() + 86400000;
			}
		}));
		// Two ticket requests for s-news, at registration and at refresh, but only one for s-mail,
		// whose ticket was not near expiry.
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
				// Switched off means no retry alarm and an empty services list.
				return retryAlarm() == null && services.isEmpty();
			}
		}, 20000));
		// The polls so far form the baseline: coming online while switched off must not add one
		// within 3 seconds, but switching on must add one within 20.
		int polls = count(myPoll());
		broadcast(online(true));
		assertFalse(runUntil(polled(polls + 1), 3000));
		broadcast(new Intent("com.lenovo.lsf.intent.SWITCH_ON_SERVICE"));
		assertTrue(runUntil(polled(polls + 1), 20000));
		assertTrue(runUntil(retryAlarmSet(), 20000));
		// Going offline must cancel the retry alarm and stop polls for 2 seconds; coming online
		// again must resume them.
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
}
