/*
 * Opens the test centre and checks its title, the names of its menu rows in order, and that the
 * one-key button and the report button start their own screens.
 */
package com.lenovo.service.tablet;

import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.service.tablet.model.ModelMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lenovo.service.tablet.DeviceRun.*;
import static org.junit.Assert.assertEquals;

/** Job: the test centre offers the one-key test, the reports and the test menu. */
@RunWith(RobolectricTestRunner.class)
public class TestCenterTest {
	@Test
	public void opensOneKeyTestReportsAndTestMenu() throws Exception {
		device();
		ActivityTestCenter centre = testCentre();
		assertEquals("检测中心", ((TextView) centre.findViewById(R.id.test_title_first)).getText().toString());
		ListView menu = (ListView) centre.findViewById(R.id.menu_List);
		StringBuilder rows = new StringBuilder();
		// Each name is followed by a space and the final one is trimmed off, so one string compare
		// checks the whole menu and its order.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			rows.append(((ModelMenu) menu.getAdapter().getItem(i)).getMenuName()).append(' ');
		assertEquals("软件检测 性能检测 系统升级 硬件检测 喇叭 听筒 话筒 振动器 后置摄像头 前置摄像头 显示屏 触摸屏 电池充电 距离感应器 重力感应器 WLAN", rows.toString().trim());

		centre.findViewById(R.id.test_center_onekey).performClick();
		started(centre, ActivityHardwareTestOneKey.class);
		// The report list is checked by its class name on the next started intent, without the
		// screen being built.
		centre.findViewById(R.id.btn_test_report).performClick();
		assertEquals(ActivityTestReportList.class.getName(), org.robolectric.Shadows.shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
	}
}
