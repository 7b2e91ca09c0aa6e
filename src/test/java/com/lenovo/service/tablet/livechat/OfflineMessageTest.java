package com.lenovo.service.tablet.livechat;

import static com.lenovo.service.tablet.livechat.ChatTest.await;
import static com.lenovo.service.tablet.livechat.ChatTest.confirm;
import static com.lenovo.service.tablet.livechat.ChatTest.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.lenovo.service.tablet.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Job 4: the offline message form and the stub that keeps the messages. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMessageTest {
	/**
	 * The order must match the values passed to send: title, content, name, email, phone. send
	 * reads values by position, so passing fewer than five throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[] FIELDS = { R.offlinemessage_id.title, R.offlinemessage_id.content, R.offlinemessage_id.username,
			R.offlinemessage_id.email, R.offlinemessage_id.phone };

	@BeforeClass
	public static void startStub() throws Exception {
		StubServer.start();
	}

	/** Opens the form of this department, fills it in (title, content, name, email, phone) and sends it. */
	private static SendOfflineMessage send(String department, String... values) {
		SendOfflineMessage form = Robolectric.buildActivity(SendOfflineMessage.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("livechat://sendofflinemessage/" + department))).setup().get();
		for (int i = 0; i < FIELDS.length; i++) {
			((TextView) form.findViewById(FIELDS[i])).setText(values[i]);
		}
		form.findViewById(R.offlinemessage.send).performClick();
		return form;
	}

	private static JSONArray messages() throws Exception {
		return stub("operator/messages").getJSONObject("data").getJSONArray("messages");
	}

	@Test
	public void twoMessagesAreKeptAndAnEmptyFieldStopsTheSend() throws Exception {
		int before = messages().length();
		// An email of a single space counts as empty: the form only shows a toast, and the stub
		// receives nothing, which the before + 2 count below relies on.
		send("1", "无法开机", "充电后仍无法开机", "王小明", " ", "13800000000");
		assertEquals("邮箱不能为空", ShadowToast.getTextOfLatestToast());
		String[][] sent = { { "1", "无法开机", "充电后仍无法开机", "王小明", "wang@example.com", "13800000000" },
				{ "3", "买充电器", "哪里能买到原装充电器？", "李雷", "lilei@example.com", "13900000000" } };
		for (String[] m : sent) {
			SendOfflineMessage form = send(m[0], m[1], m[2], m[3], m[4], m[5]);
			confirm("留言成功，请耐心等待我们的回复，谢谢。");
			// A successful send hands over to the queue screen and closes the form.
			assertEquals("livechat://queue", shadowOf(form).getNextStartedActivity().getDataString());
			assertTrue(form.isFinishing());
		}
		JSONArray kept = messages();
		assertEquals(before + 2, kept.length());
		for (int i = 0; i < 2; i++) {
			// New entries are appended in send order, so the first message sent sits at index
			// before and the second at before + 1.
			JSONObject m = kept.getJSONObject(before + i);
			String[] fields = { m.getString("departmentid"), m.getString("subject"), m.getString("message"), m.getString("name"),
					m.getString("email"), m.getString("telephone") };
			assertEquals(String.join("|", sent[i]), String.join("|", fields));
			// email_send is read with getString, so the stub's value must come back as the text
			// "true".
			assertEquals("true", m.getString("email_send"));
		}
	}

	@Test
	public void refusedMessageShowsTheServersReasonAndTheRobotKeepsTheDepartment() throws Exception {
		// The address "wang" for department 3 gets past the form's own empty check, so the refusal
		// toast below carries the reason from the server's reply.
		final SendOfflineMessage form = send("3", "无法开机", "充电后仍无法开机", "王小明", "wang", "13800000000");
		// The test takes the send button becoming enabled again as the end of the request.
		await(() -> form.findViewById(R.offlinemessage.send).isEnabled());
		assertEquals("留言失败，原因：邮箱格式不正确。", ShadowToast.getTextOfLatestToast());
		// After a refusal the form stays open.
		assertFalse(form.isFinishing());
		form.findViewById(R.offlinemessage_id.btnRobot).performClick();
		// The robot link carries the form's own department, 3, not a fixed one.
		assertEquals("livechat://robot/3", shadowOf(form).getNextStartedActivity().getDataString());
	}
}
