/*
 * Covers three web screens. The service policy is rendered as HTML picked by the device model. The
 * forum's id depends on the model on first use and is kept in the default preferences afterwards.
 * The chat page rewords one alert. A last test checks which links stay in each web view and which
 * go out through an ACTION_VIEW intent, and how the forum's download bridge resolves paths against
 * the forum's directory.
 */
package com.lenovo.service.tablet;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: the service policy, the forum screen and the web chat screen. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
	/**
	 * Forum list page on the local stub host, with the id left off; tests append the expected
	 * forum id.
	 */
	private static final String FORUM = "http://127.0.0.1:18080/files/bbs/forum.php?mod=forumdisplay&fid=";

	@Before
	public void setUp() throws Exception {
		HomeRun.reset();
	}

	private static String policy() throws Exception {
		ActivityServicePolicyDetail screen = Robolectric.buildActivity(ActivityServicePolicyDetail.class).setup().get();
		// The policy's WebView is the first child of that layout; the helper waits for its
		// loadDataWithBaseURL call and returns the HTML passed in.
		WebView web = (WebView) ((LinearLayout) screen.findViewById(R.id.sp_layout)).getChildAt(0);
		assertTrue(HomeRun.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void policyShowsTitleAndContentForTheModel() throws Exception {
		// The default model gets the tablet policy, and a model set afterwards gets another text,
		// so the content is chosen on each opening from the build model.
		assertTrue(policy().contains("平板电脑三包服务政策</font></h2></div><div align='center'><p>自购机之日起 7 日内出现性能故障"));
		ShadowBuild.setModel("Lenovo A606");
		assertTrue(policy().contains("手机三包服务政策"));
	}

	private static ActivityBBS forum() throws Exception {
		ActivityBBS bbs = Robolectric.buildActivity(ActivityBBS.class).setup().get();
		// The screen loads its page only once it knows the forum id, so a loaded URL means the
		// lookup is done.
		assertTrue(HomeRun.waitFor(() -> shadowOf(bbs.webView).getLastLoadedUrl() != null));
		return bbs;
	}

	@Test
	public void forumLooksUpItsIdOnceLoadsItsPageAndBackCloses() throws Exception {
		ShadowBuild.setModel("Lenovo A606");
		ActivityBBS bbs = forum();
		assertEquals(FORUM + "1305", shadowOf(bbs.webView).getLastLoadedUrl());
		assertTrue(bbs.webView.isShown());
		bbs.findViewById(R.id.bbs_btn_back).performClick();
		assertTrue(bbs.isFinishing());

		// The id is looked up once: with another model the kept id 1305 is still used, and only
		// after the preferences are cleared does this model get 1201.
		ShadowBuild.setModel("other");
		assertEquals(FORUM + "1305", shadowOf(forum().webView).getLastLoadedUrl());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		assertEquals(FORUM + "1201", shadowOf(forum().webView).getLastLoadedUrl());
	}

	@Test
	public void chatShowsItsWebViewWithThePageAndMendsTheVerifyAlert() {
		String url = "http://127.0.0.1:18080/files/chat/";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityChat.class).putExtra("chat_url", url);
		ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, intent).setup().get();
		assertTrue(chat.webView.isShown());
		assertEquals(url, shadowOf(chat.webView).getLastLoadedUrl());
		// The alert text the page raises is replaced by the app's own wording before the dialog is
		// shown.
		shadowOf(chat.webView).getWebChromeClient().onJsAlert(chat.webView, url, "验证错误，请使用正式发售的联想手机登录！", null);
		assertEquals("验证失败，请使用正式发售的联想产品！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The pages with the invoker bridge: a link to another site opens in the browser; the forum's files stay under it. */
	@Test
	public void otherSitesOpenInTheBrowserAndForumFilesStayUnderTheForum() throws Exception {
		ActivityBBS bbs = forum();
		WebViewClient forumClient = shadowOf(bbs.webView).getWebViewClient();
		// Returning false keeps a forum page in the web view; for another host it returns true and
		// opens the URI with a started intent instead.
		assertFalse(forumClient.shouldOverrideUrlLoading(bbs.webView, FORUM + "1201"));
		assertTrue(forumClient.shouldOverrideUrlLoading(bbs.webView, "http://www.example.com/"));
		assertEquals(Uri.parse("http://www.example.com/"), shadowOf(bbs).getNextStartedActivity().getData());
		ActivityBBS.Invoker invoker = (ActivityBBS.Invoker) shadowOf(bbs.webView).getJavascriptInterface("invoker");
		// A relative path resolves against the forum's directory and is opened as a download; one
		// that climbs out of it with "../" starts nothing.
		invoker.download("forum.php?mod=attachment&aid=7");
		assertEquals(Uri.parse("http://127.0.0.1:18080/files/bbs/forum.php?mod=attachment&aid=7"), shadowOf(bbs).getNextStartedActivity().getData());
		invoker.download("../apk/LeService-1.0.apk");
		assertNull(shadowOf(bbs).getNextStartedActivity());

		String url = "http://127.0.0.1:18080/files/chat/";
		ActivityChat chat = Robolectric.buildActivity(ActivityChat.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityChat.class).putExtra("chat_url", url)).setup().get();
		// For the chat page an outside link starts another activity while the web view keeps the
		// chat URL, and a page of the chat's own site loads in place.
		shadowOf(chat.webView).getWebViewClient().shouldOverrideUrlLoading(chat.webView, "http://www.example.com/");
		assertEquals(url, shadowOf(chat.webView).getLastLoadedUrl());
		assertEquals(Uri.parse("http://www.example.com/"), shadowOf(chat).getNextStartedActivity().getData());
		shadowOf(chat.webView).getWebViewClient().shouldOverrideUrlLoading(chat.webView, url + "queue.html");
		assertEquals(url + "queue.html", shadowOf(chat.webView).getLastLoadedUrl());
	}
}
