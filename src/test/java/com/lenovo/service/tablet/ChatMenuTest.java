/*
 * Drives the 乐专家 chat entry through Robolectric and checks what the app does with the queue answer
 * for each model. The two tapChatEntry helpers set the device model, store full network consent,
 * build a screen and tap the chat row of its left menu, then accept the WLAN advice. The tests
 * then poll with HomeRun.waitFor until the queue screen starts or a dialog appears. The
 * one-argument helper leaves the Main it built in the main field, and later assertions read that
 * activity's started intents.
 */
package com.lenovo.service.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.livechat.QueueList;
import com.lenovo.service.tablet.model.ModelMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the 乐专家 menu entry of a chat model asks the service for its queue and acts on it. */
@RunWith(RobolectricTestRunner.class)
public class ChatMenuTest {
	/**
	 * The Main built by the last one-argument tapChatEntry; a second call in the same test
	 * replaces it.
	 */
	private Main main;

	/** Taps 乐专家 on the home menu of this model and goes on past the WLAN advice. */
	private void tapChatEntry(String model) throws Exception {
		main = tapChatEntry(model, Main.class);
	}

	/** Taps 乐专家 on the left menu of this screen of this model and goes on past the WLAN advice. */
	private <T extends Activity> T tapChatEntry(String model, Class<T> screenClass) throws Exception {
		ShadowBuild.setModel(model);
		// Storing USE_NETWORK_ALL keeps the first-run consent dialog away, so the latest alert
		// dialog below is the WLAN advice.
		HomeRun.reset(Main.USE_NETWORK_ALL);
		// The model is set before the screen is built, so the screen reads it when it builds its
		// menu.
		T screen = Robolectric.buildActivity(screenClass).setup().get();
		ListView menu = (ListView) screen.findViewById(R.id.menu_List);
		// If several rows read 乐专家, the last one is tapped.
		int chat = -1;
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if ("乐专家".equals(((ModelMenu) menu.getAdapter().getItem(i)).getMenuName()))
				chat = i;
		// setSelection scrolls the row into view, and the idle lays the list out so that the row
		// has a child view.
		menu.setSelection(chat);
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts only visible rows, so the adapter position is shifted by the first
		// visible position; for example, row 7 with row 5 on top is child 2.
		menu.performItemClick(menu.getChildAt(chat - menu.getFirstVisiblePosition()), chat, 0);
		AlertDialog wlan = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("乐专家对网络要求较高，建议您使用WLAN网络访问！", shadowOf(wlan).getMessage().toString());
		// The positive button goes on to the queue request; the tests never take the other branch.
		wlan.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return screen;
	}

	@Test
	public void chatEntryOpensTheQueueTheServiceNames() throws Exception {
		tapChatEntry("Lenovo K860");
		// The one-element array lets the lambda store the intent it found, because a lambda can
		// only capture effectively final locals.
		final Intent[] started = new Intent[1];
		assertTrue(HomeRun.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null));
		assertEquals("livechat://queue", started[0].getDataString());
		// The default of 0 makes sure the queue id 1 was really put on the intent.
		assertEquals(1, started[0].getIntExtra(MenuUtility.PARAM_CHAT_QUEUE_ID, 0));

		final QueueList queue = Robolectric.buildActivity(QueueList.class, started[0]).setup().get();
		final ListView departments = (ListView) queue.findViewById(R.id.queueListview);
		// The department rows arrive asynchronously, so the test polls until all three are laid
		// out.
		assertTrue(HomeRun.waitFor(() -> departments.getChildCount() == 3));
		View row = departments.getChildAt(0);
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals("平板电脑", ((TextView) row.findViewById(R.queue_item.queueName)).getText().toString());
	}

	@Test
	public void closedQueueShowsItsMessageAndOffHoursOffersOfflineMessage() throws Exception {
		tapChatEntry("Lenovo K800");
		assertTrue(HomeRun.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.equals("乐专家系统维护中，请稍后再来")));
		// A closed queue shows only its message and starts no activity.
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		tapChatEntry("Lenovo S720");
		// Outside working hours the service's message begins with the online-hours text, and its
		// positive button offers an offline message.
		assertTrue(HomeRun.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("很抱歉，乐专家在线时间")));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The start of the activity is posted, so the looper runs before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent offline = shadowOf(main).getNextStartedActivity();
		assertEquals("livechat://sendofflinemessage/1", offline.getDataString());
		// The default is true, so the assertion holds only if the extra was explicitly set to
		// false.
		assertFalse(offline.getBooleanExtra(MenuUtility.PARAM_CHAT_IS_WORKING_TIME, true));
	}

	@Test
	public void chatEntryOfAnotherScreenKeepsItUntilTheQueueOpens() throws Exception {
		final ActivityWeixin weixin = tapChatEntry("Lenovo K860", ActivityWeixin.class);
		// The host screen is not finished when the queue request starts; it stays open until the
		// queue opens.
		assertFalse(weixin.isFinishing());
		final Intent[] started = new Intent[1];
		assertTrue(HomeRun.waitFor(() -> (started[0] = shadowOf(weixin).getNextStartedActivity()) != null));
		assertEquals("livechat://queue", started[0].getDataString());
		// the loading dialog is closed
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void mixedCaseModelOfTheChatListHasChat() {
		// The model is written in mixed case, so Util.hasChat must match it regardless of case.
		ShadowBuild.setModel("IdeaTabA2109A");
		assertTrue(Util.hasChat());
	}
}
