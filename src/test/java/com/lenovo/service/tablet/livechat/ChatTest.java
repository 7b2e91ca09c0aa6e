/*
 * Drives the guest side of the live chat against a local HTTP stub that plays the operator. Each
 * test sends a request, has the operator accept it, and runs ChatService by hand, bound to the
 * Chat screen. It then scripts operator actions through stub calls and checks the screen, its
 * dialogs, the intents it starts and the session state the stub reports back. Because the
 * service's results arrive asynchronously, await pumps the main looper between steps. The comment
 * screen is built separately, and its result is handed back to Chat by hand.
 */
package com.lenovo.service.tablet.livechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lenovo.service.tablet.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/**
 * Jobs 3 and 4: the chat session with ChatService, and its end by the guest and by the operator; then
 * files both ways, the rating and the hand-off to the robot.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * The ChatService of the current test, built in openChat and destroyed in stop.
	 */
	private ChatService service;
	/**
	 * Lifecycle controller of the chat screen, kept so tests can pause and resume it and stop can
	 * tear it down.
	 */
	private ActivityController<Chat> controller;
	/**
	 * Id the stub gave the current request; every operator call and every livechat URI below
	 * carries it.
	 */
	private int chatId;

	@BeforeClass
	public static void startStub() throws IOException {
		// Started once for the whole class, before any test sends a request.
		StubServer.start();
	}

	/** One call to the chat stub, as the operator (or a guest request) makes it over HTTP. */
	static JSONObject stub(String path) throws Exception {
		// Each call opens a new connection and reads the whole body, since the \A delimiter
		// matches only at the start and next returns everything; the try closes the stream.
		try (InputStream in = new URL("http://127.0.0.1:" + StubServer.PORT + "/chat/" + path).openStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	static String enc(String s) throws IOException {
		// Text in query parameters is percent-encoded as UTF-8 so the stub gets the characters
		// intact.
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Runs the main looper until the condition holds; at most 10 s. */
	static void await(Callable<Boolean> condition) throws Exception {
		// 200 rounds with a 50 ms sleep give the 10 s limit; each round idles the main looper
		// before the check, so posted work runs first, and the first check comes before any sleep.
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
		// The dialog must be an AlertDialog that is showing with exactly this message; an older
		// dialog left showing with another text does not count.
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().equals(text));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button is pressed, then the looper is idled so the click's work has run
		// before the caller goes on; the dialog is returned for identity checks.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** A request to department 1 that the operator accepts, then the chat screen opened on it. */
	private Chat openChat() throws Exception {
		// A request to department 1 with an unknown IMEI; the chat id comes from the stub's data
		// object, and the accept call joins the operator to that chat.
		chatId = stub("request?departmentid=1&nick=" + enc("小王") + "&imei=unknown").getJSONObject("data").getInt("chatid");
		stub("operator/accept?chatid=" + chatId + "&operator=" + enc("乐专家小李"));
		Application app = RuntimeEnvironment.getApplication();
		// Android would run the service that Chat starts and binds; Robolectric needs it handed over.
		Intent serviceIntent = new Intent(app, ChatService.class).putExtra("chatid", chatId);
		// The service is created and started with the chat id, then its binder is registered for
		// the component, so Chat's bind call connects to this very instance.
		service = Robolectric.buildService(ChatService.class, serviceIntent).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class), service.onBind(serviceIntent));
		// The screen is opened by a livechat URI ending in the chat id.
		controller = Robolectric.buildActivity(Chat.class, new Intent(Intent.ACTION_VIEW, Uri.parse("livechat://chat/" + chatId))).setup();
		return controller.get();
	}

	/** Two operator lines and a system message arrive; the guest types, sends a text and a face. */
	private void talk(final Chat chat) throws Exception {
		// A system message, then two operator lines; waiting for the last line to show means all
		// three have arrived.
		stub("operator/sysmsg?chatid=" + chatId + "&message=" + enc("乐专家小李为您服务"));
		stub("operator/say?chatid=" + chatId + "&message=" + enc("您好，请问有什么可以帮您？"));
		stub("operator/say?chatid=" + chatId + "&message=" + enc("请说一下平板的型号"));
		await(() -> chat.m_MessageBuilder.toString().contains("请说一下平板的型号"));
		String history = chat.m_MessageBuilder.toString();
		// System messages and operator lines are rendered as different HTML blocks, and the
		// operator's name appears in a span.
		assertTrue(history.contains("messageblock system") && history.contains("乐专家小李为您服务"));
		assertTrue(history.contains("乐专家小李</span>") && history.contains("您好，请问有什么可以帮您？"));

		EditText box = (EditText) chat.findViewById(R.chat.message);
		box.setText("平板无法开机");
		// The typed text reaches the stub's typing field before anything is sent, so the operator
		// sees it while the guest types.
		await(() -> stub("operator/session?chatid=" + chatId).getJSONObject("data").getString("typing").equals("平板无法开机"));
		chat.findViewById(R.chat.send).performClick();
		chat.findViewById(R.chat.faceButton).performClick();
		FaceView faces = (FaceView) chat.findViewById(R.id.tableLayout1);
		((android.view.ViewGroup) faces.getChildAt(0)).getChildAt(0).performClick();
		box.append("型号是A1");
		chat.findViewById(R.chat.send).performClick();
		// Both guest messages must be stored by the stub, in send order, before the session is
		// read back.
		await(() -> stub("operator/session?chatid=" + chatId).getJSONObject("data").getJSONArray("guest").length() == 2);
		JSONObject session = stub("operator/session?chatid=" + chatId).getJSONObject("data");
		assertEquals("平板无法开机", session.getJSONArray("guest").getString(0));
		assertEquals("[face001]型号是A1", session.getJSONArray("guest").getString(1));
		assertTrue(chat.m_MessageBuilder.toString().contains("[face001]型号是A1"));
		// The sent message is also pushed into the page as a JavaScript call with the guest's own
		// label.
		assertTrue(shadowOf(chat.m_WebView).getLastLoadedUrl().startsWith("javascript:addUserContent('我','[face001]型号是A1')"));
	}

	@After
	public void stop() {
		// The service goes first, then the screen is taken through pause, stop and destroy,
		// including for tests whose screen has already finished.
		service.onDestroy();
		controller.pause().stop().destroy();
	}

	@Test
	public void chatSessionCarriesMessagesBothWaysAndNotifiesWhilePaused() throws Exception {
		Chat chat = openChat();
		talk(chat);
		NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
		// While the screen is paused, a notification with the id R.string.chatBaseUrl is posted,
		// and resuming cancels it.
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
		// Confirming the end closes the session on the stub, and only after that is the rating
		// offer shown.
		confirm("您确定要退出此次对话吗?");
		await(() -> stub("operator/session?chatid=" + chatId).getJSONObject("data").getString("state").equals("closed"));
		confirm("您愿意对本次会话做出评价吗?");
		// Accepting the offer starts the comment screen for this chat and finishes the chat
		// screen.
		Intent comment = shadowOf(chat).getNextStartedActivity();
		assertEquals("livechat://comment/" + chatId, comment.getDataString());
		assertTrue(chat.isFinishing());
		// three stars and no text
		rate(comment, 3, "", "一般", "评价已经提交，谢谢您的配合。");
		JSONObject session = stub("operator/session?chatid=" + chatId).getJSONObject("data");
		assertEquals("3", session.getString("rating"));
		assertEquals("", session.getString("comment"));
	}

	/** Rates in the Comment screen that this intent opens and confirms its answer. */
	static Comment rate(Intent intent, int stars, String text, String meaning, String answer) throws Exception {
		// The comment screen gets a copy of the intent; the text beside the rating bar must read
		// meaning for the chosen stars, and the confirmation reads answer, which differs when the
		// rating is refused.
		Comment comment = Robolectric.buildActivity(Comment.class, new Intent(intent)).setup().get();
		((RatingBar) comment.findViewById(R.comment.rating)).setRating(stars);
		assertEquals(meaning, ((TextView) comment.findViewById(R.comment.tv_comment_rating_result)).getText().toString());
		((EditText) comment.findViewById(R.comment.textbox)).setText(text);
		comment.findViewById(R.comment.submit).performClick();
		confirm(answer);
		assertTrue(comment.isFinishing());
		return comment;
	}

	@Test
	public void operatorAsksForARatingAndTheRatingButtonGoesAfterIt() throws Exception {
		Chat chat = openChat();
		stub("operator/askrating?chatid=" + chatId);
		confirm("我们的乐专家邀请您对本次服务进行一下评价。请点击“确定”跳转到评价界面。");
		// The operator's request starts the comment screen for a result, which is handed back to
		// Chat further down.
		Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals("livechat://comment/" + chatId, request.getDataString());
		Comment comment = rate(request, 5, "很专业，谢谢", "非常满意", "评价已经提交，谢谢您的配合。");
		// Results are not delivered between these activities here, so the comment's code and data
		// are passed back by hand; a stored rating hides the rating button.
		shadowOf(chat).receiveResult(request, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
		assertEquals(View.GONE, chat.findViewById(R.chat_id.btnRating).getVisibility());
		JSONObject session = stub("operator/session?chatid=" + chatId).getJSONObject("data");
		assertEquals("5", session.getString("rating"));
		assertEquals("很专业，谢谢", session.getString("comment"));
	}

	@Test
	public void failedRatingKeepsTheButtonAndARatedChatEndsWithoutAnotherOffer() throws Exception {
		Chat chat = openChat();
		chat.findViewById(R.chat_id.btnRating).performClick();
		Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
		// a chat the server does not know: the rating is refused
		Comment refused = rate(new Intent(Intent.ACTION_VIEW, Uri.parse("livechat://comment/1")), 2, "慢", "较差", "评价因故未能提交，谢谢您的参与。");
		// A refused rating comes back as a result too, but it leaves the rating button visible for
		// another try.
		shadowOf(chat).receiveResult(request, shadowOf(refused).getResultCode(), shadowOf(refused).getResultIntent());
		assertEquals(View.VISIBLE, chat.findViewById(R.chat_id.btnRating).getVisibility());

		chat.findViewById(R.chat_id.btnRating).performClick();
		request = shadowOf(chat).getNextStartedActivityForResult().intent;
		Comment comment = rate(request, 1, "好", "恶劣", "评价已经提交，谢谢您的配合。");
		shadowOf(chat).receiveResult(request, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
		// Once a rating is stored, the operator's later request shows no dialog, which the check
		// after the next message proves.
		stub("operator/askrating?chatid=" + chatId);
		stub("operator/say?chatid=" + chatId + "&message=" + enc("还有别的问题吗？"));
		await(() -> chat.m_MessageBuilder.toString().contains("还有别的问题吗？"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		chat.findViewById(R.chat_id.btnEnd).performClick();
		// Ending a chat that is already rated offers no rating, so the end confirmation stays the
		// latest dialog and the screen finishes.
		AlertDialog end = confirm("您确定要退出此次对话吗?");
		assertTrue(chat.isFinishing());
		assertEquals(end, ShadowDialog.getLatestDialog());
	}

	@Test
	public void operatorOffersTwoFilesAndTheGuestSavesThem() throws Exception {
		final Chat chat = openChat();
		final View panel = chat.findViewById(R.chat.downloadPanel);
		TextView message = (TextView) chat.findViewById(R.chat.panelMessage);
		// the empty file is reported as failed, as the download sees no length
		for (String name : new String[] { "驱动安装说明.txt", "screen.png", "空.txt" }) {
			// Each offered file is read from the stub's data directory, and its length is the size
			// the panel announces.
			File source = new File(StubServer.DATA, "chat/files/" + name);
			stub("operator/offerfile?chatid=" + chatId + "&name=" + enc(name));
			await(() -> panel.getVisibility() == View.VISIBLE);
			assertEquals(View.VISIBLE, message.getVisibility());
			assertEquals("客服想要传送一个大小为" + source.length() + " B的文件给您!", message.getText().toString());
			// Accepting the download hides the panel, and the result is reported in a toast.
			chat.findViewById(R.chat.downloadbutton).performClick();
			await(() -> panel.getVisibility() == View.GONE);
			// A saved file lands in the download folder of external storage and must match the
			// source byte for byte.
			File saved = new File(Environment.getExternalStorageDirectory(), "download/" + name);
			if (source.length() == 0) {
				assertEquals("文件下载失败", ShadowToast.getTextOfLatestToast());
				assertFalse(saved.exists());
			} else {
				assertEquals("文件已下载到SD卡的download文件夹中", ShadowToast.getTextOfLatestToast());
				assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(saved.toPath()));
			}
		}
	}

	/** The device's media store: it finds the gallery's picture and answers the scan a camera start asks for. */
	private static void mediaStore(final File picture) {
		// Every query answers one row holding the picture's path, so the projection asked for must
		// name exactly one column; call answers an empty bundle to the scan request.
		ContentProvider media = new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(projection);
				cursor.addRow(new Object[] { picture.getPath() });
				return cursor;
			}

			public Bundle call(String method, String arg, Bundle extras) {
				return new Bundle();
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = "media";
		media.attachInfo(RuntimeEnvironment.getApplication(), info);
		ShadowContentResolver.registerProviderInternal("media", media);
	}

	/** The operator asks for a file; the guest taps upload and picks the gallery (0) or the camera (1). */
	private Intent pick(Chat chat, int which) throws Exception {
		final View panel = chat.findViewById(R.chat.uploadPanel);
		stub("operator/askupload?chatid=" + chatId);
		await(() -> panel.getVisibility() == View.VISIBLE);
		assertEquals("客服希望您上传一个文件或图片给他/她!", ((TextView) chat.findViewById(R.chat.uploadMessage)).getText().toString());
		chat.findViewById(R.chat.upload).performClick();
		// Item 0 is the gallery and item 1 the camera; both start an activity for a result, whose
		// intent is returned so the test can answer it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		return shadowOf(chat).getNextStartedActivityForResult().intent;
	}

	@Test
	public void operatorAsksForAFileAndTheGuestSendsAPictureAndAPhoto() throws Exception {
		final Chat chat = openChat();
		final View panel = chat.findViewById(R.chat.uploadPanel);
		File picture = new File(chat.getCacheDir(), "截图.png");
		// The picture is copied into the cache directory under a new name, and that name is the
		// one the upload must carry.
		Files.copy(new File(StubServer.DATA, "chat/files/screen.png").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
		mediaStore(picture);
		Intent gallery = pick(chat, 0);
		// The gallery answers with a media URI; the provider maps it to the copied picture, which
		// is then sent.
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		await(() -> panel.getVisibility() == View.GONE);
		assertEquals("文件发送成功!", ShadowToast.getTextOfLatestToast());

		Intent camera = pick(chat, 1);
		// the camera writes the photo where the app asked
		File photo = new File(chat.m_FilePath);
		// Five bytes, so the upload size checked below is 5.
		Files.write(photo.toPath(), "photo".getBytes("UTF-8"));
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		await(() -> panel.getVisibility() == View.GONE);
		assertEquals("文件发送成功!", ShadowToast.getTextOfLatestToast());

		// The stub keeps the uploads in send order, with name and size for each.
		JSONArray uploads = stub("operator/session?chatid=" + chatId).getJSONObject("data").getJSONArray("uploads");
		assertEquals(2, uploads.length());
		assertEquals("截图.png", uploads.getJSONObject(0).getString("name"));
		assertEquals(picture.length(), uploads.getJSONObject(0).getLong("size"));
		assertEquals(photo.getName(), uploads.getJSONObject(1).getString("name"));
		assertEquals(5, uploads.getJSONObject(1).getLong("size"));

		// no photo taken: nothing is sent until the guest cancels
		shadowOf(chat).receiveResult(pick(chat, 1), Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		// A cancelled camera leaves the upload panel open; only the cancel button closes it, and
		// the stub still holds just two uploads.
		assertEquals(View.VISIBLE, panel.getVisibility());
		chat.findViewById(R.chat.cancelUpload).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(2, stub("operator/session?chatid=" + chatId).getJSONObject("data").getJSONArray("uploads").length());
	}

	@Test
	public void operatorHandsTheChatOverToTheRobotOfItsDepartment() throws Exception {
		Chat chat = openChat();
		// The hand-off opens the robot screen of department 1, the request's department, and stops
		// the service.
		stub("operator/robot?chatid=" + chatId);
		confirm("我们的乐专家正忙。请点击“确定”跳转到智能机器人界面。");
		assertEquals("livechat://robot/1", shadowOf(chat).getNextStartedActivity().getDataString());
		assertTrue(chat.isFinishing());
		assertTrue(chat.m_ServiceStopped);
	}

	@Test
	public void operatorClosesChatAndTheRatingIsOffered() throws Exception {
		Chat chat = openChat();
		talk(chat);
		// When the operator closes the session, the rating offer comes straight away, without any
		// end confirmation from the guest.
		stub("operator/close?chatid=" + chatId);
		confirm("会话已结束，请对我们的服务做出评价。");
		assertEquals("livechat://comment/" + chatId, shadowOf(chat).getNextStartedActivity().getDataString());
		assertTrue(chat.isFinishing());
		assertTrue(chat.m_ServiceStopped);
	}
}
