/*
 * Checks that the station button on a failed hardware test's prompt starts the station search,
 * first from a test the centre runs itself and then from a separate display test screen. The
 * centre stays open in the first case, and the test screen finishes in the second.
 */
package com.lenovo.service.tablet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lenovo.service.tablet.DeviceRun.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job: the "服务网点" button of a failed test opens the station search. */
@RunWith(RobolectricTestRunner.class)
public class StationButtonTest {
	@Test
	public void failedTestOpensStationSearch() throws Exception {
		device();
		ActivityTestCenter centre = testCentre();
		menu(centre, "重力感应器");
		answer("无变化");
		answer("服务网点");
		started(centre, ActivityStation.class);
		assertFalse(centre.isFinishing());

		// A test screen closes itself as it opens the search.
		menu(centre, "显示屏");
		answer("开始检测");
		ActivityLCDTest lcd = started(centre, ActivityLCDTest.class);
		answer("开始检测");
		// The display test runs for a while before its result prompt appears, so the clock is
		// moved on 3000 ms before the answer is given.
		idle(3000);
		answer("不正常");
		answer("服务网点");
		assertTrue(lcd.isFinishing());
		started(lcd, ActivityStation.class);
	}
}
