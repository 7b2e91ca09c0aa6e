/*
 * Tests system messages end to end. sys and show build SysMessage XML, testMessage injects it
 * through the test-message broadcast, and runUntil runs the services it starts. Results are
 * checked on notifications keyed by message FBID and id 0, on alarms, on started activities, and
 * on the message screen built with an ActivityController. Downloads are checked in the download
 * manager shadow and statistics in the feedback data. Shadows play the network type, installed
 * packages and storage state, and finishDownload fetches files from the stub's /files/ path as the
 * download manager would.
 */
package com.lenovo.lsf.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.lsf.push.json.JsonFactory;
import com.lenovo.lsf.push.receiver.PushReceiver;
import com.lenovo.lsf.push.stat.AbstractData;
import com.lenovo.lsf.push.stat.FeedBackDataImpl;
import com.lenovo.lsf.push.stat.vo.FeedBackData;
import com.lenovo.lsf.push.ui.DisplayActivity;
import com.lenovo.lsf.push.ui.DisplayManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** System messages: conditions, notification, the message screen, downloads, statistics and controls. */
public class SystemMessageTest extends PushTestBase {
	/**
	 * Base URL of the files the stub serves: the images and apks the messages point to.
	 */
	private static final String FILES = "http://127.0.0.1:" + StubServer.PORT + "/files/";

	@Test
	public void aMessageWhoseConditionsFailIsShownOnNetworkUp() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		// m1 has no conditions; m2 asks for a wifi network, which the mobile network set above
		// fails.
		testMessage(sys("m1", "News", "", "") + sys("m2", "Big update", "", "<NetModes>wifi</NetModes>"));
		assertTrue(runUntil(notified("m1"), 5000));
		// m2 is held, not dropped, while the network is mobile.
		assertNull(notification("m2"));
		network(ConnectivityManager.TYPE_WIFI);
		// The connectivity broadcast makes the app check the held message again, now on wifi.
		broadcast(online(true));
		assertTrue(runUntil(notified("m2"), 20000));
		assertEquals("Big update", notification("m2").extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void timeRangeWaitsForTheDisplayAlarmOrDropsAndPackagesMustBeInstalledAsAsked() throws Exception {
		// RangeBegin 1.5 s ahead, so t1 can't show yet and must wait for the display alarm.
		long begin = System.currentTimeMillis() + 1500;
		String game = "<PreInstalls><PreInstall include=\"%s\"><PkgName>com.example.game</PkgName>"
				+ "<VerCodeBegin>2</VerCodeBegin><VerCodeEnd>5</VerCodeEnd></PreInstall></PreInstalls>";
		// t2's range ended a minute before begin and is already over. p1 needs the game installed
		// within versions 2 to 5 (include true) and p2 needs it absent (include false); with
		// nothing installed only p2 can show.
		testMessage(sys("t1", "Later", "", "<RangeBegin>" + begin + "</RangeBegin>")
				+ sys("t2", "Over", "", "<RangeEnd>" + (begin - 60000) + "</RangeEnd>")
				+ sys("p1", "Game news", "", String.format(game, "true")) + sys("p2", "Get the game", "", String.format(game, "false")));
		assertTrue(runUntil(notified("p2"), 5000));
		assertNull(notification("t1"));
		assertNull(notification("p1"));
		// The display alarm is set for exactly t1's RangeBegin.
		assertEquals(begin, displayAlarm().triggerAtTime);
		// Version 3 lies within 2 to 5, so p1 now passes when checked again.
		installed("com.example.game", 3);
		// Waits on the wall clock, so t1 is within its range when the alarm fires.
		while (System.currentTimeMillis() <= begin) {
			Thread.sleep(50);
		}
		// The shadow alarm manager only records alarms; sending the operation plays it going off.
		displayAlarm().operation.send();
		assertTrue(runUntil(notified("t1"), 20000));
		assertTrue(runUntil(notified("p1"), 5000));
		// t2 stays dropped even after the recheck.
		assertNull(notification("t2"));
		// With no message left waiting, the display alarm is cancelled.
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return displayAlarm() == null;
			}
		}, 5000));
		// The held messages were kept in this preference file, now emptied.
		assertTrue(app.getSharedPreferences("lsf_sysmsg", 0).getAll().isEmpty());
	}

	@Test
	public void tappingTheNotificationStartsTheAppOrOpensTheMessageDialog() throws Exception {
		String icon = FILES + "image/app1.png";
		// The 60 NUL chars are each replaced by one sentence, giving a description far longer than
		// the collapsed four lines, and three gallery images.
		Intent dialog = new Intent().putExtra("showtype", "Dialog").putExtra("dialogiconurl", icon)
				.putExtra("dialogdesc", new String(new char[60]).replace("\0", "A long description of the game. "))
				.putExtra("dialogimages", FILES + "image/ad1.png," + FILES + "image/ad2.png," + FILES + "image/eva1.png");
		// a1 is an Activity event with an intent URI; d1 opens the message screen.
		testMessage(sys("a1", "Open mail", "<EveType>Activity</EveType><IntentURI>intent:#Intent;action=com.example.OPEN;end</IntentURI>", "")
				+ sys("d1", "New game", show(dialog), ""));
		assertTrue(runUntil(notified("d1"), 5000));
		notification("a1").contentIntent.send();
		assertTrue(runUntil(startedActivity("com.example.OPEN"), 10000));
		// The started intent carries the message's FBID as messagefbid.
		assertEquals("a1", shadowOf(app).getNextStartedActivity().getStringExtra("messagefbid"));
		notification("d1").contentIntent.send();
		assertTrue(runUntil(startedActivity(null), 10000));
		final Activity screen = open(shadowOf(app).getNextStartedActivity());
		assertEquals("New game", ((TextView) view(screen, "msg_title")).getText().toString());
		ViewGroup dots = (ViewGroup) view(screen, "msg_imgs_indicator");
		// One indicator dot per image; the second of the three, index 1, is marked current.
		assertEquals(3, dots.getChildCount());
		assertTrue(dots.getChildAt(1).isSelected());
		assertFalse(dots.getChildAt(0).isSelected());
		TextView desc = (TextView) view(screen, "msg_desc");
		// The description shows four lines until msg_desc_more is tapped, then has no limit.
		assertEquals(4, desc.getMaxLines());
		view(screen, "msg_desc_more").performClick();
		assertEquals(Integer.MAX_VALUE, desc.getMaxLines());
		// Showing the screen records a display with id d1 plus "_d".
		assertTrue(runUntil(displayed("d1_d"), 10000));
		// The icon comes from the stub in the background and ends up as a BitmapDrawable.
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) view(screen, "msg_icon")).getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
			}
		}, 20000));
		// Click ids are joined with commas in tap order.
		assertEquals("a1,d1", feedback().getClickMessagesIds());
	}

	@Test
	public void aDialogWithoutDescriptionOpensWithNoExpandButton() throws Exception {
		// Built straight from an intent, without a message: no dialogdesc extra.
		Activity screen = open(new Intent(app, DisplayActivity.class).putExtra("showtype", "Dialog").putExtra("title", "New game"));
		assertEquals("", ((TextView) view(screen, "msg_desc")).getText().toString());
		assertEquals(View.GONE, view(screen, "msg_desc_more").getVisibility());
	}

	@Test
	public void aRecycledGalleryImageKeepsTheImageOfItsNewPosition() throws Exception {
		DisplayActivity screen = Robolectric.buildActivity(DisplayActivity.class, new Intent(app, DisplayActivity.class)
				.putExtra("showtype", "Dialog").putExtra("dialogimages", FILES + "image/app2.png," + FILES + "image/eva2.png")).create().get();
		final Adapter images = ((Gallery) view(screen, "msg_imgs")).getAdapter();
		// Fresh view for position 1, whose image the next wait lets arrive.
		final ImageView second = (ImageView) images.getView(1, null, null);
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return second.getDrawable() != null;
			}
		}, 20000));
		// the view is given position 0, then scrolled back to 1 before the first image has come
		ImageView recycled = (ImageView) images.getView(0, null, null);
		// The view made for position 0 is reused for position 1 before position 0's image arrives.
		images.getView(1, recycled, null);
		// Waits until position 0's image has arrived, so a load still bound to the reused view
		// would have landed by now.
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) images.getView(0, null, null)).getDrawable() != null;
			}
		}, 20000));
		// The reused view must hold the very drawable of position 1, not the image it was first
		// asked for.
		assertSame(second.getDrawable(), recycled.getDrawable());
	}

	@Test
	public void tapBranchesServiceBroadcastAlertAndUnknownShowType() throws Exception {
		Intent alert = new Intent().putExtra("showtype", "Alert").putExtra("alertdesc", "Try the new game")
				.putExtra("alertpositivebutton", "Get it").putExtra("alertnegativebutton", "Later");
		// The service intent's URI is escaped with &amp; because it sits in XML; tapping s1 starts
		// it and it writes the setting. x1 asks for the unknown show type Banner.
		testMessage(sys("s1", "Demo mode", "<EveType>Service</EveType><IntentURI>" + setting("push_demo_mode", "on")
				.toUri(Intent.URI_INTENT_SCHEME).replace("&", "&amp;") + "</IntentURI>", "")
				+ sys("b1", "Ping", "<EveType>Broadcast</EveType><IntentURI>intent:#Intent;action=com.example.PING;end</IntentURI>", "")
				+ sys("al", "Game", show(alert), "") + sys("x1", "Odd", show(new Intent().putExtra("showtype", "Banner")), ""));
		assertTrue(runUntil(notified("x1"), 5000));
		notification("b1").contentIntent.send();
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sent("com.example.PING") != null;
			}
		}, 10000));
		notification("s1").contentIntent.send();
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "on".equals(Settings.System.getString(app.getContentResolver(), "push_demo_mode"));
			}
		}, 10000));
		notification("al").contentIntent.send();
		assertTrue(runUntil(startedActivity(null), 10000));
		open(shadowOf(app).getNextStartedActivity());
		// The Alert show type shows an AlertDialog titled with the message's title.
		AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Try the new game", shadowOf(shown).getMessage().toString());
		assertEquals("Game", shadowOf(shown).getTitle().toString());
		// The alert's display is recorded as al plus "_d".
		assertTrue(runUntil(displayed("al_d"), 10000));
		notification("x1").contentIntent.send();
		assertTrue(runUntil(startedActivity(null), 10000));
		// An unknown show type makes the screen finish in onCreate, so open never starts or
		// resumes it.
		assertTrue(open(shadowOf(app).getNextStartedActivity()).isFinishing());
		// That case is recorded as x1 plus "_e".
		assertTrue(runUntil(displayed("x1_e"), 10000));
	}

	@Test
	public void downloadFromTheDialogWarnsOnMobileQueuesInstallsOrOffersRetry() throws Exception {
		// Mounted storage lets the apk go to external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A mobile network makes the download button warn first.
		network(ConnectivityManager.TYPE_MOBILE);
		testMessage(sys("g1", "Game", show(new Intent().putExtra("showtype", "Dialog").putExtra("dialogdesc", "A game")
				.putExtra("url", FILES + "apk/game.apk")), "")
				+ sys("g2", "Gone", show(new Intent().putExtra("showtype", "Dialog").putExtra("dialogdesc", "Gone")
				.putExtra("url", FILES + "apk/gone.apk")), ""));
		assertTrue(runUntil(notified("g2"), 5000));
		final DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		notification("g1").contentIntent.send();
		assertTrue(runUntil(startedActivity(null), 10000));
		Activity screen = open(shadowOf(app).getNextStartedActivity());
		view(screen, "msg_download").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The expected text is the app's string resource named warring_network_mobile, looked up
		// by name.
		assertEquals(app.getString(DisplayManager.getResourceId(app, app.getPackageName(), "string", "warring_network_mobile")),
				shadowOf(warning).getMessage().toString());
		// Accepting the warning queues the download and closes the screen.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Exactly one request and a toast with the message title show the download began.
				return shadowOf(dm).getRequestCount() == 1 && "Game".equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000));
		// g1's notification is removed once its download is queued.
		assertNull(notification("g1"));
		long gameId = lastDownload(dm);
		DownloadManager.Request game = shadowOf(dm).getRequest(gameId);
		String path = shadowOf(game).getDestination().getPath();
		// Apks go to LSF_PUSH under external storage, named by message FBID.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "LSF_PUSH/g1.apk").getPath(), path);
		finishDownload(dm, gameId, game);
		// A completed download opens the package installer with an ACTION_VIEW intent on the file.
		assertTrue(runUntil(startedActivity(Intent.ACTION_VIEW), 10000));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(path)), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The feedback's first app download names the package com.example.game.
		assertEquals("com.example.game", ((com.lenovo.lsf.push.stat.vo.AppInstall) feedback().getAppDownloads().get(0)).getPackageName());

		// On wifi the click downloads at once, with no warning.
		network(ConnectivityManager.TYPE_WIFI);
		notification("g2").contentIntent.send();
		assertTrue(runUntil(startedActivity(null), 10000));
		view(open(shadowOf(app).getNextStartedActivity()), "msg_download").performClick();
		assertTrue(runUntil(downloads(dm, 2), 10000));
		final long goneId = lastDownload(dm);
		DownloadManager.Request gone = shadowOf(dm).getRequest(goneId);
		// finishDownload marks the download failed when the stub doesn't answer 200.
		finishDownload(dm, goneId, gone);
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A failed download posts a notification with id -1000.
				return shadowOf(nm()).getNotification(-1000) != null;
			}
		}, 10000));
		// Tapping it queues a new download with a higher id.
		shadowOf(nm()).getNotification(-1000).contentIntent.send();
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return lastDownload(dm) > goneId;
			}
		}, 10000));
		// The retry writes to the same destination as the failed download.
		assertEquals(shadowOf(gone).getDestination(), shadowOf(shadowOf(dm).getRequest(lastDownload(dm))).getDestination());
	}

	@Test
	public void displaysClicksAndTheDeviceGoInTheNextPollsBody() throws Exception {
		// With logging on, the statistics body is written to the log under the tag read below.
		broadcast(new Intent("com.lenovo.lsf.intent.LOG_CONTROL").putExtra("enablelog", true));
		try {
			testMessage(sys("f1", "Offer", "<EveType>Broadcast</EveType><IntentURI>intent:#Intent;action=com.example.OFFER;end</IntentURI>", ""));
			assertTrue(runUntil(notified("f1"), 5000));
			notification("f1").contentIntent.send();
			assertTrue(runUntil(new Callable<Boolean>() {
				public Boolean call() {
					return "f1".equals(feedback().getClickMessagesIds());
				}
			}, 10000));
			// The connectivity broadcast starts a poll, which carries the statistics.
			broadcast(online(true));
			assertTrue(runUntil(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					// One poll with this device's ST, and the stored feedback cleared once it was
					// sent.
					return polled(1).call() && app.getSharedPreferences(AbstractData.LSF_SYSMSG_FEEDBACK, 0)
							.getString(AbstractData.FEEDBACK_DATA, null) == null;
				}
			}, 20000));
			String body = null;
			// Keeps the last log entry holding <StaData>, i.e. the body of the latest poll.
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatisticsDataImpl.getStatDataXML")) {
				body = item.msg.contains("<StaData>") ? item.msg : body;
			}
			assertNotNull(body);
			// Both the display and the click of f1 are reported.
			assertTrue(body, body.contains("<DisMessages>f1</DisMessages><ClicMessages>f1</ClicMessages>"));
			assertTrue(body, body.contains("<Device><DevMod>"));
			assertTrue(body, body.contains("<DataAccInfo><NetMode>"));
		} finally {
			// Logging goes off even when an assertion fails, so later tests don't log.
			broadcast(new Intent("com.lenovo.lsf.intent.LOG_CONTROL").putExtra("enablelog", false));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void feedbackKeepsAnIdWithAQuoteAndItsJsonIsValid() throws Exception {
		// An id with an apostrophe must survive storage and reading back.
		FeedBackDataImpl.getInstance(app).displayMessages("it's");
		assertEquals("it's", feedback().getDisplayMessageIds());
		assertNotNull(app.getSharedPreferences(AbstractData.LSF_SYSMSG_FEEDBACK, 0).getString(AbstractData.FEEDBACK_DATA, null));
		// Double quotes are escaped with a backslash, the apostrophe stays as is and numbers are
		// unquoted.
		assertEquals("[\"it's\",\"say \\\"hi\\\"\",3]", JsonFactory.toJson(new Object[] { "it's", "say \"hi\"", 3 }));
		// A backslash is doubled and booleans are written bare.
		assertEquals("[\"a\\\\b\",true]", JsonFactory.toJson(Arrays.asList("a\\b", true)));
		assertEquals("{\"id\":\"g1\"}", JsonFactory.toJson(Collections.singletonMap("id", "g1")));
	}

	@Test
	public void notificationControlCancelsClearsAndSetsTheIcon() throws Exception {
		// activeIcon names a drawable that later notifications use as their small icon.
		broadcast(new Intent("com.lenovo.lsf.intent.ACTIVE_APP").putExtra("activeIcon", "push_expand"));
		testMessage(sys("n1", "One", "", "") + sys("n2", "Two", "", ""));
		assertTrue(runUntil(notified("n2"), 5000));
		assertEquals(DisplayManager.getResourceId(app, app.getPackageName(), "drawable", "push_expand"),
				notification("n1").getSmallIcon().getResId());
		// Cancels only the notification whose FBID matches.
		broadcast(new Intent("com.lenovo.lsf.intent.CANCEL_NOTIFICATION").putExtra("messageFBID", "n1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification("n1"));
		assertNotNull(notification("n2"));
		// Clears all of the push notifications; n2 goes too.
		broadcast(new Intent("com.lenovo.lsf.intent.CLEAR_NOTIF"));
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return notification("n2") == null;
			}
		}, 10000));
	}

	@Test
	public void logControlTurnsLoggingOnAndOffAndTheSettingServiceWritesItsSetting() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		broadcast(new Intent("com.lenovo.lsf.intent.LOG_CONTROL").putExtra("enablelog", true));
		broadcast(new Intent("com.lenovo.lsf.intent.ACTIVE_APP"));
		shadowOf(Looper.getMainLooper()).idle();
		// Baseline number of receiver log entries while logging is on; it must be above zero.
		int logs = ShadowLog.getLogsForTag("PushReceiver.onReceive").size();
		assertTrue(logs > 0);
		// the log file, which holds server replies, stays out of the shared storage
		assertFalse(new File(Environment.getExternalStorageDirectory(), app.getPackageName() + ".log.txt").exists());
		// The switch is kept in the pushlog preferences.
		assertTrue(app.getSharedPreferences("pushlog", 0).getBoolean("enablelog", false));
		broadcast(new Intent("com.lenovo.lsf.intent.LOG_CONTROL").putExtra("enablelog", false));
		broadcast(new Intent("com.lenovo.lsf.intent.ACTIVE_APP"));
		shadowOf(Looper.getMainLooper()).idle();
		// With logging off, the ACTIVE_APP broadcast adds no new entry.
		assertEquals(logs, ShadowLog.getLogsForTag("PushReceiver.onReceive").size());
		assertFalse(app.getSharedPreferences("pushlog", 0).getBoolean("enablelog", true));

		app.startService(setting("push_demo_mode", "on"));
		// "not a word" is never written, per the assertion below.
		app.startService(setting("push_demo_note", "not a word"));
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "on".equals(Settings.System.getString(app.getContentResolver(), "push_demo_mode"));
			}
		}, 10000));
		// The check is for absence, so no condition can end a wait; a fixed pause gives the
		// service time to act.
		Thread.sleep(500);
		assertNull(Settings.System.getString(app.getContentResolver(), "push_demo_note"));
	}

	// helpers

	private Intent setting(String key, String value) {
		// Explicit class name, so the intent reaches DisplayService directly.
		return new Intent("com.lenovo.lsf.device.intent.action.SWITCH_SYSTEM_SETTING")
				.setClassName(app, "com.lenovo.lsf.push.ui.DisplayService")
				.putExtra("key_system_setting", key).putExtra("value_system_setting", value);
	}

	/** A SysMessage; more is its event (EveType, IntentURI) or its screen (MessageIntentURI), conditions go in Show. */
	private static String sys(String fbid, String title, String more, String conditions) {
		// A screen part goes inside Show, other parts right after NotifVisib, and Show is written
		// only when there is a screen or a condition. sys("m1","News","","") has no Show, while a
		// NetModes condition gives
		// <Show><Conditions><NetModes>wifi</NetModes></Conditions></Show>. NotifContent is always
		// the title plus " for you".
		boolean screen = more.startsWith("<MessageIntentURI>");
		return "<SysMessage><MessageFBID>" + fbid + "</MessageFBID><NotifTitle>" + title + "</NotifTitle><NotifContent>"
				+ title + " for you</NotifContent><NotifVisib>true</NotifVisib>" + (screen ? "" : more)
				+ (screen || !conditions.isEmpty() ? "<Show>" + (screen ? more : "") + (conditions.isEmpty() ? ""
						: "<Conditions>" + conditions + "</Conditions>") + "</Show>" : "") + "</SysMessage>";
	}

	private static String show(Intent screen) {
		// The & in the intent URI is escaped because the URI is embedded in XML.
		return "<MessageIntentURI>" + screen.toUri(Intent.URI_INTENT_SCHEME).replace("&", "&amp;") + "</MessageIntentURI>";
	}

	/** The test hook a sender uses: the PUSH_TEST_MESSAGE broadcast with the messages as body. */
	private void testMessage(String messages) {
		broadcast(new Intent("com.lenovo.lsf.intent.PUSH_TEST_MESSAGE").putExtra("body", "<SysMessages>" + messages + "</SysMessages>"));
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets the active network to a connected one of the given type.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	private void installed(String pkg, int version) {
		shadowOf(app.getPackageManager()).installPackage(packageInfo(pkg, version));
	}

	/**
	 * Both the package and its application info carry the name.
	 */
	private static PackageInfo packageInfo(String pkg, int version) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		return info;
	}

	private NotificationManager nm() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification notification(String fbid) {
		// The push notifications are keyed by the message FBID as tag, with id 0.
		return shadowOf(nm()).getNotification(fbid, 0);
	}

	private Callable<Boolean> notified(final String fbid) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return notification(fbid) != null;
			}
		};
	}

	private Callable<Boolean> displayed(final String id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				String ids = feedback().getDisplayMessageIds();
				// A substring match, so "d1_d" is found among joined ids; null before any display.
				return ids != null && ids.contains(id);
			}
		};
	}

	private FeedBackData feedback() {
		return AbstractData.feedBackData(app);
	}

	/** The display alarm (request code 1001) that is set, or null. */
	private ScheduledAlarm displayAlarm() {
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// The request code is read from the saved intent's "requestCode" extra; -1 when the
			// extra is absent.
			if (intent.getIntExtra("requestCode", -1) == 1001) {
				return alarm;
			}
		}
		return null;
	}

	/** True once an activity with the action (any, when null) was started. */
	private Callable<Boolean> startedActivity(final String action) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Peeks without taking the intent, so the test can then take it with
				// getNextStartedActivity.
				Intent started = shadowOf(app).peekNextStartedActivity();
				return started != null && (action == null || action.equals(started.getAction()));
			}
		};
	}

	/** Opens the message screen as Android would for the started intent. */
	private Activity open(Intent started) {
		assertEquals(DisplayActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<DisplayActivity> controller = Robolectric.buildActivity(DisplayActivity.class, started).create();
		// A screen that finished in onCreate is not taken any further through its lifecycle.
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
		}
		// Runs the work the screen posted, such as its image loads being started.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static View view(Activity screen, String id) {
		// Ids are looked up by resource name in the screen's package.
		return screen.findViewById(DisplayManager.getResourceId(screen, screen.getPackageName(), "id", id));
	}

	private static Callable<Boolean> downloads(final DownloadManager dm, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(dm).getRequestCount() >= n;
			}
		};
	}

	private static long lastDownload(DownloadManager dm) {
		// The highest download id, taken as the newest; -1 when no download exists.
		long last = -1;
		Cursor c = dm.query(new DownloadManager.Query());
		while (c.moveToNext()) {
			last = Math.max(last, c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
		}
		c.close();
		return last;
	}

	/** Plays the download manager: fetches the file to its destination and tells the app how it went. */
	private void finishDownload(DownloadManager dm, long id, DownloadManager.Request request) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
		// Any response but 200 counts as a failed download.
		boolean found = c.getResponseCode() == 200;
		if (found) {
			InputStream in = c.getInputStream();
			// Writes to the request's destination, replacing a file left by an earlier attempt.
			Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			in.close();
		}
		shadowOf(request).setStatus(found ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
		// Plays the download manager's completion broadcast, which the app handles for this id.
		broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
	}
}
