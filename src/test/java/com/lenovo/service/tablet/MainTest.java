/*
 * Starts Main against the stub server with no network preference set and checks that the home
 * views are shown. It then finds the menu entry by its name rather than its position, taps it, and
 * builds the started ActivityWeixin, which must record exactly one hit on the stub.
 */
package com.lenovo.service.tablet;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lenovo.service.tablet.model.ModelMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the launcher Main opens the home screen with its left service menu and bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Before
	public void setUp() throws Exception {
		HomeRun.reset();
	}

	@Test
	public void opensHomeWithServiceMenuAndBottomBar() throws Exception {
		Main main = HomeRun.startMain();
		for (int id : new int[] { R.id.vp_ad, R.id.recommend_app_1, R.id.evaluation_1, R.id.menu_home, R.id.menu_test })
			assertTrue(main.findViewById(id).isShown());
		ListView menu = (ListView) main.findViewById(R.id.menu_List);
		int weixin = -1;
		// The loop does not stop at a match, so if two entries share the name, the last one is
		// tapped.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if ("官方微信".equals(((ModelMenu) menu.getAdapter().getItem(i)).getMenuName()))
				weixin = i;
		shadowOf(menu).performItemClick(weixin);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityWeixin.class.getName(), started.getComponent().getClassName());

		// The count is read before the screen is built, since building ActivityWeixin is what
		// leads to the hit.
		int hits = stub.ServiceHandler.HITS.getOrDefault("weixin/hit", 0);
		Robolectric.buildActivity(ActivityWeixin.class, started).setup();
		assertTrue(HomeRun.waitFor(() -> stub.ServiceHandler.HITS.getOrDefault("weixin/hit", 0) == hits + 1));
	}
}
