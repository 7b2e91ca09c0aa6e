/*
 * Drives the announcement list with load-more, the announcement detail, and Main's notice of new
 * announcements against the stub service. The list stores the newest announcement id it received
 * in default preferences under announceID. On start, Main compares that stored id with the stub's
 * newest id and posts one notice when there are newer announcements. startMainHavingRead sets up
 * that comparison: it waits until AsyncTasks of earlier tests go quiet and clears notices. It then
 * runs Main's tasks on the calling thread, so the notice is posted before it returns.
 */
package com.lenovo.service.tablet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: the announcement list with "load more", its detail, and the new-announcement notice. */
@RunWith(RobolectricTestRunner.class)
public class AnnounceTest {
	private Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		HomeRun.reset();
	}

	private ActivityAnnounceDetail detail(int id) throws Exception {
		Intent intent = new Intent(app, ActivityAnnounceDetail.class).putExtra("id", id).putExtra("title", "t");
		ActivityAnnounceDetail detail = Robolectric.buildActivity(ActivityAnnounceDetail.class, intent).setup().get();
		WebView web = (WebView) ((LinearLayout) detail.findViewById(R.id.announce_detail_layout)).getChildAt(0);
		// Waits until the WebView has data, or until the latest dialog is no longer a progress
		// dialog, so both a loaded and a failed detail end the wait.
		assertTrue(HomeRun.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		return detail;
	}

	@Test
	public void listStoresNewestIdLoadsMoreAtItsEndAndOpensDetail() throws Exception {
		ActivityAnnounceList list = Robolectric.buildActivity(ActivityAnnounceList.class).setup().get();
		ListView view = (ListView) list.findViewById(R.id.announce_list_view);
		assertTrue(HomeRun.waitFor(() -> view.getAdapter() != null));
		// The list stores the stub's newest id, 52, under announceID.
		assertEquals(52, PreferenceManager.getDefaultSharedPreferences(app).getInt("announceID", 0));
		assertEquals(10, view.getAdapter().getCount());
		// Selecting the last of the ten rows loads more, for 12 rows in all.
		view.setSelection(9);
		assertTrue(HomeRun.waitFor(() -> view.getAdapter().getCount() == 12));
		TextView title = (TextView) view.getAdapter().getView(11, null, view).findViewById(R.id.announce_title);
		assertEquals("网点地址变更", title.getText().toString());

		// Row 1 is announcement 42; the detail started from its intent shows its title and body.
		shadowOf(view).performItemClick(1);
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(42, started.getIntExtra("id", 0));
		ActivityAnnounceDetail detail = Robolectric.buildActivity(ActivityAnnounceDetail.class, started).setup().get();
		WebView web = (WebView) ((LinearLayout) detail.findViewById(R.id.announce_detail_layout)).getChildAt(0);
		assertTrue(HomeRun.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
		assertEquals("平板系统升级说明", ((TextView) detail.findViewById(R.id.tv_announce_title)).getText().toString());
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("修复了 WLAN 连接"));
	}

	/** A failed "load more" shows the network message and keeps the rows it has. */
	@Test
	public void loadMoreFailureShowsTheError() throws Exception {
		ActivityAnnounceList list = Robolectric.buildActivity(ActivityAnnounceList.class).setup().get();
		ListView view = (ListView) list.findViewById(R.id.announce_list_view);
		assertTrue(HomeRun.waitFor(() -> view.getAdapter() != null));
		// Renaming the stub's file makes the next load fail; finally renames it back before the
		// asserts below.
		File data = new File(stub.ServiceHandler.DIR, "announce.json"), away = new File(stub.ServiceHandler.DIR, "announce.json.away");
		assertTrue(data.renameTo(away));
		try {
			view.setSelection(9);
			assertTrue(HomeRun.waitFor(() -> ShadowToast.getLatestToast() != null));
		} finally {
			away.renameTo(data);
		}
		assertTrue(ShadowToast.getTextOfLatestToast().contains("网络连接失败"));
		// The failed load keeps the ten rows already shown.
		assertEquals(10, view.getAdapter().getCount());
	}

	@Test
	public void unknownIdShowsNoContent() throws Exception {
		detail(999);
		// An unknown id ends in an alert dialog whose message says there is no content.
		assertEquals("暂无相关内容！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Starts Main after an earlier consent, with this newest id read, and runs its tasks to their end. */
	private Notification[] startMainHavingRead(int readId) throws Exception {
		// Starts as after the user agreed to all network use.
		HomeRun.reset(Main.USE_NETWORK_ALL);
		// a Main of an earlier test may still be checking on the shared pool: let it finish and post, then clear
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits until the shared pool reports no active task on three checks in a row, at most 200
		// checks of 50 ms, about ten seconds.
		for (int quiet = 0, i = 0; quiet < 3 && i < 200; i++) {
			quiet = pool.getActiveCount() == 0 ? quiet + 1 : 0;
			Thread.sleep(50);
		}
		// Runs what those tasks posted, then clears their notices.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		// The id stored here counts as the newest one already read.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("announceID", readId).commit();
		// AsyncTasks now run on the calling thread, so Main's check ends inside startMain and the
		// idle that follows.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		HomeRun.startMain();
		shadowOf(Looper.getMainLooper()).idle();
		// Every notice still posted after the run.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().toArray(new Notification[0]);
	}

	@Test
	public void newerAnnouncementsPostNoticeOpeningUserAnnounce() throws Exception {
		// 50 read against the stub's newest 52 gives one notice, for two new announcements.
		Notification[] posted = startMainHavingRead(50);
		assertEquals(1, posted.length);
		assertEquals("有2个新的用户公告，点击查看", shadowOf(posted[0]).getContentText().toString());
		Intent open = shadowOf(posted[0].contentIntent).getSavedIntent();
		// The notice opens ActivityUserAnnounce.
		assertEquals(ActivityUserAnnounce.class.getName(), open.getComponent().getClassName());
		// the notice's screen lists the stub's announcements, and a row opens its detail
		ActivityUserAnnounce list = Robolectric.buildActivity(ActivityUserAnnounce.class, open).setup().get();
		ListView view = (ListView) list.findViewById(R.id.announce_list_view);
		assertTrue(HomeRun.waitFor(() -> view.getAdapter() != null));
		assertEquals(10, view.getAdapter().getCount());
		shadowOf(view).performItemClick(1);
		assertEquals(42, shadowOf(list).getNextStartedActivity().getIntExtra("id", 0));
	}

	@Test
	public void noNoticeWhenNewestIsRead() throws Exception {
		// The newest id, 52, is already read, so no notice is posted.
		assertEquals(0, startMainHavingRead(52).length);
	}
}
