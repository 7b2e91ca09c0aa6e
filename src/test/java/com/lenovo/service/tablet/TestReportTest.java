/*
 * Saves one-key test reports straight into the database, as the one-key test does, and checks the
 * report list. The cases are a toast and an immediate close with no reports, newest first, and
 * opening one report with its model, firmware, time and items. A last case saves a report after a
 * database at version 2 has been upgraded. The save helper, the list screen and the report screen
 * share only the database.
 */
package com.lenovo.service.tablet;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.service.tablet.data.DatabaseProvider;
import com.lenovo.service.tablet.model.ModelHardwareTestItem;
import com.lenovo.service.tablet.model.ModelOneKeyHardwareTest;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.lenovo.service.tablet.DeviceRun.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job: the list of saved test reports and one report. */
@RunWith(RobolectricTestRunner.class)
public class TestReportTest {
	@Before
	public void setUp() throws Exception {
		HomeRun.reset();
	}

	/** Saves a report the way the one-key test does. */
	private void save(String time, String model, String name, String result) {
		// The report row is written first and its returned id stored on the test before the item
		// rows are added.
		DatabaseProvider dp = new DatabaseProvider(RuntimeEnvironment.getApplication());
		ModelOneKeyHardwareTest test = new ModelOneKeyHardwareTest();
		test.setTestTime(time);
		test.setModel(model);
		test.setFwVersion("fw-" + model);
		// Each report holds two items: a fixed speaker item and one named by the caller with its
		// result, and the second is the one read back below.
		test.setTestList(Arrays.asList(new ModelHardwareTestItem("喇叭", R.drawable.menu_test_speaker, 1, 3, "正常"),
				new ModelHardwareTestItem(name, R.drawable.menu_test_lcd, 10, 3, result)));
		test.setId(dp.addOneKeyTest(test));
		for (ModelHardwareTestItem item : test.getTestList())
			dp.addOneKeyTestItem(item);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void noReportSaysSoAndCloses() {
		ActivityTestReportList list = Robolectric.buildActivity(ActivityTestReportList.class).setup().get();
		// With no saved report, the list shows this toast and finishes at once.
		assertEquals("暂无报告记录", ShadowToast.getTextOfLatestToast());
		assertTrue(list.isFinishing());
	}

	/** An install at version 2 had no report tables: the upgrade makes them. */
	@Test
	public void savesReportsAfterAnUpgradeFromVersion2() throws Exception {
		// Builds a version 2 database with only this table, so opening it at the current version
		// runs the upgrade; the save below needs the report tables the upgrade must create.
		HomeRun.oldDatabase(2, "CREATE TABLE T_AD (F_ID INTEGER, F_TITLE NVARCHAR(50), F_TYPE CHAR(1), F_URL NVARCHAR(100), F_IMAGE NVARCHAR(50), F_CONTENT VARCHAR(50))");
		save("2026-12-01 10:00:00", "A1", "显示屏", "有问题");
		ActivityTestReportList list = Robolectric.buildActivity(ActivityTestReportList.class).setup().get();
		assertEquals(1, ((ListView) list.findViewById(R.id.lv_test_report)).getAdapter().getCount());
	}

	@Test
	public void listNewestFirstOpensTheChosenReport() {
		save("2026-12-01 10:00:00", "A1", "显示屏", "有问题");
		save("2026-12-02 11:00:00", "B2", "触摸屏", "正常");
		ActivityTestReportList list = Robolectric.buildActivity(ActivityTestReportList.class).setup().get();
		ListView reports = (ListView) list.findViewById(R.id.lv_test_report);
		assertEquals(2, reports.getAdapter().getCount());
		View newest = reports.getAdapter().getView(0, null, reports);
		// The second save has the later time and is listed first.
		assertEquals("2026-12-02 11:00:00 B2", text(newest, R.id.report_test_time) + " " + text(newest, R.id.report_model));

		// Clicking position 1 opens the older report, so every field checked below belongs to
		// model A1.
		reports.performItemClick(reports.getAdapter().getView(1, null, reports), 1, 0);
		ActivityTestReport report = started(list, ActivityTestReport.class);
		assertEquals("机型名称：A1", text(report.getWindow().getDecorView(), R.id.tv_model));
		assertEquals("固件版本：fw-A1", text(report.getWindow().getDecorView(), R.id.tv_firmware_version));
		assertEquals("检测时间：2026-12-01 10:00:00", text(report.getWindow().getDecorView(), R.id.tv_test_time));
		ListView items = (ListView) report.findViewById(R.id.lv_test_item);
		assertEquals(2, items.getAdapter().getCount());
		View row = items.getAdapter().getView(1, null, items);
		// Row 1 is the caller-named item, shown with the result given to save.
		assertEquals("显示屏 有问题", text(row, R.id.hardware_name) + " " + text(row, R.id.test_status));
	}
}
