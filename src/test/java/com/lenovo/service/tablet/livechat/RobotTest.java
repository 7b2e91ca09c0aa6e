/*
 * Drives the robot screen, which answers a typed question by loading a
 * javascript:addOperatorContent(...) call into its WebView. The tests read that call back as
 * ShadowWebView's last loaded URL. A link taken from one answer is handed to the WebView client.
 * The client must claim the link and, past a progress dialog, open a dialog with that question's
 * title and content. The second test checks the two hand-off buttons and that the screen ends up
 * finishing.
 */
package com.lenovo.service.tablet.livechat;

import static com.lenovo.service.tablet.livechat.ChatTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.service.tablet.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stub.StubServer;

/** Job 5 and the end of job 6: the robot's answers, its question dialog, and its way on to a message or the queue. */
@RunWith(RobolectricTestRunner.class)
public class RobotTest {
	@BeforeClass
	public static void startStub() throws Exception {
		StubServer.start();
	}

	/** The robot as a chat hand-off or the queue's decline opens it: department 1, no extras. */
	private static Robot open() {
		// Department 1 in the URI path is what the message-form link later carries.
		return Robolectric.buildActivity(Robot.class, new Intent(Intent.ACTION_VIEW, Uri.parse("livechat://robot/1"))).setup().get();
	}

	/** Asks the robot and returns the answer it writes into the page. */
	private static String ask(Robot robot, String question) throws Exception {
		final ShadowWebView web = shadowOf((WebView) robot.findViewById(R.robotchat.webview));
		((EditText) robot.findViewById(R.robotchat.message)).setText(question);
		robot.findViewById(R.robotchat.send).performClick();
		// Matches the prefix of the robot's answer call, so other loads into the page do not end
		// the wait.
		await(() -> web.getLastLoadedUrl().startsWith("javascript:addOperatorContent('智能机器人'"));
		return web.getLastLoadedUrl();
	}

	@Test
	public void robotAnswersFromItsQuestionsAndOpensTheLinkedOne() throws Exception {
		Robot robot = open();
		robot.findViewById(R.robotchat.send).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		// Each answer is recognised by the question title that appears as a link's text.
		assertTrue(ask(robot, "我的平板开不了机").contains(">平板无法开机怎么办？</a>"));
		String answer = ask(robot, "怎么连 wifi");
		assertTrue(answer.contains(">平板如何连接WLAN？</a>"));
		// A greeting with no match gives the not-found text as a quoted javascript argument.
		assertTrue(ask(robot, "你好").contains("'找不到相关内容'"));

		// the guest taps the link in the answer
		Matcher link = Pattern.compile("href=\\\\?\"([^\"\\\\]+)").matcher(answer);
		// The pattern above takes the href value whether or not its quote is backslash-escaped
		// inside the javascript string. Group 1 stops at the first quote or backslash.
		assertTrue(link.find());
		WebView web = (WebView) robot.findViewById(R.robotchat.webview);
		// true means the client handled the link itself instead of letting the WebView navigate to
		// it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
		// ProgressDialog is itself an AlertDialog, so it is excluded to wait past the loading
		// dialog to the question dialog.
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("平板如何连接WLAN？", ((TextView) dialog.findViewById(R.robotquestion_id.title)).getText().toString());
		assertEquals("进入“设置 > 无线和网络 > WLAN”，打开WLAN开关，点击要连接的网络并输入密码。",
				((TextView) dialog.findViewById(R.robotquestion_id.content)).getText().toString());
	}

	@Test
	public void robotWithoutExtrasLeadsToTheMessageFormAndTheQueue() {
		Robot robot = open();
		// Without extras, the message button still uses department 1 from the URI.
		robot.findViewById(R.robot_id.btnOfficeLineMessage).performClick();
		assertEquals("livechat://sendofflinemessage/1", shadowOf(robot).getNextStartedActivity().getDataString());
		robot.findViewById(R.robot_id.btnQueue).performClick();
		assertEquals("livechat://queue", shadowOf(robot).getNextStartedActivity().getDataString());
		assertTrue(robot.isFinishing());
	}
}
