package com.lenovo.service.tablet.livechat;

import static com.lenovo.service.tablet.livechat.ChatTest.await;
import static com.lenovo.service.tablet.livechat.ChatTest.enc;
import static com.lenovo.service.tablet.livechat.ChatTest.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.service.tablet.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** The request screen (job 2b): a nickname, the wait for the operator, then the chat or the message form. */
@RunWith(RobolectricTestRunner.class)
public class RequestChatTest {
	@BeforeClass
	public static void startStub() throws Exception {
		StubServer.start();
	}

	/** Opens the screen through its livechat://requestchat intent and asks for a chat under this nickname. */
	private static RequestChat request(String nick) throws Exception {
		// id=1 and name set the department the screen shows and later passes on. The decline test
		// expects department 1 in the message-form URI.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("livechat://requestchat?id=1&name=" + enc("平板电脑")));
		// resolveActivity goes through the manifest's intent filters, so this fails if the filter
		// stops matching the requestchat URI.
		assertEquals(RequestChat.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		final RequestChat screen = Robolectric.buildActivity(RequestChat.class, intent).setup().get();
		assertEquals("平板电脑", ((TextView) screen.findViewById(R.requestchat.departmentnameaa)).getText().toString());
		ImageView button = (ImageView) screen.findViewById(R.requestchat.processimage);
		button.performClick();
		// The same button submits the request, but with no nickname it only shows this toast.
		assertEquals("请输入昵称!", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.requestchat.nickname)).setText(nick);
		button.performClick();
		// A running animation on the button's background marks the request as sent.
		assertTrue(((AnimationDrawable) button.getBackground()).isRunning());
		final TextView message = (TextView) screen.findViewById(R.requestchat.textMessage);
		// The test waits for the wait text before reading m_ChatId, so the request reply has
		// arrived by then.
		await(() -> message.getText().toString().equals("正在等待客服应答...\n点击可取消"));
		// The stub's session for this chat id must hold the nickname typed above.
		assertEquals(nick, stub("operator/session?chatid=" + screen.m_ChatId).getJSONObject("data").getString("nick"));
		return screen;
	}

	@Test
	public void acceptedRequestOpensTheChat() throws Exception {
		final RequestChat screen = request("小王");
		// This accept passes no operator name, and the screen still opens the chat.
		stub("operator/accept?chatid=" + screen.m_ChatId);
		await(() -> screen.isFinishing());
		assertEquals("livechat://chat/" + screen.m_ChatId, shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void declinedRequestOpensTheMessageForm() throws Exception {
		final RequestChat screen = request("李雷");
		stub("operator/decline?chatid=" + screen.m_ChatId);
		await(() -> screen.isFinishing());
		// A decline leads to the message form for the same department, 1.
		assertEquals("livechat://sendofflinemessage/1", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void screenClosedWhileTheRequestIsSentStartsNoPolling() throws Exception {
		// the request task waits until the screen is gone
		final List<Runnable> held = new ArrayList<>();
		// Every AsyncTask submitted from now on lands in held instead of running, so the request
		// stays pending while the screen is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<RequestChat> controller = Robolectric.buildActivity(RequestChat.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("livechat://requestchat?id=1&name=" + enc("平板电脑")))).setup();
		final RequestChat screen = controller.get();
		((EditText) screen.findViewById(R.requestchat.nickname)).setText("小张");
		screen.findViewById(R.requestchat.processimage).performClick();
		// The full teardown runs before the held request starts.
		controller.pause().stop().destroy();
		// held.get(0) assumes the click submitted this request as the first task. It runs the task
		// only after destroy.
		held.get(0).run();
		// AsyncTask becomes FINISHED only after its result callback has run, so the check below
		// sees what that callback did.
		await(() -> screen.m_RequestTask.getStatus() == AsyncTask.Status.FINISHED);
		// The callback found the screen destroyed, so no polling was left running.
		assertTrue(screen.m_TimerStopped);
	}
}
