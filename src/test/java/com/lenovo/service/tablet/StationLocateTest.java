/*
 * Registers fake apps with the package manager and checks which intent the first station row's
 * locate button builds. With only an http handler installed it is a map web page for the browser.
 * Once an app for the map scheme is present, it is that app's own URI, addressed to its package,
 * with the same station coordinates, title and address.
 */
package com.lenovo.service.tablet;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: a station row's locate button opens the map app, or the map page in the browser. */
@RunWith(RobolectricTestRunner.class)
public class StationLocateTest {
	private static void install(String packageName, String scheme) throws Exception {
		// Declares an activity in the given package that answers ACTION_VIEW in the default
		// category for one data scheme, so intent resolution treats that app as installed.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName activity = new ComponentName(packageName, packageName + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		pm.addActivityIfNotPresent(activity);
		pm.addIntentFilterForActivity(activity, filter);
	}

	private static Intent locate(ActivityStation station, ListView list) {
		// A fresh view for row 0 is built and its button clicked; the intent is then taken from
		// the station activity's shadow, which hands each started intent out once.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_station_locate).performClick();
		return shadowOf(station).getNextStartedActivity();
	}

	@Test
	public void opensBrowserWithoutMapAppAndMapAppWhenThere() throws Exception {
		HomeRun.reset();
		// With activity checks on, starting an intent that nothing installed can handle fails, so
		// the locate button must pick a target that resolves.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		install("com.android.browser", "http");
		ActivityStation station = StationSearchTest.open();
		// Province position 0 with an empty city lists that province's stations, and the first row
		// supplies the coordinates in both URIs.
		ListView list = StationSearchTest.search(station, 0, "");
		assertTrue(HomeRun.waitFor(() -> list.getAdapter() != null));

		assertEquals("http://api.map.baidu.com/marker?location=39.983,116.316&title=北京海淀服务站&content=北京市海淀区中关村大街 1 号&output=html&src=LenovoService",
				locate(station, list).getDataString());

		// Installing the map app between the two clicks shows that the choice is made anew on each
		// click, not once when the screen opens.
		install("com.baidu.BaiduMap", "bdapp");
		Intent map = locate(station, list);
		assertEquals("com.baidu.BaiduMap", map.getPackage());
		assertEquals("bdapp://map/marker?location=39.983,116.316&title=北京海淀服务站&content=北京市海淀区中关村大街 1 号&src=LenovoService", map.getDataString());
	}
}
