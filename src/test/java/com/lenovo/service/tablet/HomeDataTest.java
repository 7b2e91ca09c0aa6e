/*
 * Tests the home data that Main fetches and caches through DatabaseProvider, and what Main shows
 * from that cache or from its defaults. pages and dots count the ad carousel's pages and indicator
 * dots. storeAd writes an ad straight into the cache before Main starts. HomeRun.reset decides
 * which consent flags are stored, so a test controls whether Main fetches anything.
 */
package com.lenovo.service.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lenovo.service.tablet.data.DatabaseProvider;
import com.lenovo.service.tablet.model.ModelAd;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: the home data (ads, recommended apps, evaluations) from the service server, cached in
 * SQLite and shown from it on the next start; the code's defaults while there is none.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDataTest {
	private static int pages(Main main) {
		// This counts the pages of the ad carousel's adapter.
		return ((ViewPager) main.findViewById(R.id.vp_ad)).getAdapter().getCount();
	}

	private static int dots(Main main) {
		// There is one indicator dot per shown ad.
		return ((ViewGroup) main.findViewById(R.id.layout_circle_images)).getChildCount();
	}

	@Test
	public void loadsFromServerCachesAndShowsCacheOnNextStart() throws Exception {
		HomeRun.reset(Main.USE_NETWORK_ALL);
		Main main = HomeRun.startMain();
		DatabaseProvider dp = new DatabaseProvider(main);
		// The test waits until ads and evaluations are cached and the carousel has been rebuilt
		// with the two live ads.
		assertTrue(HomeRun.waitFor(() -> dp.getAdList() != null && dp.getHomeEvaluationList() != null && pages(main) == 2));
		List<ModelAd> stored = dp.getAdList();
		// The cache holds all three ads from the server, including the expired one.
		assertEquals(3, stored.size());
		assertEquals(2, dots(main)); // the ad that expired in 2013 is not shown
		// The ids are compared as sums, so the order in which the list is returned does not
		// matter.
		assertEquals(201 + 202, dp.getHomeAppList().get(0).getId() + dp.getHomeAppList().get(1).getId());
		assertEquals(101 + 102, dp.getHomeEvaluationList().get(0).getId() + dp.getHomeEvaluationList().get(1).getId());

		// next start without network consent: nothing is fetched, the cache is shown
		PreferenceManager.getDefaultSharedPreferences(main).edit().clear().commit();
		// With the preferences cleared, this Main shows the cached data.
		Main next = HomeRun.startMain();
		assertEquals(2, pages(next));
		assertEquals(2, dots(next));
		assertEquals("茄子快传", next.appList.get(0).getTitle()); // the cache lists apps by id, highest first
		assertEquals(101 + 102, next.evaluationList.get(0).getId() + next.evaluationList.get(1).getId());
	}

	private static void storeAd(int id, String expireTime) {
		ModelAd ad = new ModelAd();
		ad.setId(id);
		ad.setTitle("ad " + id);
		ad.setType(1);
		ad.setImage("ad1.png");
		// The expiry time is stored as text in the year/month/day hour:minute:second form.
		ad.setExpireTime(expireTime);
		new DatabaseProvider(RuntimeEnvironment.getApplication()).addAd(ad);
	}

	@Test
	public void showsTheDefaultAdWhenAllStoredAdsHaveExpired() throws Exception {
		HomeRun.reset();
		// The only stored ad expired in 2013, so nothing cached is shown and Main falls back to
		// its single default ad.
		storeAd(1, "2013/08/31 23:59:59");
		Main main = HomeRun.startMain();
		assertEquals(1, pages(main));
		assertEquals(1, dots(main));
	}

	/** Three stored ads, the third on show; the server's list shows two: the carousel is rebuilt with two. */
	@Test
	public void rebuildsWithFewerAdsWhileALaterPageShows() throws Exception {
		HomeRun.reset();
		// Three ads that have not expired fill the carousel with three pages before any fetch.
		for (int id = 1; id <= 3; id++)
			storeAd(id, "2099/12/31 23:59:59");
		Main main = HomeRun.startMain();
		((ViewPager) main.findViewById(R.id.vp_ad)).setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(HomeRun.waitFor(() -> pages(main) == 2));
		assertEquals(2, dots(main));
	}

	/** An installed version 3 database, which already holds the home picture table, is upgraded and caches the data. */
	@Test
	public void upgradesAVersion3Database() throws Exception {
		HomeRun.reset(Main.USE_NETWORK_ALL);
		// The version 3 schema already has the T_HOME_PIC table, so the upgrade has to cope with
		// that table being present.
		HomeRun.oldDatabase(3, "CREATE TABLE T_AD (F_ID INTEGER, F_TITLE NVARCHAR(50), F_TYPE CHAR(1), F_URL NVARCHAR(100), F_IMAGE NVARCHAR(50), F_CONTENT VARCHAR(50))",
				"CREATE TABLE T_HOME_PIC (F_ID INTEGER PRIMARY KEY AUTOINCREMENT, F_TYPE INTEGER, F_LINK NVARCHAR(500), F_FILE NVARCHAR(50), F_TITLE NVARCHAR(50))");
		Main main = HomeRun.startMain();
		DatabaseProvider dp = new DatabaseProvider(main);
		// The upgraded database must take the new ads and apps, and the carousel shows the two
		// live ones.
		assertTrue(HomeRun.waitFor(() -> dp.getAdList() != null && dp.getHomeAppList() != null && pages(main) == 2));
	}

	@Test
	public void showsDefaultsWithoutData() throws Exception {
		// Nothing is stored and no consent is given, so nothing is fetched and no cache exists.
		HomeRun.reset();
		Main main = HomeRun.startMain();
		assertEquals(1, pages(main));
		assertEquals(1, dots(main));
		ImageView app = (ImageView) main.findViewById(R.id.recommend_app_1);
		// The first recommended app shows the built-in drawable.
		assertEquals(R.drawable.default_recommend_app_1, shadowOf(app.getDrawable()).getCreatedFromResId());
		// The default lists start with app id 16 and evaluation id 4.
		assertEquals(16, main.appList.get(0).getId());
		assertEquals(4, main.evaluationList.get(0).getId());
	}
}
