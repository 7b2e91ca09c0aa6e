/*
 * Exercises the department queue screen against the stub server. The screen loads the department
 * list, asks for a nickname in a dialog and posts a chat request. It then polls until the operator
 * side, driven here through the stub's operator endpoints, accepts or declines. request() is the
 * path every test shares, and it leaves the built ActivityController in the static controller
 * field so a test can drive the lifecycle later. The tests read m_ChatId, m_RequestWaitingView and
 * m_TimerStopped straight from QueueList, so those fields must keep their names and package
 * access.
 */
package com.lenovo.service.tablet.livechat;

import static com.lenovo.service.tablet.livechat.ChatTest.await;
import static com.lenovo.service.tablet.livechat.ChatTest.confirm;
import static com.lenovo.service.tablet.livechat.ChatTest.enc;
import static com.lenovo.service.tablet.livechat.ChatTest.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.service.tablet.R;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

/** Job 2: the department queue, the nickname, the wait in the queue and the operator's accept. */
@RunWith(RobolectricTestRunner.class)
public class QueueListTest {
	/**
	 * Each request call sets this and the next call overwrites it, so only the last screen built
	 * can be paused or destroyed through it.
	 */
	private static ActivityController<QueueList> controller;

	@BeforeClass
	public static void startStub() throws Exception {
		StubServer.start();
	}

	/**
	 * Casts the newest dialog, so this throws ClassCastException if that dialog is not an
	 * AlertDialog.
	 */
	private static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void enterNickname(String name) {
		AlertDialog dialog = latest();
		((EditText) dialog.findViewById(R.requestdialog_id.nickname)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Opens the queue of department 1, checks its row and asks for a chat under this name. */
	private static QueueList request(String name) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("livechat://queue")).putExtra("queue_id", 1);
		controller = Robolectric.buildActivity(QueueList.class, intent).setup();
		final QueueList queue = controller.get();
		final ListView list = (ListView) queue.findViewById(R.id.queueListview);
		// getChildAt only returns rows that are laid out. The test therefore waits until the
		// adapter's three entries also exist as three child views before reading them.
		await(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
		View row = list.getChildAt(0);
		assertEquals(View.VISIBLE, row.getVisibility());
		// The second row exists but is hidden, so three adapter entries do not mean three visible
		// departments.
		assertEquals(View.INVISIBLE, list.getChildAt(1).getVisibility());
		assertEquals("平板电脑", ((TextView) row.findViewById(R.queue_item.queueName)).getText().toString());
		assertEquals("坐席在线", ((TextView) row.findViewById(R.queue_item.online)).getText().toString());
		// The waiting count comes from the stub's queue reply, the first entry of
		// avaliable_department, rather than a fixed number. The check then holds whatever the stub
		// has counted so far.
		int waiting = stub("queue").getJSONObject("data").getJSONArray("avaliable_department").getJSONObject(0).getInt("session_count");
		assertEquals(String.valueOf(waiting), ((TextView) row.findViewById(R.queue_item.waiting)).getText().toString());

		list.performItemClick(row, 0, 0);
		// " 王 " trims to one character, which is below the two-character minimum. The screen
		// refuses it, and the field keeps the trimmed "王", as the assertion below checks.
		enterNickname(" 王 ");
		confirm("姓名至少为2个字符");
		assertEquals("王", ((EditText) latest().findViewById(R.requestdialog_id.nickname)).getText().toString());
		enterNickname(name);
		// m_ChatId becoming non-null marks the request reply. The stub's newest waiting request
		// must then carry the nickname just sent.
		await(() -> queue.m_ChatId != null);
		JSONArray waitingRequests = stub("operator/requests").getJSONObject("data").getJSONArray("requests");
		assertEquals(name, waitingRequests.getJSONObject(waitingRequests.length() - 1).getString("nick"));
		return queue;
	}

	@Test
	public void guestWaitsInTheQueueUntilTheOperatorAccepts() throws Exception {
		// another guest already waits in department 1
		stub("request?departmentid=1&nick=" + enc("先来的") + "&imei=x");
		final QueueList queue = request("王小明");
		final String chatId = queue.m_ChatId;
		// sessionnum is the queue position the stub reports for this chat. With the other guest
		// queued first it is at least 1.
		final int ahead = stub("operator/queue?chatid=" + chatId).getJSONObject("data").getInt("sessionnum");
		assertTrue(ahead >= 1);
		// With ahead = 1 the text must read exactly "还有 1 个客户在队列中\n请耐心等候", line break included.
		await(() -> queue.m_RequestWaitingView.getText().toString().equals("还有 " + ahead + " 个客户在队列中\n请耐心等候"));
		// the waiting dialog is wide enough to read, not a strip
		assertTrue(queue.m_RequestWaitingView.getWidth() > queue.getResources().getDisplayMetrics().widthPixels / 4);

		// Accepting through the stub is what the screen's polling picks up. The screen then
		// finishes without any click.
		stub("operator/accept?chatid=" + chatId + "&operator=" + enc("乐专家小李"));
		await(() -> queue.isFinishing());
		// The chat screen is opened with the same chat id the queue received.
		assertEquals("livechat://chat/" + chatId, shadowOf(queue).getNextStartedActivity().getDataString());
	}

	@Test
	public void declinedRequestOffersOfflineMessageOrRobot() throws Exception {
		final QueueList queue = request("李雷");
		stub("operator/decline?chatid=" + queue.m_ChatId);
		// Matches the decline dialog by the start of its message, since another dialog can still
		// be the latest until the poll sees the decline.
		await(() -> shadowOf(latest()).getMessage() != null && shadowOf(latest()).getMessage().toString().startsWith("很抱歉，由于暂无乐专家"));
		// The neutral button of the decline dialog leads to the robot for department 1.
		latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Runs pending main-looper work so that any start the click posted has happened before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("livechat://robot/1", shadowOf(queue).getNextStartedActivity().getDataString());
		assertTrue(queue.isFinishing());
	}

	@Test
	public void afterADeclineTheGuestAsksAgainAndIsAccepted() throws Exception {
		final QueueList queue = request("韩梅梅");
		final String declined = queue.m_ChatId;
		stub("operator/decline?chatid=" + declined);
		await(() -> shadowOf(latest()).getMessage() != null && shadowOf(latest()).getMessage().toString().startsWith("很抱歉，由于暂无乐专家"));
		// The negative button closes the dialog but keeps the queue screen open, so the same list
		// can be used for a second request.
		latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		ListView list = (ListView) queue.findViewById(R.id.queueListview);
		// The list was already laid out inside request, so the first row can be clicked without
		// waiting again.
		list.performItemClick(list.getChildAt(0), 0, 0);
		enterNickname("韩梅梅");
		// Waiting only for a non-null id would pass at once on the declined id. Requiring a
		// different id proves the second request went through.
		await(() -> queue.m_ChatId != null && !queue.m_ChatId.equals(declined));
		stub("operator/accept?chatid=" + queue.m_ChatId + "&operator=" + enc("乐专家小李"));
		await(() -> queue.isFinishing());
		assertEquals("livechat://chat/" + queue.m_ChatId, shadowOf(queue).getNextStartedActivity().getDataString());
	}

	@Test
	public void closingTheQueueWhileWaitingStopsThePolling() throws Exception {
		QueueList queue = request("张伟");
		// Tears the screen down while the request is still waiting, and the screen must flag its
		// polling as stopped.
		controller.pause().stop().destroy();
		assertTrue(queue.m_TimerStopped);
	}
}
