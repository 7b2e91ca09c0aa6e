/*
 * Checks the service menu and bottom bar on a screen that is not home, using Robolectric. Each
 * test builds a fresh screen, taps a menu row or a bottom-bar button, and then reads one or more
 * of three things: the next started intent, the latest alert dialog, and whether the screen is
 * finishing. tap and started are the shared steps, and tap is package-visible so other tests in
 * the package can choose rows the same way. Every test begins from HomeRun.reset().
 */
package com.lenovo.service.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.lenovo.service.tablet.model.ModelMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: the service menu rows and the bottom bar on a screen other than home; the contact rows. */
@RunWith(RobolectricTestRunner.class)
public class ServiceMenuTest {
	@Before
	public void setUp() throws Exception {
		HomeRun.reset();
	}

	/** A screen with the service menu and the bottom bar that loads nothing itself. */
	private static Activity screen() {
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// menu list and bottom-bar views exist before tap or performClick looks them up.
		return Robolectric.buildActivity(ActivityWeixin.class).setup().get();
	}

	/** Taps the menu row with this name, as the list hands the row's view to the listener. */
	static void tap(Activity activity, String name) {
		ListView menu = (ListView) activity.findViewById(R.id.menu_List);
		// Rows are matched by menu name, and every row with that name is clicked; a name with no
		// row clicks nothing, so only the assertion that follows catches a misspelled name.
		// Calling the listener directly with a freshly built row view hands it a real view, as the
		// list itself would.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (name.equals(((ModelMenu) menu.getAdapter().getItem(i)).getMenuName()))
				menu.getOnItemClickListener().onItemClick(menu, menu.getAdapter().getView(i, null, menu), i, 0);
	}

	private static Intent started(Activity activity) {
		// getNextStartedActivity takes the intent off the queue, so each call returns the next
		// start or null when none is left; this lets one screen be checked through several buttons
		// in a row.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void rowsOpenTheirScreensAndCloseThisOne() {
		// Each pair is a row name and the screen it must start; a fresh screen is built per row
		// because every one of these rows finishes the screen it was tapped on.
		Object[][] rows = { { "常见问题", ActivityFAQ.class }, { "用户公告", ActivityAnnounceList.class },
				{ "服务政策", ActivityServicePolicyDetail.class }, { "配件商城", ActivityAccList.class },
				{ "官方微信", ActivityWeixin.class }, { "服务网点", ActivityStation.class }, { "关于", ActivityAbout.class } };
		for (Object[] row : rows) {
			Activity activity = screen();
			tap(activity, (String) row[0]);
			assertEquals(((Class<?>) row[1]).getName(), started(activity).getComponent().getClassName());
			assertTrue(activity.isFinishing());
		}
		// The contact row is the exception: it starts nothing and leaves the screen running.
		Activity activity = screen();
		tap(activity, "联系我们");
		assertNull(started(activity));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void bottomBarGoesHomeToBrowserAndToTestCentre() {
		Activity activity = screen();
		activity.findViewById(R.id.menu_web).performClick();
		// Only the host is compared, so the scheme and path of the web link are not pinned here.
		assertEquals("www.service-site.example", started(activity).getData().getHost());
		// The browser buttons leave the screen open, which is why the same activity can still take
		// the home click after them.
		activity.findViewById(R.id.menu_bbs).performClick();
		assertEquals(Intent.ACTION_VIEW, started(activity).getAction());
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.menu_home).performClick();
		assertEquals(Main.class.getName(), started(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// Home finished the first screen, so the test-centre button needs a new one.
		activity = screen();
		activity.findViewById(R.id.menu_test).performClick();
		assertEquals(ActivityTestCenter.class.getName(), started(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// On the home screen itself the home button has no click listener; performClick returns
		// false when no listener ran.
		Main main = HomeRun.startMain();
		assertFalse(main.findViewById(R.id.menu_home).performClick());
	}

	@Test
	public void contactRowsOpenWeiboMailAndHotline() {
		Activity activity = screen();
		tap(activity, "服务热线");
		// Only the start of the dialog message is compared, so text after the number may change
		// freely.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("400 000 0000"));
		tap(activity, "客服总经理邮箱");
		// The mail row first asks in a dialog; the positive button sends the mail intent, and
		// idling the main looper lets anything it posted run before the intent is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = started(activity);
		assertEquals("mailto:support@mail.example", mail.getDataString());
		assertFalse(activity.isFinishing());
		tap(activity, "官方微博");
		// Only the end of the link is checked, so its host may differ.
		assertTrue(started(activity).getDataString().endsWith("/link/weibo.aspx"));
	}

	@Test
	public void mailWithoutMailAppShowsTheAddress() {
		// With checkActivities(true), starting an activity that no installed app resolves throws,
		// so the mail intent finds no app to open it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Activity activity = screen();
		tap(activity, "客服总经理邮箱");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A second dialog must have replaced the confirmation, and it is the one that shows the
		// address.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != ask);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("support@mail.example"));
	}
}
