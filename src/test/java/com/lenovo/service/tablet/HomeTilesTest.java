/*
 * Drives Main's home tiles against the stub server. setUp enables all network use, starts Main,
 * and waits until the ad pager holds two pages and the first evaluation's id is above 100. Each
 * test then taps a tile and takes the started intent from the shadow. Where that intent names one
 * of the app's screens, the test builds the activity itself. Hits are read from the stub handler's
 * counter map as differences from the count before the tap, so hits from earlier tests in the run
 * do not matter.
 */
package com.lenovo.service.tablet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.DataProvider;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.model.ModelRecommendApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: the ad click, the recommended-app tile and the evaluation tile of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTilesTest {
	private Main main;

	@Before
	public void setUp() throws Exception {
		HomeRun.reset(Main.USE_NETWORK_ALL);
		main = HomeRun.startMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_ad);
		assertTrue(HomeRun.waitFor(() -> pager.getAdapter().getCount() == 2 && main.evaluationList.get(0).getId() > 100));
	}

	private static int hits(String key) {
		// A key the stub has never counted reads as 0, so a first hit gives 1.
		return stub.ServiceHandler.HITS.getOrDefault(key, 0);
	}

	/** Shows the ad page and taps its picture. */
	private Intent tapAd(int page) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_ad);
		pager.setCurrentItem(page);
		((ViewGroup) pager.getChildAt(0)).getChildAt(0).performClick();
		// getNextStartedActivity removes the intent it returns, so a later call sees only newer
		// starts.
		return shadowOf(main).getNextStartedActivity();
	}

	private static String webData(ViewGroup layout) {
		// The shadow is asked twice because the null check guards the field read; a WebView with
		// no data loaded yet gives null, and waitFor keeps polling.
		return shadowOf((WebView) layout.getChildAt(0)).getLastLoadDataWithBaseURL() == null ? null
				: shadowOf((WebView) layout.getChildAt(0)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void adClickOpensLinkOrContentAndRecordsTheHit() throws Exception {
		// Ad 11 is the link ad on page 0 and ad 12 the content ad on page 1; their counts are read
		// first because earlier tests may already have added hits.
		int linkHits = hits("ad/hit 11"), contentHits = hits("ad/hit 12");
		Intent link = tapAd(0);
		assertEquals(Uri.parse("http://127.0.0.1:18080/files/ad/11.html"), link.getData());
		// the hit task reads the page shown when it runs: let it run before the pager moves on
		assertTrue(HomeRun.waitFor(() -> hits("ad/hit 11") == linkHits + 1));
		Intent content = tapAd(1);
		assertEquals(ActivityAd.class.getName(), content.getComponent().getClassName());
		// Both counters are checked, so the second tap must have counted ad 12 and must not have
		// added a second hit to ad 11.
		assertTrue(HomeRun.waitFor(() -> hits("ad/hit 11") == linkHits + 1 && hits("ad/hit 12") == contentHits + 1));

		// ActivityAd is built with the very intent the tap produced, so it reads the extras Main
		// put there.
		ActivityAd ad = Robolectric.buildActivity(ActivityAd.class, content).setup().get();
		ViewGroup layout = (ViewGroup) ad.findViewById(R.id.ad_layout);
		assertTrue(HomeRun.waitFor(() -> webData(layout) != null));
		assertEquals("配件商城优惠活动", ((TextView) ad.findViewById(R.id.tv_ad_title)).getText().toString());
		assertEquals("<p>原装配件限时优惠，详情见配件商城。</p>", webData(layout));
		// A page link handed to the web client must leave the WebView and start an ACTION_VIEW
		// activity.
		shadowOf((WebView) layout.getChildAt(0)).getWebViewClient().shouldOverrideUrlLoading((WebView) layout.getChildAt(0), "http://127.0.0.1:18080/files/acc/301.html");
		assertEquals(Intent.ACTION_VIEW, shadowOf(ad).getNextStartedActivity().getAction());
		// a link that no installed app opens leaves the ad as it is
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		try {
			// With checkActivities on, starting an intent that nothing resolves throws
			// ActivityNotFoundException. The client must still report the URL as handled, and the
			// finally block turns the check off again.
			assertTrue(shadowOf((WebView) layout.getChildAt(0)).getWebViewClient().shouldOverrideUrlLoading((WebView) layout.getChildAt(0), "weixin://dl/chat"));
		} finally {
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		}

		// an ad the server holds no content for: the code's message, and the screen closes on OK
		ActivityAd unknown = Robolectric.buildActivity(ActivityAd.class, new Intent(main, ActivityAd.class).putExtra("adId", 99)).setup().get();
		// The dialog must be showing and must not be a ProgressDialog, because the loading dialog
		// is also an AlertDialog and may be the latest one.
		assertTrue(HomeRun.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog)));
		assertEquals("暂无相关内容！", ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// isFinishing is polled rather than read once, since the OK click may post work before the
		// screen finishes.
		assertTrue(HomeRun.waitFor(unknown::isFinishing));
	}

	@Test
	public void recommendedAppShowsItsContentAndDownloadOpensTheAddress() throws Exception {
		ActivityRecommendAppDetail[] detail = new ActivityRecommendAppDetail[2];
		// Both tiles are opened in turn. The intent's id must match the list entry at the same
		// index, and each detail screen is waited on until its WebView holds data.
		for (int i = 0; i < 2; i++) {
			main.findViewById(i == 0 ? R.id.recommend_app_1 : R.id.recommend_app_2).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(main.appList.get(i).getId(), started.getIntExtra("id", 0));
			detail[i] = Robolectric.buildActivity(ActivityRecommendAppDetail.class, started).setup().get();
			ViewGroup layout = (ViewGroup) detail[i].findViewById(R.id.recommend_app_detail_layout);
			assertTrue(HomeRun.waitFor(() -> webData(layout) != null));
		}
		// The order of the two apps in the server's list is not assumed: the screen for app 201 is
		// picked by id, and the other is whichever is left.
		ActivityRecommendAppDetail helper = main.appList.get(0).getId() == 201 ? detail[0] : detail[1];
		ActivityRecommendAppDetail other = helper == detail[0] ? detail[1] : detail[0];
		assertEquals("《乐服务助手》", ((TextView) helper.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("<p>随时查询服务网点、保修政策和常见问题。</p>", webData((ViewGroup) helper.findViewById(R.id.recommend_app_detail_layout)));
		helper.findViewById(R.id.btn_download).performClick();
		assertEquals(Uri.parse("http://127.0.0.1:18080/files/app/201.apk"), shadowOf(helper).getNextStartedActivity().getData());
		// the other app has no download address: the button does nothing
		other.findViewById(R.id.btn_download).performClick();
		assertNull(shadowOf(other).getNextStartedActivity());

		// the content cannot be read (an exception without a message): the failure dialog, which closes the screen
		IDataProvider provider = DataFactory.getInstance().getDataProvider();
		DataFactory.getInstance().setDataProvider(new DataProvider() {
			@Override
			public ModelRecommendApp getRecommendAppContent(Context context, ModelRecommendApp app) {
				throw new NullPointerException();
			}
		});
		try {
			main.findViewById(R.id.recommend_app_1).performClick();
			ActivityRecommendAppDetail failed = Robolectric.buildActivity(ActivityRecommendAppDetail.class, shadowOf(main).getNextStartedActivity()).setup().get();
			// Only the first tile is tapped; the failure dialog follows once the replaced provider
			// throws during the detail screen's load.
			assertTrue(HomeRun.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog)));
			assertEquals("网络连接失败，请确认网络连接正常后重试！", ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(HomeRun.waitFor(failed::isFinishing));
		} finally {
			DataFactory.getInstance().setDataProvider(provider);
		}
	}

	@Test
	public void evaluationTileRecordsTheHitAndOpensTheArticle() throws Exception {
		// The id comes from Main's list, so the hit key and the article address both follow the
		// server's data.
		int id = main.evaluationList.get(0).getId(), before = hits("evaluation/hit " + id);
		main.findViewById(R.id.evaluation_1).performClick();
		// peek leaves the intent in place for the check below. The hit count is asserted as soon
		// as the start is seen, so the hit must be recorded no later than the article opens.
		assertTrue(HomeRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
		assertEquals(before + 1, hits("evaluation/hit " + id));
		assertEquals(Uri.parse("http://127.0.0.1:18080/files/evaluation/" + id + ".html"), shadowOf(main).getNextStartedActivity().getData());
	}
}
