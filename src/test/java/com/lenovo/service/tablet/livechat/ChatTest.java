package com.lenovo.service.tablet.livechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.lenovo.service.tablet.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

/** Jobs 3 and 4: the chat session with ChatService, and its end by the guest and by the operator. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private ChatService service;
	private ActivityController<Chat> controller;
	private int chatId;

	@BeforeClass
	public static void startStub() throws IOException {
		StubServer.start();
	}

	/** One call to the chat stub, as the operator (or a guest request) makes it over HTTP. */
	static JSONObject stub(String path) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + StubServer.PORT + "/chat/" + path).openStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Runs the main looper until the condition holds; at most 10 s. */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	static AlertDialog confirm(final String text) throws Exception {
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().equals(text));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** A request to department 1 that the operator accepts, then the chat screen opened on it. */
	private Chat openChat() throws Exception {
		chatId = stub("request?departmentid=1&nick=" + enc("小王") + "&imei=unknown").getJSONObject("data").getInt("chatid");
		stub("operator/accept?chatid=" + chatId + "&operator=" + enc("乐专家小李"));
		Application app = RuntimeEnvironment.getApplication();
		// Android would run the service that Chat starts and binds; Robolectric needs it handed over.
		Intent serviceIntent = new Intent(app, ChatService.class).putExtra("chatid", chatId);
		service = Robolectric.buildService(ChatService.class, serviceIntent).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class), service.onBind(serviceIntent));
		controller = Robolectric.buildActivity(Chat.class, new Intent(Intent.ACTION_VIEW, Uri.parse("livechat://chat/" + chatId))).setup();
		return controller.get();
	}

	/** Two operator lines and a system message arrive; the guest types, sends a text and a face. */
	private void talk(final Chat chat) throws Exception {
		stub("operator/sysmsg?chatid=" + chatId + "&message=" + enc("乐专家小李为您服务"));
		stub("operator/say?chatid=" + chatId + "&message=" + enc("您好，请问有什么可以帮您？"));
		stub("operator/say?chatid=" + chatId + "&message=" + enc("请说一下平板的型号"));
		await(() -> chat.m_MessageBuilder.toString().contains("请说一下平板的型号"));
		String history = chat.m_MessageBuilder.toString();
		assertTrue(history.contains("messageblock system") && history.contains("乐专家小李为您服务"));
		assertTrue(history.contains("乐专家小李</span>") && history.contains("您好，请问有什么可以帮您？"));

		EditText box = (EditText) chat.findViewById(R.chat.message);
		box.setText("平板无法开机");
		await(() -> stub("operator/session?chatid=" + chatId).getJSONObject("data").getString("typing").equals("平板无法开机"));
		chat.findViewById(R.chat.send).performClick();
		chat.findViewById(R.chat.faceButton).performClick();
		FaceView faces = (FaceView) chat.findViewById(R.id.tableLayout1);
		((android.view.ViewGroup) faces.getChildAt(0)).getChildAt(0).performClick();
		box.append("型号是A1");
		chat.findViewById(R.chat.send).performClick();
		await(() -> stub("operator/session?chatid=" + chatId).getJSONObject("data").getJSONArray("guest").length() == 2);
		JSONObject session = stub("operator/session?chatid=" + chatId).getJSONObject("data");
		assertEquals("平板无法开机", session.getJSONArray("guest").getString(0));
		assertEquals("[face001]型号是A1", session.getJSONArray("guest").getString(1));
		assertTrue(chat.m_MessageBuilder.toString().contains("[face001]型号是A1"));
		assertTrue(shadowOf(chat.m_WebView).getLastLoadedUrl().startsWith("javascript:addUserContent('我','[face001]型号是A1')"));
	}

	@After
	public void stop() {
		service.onDestroy();
		controller.pause().stop().destroy();
	}

	@Test
	public void chatSessionCarriesMessagesBothWaysAndNotifiesWhilePaused() throws Exception {
		Chat chat = openChat();
		talk(chat);
		NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
		controller.pause();
		assertNotNull(shadowOf(nm).getNotification(R.string.chatBaseUrl));
		controller.resume();
		assertNull(shadowOf(nm).getNotification(R.string.chatBaseUrl));
	}

	@Test
	public void guestEndsChatAndIsOfferedTheRating() throws Exception {
		Chat chat = openChat();
		talk(chat);
		chat.findViewById(R.chat_id.btnEnd).performClick();
		confirm("您确定要退出此次对话吗?");
		await(() -> stub("operator/session?chatid=" + chatId).getJSONObject("data").getString("state").equals("closed"));
		confirm("您愿意对本次会话做出评价吗?");
		assertEquals("livechat://comment/" + chatId, shadowOf(chat).getNextStartedActivity().getDataString());
		assertTrue(chat.isFinishing());
	}

	@Test
	public void operatorClosesChatAndTheRatingIsOffered() throws Exception {
		Chat chat = openChat();
		talk(chat);
		stub("operator/close?chatid=" + chatId);
		confirm("会话已结束，请对我们的服务做出评价。");
		assertEquals("livechat://comment/" + chatId, shadowOf(chat).getNextStartedActivity().getDataString());
		assertTrue(chat.isFinishing());
		assertTrue(chat.m_ServiceStopped);
	}
}
